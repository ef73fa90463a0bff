package com.garrotor.advert.config;

import java.util.List;

/**
 * Payload fields of the device records that a delivery config lets through.
 */
public class BannerFilter extends FieldFilter {

    public BannerFilter(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    public boolean isSdCardEnabled() {
        return allows("sd_card");
    }

    public boolean isAvailableSpaceEnabled() {
        return allows("available_space");
    }

    public boolean isAvailableExternalSpaceEnabled() {
        return allows("available_external_space");
    }

    public boolean isOsVersionEnabled() {
        return allows("os_version");
    }

    public boolean isTypeEnabled() {
        return allows("type");
    }

    public boolean isPlayServicesEnabled() {
        return allows("google_play_services");
    }

    public boolean isMobileCarrierEnabled() {
        return allows("mobile_carrier");
    }
}
