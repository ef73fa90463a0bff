package com.garrotor.advert.config;

/**
 * Viewability measurement settings: Moat and IAS on or off, and the payload endpoint.
 */
public class ViewabilityConfig extends BaseConfig {

    private boolean moatEnabled;
    private boolean iasEnabled;
    private String endpoint;

    ViewabilityConfig(String value) {
        super(value);
    }

    @Override
    void parse(String parametersStr) {
        moatEnabled = ConfigReader.getBoolean(parametersStr, "moat", true);
        iasEnabled = ConfigReader.getBoolean(parametersStr, "ias", true);
        endpoint = ConfigReader.getString(parametersStr, "endpoint", false, true);
    }

    public boolean isMoatEnabled() {
        return isEnabled() && moatEnabled;
    }

    public boolean isIasEnabled() {
        return isEnabled() && iasEnabled;
    }

    /**
     * @return the payload endpoint, or the default one when the config names none
     */
    public String getEndpoint() {
        return endpoint != null && endpoint.length() > 0 ? endpoint : DeliveryConfig.defaultEndpoint;
    }
}
