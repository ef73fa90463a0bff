package com.belronor.android.framework.map.settings;

import android.util.Log;

/**
 * Logging switch of the map framework: debug lines are written only while logging is enabled,
 * errors always.
 */
public final class MapConfigInfo {

    public static boolean DEBUG = false;

    private MapConfigInfo() {
    }

    public static void enableLogging(final boolean enable) {
        DEBUG = enable;
    }

    public static void d(final String tag, final String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(final String tag, final String msg) {
        Log.e(tag, msg);
    }

    public static void e(final String tag, final String msg, final Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
