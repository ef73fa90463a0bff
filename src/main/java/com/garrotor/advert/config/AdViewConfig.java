package com.garrotor.advert.config;

/**
 * Base URL of the ad templates ("base_url").
 */
public class AdViewConfig extends BaseConfig {

    private String baseUrl;

    AdViewConfig(String value) {
        super(value);
    }

    @Override
    void parse(String parametersStr) {
        baseUrl = ConfigReader.getString(parametersStr, "base_url", false, true);
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
