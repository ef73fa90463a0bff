/*
 * Reads and writes the attribution flags and task periods, all kept in one private preferences
 * file. The geofence and iBeacon getters give a stored remote configuration priority and fall back
 * to the local flag, defaulting to true, only when no configuration is returned. The diagnostic
 * flag, the two task periods and the first-launch marker are read from the file alone. Writers
 * either apply an editor directly or go through PrefsWriter with the same file name and key the
 * matching reader uses, so a key renamed on one side must be renamed on the other.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.config.ConfigurationRequest;
import com.garrotor.advert.config.RemoteConfig;
import com.garrotor.advert.internal.PrefsWriter;

/**
 * Holds settings for advertising attribution module
 *
 * Defaults:
 * activeGeofencingEnabled = true;
 * iBeaconEnabled = true;
 * geofenceDiagnosticModeEnabled = false;
 */
public class AdvAttributionSettings {

    /**
     * Writes the local fallback flag. isGeofenceEnabled reads it back only when no stored
     * configuration exists, so while a configuration is present this value has no effect.
     */
    private static void setGeofenceEnabled(Context context, boolean enable) {
        SharedPreferences.Editor editor = context.getSharedPreferences("verveapi_geofence", Context.MODE_PRIVATE).edit();
        editor.putBoolean("activeGeofencingEnabled", enable);
        editor.apply();
    }

    public static boolean isGeofenceEnabled(Context context) {
        boolean enabled = true;
        // A null result means no configuration has been stored, and the local preference then
        // decides, with true when that key was never written.
        RemoteConfig config = new ConfigurationRequest(null).getStoredConfig(context);
        if (config != null) {
            enabled = config.getAttributionSettings().getGeofenceEnabled();
        }
        else {
            SharedPreferences prefs = context.getSharedPreferences("verveapi_geofence", Context.MODE_PRIVATE);
            enabled = prefs.getBoolean("activeGeofencingEnabled", enabled);
        }
        return enabled;
    }

    private static void setIBeaconEnabled(Context context, boolean enable) {
        SharedPreferences.Editor editor = context.getSharedPreferences("verveapi_geofence", Context.MODE_PRIVATE).edit();
        editor.putBoolean("iBeaconEnabled", enable);
        editor.apply();
    }

    public static boolean isIBeaconEnabled(Context context) {
        boolean enabled = true;
        RemoteConfig config = new ConfigurationRequest(null).getStoredConfig(context);
        if (config != null) {
            enabled = config.getAttributionSettings().getIbeaconEnabled();
        }
        else {
            SharedPreferences prefs = context.getSharedPreferences("verveapi_geofence", Context.MODE_PRIVATE);
            enabled = prefs.getBoolean("iBeaconEnabled", enabled);
        }
        return enabled;
    }

    private static void setDiagnosticMode(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences("verveapi_geofence", Context.MODE_PRIVATE);
        boolean current = prefs.getBoolean("geofenceDiagnosticModeEnabled", false);
        // Writes and notifies only on an actual change, so calling with the current value does not
        // trigger LocationProvider.onDiagnosticModeChanged again.
        if (current != enabled) {
            PrefsWriter.saveBoolean(context, "verveapi_geofence", "geofenceDiagnosticModeEnabled", enabled);
            LocationProvider.onDiagnosticModeChanged();
        }
    }

    public static boolean isDiagnosticModeEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("verveapi_geofence", Context.MODE_PRIVATE);
        return prefs.getBoolean("geofenceDiagnosticModeEnabled", false);
    }

    public static void setPeriodForSortTask(Context context, long millis) {
        // Zero and negative periods are rejected before anything is stored, so the getters only
        // return a positive stored value or their default.
        if (millis <= 0) {
            throw new IllegalArgumentException("invalid period");
        }
        PrefsWriter.saveLong(context, "verveapi_geofence", "geofencePeriodForSortTask", millis);
    }

    public static long getPeriodForSortTask(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("verveapi_geofence", Context.MODE_PRIVATE);
        // default: 4 hours
        return prefs.getLong("geofencePeriodForSortTask", 14400000L);
    }

    public static void setPeriodForDispatchEventsTask(Context context, long millis) {
        if (millis <= 0) {
            throw new IllegalArgumentException("invalid period");
        }
        PrefsWriter.saveLong(context, "verveapi_geofence", "geofencePeriodForDispatchEventsTask", millis);
    }

    public static long getPeriodForDispatchEventsTask(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("verveapi_geofence", Context.MODE_PRIVATE);
        // default: 15 minutes
        return prefs.getLong("geofencePeriodForDispatchEventsTask", 900000L);
    }

    static void setGeofenceFirstLaunch(Context context, boolean isFirstLaunch) {
        PrefsWriter.saveBoolean(context, "verveapi_geofence", "activeGeofencingFirstLaunch", isFirstLaunch);
    }

    static boolean isGeofenceFirstLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("verveapi_geofence", Context.MODE_PRIVATE);
        // Defaults to true when the key was never written, so a first launch is reported until
        // setGeofenceFirstLaunch stores false.
        boolean newSession = prefs.getBoolean("activeGeofencingFirstLaunch", true);
        return newSession;
    }

}
