package com.belronor.android.framework.utils;

import android.content.Context;
import android.text.format.DateFormat;

public final class DateTimeHelper {

    private DateTimeHelper() {
    }

    /**
     * Returns the 24-hour pattern when the device uses a 24-hour clock, the 12-hour one otherwise.
     */
    public static String chooseFormat(final int pattern12ResId, final int pattern24ResId, final Context context) {
        return context.getString(DateFormat.is24HourFormat(context) ? pattern24ResId : pattern12ResId);
    }
}
