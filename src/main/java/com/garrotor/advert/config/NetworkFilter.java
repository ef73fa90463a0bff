package com.garrotor.advert.config;

import java.util.List;

/**
 * Payload fields of the settings records that a delivery config lets through.
 */
public class NetworkFilter extends FieldFilter {

    public NetworkFilter(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    public boolean isTimeZoneEnabled() {
        return allows("time_zone");
    }

    public boolean isBluetoothEnabled() {
        return allows("bluetooth");
    }

    public boolean isLocationEnabled() {
        return allows("location_global");
    }

    public boolean isLanguageEnabled() {
        return allows("language");
    }

    public boolean isProxyEnabled() {
        return allows("proxy");
    }

    public boolean isRegionEnabled() {
        return allows("region");
    }
}
