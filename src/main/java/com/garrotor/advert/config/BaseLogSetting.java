package com.garrotor.advert.config;

/**
 * A config part with its own parameters and an optional level.
 */
public abstract class BaseLogSetting extends BaseConfig {

    BaseLogSetting(String value) {
        super(value);
    }

    @Override
    void parseValue(String content) {
        super.parseValue(content);
        parseLevel(content);
    }

    void parseLevel(String baseKey) {
    }
}
