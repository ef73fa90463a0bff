package com.belronor.android.framework.map;

import android.util.Base64;

import com.belronor.android.framework.utils.ObjUtils;

/**
 * Helper class which, based on the customer SDK key, provide different map configuration depending on served map
 * data type, layers and overlays.
 * 
 */
public final class SDKType {
    private static final String SDK_KEY_FULL_B64 = "RDc4MEEzQTEtNTdDNy00MDA0LTgwOTMtRjk2RjYwMEIzMzk3";
    private static final String SDK_KEY_WEATHER_B64 = "N0I0OTY2REUtOTM2Ri00QTg4LUJENDUtOTVGREE2OTc3NjZG";
    private static final String SDK_KEY_TRAFFIC_B64 = "M0MzMzg4QjMtRDYzMy00RDQyLUExMzYtQzJCNkRGMzNCQTE4";
    private static final String SDK_KEY_SMARTRADAR_AND_FULL_B64 = "NUMzOTM4RjgtREJFMy00NUM2LUFFRjgtREIzNjhEOEY5M0Y=";
    private static final String SDK_KEY_SMARTRADAR_AND_WX_B64 = "QzZBNkYxQkYtMEE4QS00RkQ4LTg3MkEtMkZBN0YyNjc4MTIx";

    /**
     * Name of the map configuration file dependen on SDK key type
     */
    private final String mMapConfigFile;

    /**
     * Whether the customer SDK key allows showing weather related data on the map
     */
    private final boolean mIsWeatherDataEnabled;

    /**
     * Whether the customer SDK key allows showing traffic related data on the map
     */
    private final boolean mIsTrafficDataEnabled;

    /**
     * Whether Smart Radar suport enabled by SDK key
     */
    private final boolean mIsSmartRadarEnabled;

    /**
     * Each stored key is Base64-decoded and compared with the given key in this order, and the
     * first match wins. Any other key selects the undefined config file with every feature
     * disabled.
     */
    private SDKType(final String sdkKeyType) {
        if (isEqual(sdkKeyType, SDK_KEY_WEATHER_B64)) {
            mMapConfigFile = "weather_sdk_map_config.xml";
            mIsWeatherDataEnabled = true;
            mIsTrafficDataEnabled = false;
            mIsSmartRadarEnabled = false;
        } else if (isEqual(sdkKeyType, SDK_KEY_TRAFFIC_B64)) {
            mMapConfigFile = "traffic_sdk_map_config.xml";
            mIsWeatherDataEnabled = true;
            mIsTrafficDataEnabled = true;
            mIsSmartRadarEnabled = false;
        } else if (isEqual(sdkKeyType, SDK_KEY_FULL_B64)) {
            mMapConfigFile = "full_sdk_map_config.xml";
            mIsWeatherDataEnabled = true;
            mIsTrafficDataEnabled = true;
            mIsSmartRadarEnabled = false;
        } else if (isEqual(sdkKeyType, SDK_KEY_SMARTRADAR_AND_WX_B64)) {
            mMapConfigFile = "weather_sdk_map_config.xml";
            mIsWeatherDataEnabled = true;
            mIsTrafficDataEnabled = false;
            mIsSmartRadarEnabled = true;
        } else if (isEqual(sdkKeyType, SDK_KEY_SMARTRADAR_AND_FULL_B64)) {
            mMapConfigFile = "full_sdk_map_config.xml";
            mIsWeatherDataEnabled = true;
            mIsTrafficDataEnabled = true;
            mIsSmartRadarEnabled = true;
        } else {
            mMapConfigFile = "undefined_sdk_map_config.xml";
            mIsWeatherDataEnabled = false;
            mIsTrafficDataEnabled = false;
            mIsSmartRadarEnabled = false;
        }
    }

    /**
     * Create new SDK type from the given customer SDK key
     * 
     * @param sdkTypeKey customer SDK key
     * @return new {@link SDKType} object
     */
    public static SDKType getTypeFromKey(final String sdkTypeKey) {
        // Each call builds a new object and decodes the stored keys again, up to five decodes.
        return new SDKType(sdkTypeKey);
    }

    /**
     * Check whether the given user and system keys are equals
     * 
     * @param userSdkTypeKey user SDK key
     * @param sysEncodedKey system SDK key
     * @return <code>true</code> if keys equal, <code>false</code> otherwise
     */
    private static boolean isEqual(final String userSdkTypeKey, final String sysEncodedKey) {
        // Uses the platform default charset to turn the decoded bytes into a String.
        return ObjUtils.equals(userSdkTypeKey, new String(Base64.decode(sysEncodedKey, Base64.DEFAULT)));
    }

    /**
     * Get {@link #mIsWeatherDataEnabled}
     * 
     * @return <code>true</code> if {@link #mIsWeatherDataEnabled} allow showing weather data on the map,
     *         <code>false</code> otherwise
     */
    boolean isWeatherDataEnabled() {
        return mIsWeatherDataEnabled;
    }

    /**
     * Get {@link #mIsTrafficDataEnabled}
     * 
     * @return <code>true</code> if {@link #mIsTrafficDataEnabled} allow showing traffic data on the map,
     *         <code>false</code> otherwise
     */
    boolean isTrafficDataEnabled() {
        return mIsTrafficDataEnabled;
    }

    /**
     * Get {@link #mIsSmartRadarEnabled}
     * 
     * @return <code>true</code> if {@link #mIsSmartRadarEnabled} enables Smart Radar support,
     *         <code>false</code> otherwise
     */
    boolean isSmartRadarEnabled() {
        return mIsSmartRadarEnabled;
    }

    /**
     * Get {@link #mMapConfigFile}
     * 
     * @return name of the map configuration file
     */
    String getMapConfigFile() {
        return mMapConfigFile;
    }
}
