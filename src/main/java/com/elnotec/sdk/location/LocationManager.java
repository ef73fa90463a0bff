/*
 * Wraps the Google Play services location and geofencing APIs behind one shared instance. Fine
 * listeners cause high-accuracy updates to be requested, and once every fine listener reports
 * finished, a later fix switches the provider to a low-power opportunistic profile that keeps
 * serving the opportunistic listeners. Each listener set carries an iterating flag, so listeners
 * added from inside a callback are parked in pending sets and merged after the loop. Geofences go
 * through the same client and arrive as broadcasts at a receiver registered in the constructor,
 * and a mock mode pushes jittered fake fixes every five seconds. initLocation must run first,
 * since nothing is requested until the client connects.
 */
package com.elnotec.sdk.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.engine.EngineSettings;
import com.elnotec.sdk.nearby.LocationUpdater;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.regions.GeofenceReceiver;
import com.elnotec.system.util.IterationGuardedSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains a Google LocationService to check user location and geofencing
 */
public class LocationManager
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Created eagerly when the class loads, and the constructor reads ELNOTECService.appContext,
     * so that context must already be set before any static access to this class; reset() nulls
     * this field and getInstance() then builds a fresh manager.
     */
    @NonNull
    private static LocationManager instance = new LocationManager();
    /**
     * Latest fix stored by onLocationChanged; getRoxLocation prefers it over asking the fused
     * provider.
     */
    private RoxLocation lastLocation;
    /**
     * True only after a fine request call returned without throwing; stays true while mock mode is
     * active, because stopFineUpdates refuses to stop then.
     */
    private boolean fineUpdatesRunning = false;
    /**
     * Tells onConnected whether to start fine updates once the client finishes connecting; set by
     * initLocation and startUpdatingLocation, cleared by stopUpdatingLocation when connected.
     */
    boolean locationRequested = false;

    /**
     * Blocks to run in onLocationChanged until requirements met.
     */
    @NonNull
    private IterationGuardedSet<LocationUpdateListener> fineListeners = new IterationGuardedSet<>();
    /**
     * Fine listeners added while fineListeners is being iterated; notifyListeners merges them
     * after its loop and requests updates again.
     */
    @NonNull private Set<LocationUpdateListener> pendingFineListeners = new HashSet<>();

    /**
     * Blocks to run in onLocationChanged, also on opportunistic updates.
     */
    @NonNull private IterationGuardedSet<LocationUpdateListener> opportunisticListeners = new IterationGuardedSet<>();
    /**
     * Opportunistic listeners added mid-iteration; merged after the loop without requesting
     * anything.
     */
    @NonNull private Set<LocationUpdateListener> pendingOpportunisticListeners = new HashSet<>();

    /**
     * Registered in the constructor and unregistered in reset(); receives the broadcasts sent
     * through geofencePendingIntent.
     */
    private GeofenceReceiver geofenceReceiver = new GeofenceReceiver();

    private boolean startDeferred = false;
    private boolean stopDeferred = false;

    /**
     * While true, stopFineUpdates keeps high-accuracy updates running and the Handler loop in
     * scheduleMockLocationUpdate reposts itself; stopUpdatingLocation and reset() clear it.
     */
    private boolean mockLocationActive = false;
    /**
     * Fix that the mock loop nudges and pushes every five seconds; replaced on each
     * setMockLocation call.
     */
    @Nullable
    private Location mockLocation = null;

    /**
     * Builds the API client without connecting it, prepares both request profiles, registers the
     * geofence receiver and creates the pending intent; connecting is left to initLocation.
     */
    protected LocationManager() {
        // Connect to Google API
        googleApiClient = new GoogleApiClient.Builder(ELNOTECService.appContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Set fine request
        fineRequest = LocationRequest.create();
        // Fine profile: high accuracy, nominally every 5 s but accepting fixes as often as every 1
        // s.
        fineRequest.setInterval(5000L);
        fineRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        fineRequest.setFastestInterval(1000);

        // Set opportunistic request
        opportunisticRequest = LocationRequest.create();
        // Opportunistic profile: low power, nominally hourly but accepting fixes as often as once
        // a minute when they are available anyway.
        opportunisticRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        opportunisticRequest.setInterval(3600000L);
        opportunisticRequest.setFastestInterval(60000L);
        locationRequested = false;

        geofencingApi = LocationServices.GeofencingApi;

        // Register intents for geofence notifications
        IntentFilter geofenceFilter = new IntentFilter("com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE");
        geofenceFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");
        geofenceFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");
        geofenceFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
        geofenceFilter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

        // Register the broadcast receiver to receive status updates, only from senders holding the app's own signature permission
        ELNOTECService.appContext.registerReceiver(geofenceReceiver, geofenceFilter, ELNOTECService.appContext.getPackageName() + ".permission.GEOFENCE", null);

        // Restricted to the app's own package so the geofence broadcast reaches this app's
        // receiver; FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its
        // extras rather than creating a second one.
        Intent geofenceIntent = new Intent("com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE").setPackage(ELNOTECService.appContext.getPackageName());
        geofencePendingIntent =  PendingIntent.getBroadcast(ELNOTECService.appContext, 189572, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    @NonNull
    public static LocationManager getInstance() {
        // Only reached after reset(); the new instance registers the geofence receiver again and
        // starts with an unconnected client, so initLocation must be called again.
        if (instance == null) {
            instance = new LocationManager();
        }

        return instance;
    }


    /**
     * Unregisters the geofence receiver, removes the location request held by this listener if the
     * client is connected, clears mock mode and drops the singleton.
     */
    public void reset() {
        boolean connected = false;
        ELNOTECService.appContext.unregisterReceiver(geofenceReceiver);
        if (googleApiClient != null && googleApiClient.isConnected()) {
            connected = true;
        }

        if (connected) {
            try {
                // Fine and opportunistic requests both use this object as their listener, so one
                // call removes whichever is registered.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            } catch (Exception e) {
                Logger2.error("LocationManager-reset-removeLocationUpdates", e);
            }
        }
        mockLocationActive = false;
        // The next getInstance() call builds a new manager.
        instance = null;
    }

    /**
     * Assigned once in the constructor; declaring them below the methods has no effect on
     * initialisation.
     */
    private LocationRequest fineRequest;
    private LocationRequest opportunisticRequest;
    private GeofencingApi geofencingApi;
    private GoogleApiClient googleApiClient;
    private PendingIntent geofencePendingIntent;

    /**
     * Initialize the location manager and start location update if given access
     * @param requestLocation
     */
    public void initLocation(boolean requestLocation) {
        locationRequested = requestLocation;
        // Only stores the flag and starts connecting; onConnected starts fine updates later if
        // requestLocation was true.
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger2.debug("LM - Location services connected");

        // Start if connected
        if (locationRequested) {
            // Also covers a startUpdatingLocation call made before the connection completed.
            startFineUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; fineUpdatesRunning keeps its value.
        Logger2.warn("Location manager has disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger2.warn("Connection to location manager has failed");
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        Logger2.debug("LM - Location has changed: " + location.toString());
        // Fine listeners run before opportunistic ones, and both receive the raw Location, not a
        // RoxLocation.
        notifyListeners(location, fineListeners);
        notifyListeners(location, opportunisticListeners);
        // Stored after the listeners run, so a listener calling getRoxLocation inside its callback
        // still sees the previous fix, or falls back to the fused provider on the very first one.
        lastLocation = new RoxLocation(location);

        // Stop fine updates if running
        if (fineUpdatesRunning && shouldStopFineUpdates()) {
            stopFineUpdates();
        }
    }

    //Checks if fine location updates should stop
     private boolean shouldStopFineUpdates() {
        boolean shouldStop;
        if (fineListeners.size() <= 0) {
            shouldStop = true;
            Logger2.debug("LM - FineLocations should stop");
        } else {
            shouldStop = false;
            // Each listener logged here is unfinished and keeps high-accuracy updates alive.
            for (LocationUpdateListener listener: fineListeners) {
                Logger2.debug("LM - FineLocation kept alive by " + listener.getDescription());
            }
        }
        return shouldStop;
    }

    /**
     * Calls every listener in the set with the fix, then removes those whose isFinished returned
     * true in one batch, so the set is not changed inside its own loop. The iterating flag routes
     * concurrent additions to the pending set meanwhile. Example: fine set {A, B}, A finishes, and
     * B adds C during its callback; afterwards the set is {B, C} and fine updates are requested
     * again.
     */
    private void notifyListeners(@NonNull Location location, @NonNull IterationGuardedSet<LocationUpdateListener> listeners) {
        // Mark start
        listeners.iterating = true;

        // Run each block and collect the finished ones
        ArrayList<LocationUpdateListener> removalArray = new ArrayList<>();
        for (LocationUpdateListener listener : listeners) {
            Logger2.debug("LM - Running location update block " + listener.getDescription());
            listener.onLocationUpdate(location);

            if (listener.isFinished()) {
                removalArray.add(listener);
            }
        }

        listeners.removeAll(removalArray);

        // Mark done
        listeners.iterating = false;

        // Copy any pending operations to single array
        if (listeners == fineListeners) {
            // Newly merged fine listeners mean work is waiting, so updates are requested;
            // startFineUpdates only logs if they are already running.
            if (pendingFineListeners.size() > 0) {
                fineListeners.addAll(pendingFineListeners);
                pendingFineListeners = new HashSet<>();
                startUpdatingLocation();
            }
        } else if (listeners == opportunisticListeners) {
            if (pendingOpportunisticListeners.size() > 0) {
                opportunisticListeners.addAll(pendingOpportunisticListeners);
                pendingOpportunisticListeners = new HashSet<>();
            }
        }
    }

    /**
     * Requests high-accuracy updates unless they are already running or
     * EngineSettings.locationEnabled is off. On Android 6 and later a denied ACCESS_FINE_LOCATION
     * permission switches locationEnabled off, which blocks later starts and shows up as
     * auth_state in RoxLocation JSON.
     */
    private void startFineUpdates()  {
        if (fineUpdatesRunning) {
            Logger2.debug("LM - Already running fine location updates will not start another");
        } else if (!EngineSettings.locationEnabled) {
            Logger2.info("Location is deactivated, will not start location update");
            stopFineUpdates();
        } else {
            boolean locationsPermitted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int status = ELNOTECService.appContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (status == PackageManager.PERMISSION_DENIED) {
                    locationsPermitted = false;
                    Logger2.warn("Permission has not been granted to access location on this device");
                }
            }

            if (!locationsPermitted) {
                // Set location to deactivated
                EngineSettings.locationEnabled = false;
            } else {
                try {
                    // Because this object is also the opportunistic listener, the fused API
                    // replaces any opportunistic request registered with it.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, fineRequest, this); // Register for fine updates
                    // Set only after the request call returns, so if it throws the flag stays
                    // false and a later call tries again.
                    fineUpdatesRunning = true;
                }
                catch (Throwable throwable) {
                    if (throwable instanceof java.lang.SecurityException) {
                        Logger2.error("ELNOTEC SDK has not been grated location permissions", (SecurityException)throwable);
                    }
                }
            }
        }
    }

    /**
     * Removes the fine request and registers the opportunistic one in its place, so the listener
     * normally keeps receiving low-power fixes. Skipped entirely while mock mode is active so
     * mocked fixes keep arriving at the fine rate.
     */
    private void stopFineUpdates() {
        // Stop if fine is running and mock location is not active
        if (fineUpdatesRunning && !mockLocationActive) {
            Logger2.debug("LM - Stopping fine location updates");

            // Mark fine updates as stopped
            fineUpdatesRunning = false;

            // Stop fine location updates
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);

            // Start opportunistic updates
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, opportunisticRequest, this);
            } catch (Exception e) {
                if (e instanceof java.lang.SecurityException) {
                    Logger2.error("ELNOTEC SDK has not been grated location permissions", e);
                }
            }
        } else {
            Logger2.debug("LM - Fine location already stopped");
        }
    }

    public void addOpportunisticLocationReceiver(LocationUpdateListener updateListener) {

        // If currently running add block to pending
        if (opportunisticListeners.iterating) {
            // Opportunistic listeners never request updates themselves; they wait for whatever
            // fixes arrive under either profile.
            pendingOpportunisticListeners.add(updateListener);
        }
        // Else add block to array
        else {
            opportunisticListeners.add(updateListener);
        }
    }

    /**
     * Add block to be executed when the location is updated
     * @param listener is called to update a location
     */
    public void updateLocationForRunnable(LocationUpdateListener listener) {
        Logger2.debug("LM - Updating location requested");
        if (fineListeners.iterating) {
            pendingFineListeners.add(listener);
        } else {
            fineListeners.add(listener);
        }

        // If fine updates are not running start fine updates
        if (!fineUpdatesRunning) {
            // The logged count leaves out a listener parked in the pending set.
            Logger2.debug("LM - Starting Location with (" + (fineListeners.size()) + ") runnables");
            startUpdatingLocation();
        }
    }

    /**
     * Returns a new RoxLocation, with a new correlation id, on each call. Without a stored fix it
     * falls back to the fused provider's cached last location when connected. When EngineSettings
     * reports a pending forced request, that fix is also posted through LocationUpdater with the
     * REMOTEREQUEST reason. Returns null when neither source has a fix or permission is missing.
     */
    @Nullable
    public RoxLocation getRoxLocation() {
        RoxLocation newLoc = null;
        if (lastLocation != null) {
            // Wraps the underlying Location rather than lastLocation itself, so the result gets
            // its own correlation id.
            newLoc = new RoxLocation(lastLocation.sourceLocation);
        } else {
            if (googleApiClient.isConnected()) {
                Location retrievedLoc = null;
                try {
                    retrievedLoc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    if (retrievedLoc != null) {
                        // consumeForceRequest is called only on this fallback path; when
                        // lastLocation is set it is not touched.
                        if (EngineSettings.consumeForceRequest()) {
                            if (LocationUpdater.instance == null) LocationUpdater.instance = new LocationUpdater();
                            LocationUpdater.instance.postLocation(new RoxLocation(retrievedLoc), LocationUpdater.UpdateReason.REMOTEREQUEST, 1);
                        }
                        newLoc = new RoxLocation(retrievedLoc);
                    }
                } catch (java.lang.SecurityException e) {
                    Logger2.error("Location was attempted but location permissions are not given", e);
                }
            }
        }
        return newLoc;
    }

    @Nullable
    public JSONObject getLocationJson() {
        // Null when no fix is available or building the JSON fails.
        RoxLocation location = getRoxLocation();
        if (location != null) {
            try {
                return location.toJson();
            } catch (JSONException e) {
                Logger2.error("Couldn't create ROX Location from current location, json exception", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Does not set the fine or opportunistic listeners
     */
    public void startUpdatingLocation() {
        // The flag is set even when the client is not connected, so onConnected starts fine
        // updates once the connection completes.
        locationRequested = true;
        if (googleApiClient.isConnected()) {
            startFineUpdates();
        }
    }

    public void stopUpdatingLocation() {
        // When the client is not connected nothing changes, so a later onConnected still acts on
        // an earlier request.
        if (googleApiClient.isConnected()) {
            locationRequested = false;
            // Cleared first because stopFineUpdates refuses to stop while mock mode is active.
            mockLocationActive = false;
            stopFineUpdates();
        }
    }

    public void disconnectLocation() {
        if (googleApiClient.isConnected()) {
            stopFineUpdates();
        }
        googleApiClient.disconnect();
    }

    // Geofence mgmt
    public void addGeofence(@NonNull GeofenceRegion geofenceRegion) {
        // Without a connection the region is not registered and nothing is reported.
        if (googleApiClient.isConnected()) {
            try {
                // Transitions are delivered as broadcasts through geofencePendingIntent to
                // geofenceReceiver.
                geofencingApi.addGeofences(googleApiClient, geofenceRegion.geofences, geofencePendingIntent);
            } catch (SecurityException e) {
                Logger2.error("ELNOTEC SDK has not been grated location permissions", e);
            }
        }
    }

    public void removeGeofence(@NonNull GeofenceRegion geofenceRegion) {
        ArrayList<String> regionId = new ArrayList<>();
        regionId.add(geofenceRegion.id);
        try {
            // Removes by the region's id only; unlike addGeofence it does not check the connection
            // and handles the disconnected case through the IllegalStateException it catches.
            geofencingApi.removeGeofences(googleApiClient, regionId);
        } catch (IllegalStateException e) {
            Logger2.debug("Tried to remove geofences but location client not connected");
        }
    }

    /**
     * Turns on the client's mock mode and builds a network fix at the given coordinates with 15 m
     * accuracy. The first call with location enabled starts the five-second mock loop and fine
     * updates; later calls only replace mockLocation, which the running loop then moves.
     */
    public void setMockLocation(Double latitude, Double longitude) {
        try {
            LocationServices.FusedLocationApi.setMockMode(googleApiClient, true);
        } catch (SecurityException e) {
            Logger2.error("ELNOTEC SDK has not been grated location permissions", e);
        }
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(15f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        } else {
            location.setTime(System.currentTimeMillis());
        }
        location.setTime(new Date().getTime());

        mockLocation = location;

        // Checking mockLocationActive prevents a second Handler loop from being started.
        if (EngineSettings.locationEnabled && !mockLocationActive) {

            scheduleMockLocationUpdate();

            // Start fine location downloads
            startFineUpdates();
        }
    }

    /**
     * Marks mock mode active and posts a task on the calling thread's Looper, so that thread must
     * have one. After 5 s the task nudges mockLocation, pushes it to the provider, and reposts
     * itself while mock mode stays active.
     */
    private void scheduleMockLocationUpdate() {
        mockLocationActive = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //Update location service with new location
                Logger2.debug("Mock location being set.");
                if (mockLocation != null) {
                    float accuracy;
                    double latitude;
                    // The direction comes from the parity of the current millisecond. Example: a
                    // 15 m fix at latitude 48.0 becomes 16 m at 48.001 on an even millisecond, and
                    // 14 m at 47.999 on an odd one.
                    if (System.currentTimeMillis() % 2 == 0) {
                        accuracy = 1;
                        latitude = 0.001;
                    } else {
                        accuracy = -1;
                        latitude = -0.001;
                    }

                    mockLocation.setAccuracy(mockLocation.getAccuracy()+accuracy);
                    mockLocation.setLatitude(mockLocation.getLatitude()+latitude);
                    try {
                        LocationServices.FusedLocationApi.setMockLocation(googleApiClient, mockLocation);
                    } catch (SecurityException e) {
                        Logger2.error("ELNOTEC SDK has not been grated location permissions", e);
                    }
                }

                // Schedule another location update if mocked
                if (mockLocationActive) {
                    scheduleMockLocationUpdate();
                }
            }
        }, 5000);
    }

}
