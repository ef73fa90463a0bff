package com.garrotor.advert.payload;

import org.json.JSONObject;

/**
 * One app session: how it started (its type), its start and end in Unix seconds.
 */
class SessionSection extends DataItem {

    String type = "N/A";
    long start;
    long end;

    SessionSection(String sessionId) {
        super(sessionId);
    }

    @Override
    JSONObject toJsonFields() throws Exception {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("start", String.valueOf(start));
        json.put("end", end > 0 ? String.valueOf(end) : "N/A");
        json.put("duration", end > 0 ? String.valueOf(end - start) : "N/A");
        return json;
    }
}
