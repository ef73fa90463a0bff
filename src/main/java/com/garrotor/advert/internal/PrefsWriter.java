/*
 * Stores one boolean or long under a key in a private SharedPreferences file; apply updates the
 * in-memory values at once and writes them to disk asynchronously.
 */
package com.garrotor.advert.internal;

import android.content.Context;

public class PrefsWriter {

    public static void saveBoolean(Context context, String preferencesFile, String key, boolean value) {
        context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    public static void saveLong(Context context, String preferencesFile, String key, long value) {
        context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE)
                .edit()
                .putLong(key, value)
                .apply();
    }
}
