package com.garrotor.advert.config;

import java.util.List;

/**
 * Payload fields of the demographics records that a delivery config lets through.
 */
public class DemographicsConfig extends FieldFilter {

    DemographicsConfig(String value) {
        super(value);
    }

    public DemographicsConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    public boolean isAgeEnabled() {
        return allows("age");
    }

    public boolean isAgeRangeEnabled() {
        return allows("age_range");
    }

    public boolean isGenderEnabled() {
        return allows("gender");
    }

    public boolean isIncomeEnabled() {
        return allows("income");
    }

    public boolean isIncomeRangeEnabled() {
        return allows("income_range");
    }

    public boolean isEducationEnabled() {
        return allows("education");
    }

    public boolean isEthnicityEnabled() {
        return allows("ethnicity");
    }

    public boolean isMaritalStatusEnabled() {
        return allows("marital_status");
    }

    public boolean isOtherDataEnabled() {
        return allows("other_data");
    }
}
