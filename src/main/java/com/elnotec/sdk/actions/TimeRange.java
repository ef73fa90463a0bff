package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time range parsed from optional start and end timestamps.
 */
public final class TimeRange {
    // one or the other can be null; representing upper or lower free
    @Nullable
    Long start;
    @Nullable Long end;


    /**
     * optString returns "" for a missing key. In that case the bound stays null, leaving that end
     * of the range open.
     */
    public TimeRange(@NonNull JSONObject object) throws JSONException {
        try {
            // start will be "" if its not specified, so try the value otherwise put null
            if (!(object.optString("s").equals(""))) {
                this.start = parseTime(object.getString("s"));
            } else {
                this.start = null;
            }

            // do the same for the end time
            if (!(object.optString("e").equals(""))) {
                this.end = parseTime(object.getString("e"));
            } else {
                this.end = null;
            }

        } catch (ParseException e) {
            // if we can't create valid date, bail
            throw new JSONException("Couldn't parse valid time date");
        }
    }

    /**
     * Returns epoch milliseconds. A new formatter is made on each call because SimpleDateFormat is
     * not thread-safe.
     */
    private static long parseTime(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date).getTime();
    }
}
