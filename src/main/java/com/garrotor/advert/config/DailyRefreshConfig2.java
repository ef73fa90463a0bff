package com.garrotor.advert.config;

/**
 * Contains a config that expires after one day.
 */
public class DailyRefreshConfig2 extends BaseLongSetting {

    DailyRefreshConfig2(String value) {
        super(value);
    }

    @Override
    long getTtl() {
        // Same TTL as DailyConfig: 24 * 60 * 60 * 1000 ms.
        return 86400000L; // 24h
    }

}
