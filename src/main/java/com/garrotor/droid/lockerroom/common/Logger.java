package com.garrotor.droid.lockerroom.common;

import android.util.Log;

import com.garrotor.droid.lockerroom.BuildConfig;

/**
 * Static logging helpers of the app under one tag. Debug output depends on BuildConfig.DEBUG, the
 * other levels always log.
 */
public class Logger {

    private static final String TAG = "VerveApp";

    private Logger() {
    }

    public static boolean isDebugEnabled() {
        return BuildConfig.DEBUG;
    }

    public static void logDebug(String msg) {
        if (isDebugEnabled()) {
            Log.d(TAG, msg);
        }
    }

    public static void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    public static void logWarning(String msg, Throwable throwable) {
        Log.w(TAG, msg, throwable);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
