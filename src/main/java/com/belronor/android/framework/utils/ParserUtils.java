package com.belronor.android.framework.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lenient conversions of parsed text: a missing or malformed value gives the default.
 */
public final class ParserUtils {

    private ParserUtils() {
    }

    public static float floatValue(final String str, final float defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int intValue(final String str, final int defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns null when the text is missing or does not match the format.
     */
    public static Date dateValue(final String str, final SimpleDateFormat format) {
        if (str == null) {
            return null;
        }
        try {
            synchronized (format) {
                return format.parse(str.trim());
            }
        } catch (ParseException e) {
            return null;
        }
    }
}
