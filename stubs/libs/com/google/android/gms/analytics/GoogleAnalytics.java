// Stand-in for Play services analytics' GoogleAnalytics: creates trackers; hits are dispatched to the device log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class GoogleAnalytics {

    static final String TAG = "GAv4";

    private static GoogleAnalytics instance;

    private final Context context;
    private int localDispatchPeriod = 1800;
    private final Logger logger = new Logger() {
        private int level = LogLevel.WARNING;

        @Override
        public void setLogLevel(int level) {
            this.level = level;
        }

        @Override
        public int getLogLevel() {
            return level;
        }
    };

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId, context.getPackageName());
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    void dispatch(Map<String, String> hit) {
        if (logger.getLogLevel() <= Logger.LogLevel.INFO) {
            Log.i(TAG, "Dispatching hit " + new TreeMap<>(hit) + " (local dispatch period " + localDispatchPeriod + " s)");
        }
    }
}
