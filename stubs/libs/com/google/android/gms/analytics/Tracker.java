// Stand-in for Play services analytics' Tracker: adds its own fields to each hit and hands it on.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId, String appId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
        fields.put("&aid", appId);
    }

    public void set(String name, String value) {
        if (value == null) {
            fields.remove(name);
        } else {
            fields.put(name, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    public void setSampleRate(double sampleRate) {
        set("&sf", Double.toString(sampleRate));
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&ate", enabled ? "1" : "0");
    }

    public void enableExceptionReporting(boolean enabled) {
        set("&aer", enabled ? "1" : "0");
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(fields);
        merged.putAll(hit);
        analytics.dispatch(merged);
    }
}
