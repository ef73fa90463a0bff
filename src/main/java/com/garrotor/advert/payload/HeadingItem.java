/*
 * Compass record whose fields default to "N/A" and are written by name, except trueHeading, which
 * goes under the key "true".
 */
package com.garrotor.advert.payload;

import org.json.JSONObject;

class HeadingItem extends DataItem {

    String magnetic = "N/A";
    String accuracy = "N/A";
    String x = "N/A";
    String y = "N/A";
    String z = "N/A";
    String trueHeading = "N/A";

    HeadingItem(String session) {
        super(session);
    }

    @Override
    protected JSONObject toJsonFields() throws Exception {
        JSONObject payload = new JSONObject();

        payload.put("magnetic", magnetic);
        payload.put("accuracy", accuracy);
        payload.put("x", x);
        payload.put("y", y);
        payload.put("z", z);
        payload.put("true", trueHeading);

        return payload;
    }
}
