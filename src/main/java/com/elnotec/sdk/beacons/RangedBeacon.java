/*
 * Wraps an iBeacon reading so it can be matched by key, serialized with its signal values and
 * linked to a monitored beacon region.
 */
package com.elnotec.sdk.beacons;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.system.ble.IBeacon;

import org.json.JSONException;
import org.json.JSONObject;

public final class RangedBeacon extends IBeacon implements Keyed {
    private String cachedKey;

public
    RangedBeacon(IBeacon iBeacon) {
        super(iBeacon);
    }

public
    RangedBeacon(@NonNull JSONObject json) throws JSONException {
        super(json.getString("uuid"), json.getInt("major"), json.getInt("minor"));
    }

    @NonNull
    public final JSONObject toJsonObject() throws JSONException {
        JSONObject blob = new JSONObject();
        JSONObject id = new JSONObject();
        // Identity fields are nested under id, beside the signal readings.
        id.put("uuid", proximityUuid);
        id.put("major", major);
        id.put("minor", minor);
        blob.put("id", id);
        blob.put("rssi", rssi);
        blob.put("accuracy", accuracy);
        blob.put("proximity", proximity);
        return blob;
    }

    /**
     * Id of the beacon region with this beacon's key, or null when none is monitored.
     */
    @Nullable
    public final String getRegionId() {
        // Scans every beacon region on each call and returns the first one whose key matches,
        // ignoring case.
        for (BeaconRegion region : RegionManager.getInstance().getBeaconRegions()) {
            if (region.getKey().equalsIgnoreCase(getKey())) {
                return region.id;
            }
        }
        return null;
    }

    @Override
    @NonNull
    public final String getKey() {
        // The key is uuid, major and minor joined by underscores; major 1 and minor 2 give
        // UUID_1_2. It is built once and uppercased on every read.
        if (cachedKey == null) {
            cachedKey = getProximityUuid() + "_" + getMajor() + "_" + getMinor();
        }
        return cachedKey.toUpperCase();
    }
}
