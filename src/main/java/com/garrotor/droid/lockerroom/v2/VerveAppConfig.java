/*
 * Reads app configuration values from string, bool and array resources found by name at runtime
 * through the application context. The string and boolean getters fall back to a supplied default,
 * and the array getter returns null when the name is missing. The registration key and version are
 * built on top of these getters.
 */
package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public class VerveAppConfig {

    /**
     * A missing name gives resource id 0, and the exception that follows is swallowed. In that
     * case, or when the resource string is empty, the default is returned.
     */
    public static String getString(String key, String defaultString) {
        Context context = VerveApplication.getInstance().getApplicationContext();
        try {
            String result = context.getResources().getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));

            if (!TextUtils.isEmpty(result)) {
                defaultString = result;
            }
        } catch (Exception e) {
        }

        return defaultString;
    }

    public static boolean getBoolean(String key, boolean defaultBool) {
        Context context = VerveApplication.getInstance().getApplicationContext();
        try {
            // Any lookup failure returns defaultBool.
            return context.getResources().getBoolean(context.getResources().getIdentifier(key, "bool", context.getPackageName()));
        } catch (Exception e) {

        }

        return defaultBool;
    }

    public static String[] getStringArray(String key) {
        Context context = VerveApplication.getInstance().getApplicationContext();
        Resources resources = context.getResources();
        int id = resources.getIdentifier(key, "array", context.getPackageName());

        // Id 0 means no array with that name exists. Unlike the other getters, this method does
        // not catch exceptions.
        if (id == 0) {
            return null;
        }

        return resources.getStringArray(id);
    }

    public static String getAppRegKey() {
        String tabletKey = VerveAppConfig.getString("app_reg_key", "");
        String hierarchyIdentifierFallback = VerveAppConfig.getString("tablet_hierarchy_identifier", tabletKey);

        // Tablets use tablet_hierarchy_identifier when it is non-empty, and everything else uses
        // app_reg_key. Example: app_reg_key "x" with no tablet identifier makes the fallback
        // default to "x", so "x" is returned either way.
        return VerveUtils.isTablet() && hierarchyIdentifierFallback.length() > 0 ? hierarchyIdentifierFallback : tabletKey;
    }

    public static String getAppRegVersion() {
        return VerveAppConfig.getString("app_reg_version", "");
    }

}
