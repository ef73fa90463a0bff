/*
 * Location record with nine string fields that default to "N/A". toJsonFields writes each field
 * under its own name, except horizontalAccuracy, which uses the key "horizontalAcc".
 */
package com.garrotor.advert.payload;

import org.json.JSONObject;

class LocationItem extends DataItem {

    String latitude = "N/A";
    String longitude = "N/A";
    String altitude = "N/A";
    String horizontalAccuracy = "N/A";
    String speed = "N/A";
    String course = "N/A";
    String permission = "N/A";
    String source = "N/A";
    String reverseGeocode = "N/A";

    LocationItem(String session) {
        super(session);
    }

    @Override
    protected JSONObject toJsonFields() throws Exception {
        JSONObject payload = new JSONObject();

        payload.put("latitude", latitude);
        payload.put("longitude", longitude);
        payload.put("altitude", altitude);
        payload.put("horizontalAcc", horizontalAccuracy);
        payload.put("speed", speed);
        payload.put("course", course);
        payload.put("permission", permission);
        payload.put("source", source);
        payload.put("reverseGeocode", reverseGeocode);

        return payload;
    }
}
