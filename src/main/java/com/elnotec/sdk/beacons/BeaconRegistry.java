/*
 * Holds one process-wide list of known beacons, filled from JSON and searched by key or id. Each
 * accessor waits for and sets a boolean lock flag before touching the list, and clears it before
 * returning. reset drops the instance, so the next getInstance starts with an empty list.
 */
package com.elnotec.sdk.beacons;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.system.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconRegistry {
    @Nullable
    private static BeaconRegistry instance = null;

    public static BeaconRegistry getInstance() {
        if (instance == null) {
            instance = new BeaconRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }
    @NonNull
    public List<PublicBeacon> beacons = new ArrayList<PublicBeacon>();
    private boolean locked = false;

protected
    BeaconRegistry() {
    }

    /**
     * Adds the beacon entries of the given JSON array whose id is not yet
     * registered and returns all registered beacons
     */
    @NonNull
    public final List<PublicBeacon> loadBeacons(@NonNull JSONArray json) {

        // Block this thread while beacons are being loaded
        acquireLock();
        // An element that is not an object, lacks type, or is missing beacon fields throws
        // JSONException. The exception is logged and the loop moves on, so one bad entry skips
        // only itself.
        for (int i = 0; i < json.length(); i++) {
            try {
                if (json.getJSONObject(i).getString("type").equalsIgnoreCase("beacon")) {
                    JSONObject blob = json.getJSONObject(i);
                    PublicBeacon beacon = new PublicBeacon(blob);
                    boolean duplicate = false;
                    for (final PublicBeacon b : beacons) {
                        // PublicBeacon uppercases ids, so ids differing only in case count as
                        // duplicates and the first loaded entry is kept.
                        if (b.id.equals(beacon.id)) {
                            duplicate = true;
                        }
                    }
                    if (!duplicate) {
                        beacons.add(beacon);
                    }
                }
            } catch (JSONException e) {
                Logger2.error("Couldn't get beacons array, json exception", e);
            }
        }

        // Unblock other threads
        locked = false;

        // The live list is returned, not a copy.
        return beacons;
    }

    @Nullable
    public final PublicBeacon findByKey(@NonNull Keyed other) {
        // Block while another thread uses the list
        acquireLock();
        for (final PublicBeacon b : beacons) {
            // Matches on the uuid_major_minor key ignoring case and returns the first hit.
            if (b.ibeacon.getKey().equalsIgnoreCase(other.getKey())) {
                // Unblock other threads
                locked = false;

                return b;
            }
        }

        // Unblock other threads
        locked = false;
        return null;
    }
    @Nullable
    public final PublicBeacon findById(String id) {
        acquireLock();

        for (final PublicBeacon beacon : beacons) {
            if (beacon.id.equalsIgnoreCase(id)) {
                locked = false;
                return beacon;
            }
        }

        locked = false;
        return null;
    }

    /**
     * Waits until no other thread holds the beacon list, then takes it
     */
private
    void acquireLock() {
        // Polls every 100 ms; an interrupt is printed and the wait goes on.
        while (locked) {
            Logger2.verbose("Beacon list locked!  Waiting...");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        locked = true;
    }

}
