package com.elnotec.sdk.regions.wifi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.Action2;
import com.elnotec.sdk.actions.ActionCallback;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.logging.Logger2;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One wifi network as seen in a scan or a connection change, with the location it was seen at.
 */
public final class WifiRegion implements Action2, ActionCallback {
    public final String ssid;
    public final String bssid;
    public final int rssi;
    @Nullable public final RoxLocation location;
    /**
     * Milliseconds since the epoch.
     */
    public final long timestamp;
    public final UUID correlationId;
    public final int scanCount;
    private final boolean connected;

    public WifiRegion(String ssid, String bssid, int rssi, boolean connected, @Nullable RoxLocation location, int scanCount) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.rssi = rssi;
        this.connected = connected;
        this.location = location;
        this.scanCount = scanCount;
        this.timestamp = System.currentTimeMillis();
        // Events seen at one location share its correlation id
        this.correlationId = location != null ? location.correlationId : UUID.randomUUID();
    }

    public final boolean isConnected() {
        return connected;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", ssid);
            json.putOpt("name", ssid);
            json.putOpt("bssid", bssid);
            json.put("rssi", rssi);
            json.put("connected", connected);
            json.put("origin_type", "wifi");
        } catch (JSONException e) {
            Logger2.debug("JSON error building wifi region " + ssid);
        }
        return json;
    }

    @NonNull
    @Override
    public final JSONObject toPublicJson() {
        return toJson();
    }

    @Override
    public final ActionTrigger getTrigger() {
        return new ActionTrigger(ssid, "wifi");
    }

    @Override
    public final SignalOriginType getOriginType() {
        return SignalOriginType.WIFI;
    }
}
