package com.garrotor.advert.adattribution;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * An ad attribution event: a region, beacon or signal entered or left, or monitoring started or
 * ended. Events are kept in the {@link EventDatabase} until they are posted.
 */
public class AdEvent2 {

    public enum EventType {
        START, END, ENTER, EXIT, ENABLE, DISABLE, NOT_SUPPORTED;

        /**
         * @return the local broadcast action of diagnostic mode, e.g. "GEOFENCE_ENTER"
         */
        public String getBroadcastAction(Context context) {
            return "GEOFENCE_" + name();
        }
    }

    protected EventType eventType;
    protected Date date;
    protected EventSource source;
    protected String provider;
    protected String signalId;
    protected String signalName;
    protected double latitude = -999.0;
    protected double longitude = -999.0;
    protected String idValue;
    protected String idName;

    protected AdEvent2() {
    }

    public AdEvent2(EventType type, Date date, EventSource source, String signalId) {
        this.eventType = type;
        this.date = date;
        this.source = source;
        this.signalId = signalId;
    }

    public AdEvent2(EventType type, Date date, double latitude, double longitude) {
        this.eventType = type;
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", eventType.name());
        json.put("date", date.getTime());
        json.putOpt("source", source != null ? source.name() : null);
        json.putOpt("provider", provider);
        json.putOpt("signalId", signalId);
        json.putOpt("signalName", signalName);
        if (latitude != -999.0 && longitude != -999.0) {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
        }
        json.putOpt("idValue", idValue);
        json.putOpt("idName", idName);
        return json;
    }

    static AdEvent2 fromJson(JSONObject json) throws JSONException {
        AdEvent2 event = new AdEvent2();
        event.eventType = EventType.valueOf(json.getString("type"));
        event.date = new Date(json.getLong("date"));
        event.source = json.has("source") ? EventSource.valueOf(json.getString("source")) : null;
        event.provider = json.optString("provider", null);
        event.signalId = json.optString("signalId", null);
        event.signalName = json.optString("signalName", null);
        event.latitude = json.optDouble("latitude", -999.0);
        event.longitude = json.optDouble("longitude", -999.0);
        event.idValue = json.optString("idValue", null);
        event.idName = json.optString("idName", null);
        return event;
    }
}
