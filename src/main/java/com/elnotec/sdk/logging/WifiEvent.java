/*
 * Wraps one WiFi scan reading with its event type and writes the scan's network fields as JSON.
 */
package com.elnotec.sdk.logging;

import com.elnotec.sdk.regions.wifi.WifiRegion;

import org.json.JSONException;
import org.json.JSONObject;

final public class WifiEvent extends LogEntry {
    public WifiRegion scan;

    public WifiEvent(WifiRegion region, String type) {
        // This constructor uses LogEntry's no-argument form, so the time comes from the scan
        // rather than from Clock.
        this.scan = region;
        this.type = type;
        // Converted to seconds, e.g. 1500 gives 1.5.
        this.timestamp = region.timestamp / 1000.0;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        object.put("type", type);
        object.put("ts", timestamp);
        object.put("bssid", scan.bssid);
        object.put("ssid", scan.ssid);
        object.put("rssi", scan.rssi);
        object.put("correlation_id", scan.correlationId);
        object.put("scan_count", scan.scanCount);
        // is_app is always true here, unlike the other events, which take it from their source.
        object.put("is_app", true);

        return object;
    }
}
