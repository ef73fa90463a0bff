package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the Cast route, session and Wi-Fi network across runs; a null value removes the key.
 */
class PreferenceAccessor {
    private static final String PREFERENCES_NAME = "cast_manager";

    private final SharedPreferences preferences;

    PreferenceAccessor(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    void saveStringToPreference(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    String getStringFromPreference(String key) {
        return preferences.getString(key, null);
    }
}
