package com.garrotor.advert.internal.model;

import android.content.Intent;
import android.provider.CalendarContract;

import com.garrotor.advert.internal.AdUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * An MRAID calendar event (W3C calendar fields), turned into an insert intent of the calendar app.
 */
public class CalendarEvent {

    private String description;
    private String summary;
    private String location;
    private Date start;
    private Date end;

    public void parseJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        description = json.optString("description", null);
        summary = json.optString("summary", null);
        location = json.optString("location", null);
        start = AdUtils.parseDate(json.optString("start", null));
        end = AdUtils.parseDate(json.optString("end", null));
        if (start == null) {
            throw new JSONException("calendar event without a valid start date");
        }
    }

    public Intent toIntent() {
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, summary != null ? summary : description);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
        if (end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
