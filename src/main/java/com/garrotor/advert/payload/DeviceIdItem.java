/*
 * Advertising id entry written as id, source and limitAdTracking. A failure while building the
 * JSON is logged as a warning, and the partly filled object is still returned.
 */
package com.garrotor.advert.payload;

import org.json.JSONObject;

import com.garrotor.advert.VerveLog;

class DeviceIdItem {

    String id;
    String source;
    String limitAdTracking;

    JSONObject toJson() throws Exception {
        JSONObject obj = new JSONObject();

        try {
            obj.put("id", id);
            obj.put("source", source);
            obj.put("limitAdTracking", limitAdTracking);
        } catch (Throwable t) {
            VerveLog.logWarning("DeviceIdItem: Cannot convert to Json! + " + t.getMessage());
        }

        return obj;
    }
}
