// Stand-in for Urban Airship's UALocationManager: keeps the location-updates switch.
package com.urbanairship.location;

import android.content.Context;
import android.content.SharedPreferences;

public class UALocationManager {

    private static final String KEY_LOCATION_UPDATES = "location_updates_enabled";

    private final SharedPreferences prefs;

    public UALocationManager(Context context) {
        prefs = context.getSharedPreferences("com.urbanairship.location", Context.MODE_PRIVATE);
    }

    /** setLocationUpdatesEnabled */
    public void a(boolean enabled) {
        prefs.edit().putBoolean(KEY_LOCATION_UPDATES, enabled).apply();
    }
}
