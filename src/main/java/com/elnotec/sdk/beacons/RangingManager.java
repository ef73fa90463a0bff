package com.elnotec.sdk.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.logging.LogBatch;
import com.elnotec.sdk.logging.ProximitySample;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.system.ble.BeaconRangeListener;
import com.elnotec.system.ble.IBeacon;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.regions.RegionMonitor;
import com.elnotec.system.util.AppState;
import com.elnotec.system.util.Clock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton that takes ranging results, logs proximity samples, fires proximity events and decides
 * when background ranging stops.
 */
public final class RangingManager implements BeaconRangeListener {
    @Nullable
    public static RangingManager instance = null;

    public static RangingManager getInstance() {
        if (instance == null) {
            instance = new RangingManager();
        }
        return instance;
    }

    public static void startRanging() {
        try {
            RegionMonitor.initialize();
            RegionMonitor.startRanging();
        } catch (Exception e) {
            Logger2.warn("Couldn't start ranging " + e.getLocalizedMessage());
        }
    }

public
    boolean initialRanging = true;
private
    boolean screenOn = false;
/**
 * Epoch-millisecond time after which background ranging stops; it starts 10 s after construction.
 */
private
    double sleepUntil = System.currentTimeMillis() + 10000;

protected
    RangingManager() {
        IntentFilter screenOnfilter= new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOnfilter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen-on broadcasts are delivered only to receivers registered at runtime.
        // ELNOTECService.context must be set before the first getInstance().
        ELNOTECService.context.registerReceiver(this.screenReceiver, screenOnfilter);
    }

    @NonNull
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {

            // Marks the screen as on, gives ranging 10 more seconds and restarts it.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                RangingManager.this.screenOn = true;
                RangingManager.this.sleepUntil = System.currentTimeMillis() + 10000;
                RangingManager.startRanging();
            }
        }
    };



    @Override
    public void onBeaconsRanged(@NonNull Collection<IBeacon> beacons) {

        // Log ranged beacons
        if (beacons.size() == 0) {
            Logger2.debug("No beacons ranged");

        } else {
            Logger2.debug(beacons.size() + " beacon ranged");
            handleRanged(beacons);
        }

        // In background mode, stop ranging once the sleep time has passed
        if (!AppState.isInForeground()) {

            // Ranging is stopped only from a ranging callback after the deadline. In the
            // foreground this check is skipped.
            if (System.currentTimeMillis() > this.sleepUntil) {
                Logger2.debug("Ranging sleep date hit");
                try {
                    RegionMonitor.initialize();
                    RegionMonitor.stopRanging();
                } catch (Exception e) {
                    Logger2.warn("Couldn't stop ranging " + e.getLocalizedMessage());
                }
            } else {
                // E.g. a deadline 4500 ms away logs "4.5 seconds".
                Logger2.debug("Background ranging will sleep in " + ((this.sleepUntil - System.currentTimeMillis()) / 1000f) + " seconds");
            }
        }
    }

    /**
     * Fires the events of the ranged beacons and moves the time at which ranging sleeps:
     *      On the first ranging or when a proximity event is found, 3 minutes ahead.
     *      Otherwise, while in the foreground, 10 seconds ahead.
     *
     */
private
    void handleRanged(@NonNull Collection<IBeacon> beacons) {
        boolean eventFound = false;

        for (IBeacon beacon : beacons) {
            Logger2.verbose("Ranged beacon: " + beacon.getIBeaconName());
        }

        // Check beacons for an event notification
        for (PublicBeacon beacon : buildEvents(beacons)) {
            eventFound = ActionManager.getInstance().matchesBeacon(beacon);
            // Just find one and then stop
            if (eventFound) {
                break;
            }
        }

        // On the first ranging, post the ranged beacons and keep ranging for 3 minutes
        if (this.initialRanging) {
            // 180000 ms is 3 minutes. The ranged beacons are posted only on this first ranging.
            this.sleepUntil = System.currentTimeMillis() + 180000;
            this.initialRanging = false;
            postRangedBeacons(beacons);
        }

        // Only restart ranging after the screen was turned on or while in the foreground
        if (!this.screenOn && !AppState.isInForeground()) {
            return;
        }
        // Clears the screen-on event, so only the first ranging after screen-on gets a restart.
        // From here the 10 s extension applies only in the foreground.
        this.screenOn = false;

        // If we found an event, keep ranging for 3 minutes
        if (eventFound) {
            Logger2.debug("Proximity event found, adding 180000 to ranging sleep");
            // E.g. an event at time t keeps ranging until t + 180000. Without one, in the
            // foreground, until t + 10000.
            this.sleepUntil = System.currentTimeMillis() + 180000;
        }
        // If we didn't, keep ranging for 10 seconds
        else {
            Logger2.debug("Proximity event not found, adding 10000 to ranging sleep");
            if (this.screenOn || AppState.isInForeground()) {
                this.sleepUntil = System.currentTimeMillis() + 10000;
            }
        }

        // Failures are logged by startRanging, not thrown.
        startRanging();
    }

    /**
     * Builds the events from ranged beacons.  Also does the logging
     *
     * @param beacons The ranged beacons
     * @return ArrayList of PublicBeacon objects which were ranged
     */
    @NonNull
private
    static ArrayList<PublicBeacon> buildEvents(@NonNull Collection<IBeacon> beacons) {

        final ArrayList<PublicBeacon> events = new ArrayList<PublicBeacon>();
        for (IBeacon b : beacons) {
            RangedBeacon beacon = new RangedBeacon(b);
            final RoxLocation loc = LocationManager.getInstance().getRoxLocation();

            // Log proximity sample
            EventLogger2 logger = EventLogger2.getInstance();
            LogBatch batch = logger.getCurrentLog();

            String key = beacon.getKey();

            // If there's no list of proximity samples for this beacon, create one
            if (batch.proximityRecords.get(key) == null) {
                batch.proximityRecords.put(key, new ArrayList<ProximitySample>());
            }

            List<ProximitySample> samples = batch.proximityRecords.get(key);
            boolean noSamples = samples.size() == 0;

            // If no samples or latest sample proximity is different than beacon's reported proximity, create a new sample
            if (noSamples || LogBatch.lastRecord(samples).proximity != beacon.getProximity()) {
                samples.add(new ProximitySample(beacon));
            }

            // Otherwise, just increment the last sample's count
            else {
                ProximitySample lastSample = LogBatch.lastRecord(samples);
                lastSample.count += 1;
                lastSample.endTime = Clock.now();
            }

            // Log location
            if (loc != null) {
                batch.locations.put(key, loc);
            }

            // Handle expired log batches
            if (batch.isExpired()) {
                logger.uploadLogs();
            }
            // End log proximity sample

            Logger2.verbose("Ranged " + beacon.getProximityUuid() + "," + beacon.getMajor() + "," + beacon.getMinor());
            // Beacons not in the registry are still logged, but fire no event.
            PublicBeacon publicBeacon = BeaconRegistry.getInstance().findByKey(beacon);
            if (publicBeacon != null) {
                // A fresh RangedBeacon so the registry entry reports this ranging's proximity.
                publicBeacon.ibeacon = new RangedBeacon(b);
                events.add(publicBeacon);
                ActionManager.getInstance().fire(new RegionEvent(publicBeacon, SignalEventType.PROXIMITY));
            }
        }

        // Broadcast the ranged beacons locally
        RangingManager.broadcastRangeUpdate(events);

        return events;
    }

private
    static void broadcastRangeUpdate(@NonNull ArrayList<PublicBeacon> events) {
        JSONArray beacons = new JSONArray();
        for (final PublicBeacon beacon : events) {
            beacons.put(beacon.toPublicJson());
        }

        // Nothing is broadcast when no ranged beacon matched the registry.
        if (beacons.length() != 0) {
            Intent broadcast = new Intent("com.elnotec.sdk.beacon_range_updated");
            // "ranging_data" is a JSON array string of each beacon's toPublicJson().
            broadcast.putExtra("ranging_data", beacons.toString());
            LocalBroadcastManager.getInstance(ELNOTECService.context).sendBroadcast(broadcast);
        }
    }

    private static void postRangedBeacons(@NonNull Collection<IBeacon> beacons) {
        final JSONArray json = new JSONArray();
        try {
            // A JSON error ends the loop, but the beacons added before it are still sent.
            for(IBeacon b : beacons) {
                RangedBeacon beacon = new RangedBeacon(b);
                json.put(beacon.toJsonObject());
            }
        } catch (JSONException e) {
            Logger2.error("Couldn't create ranged beacon json", e);
        }

        RoxLocation loc = LocationManager.getInstance().getRoxLocation();
        // Without a location nothing is posted. initialRanging is already false, so handleRanged
        // does not post again.
        if (loc != null) {
            NearbyManager.getInstance().updateBeacons(loc, json);
        }
    }
}
