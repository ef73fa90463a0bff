/*
 * Base record for every payload. Subclasses build their own fields in toJsonFields, and toJson
 * adds the session id and a creation timestamp in whole seconds.
 */
package com.garrotor.advert.payload;

import org.json.JSONObject;

public abstract class DataItem {

    String sessionId;
    String timestamp;

    DataItem(String sessionId) {
        this.sessionId = sessionId;
        long tmStamp = System.currentTimeMillis() / 1000;
        timestamp = String.valueOf(tmStamp);
    }

    abstract JSONObject toJsonFields() throws Exception;

    JSONObject toJson() throws Exception {
        JSONObject s = toJsonFields();
        s.put("sessionID", sessionId);
        s.put("timestamp", timestamp);

        return s;
    }
}
