/*
 * Builds and logs error messages for rejected demographic inputs; each method only logs and
 * changes no state, leaving callers to decide what to keep.
 */
package com.garrotor.advert.demographics;

import android.annotation.SuppressLint;

import com.garrotor.advert.VerveLog;

import java.util.Calendar;

class DemographicsWarnings {

    /**
     * The upper year bound in the message comes from the passed calendar, so it matches the
     * current-year check the caller made with that same calendar.
     */
    @SuppressLint("WrongConstant")
    static void warnInvalidYear(Calendar calendar, int year) {
        String str = "An invalid year (" + String.valueOf(year) + ") has been set. " +
                "Please set a valid year between 1900 and " + String.valueOf(calendar.get(Calendar.YEAR)) + ".";
        VerveLog.logError(str);
    }

    static void warnInvalidMonth(int month) {
        String str =  "An invalid month (" + String.valueOf(month) + ") has been set. " +
            "Please set a valid month between 1 and 12.";

        VerveLog.logError(str);
    }

    static void warnInvalidDay(int day, int month) {
        String str = "An invalid day (" + String.valueOf(day) + ") has been set. " +
                "Please set a valid day for the given month (" + String.valueOf(month) + ").";

        VerveLog.logError(str);
    }

    /**
     * Only logs; UserDemographicsData calls it when the age range is UNDER_13, and the record
     * itself is still kept.
     */
    static void warnAgeUnder13() {
        String str = "An age under 13 has been set. The Acme AdSDK cannot collect or store information for " +
                "user’s under 13. The demographics object will not be saved.";
        VerveLog.logError(str);
    }

    static void warnInvalidAge(int age) {
        String str = "An invalid age (" + String.valueOf(age) + ") has been set.";
        VerveLog.logError(str);
    }

    static void warnInvalidIncome(int income) {
        String str = "An invalid income (" + String.valueOf(income) + ") has been set.";
        VerveLog.logError(str);
    }
}
