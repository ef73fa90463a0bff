package com.garrotor.advert.config;

import java.util.List;

/**
 * Payload fields of the targeting records that a delivery config lets through.
 */
public class TargetingFilter extends FieldFilter {

    public TargetingFilter(List<String> include, List<String> exclude) {
        super(include, exclude);
    }
}
