package com.elnotec.sdk.actions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models a time window in minutes, read from JSON.
 *
 */
public final class TimeWindow
{
    // the time window stuct specifies minutes
    public int maxMinutes;
    public int minMinutes;
    public String id;
    boolean fired;

    TimeWindow(JSONObject object) throws JSONException
    {
        // The casts need the stored values to be Integer, Boolean and String, or a
        // ClassCastException is thrown.
        this.maxMinutes = (int)object.get("max_minutes");
        this.minMinutes = (int)object.get("min_minutes");
        this.fired = (boolean)object.get("fired");
        this.id = (String)object.get("id");
    }

    final boolean isInRange(double minutesIntoDwell)
    {
        // Both bounds are exclusive. With min 5 and max 10, a value of 7.5 is in range, but 5 and
        // 10 are not.
        return minutesIntoDwell < this.maxMinutes && minutesIntoDwell > this.minMinutes;
    }
}
