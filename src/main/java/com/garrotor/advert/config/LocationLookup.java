package com.garrotor.advert.config;

import java.util.List;

/**
 * Payload fields of the location records that a delivery config lets through.
 */
public class LocationLookup extends FieldFilter {

    public LocationLookup(List<String> include, List<String> exclude) {
        super(include, exclude);
    }
}
