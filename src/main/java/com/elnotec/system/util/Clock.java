package com.elnotec.system.util;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Clock {

    /**
     * Seconds since the epoch, with milliseconds as the fraction.
     */
    public static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    /**
     * The current UTC time in the format TimeRange reads.
     */
    @NonNull
    public static String timestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
