/*
 * Singleton hub that holds monitored regions by id and fans detections out to
 * RegionEventListeners. Geofence regions are handed to LocationManager, and beacon regions add
 * their UUID to BleManager's monitored set. BLE scan results come back through onBeaconsUpdated
 * and are matched against the held beacon regions. Geofence transitions come from
 * GeofenceReceiver, and each is reported to listeners only after a fresh location confirms it. The
 * constructor wires itself into BleManager only if ELNOTECService.context is already set and BLE
 * is available, so initialize() has to run after the context exists for beacon updates to reach
 * this instance.
 */
package com.elnotec.system.regions;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.LocationUpdateListener;
import com.elnotec.sdk.beacons.RangingManager;
import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.sdk.regions.beacon.IdBeaconRegion;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.ble.IBeacon;
import com.elnotec.system.events.RegionEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class RegionMonitor implements RegionMonitorListener, GeofenceListener {

    @Nullable private static RegionMonitor instance = null;
    /**
     * Keyed by region.id; adding a region with an existing id replaces the previous entry.
     */
    @NonNull public HashMap<String, MonitoredRegion> regionsById;
    @NonNull public List<RegionEventListener> listeners;

    protected RegionMonitor() {
        this.regionsById = new HashMap<>();
        this.listeners = new ArrayList<>();
        // Without this wiring, BleManager has no monitor listener from this instance and
        // onBeaconsUpdated is never called on it.
        if (ELNOTECService.context != null && BleManager.isBleAvailable(ELNOTECService.context)) {
            BleManager.getInstance().monitorListener = this;
            BleManager.getInstance().rangingListener = RangingManager.getInstance();
        }
    }

    /**
     * The next getInstance builds a fresh monitor with no regions or listeners and rewires
     * BleManager.
     */
    public static void resetInstance() {
        instance = null;
    }

    public static RegionMonitor getInstance() {
        if (instance == null)
            instance = new RegionMonitor();
        return instance;
    }

    public static void initialize() {
        getInstance();
    }

    /**
     * Ranging sends the monitored beacons of each scan period to RangingManager.
     */
    public static void startRanging() throws Exception {
        // Same availability guard as the constructor; stopRanging below calls BleManager without
        // it.
        if (ELNOTECService.context != null && BleManager.isBleAvailable(ELNOTECService.context)) {
            BleManager.startRanging();
        }
    }

    public static void stopRanging() {
        BleManager.stopRanging();
    }

    public static void startBleMonitoring() throws Exception {
        if (ELNOTECService.context != null && BleManager.isBleAvailable(ELNOTECService.context)) {
            BleManager.getInstance();
            BleManager.startMonitoring();
        }
    }

    public static void stopBleMonitoring() throws Exception {
        if (ELNOTECService.context != null && BleManager.isBleAvailable(ELNOTECService.context)) {
            BleManager.getInstance().stopMonitoring();
        }
    }

    public static void addGeofences(@NonNull List<GeofenceRegion> regions) {
        for (MonitoredRegion region : regions) {
            RegionMonitor.getInstance().addRegion(region);
        }
    }

    /**
     * Stores the region before dispatching on its type. A beacon region passes only its UUID to
     * BleManager, so major and minor filtering happens later in onBeaconsUpdated. The result is
     * always true.
     */
    public final boolean addRegion(@NonNull MonitoredRegion region) {
        // No filtering, at the moment
        this.regionsById.put(region.id, region);
        if (region instanceof GeofenceRegion) {
            LocationManager.getInstance().addGeofence((GeofenceRegion) region);
        } else if (region instanceof BaseRegion) {

            if (ELNOTECService.context != null && BleManager.isBleAvailable(ELNOTECService.context)) {
                //Not using the specifics here
                BleManager.getInstance().monitoredUuids.add(((BaseRegion) region).uuid);
            }
        }
        return true;
    }

    @Override
    public final void onBeaconsUpdated(@NonNull Collection<IBeacon> beacons) {
        Logger2.verbose("RMon - Received monitoring updates for beacons");
        for (MonitoredRegion heldRegion : regionsById.values()) {
            if (heldRegion instanceof BaseRegion) {
                for (IBeacon beacon : beacons) {
                    BaseRegion heldBeaconRegion = (BaseRegion) heldRegion;
                    // a region matches unless its specific identifiers differ from the beacon's
                    boolean beaconMatches = !((heldBeaconRegion instanceof IdBeaconRegion)
                            && !beacon.getProximityUuid().equals(heldBeaconRegion.uuid))
                            && !((heldBeaconRegion instanceof BeaconRegion) &&
                            (!beacon.getProximityUuid().equals(heldBeaconRegion.uuid)
                            || beacon.getMajor() != heldBeaconRegion.major
                            || beacon.getMinor() != heldBeaconRegion.minor));

                    if (beaconMatches) {
                        for (RegionEventListener listener : listeners) {
                            listener.onBeaconRegionDetected(heldBeaconRegion.id);
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onRegionEnter(String regionId) {
        Logger2.debug("RMon - Did receive region inside update " + regionId);

        // filter out the Geofences of interest
        final GeofenceRegion region = (GeofenceRegion) regionsById.get(regionId);
        // This is the same list object, so listeners added before the location arrives are also
        // notified.
        final List<RegionEventListener> listeners = this.listeners;

        // only regions we are monitoring
        if (region != null) {

            /* verify the entry against the user's location */
            LocationUpdateListener entryCheck = new LocationUpdateListener() {

                private String description = "Check Region Entry";
                // Never changed, so isFinished always reports true.
                private boolean finished = true;

                @Override
                public final String getDescription() {
                    return description;
                }

                @Override
                public final void onLocationUpdate(Location location) {

                    // we verified the entry, alert our listeners
                    if (region.verifyEntry(location)) {
                        Logger2.debug("RMon - Can Verify Region Entry, alerting listeners: " + region.id);
                        for (RegionEventListener listener : listeners) {
                            listener.onRegionEntered(region.id);
                        }
                    }
                }

                @Override
                public final boolean isFinished() {
                    return finished;
                }
            };
            // request a location update to run the check
            LocationManager.getInstance().updateLocationForRunnable(entryCheck);
        }
    }

    @Override
    public final void onRegionExit(String regionId) {
        Logger2.debug("RMon - Did receive region outside update " + regionId);

        // filter out the Geofences of interest
        final GeofenceRegion region = (GeofenceRegion) regionsById.get(regionId);
        final List<RegionEventListener> listeners = this.listeners;

        // only regions we are monitoring
        if (region != null) {

            /* verify the exit against the user's location */
            LocationUpdateListener exitCheck = new LocationUpdateListener() {

                private String description = "Check Region Exit";
                private boolean finished = true;

                @Override
                public final String getDescription() {
                    return description;
                }

                @Override
                public final void onLocationUpdate(Location location) {

                    // we verified exit, alert our listeners
                    if (region.verifyExit(location)) {
                        Logger2.debug("RMon - Can Verify Region Exit, alerting listeners: " + region.id);
                        for (RegionEventListener listener : listeners) {
                            listener.onRegionExited(region.id);
                        }
                    }
                }

                @Override
                public final boolean isFinished() {
                    return finished;
                }
            };
            // request a location update to run the check
            LocationManager.getInstance().updateLocationForRunnable(exitCheck);
        }
    }

    @Nullable
    public static GeofenceListener getListener() {
        return RegionMonitor.getInstance();
    }

}
