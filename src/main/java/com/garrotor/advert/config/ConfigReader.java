package com.garrotor.advert.config;

import android.text.TextUtils;

/**
 * Reads the values of one remote config string. A config string is a comma-separated list of
 * key=value pairs, e.g. "enabled=true,interval=3600000,endpoint=https://host/".
 */
class ConfigReader {

    /**
     * @return the value of the key, null when the key is absent
     */
    static String readValue(String content, String key, boolean lowerCase, boolean trim) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        for (String pair : content.split(",")) {
            int index = pair.indexOf('=');
            if (index > 0 && pair.substring(0, index).trim().equals(key)) {
                String value = pair.substring(index + 1);
                if (trim) {
                    value = value.trim();
                }
                return lowerCase ? value.toLowerCase() : value;
            }
        }
        return null;
    }

    static String readString(String content, String key, boolean lowerCase, boolean trim) {
        return readValue(content, key, lowerCase, trim);
    }

    static String getString(String content, String key, boolean lowerCase, boolean trim) {
        return readValue(content, key, lowerCase, trim);
    }

    static boolean readBoolean(String content, String key, boolean defaultValue) {
        String value = readValue(content, key, true, true);
        if ("true".equals(value) || "1".equals(value) || "on".equals(value) || "yes".equals(value)) {
            return true;
        }
        if ("false".equals(value) || "0".equals(value) || "off".equals(value) || "no".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    static boolean getBoolean(String content, String key, boolean defaultValue) {
        return readBoolean(content, key, defaultValue);
    }

    /**
     * A flag is on when its value is a true word or any other text that is not a false word,
     * e.g. "js_exception=https://host/t".
     */
    static boolean getFlag(String content, String key, boolean defaultValue) {
        String value = readValue(content, key, true, true);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return readBoolean(content, key, true);
    }

    /**
     * @return the value of a flag when it is not a true or false word, null otherwise
     */
    static String getFlagValue(String content, String key) {
        String value = readValue(content, key, false, true);
        if (TextUtils.isEmpty(value) || readBoolean(content, key, true) == readBoolean(content, key, false)) {
            return null;
        }
        return value;
    }

    static long readRawLong(String content, String key, long defaultValue) {
        String value = readValue(content, key, false, true);
        try {
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the value, or the default when it is absent, invalid or negative
     */
    static long readLong(String content, String key, long defaultValue) {
        long value = readRawLong(content, key, defaultValue);
        return value < 0 ? defaultValue : value;
    }

    static long getLong(String content, String key, long defaultValue) {
        return readLong(content, key, defaultValue);
    }

    /**
     * @return the value raised to the minimum when it is below it
     */
    static long readBoundedLong(String content, String key, long defaultValue, long minimum) {
        long value = readLong(content, key, defaultValue);
        return value < minimum && value != defaultValue ? minimum : value;
    }

    static long getLong(String content, String key, long defaultValue, long minimum) {
        return readBoundedLong(content, key, defaultValue, minimum);
    }

    static int toInt(String value, int defaultValue) {
        try {
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
