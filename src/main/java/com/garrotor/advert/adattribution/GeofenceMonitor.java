package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.config.LocationConfig;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.permissions.PermissionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the registered geofences in step with the regions near the last known location, and drives
 * the periodic query, sort and dispatch alarms. Async work is bracketed by wake lock references
 * keyed by request id, so every added reference must be matched by one release on every path.
 */
final class GeofenceMonitor {

    /**
     * Single calls are synchronized, but iteration (toRequestIds, the contains loops) must hold
     * this list's monitor, as getRegionIds and updateRegions do.
     */
    private final List<GeofenceRecord> regions = Collections.synchronizedList(new ArrayList<>());

    private final Context appContext;
    private final boolean bluetoothSupported;

    private LocationConfig callback;
    private LocationProvider locator;
    private BeaconScanner beaconScanner;

    private PendingIntent queryAlarm;
    private PendingIntent sortAlarm;
    private PendingIntent dispatchAlarm;

    private boolean geofenceEnabled;
    private boolean ibeaconEnabled;
    private boolean disabled = false;

    /**
     * Completion handler for geofence add and remove requests. It mirrors the result into regions,
     * persists the ids, and emits region START or END events. The constructors taking an id add
     * one wake lock reference, which finish() releases.
     */
    private class RegionUpdateCallback implements AttributionResult {

        boolean reloadOnly = false;
        List<GeofenceRecord> removedRegions = null;
        List<GeofenceRecord> addedRegions = null;
        private final int requestId;

        RegionUpdateCallback() {
            requestId = 0;
        }

        RegionUpdateCallback(int id) {
            requestId = id;
            WakeLockManager.getInstance().addWakeLockReference(requestId);
        }

        RegionUpdateCallback(List<GeofenceRecord> removed, List<GeofenceRecord> added, int id) {
            requestId = id;
            removedRegions = removed;
            addedRegions = added;
            WakeLockManager.getInstance().addWakeLockReference(requestId);
        }

        @Override
        public void onComplete(GeofenceManager.GeofenceOperation operation) {
            // Starts empty so the length checks below send no event when no list was supplied.
            String[] ids = new String[0];
            switch (operation) {

                case ADD_LIST:
                    if (addedRegions != null) {
                        ids = SupportServiceUtils.toRequestIds(addedRegions);
                    }
                    regions.addAll(addedRegions);
                    // Runs after the list is changed so the stored ids match what is now
                    // registered.
                    reportRegions(requestId);
                    // don't notify in case of monitor reload
                    if (!reloadOnly)
                    if (ids.length > 0) {
                        SupportServiceUtils.dispatchGeofenceEvent(appContext, AdEvent2.EventType.START, EventSource.REGION, ids, null);
                    }
                    break;

                case REMOVE_LIST:
                    if (removedRegions != null) {
                        ids = SupportServiceUtils.toRequestIds(removedRegions);
                    }
                    regions.removeAll(removedRegions);
                    reportRegions(requestId);
                    if (ids.length > 0) {
                        SupportServiceUtils.dispatchGeofenceEvent(appContext, AdEvent2.EventType.END, EventSource.REGION, ids, null);
                    }
                    // Removals complete before additions: updateRegions attaches the added list to
                    // the remove request. This callback is reused for the add, so it takes one
                    // extra reference. The finish() at the end of this call releases one, and the
                    // add's completion releases the other.
                    if (addedRegions != null && !addedRegions.isEmpty()) {
                        WakeLockManager.getInstance().addWakeLockReference(requestId);
                        SupportServiceUtils.addGeofences(appContext, SupportServiceUtils.toGeofenceList(addedRegions), this);
                    }
                    break;

                case REMOVE_ALL:
                    // Snapshot the ids under the lock before clearing, so the END event names the
                    // regions that were registered.
                    synchronized (regions) {
                        ids = SupportServiceUtils.toRequestIds(regions);
                    }
                    regions.clear();
                    reportRegions(requestId);
                    if (ids != null && ids.length > 0) {
                        SupportServiceUtils.dispatchGeofenceEvent(appContext, AdEvent2.EventType.END, EventSource.REGION, ids, null);
                    }
                    break;
                default:
                    break;
            }

            finish();
        }

        @Override
        public void onFailure(GeofenceManager.GeofenceOperation operation, Exception error) {
            switch (operation) {
                default:
                    finish();
            }
        }

        /**
         * Runs after both success and failure. When disabled, pending events are flushed. On a
         * reload, a fresh location request schedules the alarms again.
         */
        private void finish() {
            if (disabled) {
                flushEvents();
            }
            else if (reloadOnly) {
                requestLocation(0);
            }
            WakeLockManager.getInstance().releaseWakeLock(requestId);
        }
    }

    /**
     * Used when the service starts, to re-register stored regions or to clear all of them on first
     * launch. reloadOnly suppresses START events and makes finish() request a location.
     */
    private class ForcedUpdateCallback extends RegionUpdateCallback {
        ForcedUpdateCallback(List<GeofenceRecord> added, int id) {
            super(id);
            removedRegions = null;
            addedRegions = added;
            reloadOnly = true;
        }
    }

    /**
     * Geofencing needs fine location. Beacons accept fine or coarse location. Both also need their
     * setting switch (default true) and the caller's flag.
     */
    GeofenceMonitor(Context context, boolean geofencing, boolean beaconing, LocationConfig config) {

        appContext = context.getApplicationContext();
        bluetoothSupported = BeaconScanner.canScan(context);
        callback = config;

        boolean fineLocationSupported = PermissionHelper.hasFineLocationPermission(context);
        boolean coarseLocationSupported = PermissionHelper.hasCoarseLocationPermission(context);

        boolean featureGeofence = AdUtils.getBooleanSetting(context, "verve_sdk_geofence_monitoring", true);
        boolean featureBeacons = AdUtils.getBooleanSetting(context, "verve_sdk_ibeacon_monitoring", true);
        geofenceEnabled = fineLocationSupported && featureGeofence && geofencing;
        ibeaconEnabled = beaconing && (fineLocationSupported || coarseLocationSupported) && featureBeacons;

        SupportServiceUtils.dispatchGeofenceEvent(appContext, AdEvent2.EventType.ENABLE, null, null, null);

        initLocator();
    }

    private void initLocator() {
        // create the location provider
        locator = new LocationProvider(appContext);
        locator.start();
        startBeaconScanner();
    }

    /**
     * The caller's reference for id is released at the end. Each branch that starts async work
     * adds its own reference first, so the lock outlives that release.
     */
    void handleAction(String action, int id) {
        if (!disabled) {
            if ("start_support_service".equals(action)) {
                SupportServiceUtils.sendDiagnosticBroadcast(appContext, "ADV_ATTRIBUTION_ENABLED");
                // On first launch any leftover geofences are cleared instead of reloaded. The
                // forced callback then requests a location.
                if (AdvAttributionSettings.isGeofenceFirstLaunch(appContext)) {
                    SupportServiceUtils.removeAllGeofences(appContext, new ForcedUpdateCallback(null, 0));
                    AdvAttributionSettings.setGeofenceFirstLaunch(appContext, false);
                }
                else {
                    refreshRegions(geofenceEnabled, ibeaconEnabled, id);
                }
            }
            else if ("geofence_query_request".equals(action)) {
                WakeLockManager.getInstance().addWakeLockReference(id);
                requestLocation(id);
            }
            else if ("geofence_sort_request".equals(action)) {
                WakeLockManager.getInstance().addWakeLockReference(id);
                queryGeofences(id);
            }
            else if ("geofence_dispatch_events_request".equals(action)) {
                WakeLockManager.getInstance().addWakeLockReference(id);
                dispatchEvents(id);
            }

            WakeLockManager.getInstance().releaseWakeLock(id);
        }
    }

    /**
     * Re-registers stored regions without sending START events. With nothing stored, or with
     * beacons only, it requests a location directly. If the task cannot be scheduled, the
     * reference for id is released.
     */
    private void refreshRegions(boolean geofencing, boolean beaconing, final int id) {

        // reload if geofencing enabled
        if (geofencing) {
            LoadEventsTask task = new LoadEventsTask(appContext, new EventsCallback() {
                @Override
                public void onEventsLoaded(List<GeofenceRecord> regions) {
                    if (regions != null && !regions.isEmpty()) {
                        SupportServiceUtils.addGeofences(appContext, SupportServiceUtils.toGeofenceList(regions), new ForcedUpdateCallback(regions, id));
                    }
                    else {
                        requestLocation(0);
                    }
                }
            });

            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Throwable ex) {
                WakeLockManager.getInstance().releaseWakeLock(id);
            }
        }
        else if (beaconing) {
            requestLocation(0);
        }
    }

    /**
     * Without Bluetooth scanning, a default dwell is reported instead of creating a scanner.
     */
    private void startBeaconScanner() {
        if (ibeaconEnabled) {
            if (bluetoothSupported) {
                beaconScanner = new BeaconScanner(appContext);
            } else {
                DwellReporter.reportDwellDefault(appContext);
            }
        }
    }

    private void stopBeaconScanner() {
        if (bluetoothSupported && beaconScanner != null) {
            beaconScanner.stop();
            beaconScanner = null;
        }
    }

    /**
     * The references are nulled so the next scheduleAlarms receives null for each alarm.
     */
    private void cancelAlarms() {
        AlarmScheduler.cancelAlarm(appContext, queryAlarm);
        queryAlarm = null;

        AlarmScheduler.cancelAlarm(appContext, sortAlarm);
        sortAlarm = null;

        AlarmScheduler.cancelAlarm(appContext, dispatchAlarm);
        dispatchAlarm = null;
    }

    private String[] getRegionIds() {
        synchronized (regions) {
            return SupportServiceUtils.toRequestIds(regions);
        }
    }

    private void removeAllRegions() {
        SupportServiceUtils.removeAllGeofences(appContext, new RegionUpdateCallback());
    }

    /**
     * Compares nearby regions with registered ones. Example: registered {A,B} and nearby {B,C}
     * give removed {A} and added {C}. The remove runs first and the add follows in its callback. A
     * null or empty list removes everything. The scanner gets the pending names before the
     * comparison, even for an empty list.
     */
    private void updateRegions(List<GeofenceRecord> nearbyRegions, int requestId) {

        WakeLockManager.getInstance().addWakeLockReference(requestId);

        if (beaconScanner != null) {
            beaconScanner.setPendingNames(beaconScanner.namesFrom(nearbyRegions));
        }

        if (nearbyRegions != null && !nearbyRegions.isEmpty()) {

            List<GeofenceRecord> added = new ArrayList<>();
            List<GeofenceRecord> removed = new ArrayList<>();

            synchronized (regions) {

                for (GeofenceRecord region : nearbyRegions) {
                    // && binds tighter than ||. With geofencing on every region counts; with only
                    // beacons on, only BeaconRegion counts.
                    if ((geofenceEnabled || ibeaconEnabled && region instanceof BeaconRegion) && !regions.contains(region)) {
                        added.add(region);
                    }
                }

                for (GeofenceRecord region : regions) {
                    if ((geofenceEnabled || ibeaconEnabled && region instanceof BeaconRegion) && !nearbyRegions.contains(region)) {
                        removed.add(region);
                    }
                }
            }

            // When both lists are empty no request is made and regions stays as it is.
            if (!removed.isEmpty()) {
                SupportServiceUtils.removeGeofences(appContext, SupportServiceUtils.toGeofenceList(removed), new RegionUpdateCallback(removed, added, requestId));
            }
            else if (!added.isEmpty()) {
                SupportServiceUtils.addGeofences(appContext, SupportServiceUtils.toGeofenceList(added), new RegionUpdateCallback(null, added, requestId));
            }
        }
        else {
            SupportServiceUtils.removeAllGeofences(appContext, new RegionUpdateCallback(requestId));
        }

        WakeLockManager.getInstance().releaseWakeLock(requestId);
    }

    /**
     * Persists the current ids in the background under its own reference. That reference is
     * released here if scheduling throws.
     */
    private void reportRegions(int requestId) {

        GeofenceDbUpdateTask task = new GeofenceDbUpdateTask(appContext, getRegionIds(), requestId);

        WakeLockManager.getInstance().addWakeLockReference(requestId);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Throwable ex) {
            WakeLockManager.getInstance().releaseWakeLock(requestId);
        }
    }


    private void queryNearbyRegions(int requestId) {
        scheduleAlarms(callback.getWaypointInterval(), requestId);
    }

    /**
     * The query alarm is set only for a positive period. Sort and dispatch take their periods from
     * settings. Each alarm has its own request code, 50000 to 50002. The caller must already hold
     * a reference for wakeLockId; it is released at the end.
     */
    private void scheduleAlarms(long querySchedule, int wakeLockId) {

        if (!disabled) {
            if (querySchedule > 0L) {
                queryAlarm = AlarmScheduler.scheduleAlarm(appContext, queryAlarm, querySchedule, "geofence_query_request", 50000);
            }
            sortAlarm = AlarmScheduler.scheduleAlarm(appContext, sortAlarm, AdvAttributionSettings.getPeriodForSortTask(appContext), "geofence_sort_request", 50001);
            dispatchAlarm = AlarmScheduler.scheduleAlarm(appContext, dispatchAlarm, AdvAttributionSettings.getPeriodForDispatchEventsTask(appContext), "geofence_dispatch_events_request", 50002);

            // run the sort and dispatch tasks once right away
            WakeLockManager.getInstance().addWakeLockReference(wakeLockId);
            queryGeofences(wakeLockId);

            WakeLockManager.getInstance().addWakeLockReference(wakeLockId);
            dispatchEvents(wakeLockId);

            WakeLockManager.getInstance().releaseWakeLock(wakeLockId);
        }
    }

    /**
     * Alarms are cancelled first so rescheduling never stacks them. Without a locator, alarms use
     * the waypoint interval. Without a fix, it retries after 15 * 60 * 1000 = 900000 ms. Otherwise
     * waypoints are fetched, and alarms are scheduled whether the fetch succeeds or fails.
     */
    void requestLocation(final int requestId) {
        // remove old alarms
        cancelAlarms();

        if (locator == null) {

            WakeLockManager.getInstance().addWakeLockReference(requestId);
            queryNearbyRegions(requestId);
        }
        else {

            final Location location = locator.getLastLocation();
            if (location == null) {
                // try again in 15 minutes
                WakeLockManager.getInstance().addWakeLockReference(requestId);
                scheduleAlarms(15 * 60 * 1000L, requestId);
            }
            else {

                // fetch nearby locations and query events
                WaypointFetchTask task = new WaypointFetchTask(appContext, location, new EventsResultListener() {

                    @Override
                    public void onSuccess(List<Object> events) {
                        queryNearbyRegions(requestId);
                    }

                    @Override
                    public void onError(Exception e) {
                        queryNearbyRegions(requestId);
                    }

                }, requestId);

                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (Throwable ex) {
                    WakeLockManager.getInstance().releaseWakeLock(requestId);
                    queryNearbyRegions(requestId);
                }
            }

            // Releases a reference the caller is expected to hold for requestId.
            WakeLockManager.getInstance().releaseWakeLock(requestId);
        }
    }

    /**
     * Does nothing without a locator or a last fix. Fewer than 100 regions go straight to
     * updateRegions. At 100 or more, they are sorted against the fix with a limit of 100.
     */
    private void queryGeofences(final int requestId) {

        if (locator != null) {

            final Location location = locator.getLastLocation();
            if (location != null) {

                LoadEventsTaskWithTracking task = new LoadEventsTaskWithTracking(appContext, new EventsCallback() {
                    @Override
                    public void onEventsLoaded(final List<GeofenceRecord> events) {

                        if (events.size() < 100) {
                            updateRegions(events, requestId);
                        }
                        else {

                            RegionSorter sorter = new RegionSorter(events, location, 100, new RegionSorter.SortCallback() {
                                @Override
                                public void onSorted(List<GeofenceRecord> regions) {
                                    updateRegions(regions, requestId);
                                }
                            }, requestId);
                            try {
                                sorter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            catch (Throwable ex) {
                                WakeLockManager.getInstance().releaseWakeLock(requestId);
                            }
                        }
                    }
                }, requestId);

                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (Throwable ex) {
                    // If the load cannot be scheduled, an empty list is handed over. updateRegions
                    // treats an empty list as remove-all.
                    task.deliverEvents(new ArrayList<GeofenceRecord>());
                }

                WakeLockManager.getInstance().releaseWakeLock(requestId);
            }
        }
    }

    /**
     * The caller adds a reference for id before calling; it is released here.
     */
    void dispatchEvents(int id) {

        PostEventsTask task = new PostEventsTask(appContext, id);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Throwable ex) {
            WakeLockManager.getInstance().releaseWakeLock(id);
        }

        WakeLockManager.getInstance().releaseWakeLock(id);
    }

    /**
     * Alarms are cancelled before geofences are removed. Nulling the locator makes a restart's
     * requestLocation schedule by the waypoint interval. DISABLE is sent last.
     */
    public void shutdown(boolean doRestart) {
        // clean up queries
        cancelAlarms();
        // clean up geofences
        removeAllRegions();
        // clean up the location provider
        locator.stop();
        locator = null;
        // clear ibeacons
        stopBeaconScanner();

        if (doRestart) {
            requestLocation(0);
        }

        SupportServiceUtils.dispatchGeofenceEvent(appContext, AdEvent2.EventType.DISABLE, null, null, null);
    }

    private void flushEvents() {
        dispatchEvents(0);
    }

    void applyConfig(LocationConfig config, int requestId) {
        reconfigure(config.getGeofenceEnabled(), config.getIbeaconEnabled(), config, requestId);
    }

    /**
     * A change is applied only while its setting switch is on. Turning geofencing off cancels
     * alarms only if beacons stay off, and the reverse holds for beacons. An unchanged request for
     * geofencing asks for a new location. refreshRegions reloads only what was just switched on.
     */
    void reconfigure(boolean geofencing, boolean beaconing, LocationConfig config, int requestId) {

        callback = config;

        // beacon monitoring counts only while its feature switch is on
        boolean featureBeaconing = AdUtils.getBooleanSetting(appContext, "verve_sdk_ibeacon_monitoring", true) && beaconing;

        boolean geofenceChanged = false;

        // control kill-switch with feature switch
        if (AdUtils.getBooleanSetting(appContext, "verve_sdk_geofence_monitoring", true) && geofenceEnabled != geofencing) {

            geofenceEnabled = geofencing;
            if (geofenceEnabled) {
                SupportServiceUtils.dispatchGeofenceEvent(appContext, AdEvent2.EventType.ENABLE, null, null, null);
                geofenceChanged = true;
            }
            else {
                if (!featureBeaconing) {
                    cancelAlarms();
                }
                removeAllRegions();
                geofenceChanged = true;
            }
        }

        boolean ibeaconChanged = false;

        if (AdUtils.getBooleanSetting(appContext, "verve_sdk_ibeacon_monitoring", true) && ibeaconEnabled != beaconing) {

            ibeaconEnabled = beaconing;

            if (ibeaconEnabled) {
                startBeaconScanner();
                ibeaconChanged = true;
            }
            else {
                stopBeaconScanner();
                if (!geofenceEnabled) {
                    cancelAlarms();
                }
                ibeaconChanged = true;
            }
        }

        if (geofencing && !geofenceChanged) {
            requestLocation(requestId);
        }

        refreshRegions(geofenceEnabled && geofenceChanged, ibeaconEnabled && ibeaconChanged, requestId);
    }

    BeaconScanner getBeaconScanner() {
        return beaconScanner;
    }
}
