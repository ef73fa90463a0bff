package com.garrotor.advert.config;

/**
 * Contains a config that expires after one day.
 */
public class DailyConfig extends BaseLongSetting {

    /**
     * Creates a new updatable setting.
     *
     * @param value Raw config value
     */
    DailyConfig(String value) {
        super(value);
    }

    @Override
    long getTtl() {
        // 24 * 60 * 60 * 1000 ms = 86400000.
        return 86400000L; // 1 day
    }

}
