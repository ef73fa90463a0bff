/*
 * Converts the raw strings returned by getValue into dates, ints, longs, floats and booleans.
 * Every getter falls back to the caller's default when the key is absent or its value is empty.
 * For dates and numbers, text that fails to parse is logged as a warning and also yields the
 * default.
 */
package com.garrotor.capi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Partial implementation of a value source -- provides implementations for all the data types.
 */
abstract class AbstractValueSource implements ValueSource {

    /**
     * Uses English day and month names; k is the 1-24 hour, and unpadded m and s still accept two
     * digits, e.g. "Tue, 05 Mar 2013 14:7:09 GMT".
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy k:m:s zzz", Locale.ENGLISH);

    @Override
    public Date getDate(String key, Date defaultValue) {
        Date result = defaultValue;

        // A null default lets a missing key be told apart from a stored value.
        String value = getValue(key, null);

        if ( value != null && value.length() != 0) {
            try {
                result = dateFormat.parse(value);
            } catch (ParseException e) {
                Logger.logWarning("Could not parse date:" + value, e);
            }
        }

        return result;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        int result = defaultValue;

        String value = getValue(key, null);

        if (value != null && value.length() != 0) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.logWarning("Failed to parse integer value:" + value, e);
            }
        }

        return result;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        long result = defaultValue;

        String value = getValue(key, null);

        if (value != null && value.length() != 0) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {
                Logger.logWarning("Failed to parse integer value:" + value, e);
            }
        }

        return result;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        float result = defaultValue;

        String value = getValue(key, null);

        if (value != null && value.length() != 0) {
            try {
                result = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                Logger.logWarning("Failed to parse float value:" + value, e);
            }
        }

        return result;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;

        String value = getValue(key, null);

        if ( value != null && value.length() != 0) {
            // Only "1" or "true" in any letter case gives true; any other non-empty text, such as
            // "0" or "yes", gives false rather than the default.
            result = "1".equals(value) || Boolean.parseBoolean(value);
        }

        return result;
    }

}
