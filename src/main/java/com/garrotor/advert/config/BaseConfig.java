package com.garrotor.advert.config;

/**
 * Base of the remote config parts: parses the config string at construction. Every part may be
 * switched off ("enabled") and may keep the device awake for its work ("keep_device_awake").
 */
public abstract class BaseConfig {

    private boolean enabled;
    private boolean wakeEnabled;
    private boolean wakeOnTlsErrorDisabled;

    BaseConfig(String value) {
        parseValue(value != null ? value : "");
    }

    void parseValue(String content) {
        enabled = ConfigReader.readBoolean(content, "enabled", true);
        wakeEnabled = ConfigReader.readBoolean(content, "keep_device_awake", false);
        wakeOnTlsErrorDisabled = ConfigReader.readBoolean(content, "no_wake_on_tls_error", false);
        parse(content);
    }

    void parse(String parametersStr) {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isWakeEnabled() {
        return wakeEnabled;
    }

    public boolean isWakeOnTlsErrorDisabled() {
        return wakeOnTlsErrorDisabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseConfig that = (BaseConfig) o;
        return enabled == that.enabled && wakeEnabled == that.wakeEnabled
                && wakeOnTlsErrorDisabled == that.wakeOnTlsErrorDisabled;
    }

    @Override
    public int hashCode() {
        int result = enabled ? 1 : 0;
        result = 31 * result + (wakeEnabled ? 1 : 0);
        result = 31 * result + (wakeOnTlsErrorDisabled ? 1 : 0);
        return result;
    }
}
