/*
 * Builds a DemographicsItem from the user demographics held by the SDK instance. Fields are filled
 * only when that data exists and reports an adult user, and each field only when its option is
 * enabled. Every other field keeps its "N/A" default. Extra key/value data is copied into the
 * item's other list as KeyValuePair entries.
 */
package com.garrotor.advert.payload;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.DemographicsConfig;
import com.garrotor.advert.demographics.UserDemographicsData;

class DemographicsCollector extends PayloadCollector<DemographicsConfig> {

    DemographicsCollector(Context context, long interval, DemographicsConfig data) {
        super(context, interval, data);
    }

    @Override
    protected String getPayloadName() {
        return "demographics";
    }

    @Override
    protected DataItem collectRecord() {
        // The label becomes the item's session id. The item is returned even when nothing was
        // filled, so this method always yields a record.
        DemographicsItem demographics = new DemographicsItem(label);
        UserDemographicsData demographicsData = getUserDemographics();

        // A null result, or a user not marked adult, leaves the whole item at its defaults.
        if (demographicsData != null && demographicsData.isAdult()) {
            if (payloadOptions.isAgeEnabled()) {
                // -1 marks an unset age and is sent as "Unknown". So "Unknown" means enabled but
                // unset, while "N/A" means disabled or not collected.
                demographics.age = demographicsData.getAge() != -1 ? String.valueOf(demographicsData.getAge()) : "Unknown";
            }

            if (payloadOptions.isAgeRangeEnabled()) {
                demographics.ageRange = demographicsData.getAgeRange().toString();
            }

            if (payloadOptions.isGenderEnabled()) {
                demographics.gender = demographicsData.getGender().toString();
            }

            if (payloadOptions.isIncomeEnabled()) {
                // Uses the same -1 to "Unknown" rule as age.
                demographics.income = demographicsData.getIncome() != -1 ? String.valueOf(demographicsData.getIncome()) : "Unknown";
            }

            if (payloadOptions.isIncomeRangeEnabled()) {
                demographics.incomeRange = demographicsData.getIncomeRange().toString();
            }

            if (payloadOptions.isEducationEnabled()) {
                demographics.education = demographicsData.getEducation().toString();
            }

            if (payloadOptions.isEthnicityEnabled()) {
                demographics.ethnicity = demographicsData.getEthnicity().toString();
            }

            if (payloadOptions.isMaritalStatusEnabled()) {
                demographics.maritalStatus = demographicsData.getMaritalStatus().toString();
            }

            // The other-data list is checked for null before iterating. Each pair's first and
            // second become the key and value, in that order.
            if (payloadOptions.isOtherDataEnabled() && demographicsData.getOtherData() != null) {
                for (Pair<String, String> pair : demographicsData.getOtherData()) {
                    demographics.otherItems.add(new KeyValuePair(pair.first, pair.second));
                }
            }
        }

        return demographics;
    }

    /**
     * @return the user demographics held by the SDK instance, or null if there is no instance.
     */
    @Nullable
    UserDemographicsData getUserDemographics() {
        return VerveAdSDK.instance() != null ? VerveAdSDK.instance().getUserDemographicsInternal(context) : null;
    }

    @Override
    protected int getPayloadId() {
        return 10007;
    }
}
