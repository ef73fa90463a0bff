// Stand-in for the fused location and geofencing service of Play services: it answers from Android's LocationManager
// and fires geofence transitions from the locations it sees.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocationEngine implements FusedLocationProviderApi, GeofencingApi, SettingsApi {

    private static final class Subscription {
        final GoogleApiClient client;
        final LocationRequest request;
        final Handler handler;
        long lastDelivery = Long.MIN_VALUE;

        Subscription(GoogleApiClient client, LocationRequest request, Looper looper) {
            this.client = client;
            this.request = request;
            this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        }
    }

    private static final class Fence {
        final GoogleApiClient client;
        final Geofence.Circle geofence;
        final PendingIntent pendingIntent;
        Boolean inside;

        Fence(GoogleApiClient client, Geofence.Circle geofence, PendingIntent pendingIntent) {
            this.client = client;
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    private final Map<LocationListener, Subscription> subscriptions = new LinkedHashMap<>();
    private final Map<String, Fence> fences = new LinkedHashMap<>();
    private final Map<GoogleApiClient, Boolean> mockModes = new HashMap<>();
    private android.location.LocationManager systemManager;
    private Location lastLocation;

    private final android.location.LocationListener systemListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!mockModes.containsValue(Boolean.TRUE)) {
                dispatch(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static void checkPermission(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
    }

    private static PendingResult<Status> done() {
        return new PendingResult<>(Status.SUCCESS);
    }

    private static android.location.LocationManager systemManager(GoogleApiClient client) {
        return (android.location.LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private void listenIfNeeded(GoogleApiClient client) {
        if (systemManager != null) {
            systemManager.removeUpdates(systemListener);
        }
        android.location.LocationManager manager = systemManager(client);
        systemManager = manager;
        for (String provider : manager.getAllProviders()) {
            try {
                manager.requestLocationUpdates(provider, 0L, 0f, systemListener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // a provider this device can't serve
            }
        }
    }

    private void stopIfIdle() {
        if (subscriptions.isEmpty() && fences.isEmpty() && systemManager != null) {
            systemManager.removeUpdates(systemListener);
            systemManager = null;
            lastLocation = null;
        }
    }

    void dispatch(final Location location) {
        lastLocation = location;
        for (final Map.Entry<LocationListener, Subscription> entry : new ArrayList<>(subscriptions.entrySet())) {
            Subscription subscription = entry.getValue();
            long now = System.currentTimeMillis();
            if (subscription.lastDelivery != Long.MIN_VALUE && now - subscription.lastDelivery < subscription.request.getFastestInterval()) {
                continue;
            }
            subscription.lastDelivery = now;
            subscription.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (subscriptions.containsKey(entry.getKey())) {
                        entry.getKey().onLocationChanged(new Location(location));
                    }
                }
            });
        }
        checkGeofences(location);
    }

    private void checkGeofences(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        Map<PendingIntent, Context> senders = new HashMap<>();
        long now = System.currentTimeMillis();
        for (Iterator<Fence> it = fences.values().iterator(); it.hasNext(); ) {
            Fence fence = it.next();
            if (fence.geofence.expiresAt < now) {
                it.remove();
                continue;
            }
            boolean inside = fence.geofence.contains(location);
            if (inside && !Boolean.TRUE.equals(fence.inside) && (fence.geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                add(entered, fence);
            } else if (!inside && Boolean.TRUE.equals(fence.inside) && (fence.geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                add(exited, fence);
            }
            fence.inside = inside;
            senders.put(fence.pendingIntent, fence.client.getContext());
        }
        fire(entered, Geofence.GEOFENCE_TRANSITION_ENTER, senders);
        fire(exited, Geofence.GEOFENCE_TRANSITION_EXIT, senders);
    }

    private static void add(Map<PendingIntent, ArrayList<String>> byIntent, Fence fence) {
        ArrayList<String> ids = byIntent.get(fence.pendingIntent);
        if (ids == null) {
            ids = new ArrayList<>();
            byIntent.put(fence.pendingIntent, ids);
        }
        ids.add(fence.geofence.getRequestId());
    }

    private void fire(Map<PendingIntent, ArrayList<String>> byIntent, int transition, Map<PendingIntent, Context> senders) {
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : byIntent.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, entry.getValue());
            try {
                entry.getKey().send(senders.get(entry.getKey()), 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                fences.values().removeIf(f -> f.pendingIntent == entry.getKey());
            }
        }
    }

    void release(GoogleApiClient client) {
        subscriptions.values().removeIf(s -> s.client == client);
        fences.values().removeIf(f -> f.client == client);
        mockModes.remove(client);
        stopIfIdle();
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        checkPermission(client.getContext());
        if (lastLocation != null) {
            return new Location(lastLocation);
        }
        Location best = null;
        android.location.LocationManager manager = systemManager(client);
        for (String provider : manager.getAllProviders()) {
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (best == null || known.getTime() > best.getTime())) {
                best = known;
            }
        }
        return best;
    }

    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        return requestLocationUpdates(client, request, listener, Looper.myLooper());
    }

    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
        checkConnected(client);
        checkPermission(client.getContext());
        subscriptions.put(listener, new Subscription(client, request, looper));
        listenIfNeeded(client);
        return done();
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        subscriptions.remove(listener);
        stopIfIdle();
        return done();
    }

    @Override
    public PendingResult<Status> setMockMode(GoogleApiClient client, boolean isMockMode) {
        checkConnected(client);
        checkPermission(client.getContext());
        mockModes.put(client, isMockMode);
        return done();
    }

    @Override
    public PendingResult<Status> setMockLocation(GoogleApiClient client, Location mockLocation) {
        checkConnected(client);
        if (!Boolean.TRUE.equals(mockModes.get(client))) {
            throw new SecurityException("Mock mode is not enabled for this client");
        }
        dispatch(mockLocation);
        return done();
    }

    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        checkConnected(client);
        checkPermission(client.getContext());
        for (Geofence geofence : geofences) {
            fences.put(geofence.getRequestId(), new Fence(client, (Geofence.Circle) geofence, pendingIntent));
        }
        listenIfNeeded(client);
        if (lastLocation != null) {
            checkGeofences(lastLocation);
        }
        return done();
    }

    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        checkConnected(client);
        fences.keySet().removeAll(geofenceRequestIds);
        stopIfIdle();
        return done();
    }

    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, final PendingIntent pendingIntent) {
        checkConnected(client);
        fences.values().removeIf(f -> f.pendingIntent.equals(pendingIntent));
        stopIfIdle();
        return done();
    }

    @Override
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        // Play services queues a settings check made while the client is still connecting (enqueue, not execute).
        android.location.LocationManager manager = systemManager(client);
        boolean gps = manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        int code = LocationSettingsStatusCodes.SUCCESS;
        for (LocationRequest locationRequest : request.requests) {
            boolean satisfied = locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : (gps || network
                    || locationRequest.getPriority() == LocationRequest.PRIORITY_NO_POWER);
            if (!satisfied) {
                code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            }
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
