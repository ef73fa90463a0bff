/*
 * Collects the region, WiFi, action, place verification, custom and beacon proximity data of one
 * logging window and turns each kind into its own JSON structure. The add methods build event
 * objects from raw inputs. Proximity samples and locations sit in public maps keyed by correlation
 * id, which proximityToJson joins together. Each ToJson method reads its list or map without
 * changing it, so they can be called in any order. A batch counts as expired once more than ten
 * minutes have passed since it was constructed.
 */
package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.actions.places.PlaceAction;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.wifi.WifiRegion;
import com.elnotec.system.regions.MonitoredRegion;
import com.elnotec.system.logging.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class LogBatch {
    /**
     * Maps a correlation id to the samples recorded for it, and proximityToJson writes every
     * entry.
     */
    @NonNull public HashMap<String, ArrayList<ProximitySample>> proximityRecords;
    /**
     * Holds an optional location per correlation id, attached to the matching proximity entry when
     * present.
     */
    @NonNull public HashMap<String, RoxLocation> locations;

    @NonNull private List<RegionEvent> regionEvents;
    @NonNull private List<WifiEvent> wifiEvents;
    @NonNull private List<ActionEvent> actionEvents;
    @NonNull List<PlaceAction> placeVerifications;
    @NonNull List<CustomEvent> customEvents;

    private boolean expired;
    private long createdAt;

    public LogBatch() {
        proximityRecords = new HashMap<>();
        locations = new HashMap<>();
        regionEvents = new ArrayList<>();
        wifiEvents = new ArrayList<>();
        actionEvents = new ArrayList<>();
        placeVerifications = new ArrayList<>();
        customEvents = new ArrayList<>();
        expired = false;
        // Wall-clock creation time in milliseconds, the base that isExpired measures from.
        createdAt = System.currentTimeMillis();
    }

    /**
     * Returns the final element, so an empty list throws IndexOutOfBoundsException rather than
     * yielding null.
     */
    public static ProximitySample lastRecord(@NonNull List<ProximitySample> records) {
        return records.get(records.size() - 1);
    }

    /**
     * Add a RegionEvent for this Log
     * @param type enter | exit
     * @param region
     */
    public final void addRegionEvent(String type, MonitoredRegion region) {
        regionEvents.add(new RegionEvent(type, region));
    }

    /**
     * Add a WifiEvent for this log
     * @param scan the wifi data just read
     * @param type scan type | connected | disconnected
     */
    public final void addWifiEvent(WifiRegion scan, String type) {
        Logger2.debug("Added WiFi event: " + type);
        wifiEvents.add(new WifiEvent(scan, type));
    }

    /**
     * Add an ActionEvent for this log
     * @param type
     * @param actionId
     * @param correlationId
     * @param triggerInfo
     * @param isApp
     */
    public final void addActionEvent(String type, String actionId, String correlationId, ActionTrigger triggerInfo, boolean isApp) {
        actionEvents.add(new ActionEvent(type, actionId, correlationId, triggerInfo, isApp));
    }

    /**
     * Serializes the proximity samples of each correlation id under that id,
     * together with an optional location
     * @return The JSON data, keyed by correlation id
     */
    @NonNull
    final JSONObject proximityToJson() throws JSONException {
        JSONObject beaconObject = new JSONObject();
        for (String correlationId : proximityRecords.keySet()) {
            JSONArray dataArray = new JSONArray();
            ArrayList<ProximitySample> events = proximityRecords.get(correlationId);
            for (ProximitySample event : events) {
                JSONObject eventObject = new JSONObject();
                eventObject.put("t", event.protocolVersion);
                // Proximity is written as its enum ordinal, so reordering the Proximity constants
                // changes the numbers produced.
                eventObject.put("p", event.proximity.ordinal());
                eventObject.put("pc", event.count);
                eventObject.put("st", event.startTime);
                eventObject.put("et", event.endTime);
                eventObject.put("dt", 0);
                eventObject.put("uc", 0);
                dataArray.put(eventObject);
            }

            JSONObject entry = new JSONObject();
            entry.put("proximity_data", dataArray);
            // Samples and location are joined only by the shared correlation id, and a missing
            // location leaves the location key out of that entry.
            RoxLocation location = locations.get(correlationId);
            if (location != null) {
                entry.put("location", location.toJson());
            }
            beaconObject.put(correlationId, entry);
        }
        return beaconObject;
    }

    final JSONArray placeVerificationsToJson() {
        JSONArray array = new JSONArray();
        for (PlaceAction action : placeVerifications) {
            // The try sits inside the loop, so a verification that fails to serialize is logged
            // and skipped while the rest are still added.
            try {
                JSONObject verificationObject = new JSONObject();
                verificationObject.putOpt("id", action.placeId);

                JSONObject methodObject = new JSONObject();
                methodObject.putOpt("type", action.methodType);
                methodObject.putOpt("id", action.methodId);
                verificationObject.putOpt("method", methodObject);

                verificationObject.putOpt("ts", action.timestamp);
                verificationObject.putOpt("confidence", action.confidence);
                verificationObject.putOpt("type", action.type);
                verificationObject.putOpt("is_app", action.isApp());

                array.put(verificationObject);
            } catch (JSONException e) {
                Logger2.debug("Error logging place verification");
            }
        }
       return array;
    }

    /**
     * @return a list of locations, each with its wifi events
     */
    final JSONArray wifiEventsToJson() throws JSONException {
        JSONObject eventsObject = new JSONObject();
        Set<RoxLocation> wifiLocations = new HashSet<>();

        for (WifiEvent event : wifiEvents) {
            // Scans without a location cannot be grouped and are dropped from the output.
            if (event.scan.location == null) continue;

            wifiLocations.add(event.scan.location);

            // Events are grouped under the string form of the correlation id, so two location
            // objects with the same id string share one events array.
            String correlationId = event.scan.location.correlationId.toString();

            JSONArray entries;
            // Reuses the array already stored for this id, so events under one id keep the order
            // they were added in.
            if (eventsObject.has(correlationId)) {
                entries = eventsObject.getJSONArray(correlationId);
            } else {
                entries = new JSONArray();
            }

            entries.put(event.toJson());

            eventsObject.put(correlationId, entries);
        }

        JSONArray locationsArray = new JSONArray();
        // Locations come out in HashSet iteration order, not event order, and each location the
        // set holds is emitted once however many events point to it.
        for (RoxLocation location : wifiLocations) {
            JSONObject locationObject = location.toJson();
            // Every location in the set was added together with an events array under its id, so
            // this lookup always finds one.
            locationObject.putOpt("events", eventsObject.get(location.correlationId.toString()));
            locationsArray.put(locationObject);
        }
        return locationsArray;
    }

    /**
     * @return a list of regionEvents
     */
    @NonNull
    final JSONArray regionEventsToJson() throws JSONException {
        JSONArray results = new JSONArray();
        for (RegionEvent event : regionEvents) {
            JSONObject monitoredEvent = event.toJson();
            results.put(monitoredEvent);
        }
        return results;
    }

    /**
     * @return a list of actionEvents
     */
    @NonNull
    final JSONArray actionEventsToJson() throws JSONException {
        JSONArray results = new JSONArray();
        for (ActionEvent event : actionEvents) {
            JSONObject monitoredEvent = event.toJson();
            results.put(monitoredEvent);
        }
        return results;
    }

    /**
     * @return a list of customEvents
     */
    @NonNull
    final JSONArray customEventsToJson() {
        JSONArray results = new JSONArray();
        for (CustomEvent event : customEvents) {
            results.put(event.toJson());
        }
        return results;
    }

    /**
     * Elapsed time must exceed 600000 ms, which is ten minutes. A batch created at 0 is still
     * fresh at 600000 and expired at 600001. The expired flag is set as a side effect and never
     * cleared here.
     */
    final public boolean isExpired() {
        if (createdAt + 600000 < System.currentTimeMillis()) {
            expired = true;
            return true;
        }
        return false;
    }
}
