package com.garrotor.advert.config;

import java.util.List;

/**
 * Battery settings of the remote config, and the payload fields of the battery records that a
 * delivery config lets through.
 */
public class BatteryConfig extends FieldFilter {

    private float minBatteryLevel;

    BatteryConfig(String value) {
        super(value);
    }

    public BatteryConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    void parse(String parametersStr) {
        minBatteryLevel = ConfigReader.toInt(ConfigReader.readString(parametersStr, "min_battery_level", false, true), 20);
    }

    /**
     * @return the battery level in percent under which location requests slow down
     */
    public float getMinBatteryLevel() {
        return minBatteryLevel;
    }

    public boolean isStateEnabled() {
        return allows("state");
    }

    public boolean isLevelEnabled() {
        return allows("level");
    }

    public boolean isLowPowerModeEnabled() {
        return allows("low_power_mode");
    }
}
