package com.garrotor.advert.payload;

import org.json.JSONObject;

/**
 * Every field starts as "N/A", so a value the collector skips or cannot read is still sent as a
 * string.
 */
class BatteryItem extends DataItem {

    String state = "N/A";   // "c", "cu", "ca", "cw" = charging, "u" = discharging, "f" = full, "x" = unknown
    String level = "N/A";
    String lowPowerMode = "N/A"; // "1" or "0"

    BatteryItem(String session) {
        super(session);
    }

    @Override
    protected JSONObject toJsonFields() throws Exception {
        JSONObject payload = new JSONObject();

        payload.put("state", state);
        payload.put("level", level);
        payload.put("lowPowerMode", lowPowerMode);

        return payload;
    }
}
