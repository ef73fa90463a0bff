package com.garrotor.advert.config;

import java.util.List;

/**
 * Payload fields of the session records that a delivery config lets through.
 */
public class ExcludeFilter extends FieldFilter {

    public ExcludeFilter(List<String> include, List<String> exclude) {
        super(include, exclude);
    }
}
