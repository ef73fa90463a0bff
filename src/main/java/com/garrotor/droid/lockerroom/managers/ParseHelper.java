/*
 * Turns duration strings such as 30min or 2 weeks into milliseconds. parseDuration finds the first
 * unit name contained in the text, keeps only the number, and multiplies it by that unit's length
 * from unitMillis. When no unit appears, the number is taken as seconds.
 */
package com.garrotor.droid.lockerroom.managers;

import android.text.TextUtils;

import com.garrotor.droid.lockerroom.common.Logger;

class ParseHelper {

    private static final String SEC = "sec";
    private static final String SECS = "secs";
    private static final String S = "s";

    private static final String MIN = "min";
    private static final String MINS = "mins";
    private static final String M_MIN = "m";

    private static final String HOUR = "hour";
    private static final String HOURS = "hours";
    private static final String H = "h";

    private static final String DAY = "day";
    private static final String DAYS = "days";
    private static final String D = "d";

    private static final String WEEK = "week";
    private static final String WEEKS = "weeks";
    private static final String W = "w";

    private static final String MONTH = "month";
    private static final String MONTHS = "months";
    private static final String M_MONTH = "M";

    /**
     * Any string not listed lands in the minutes group through default, though parseDuration only
     * passes listed names. A week, 604,800,000, still fits in an int expression; the 30-day month,
     * 2,592,000,000, does not, hence the long literal.
     */
    private static long unitMillis(String type) {
        long millis;

        switch(type) {
            case SEC:
            case SECS:
            case S:
                millis = 1000;
                break;
            case MIN:
            case MINS:
            case M_MIN:
            default:
                millis = 60000;
                break;
            case HOUR:
            case HOURS:
            case H:
                millis = 3600000;
                break;
            case DAY:
            case DAYS:
            case D:
                millis = 86400000;
                break;
            case WEEK:
            case WEEKS:
            case W:
                millis = 7 * 86400000;
                break;
            case MONTH:
            case MONTHS:
            case M_MONTH:
                millis = 2592000000L;
                break;
        }

        return millis;
    }

    /**
     * "15min" gives 15 * 60,000 = 900,000. "2 weeks" gives 1,209,600,000. "90" gives 90,000.
     * Matching is case-sensitive: "3M" is months, "3m" is minutes. Null, empty or unparseable
     * input returns defaultValue without any multiplication.
     */
    static long parseDuration(String strInterval, long defaultValue) {

        long millis = defaultValue;

        if(!TextUtils.isEmpty(strInterval)) {
            // longer unit names first so that a single letter does not match inside a longer word
            for(String type: new String[]{MONTHS, MONTH, WEEKS, HOURS, MINS, SECS, DAYS,
                    WEEK, HOUR, DAY, MIN, SEC, M_MONTH, W, D, H, M_MIN, S}) {
                if(strInterval.contains(type)) {
                    // Every character except digits and dots is dropped, so -5min becomes 5 and
                    // gives 300,000. 1.5h keeps the dot, fails Long parsing and returns
                    // defaultValue.
                    long amount = parseLongOr(strInterval.replaceAll("[^\\d.]", ""), -1);
                    return amount < 0 ? defaultValue : amount * unitMillis(type);
                }
            }

            //default to seconds unit if nothing matches
            long amount = parseLongOr(strInterval.replaceAll("[^\\d.]", ""), -1);
            return amount < 0 ? defaultValue : amount * 1000;
        }
        return millis;
    }

    /**
     * Null or empty text returns defaultValue; an unparseable number is logged and also returns
     * defaultValue.
     */
    private static long parseLongOr(String strLong, long defaultValue) {
        long result = defaultValue;
        if(!TextUtils.isEmpty(strLong)) {
            try {
                result = Long.parseLong(strLong);
            } catch (NumberFormatException e1) {
                Logger.logDebug(String.format("Cannot convert to Long: %s, message: %s", strLong, e1.getMessage()));
            }
        }
        return result;
    }
}
