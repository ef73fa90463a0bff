package com.garrotor.advert.config;

/**
 * Swirl beacon settings: app key, start delay and restart interval (ms).
 */
public class SwirlConfig extends BaseConfig {

    private String appKey;
    private long startDelay;
    private long restartInterval;

    SwirlConfig(String value) {
        super(value);
    }

    @Override
    void parse(String parametersStr) {
        appKey = ConfigReader.getString(parametersStr, "app_key", false, true);
        startDelay = ConfigReader.readLong(parametersStr, "start_delay", 0L);
        restartInterval = ConfigReader.readLong(parametersStr, "restart_interval", 86400000L);
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && appKey != null;
    }

    public String getAppKey() {
        return appKey;
    }

    public long getStartDelay() {
        return startDelay;
    }

    public long getRestartInterval() {
        return restartInterval;
    }
}
