package com.garrotor.advert.config;

import java.util.List;

/**
 * Payload fields of the heading records that a delivery config lets through.
 */
public class HeadingConfig extends FieldFilter {

    HeadingConfig(String value) {
        super(value);
    }

    public HeadingConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    public boolean isTrueHeadingEnabled() {
        return allows("true_heading");
    }

    public boolean isXEnabled() {
        return allows("x");
    }

    public boolean isYEnabled() {
        return allows("y");
    }

    public boolean isZEnabled() {
        return allows("z");
    }

    public boolean isMagneticEnabled() {
        return allows("magnetic");
    }

    public boolean isAccuracyEnabled() {
        return allows("accuracy");
    }
}
