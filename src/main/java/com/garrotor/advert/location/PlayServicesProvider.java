package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * A {@link LocationProvider} that uses Google Play Services.
 */
class PlayServicesProvider extends LocationProvider implements LocationListener {

    private GoogleApiClient apiClient;

    private PlayConnectionCallbacks connectionCallbacks;

    PlayServicesProvider(@NonNull ProviderConfig config,
                                boolean highAccuracy, LocationSink sink, Context context) {

        super(config, highAccuracy, sink, context);
    }

    @Override
    protected void initProvider() {
        // Throwable is caught so that a missing or failing Play Services runtime does not break
        // construction.
        try {
            connectionCallbacks = new PlayConnectionCallbacks();

            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionCallbacks)
                    .build();

            connectOrRequest();
        } catch (Throwable ignored) {
            // INTENTIONALLY DOES NOTHING
        }
    }

    /**
     * Requests a location if the client is connected, otherwise starts connecting it
     */
    protected void connectOrRequest() {
        // When not yet connected, onConnected issues the request later.
        if (isConnected()) {
            requestNow();
        } else {
            apiClient.connect();
        }
    }

    private void disconnectClient() {
        try {
            if (null != apiClient && (apiClient.isConnected() || apiClient.isConnecting())) {
                apiClient.unregisterConnectionCallbacks(connectionCallbacks);
                apiClient.unregisterConnectionFailedListener(connectionCallbacks);
                apiClient.disconnect();
            }
        } catch (Exception ignored) {
            // INTENTIONALLY DOES NOTHING
        }

        // Cleared even if disconnecting threw, so isConnected returns false afterwards.
        connectionCallbacks = null;
        apiClient = null;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        if (null != handlerThread) {
            handlerThread.addLocation(location);
        }

        flushHandler();
    }

    @Override
    protected ProviderType getSourceType() {

        return ProviderType.GOOGLE;
    }

    @Override
    protected int getProviderRequestCode() {
        // Differs from the 20001 used by LocationManagerProvider, so the alarm intents stay
        // distinct.
        return 20000;
    }

    @Override
    protected void requestUpdates() throws Exception {

        if (isConnected()) {
            // A delay of 0 is replaced with 5000 ms, the same fallback the handler thread uses for
            // its timeout.
            int requestDelay = getRequestDelay();

            // setup a fastest location request
            LocationRequest request = new LocationRequest()
                    .setInterval(1000L)
                    .setFastestInterval(500L)
                    .setExpirationDuration((requestDelay == 0) ? 5000L : requestDelay)
                    .setPriority(getPriority());

            // Results are delivered on the handler thread's looper, where addLocation collects
            // them.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this, handlerThread.getLooper());
        }
    }

    /**
     * Returns the priority of the location request to be used by Google Fused Location Services.
     *
     * @return the priority of the location request
     */
    private int getPriority() {
        int type = (highAccuracy ? config.priorityBalanced : config.priorityHigh);
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

        // Type 1 maps to 100 only with fine location permission, and type 2 maps to 105.
        // Everything else, including type 1 without the permission, gets 102.
        if (1 == type && fineLocationPermitted) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        } else if (0 != type && 2 == type) {
            priority = LocationRequest.PRIORITY_NO_POWER;
        }

        return priority;
    }

    @Override
    protected synchronized void stopUpdates() {
        try {
            // Removal is attempted only while a request is active and the client is connected.
            if (requesting && isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
        } catch (Exception ignored) {
            // INTENTIONALLY DOES NOTHING
        }
    }

    @Override
    protected synchronized Location getLastLocation() {
        try {
            if (isConnected()) {
                return LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
        } catch (Exception ignored) {
            // INTENTIONALLY DOES NOTHING
        }

        return null;
    }

    /**
     * Returns a value indicating whether the Google Play Services client exists and is connected.
     *
     * @return true if the client is connected
     */
    private boolean isConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    @Override
    public void stop() {
        // Base stop runs first, because stopUpdates needs the client to still be connected.
        super.stop();
        disconnectClient();
    }

    @Override
    void loadLastKnown() {
        Location last = null;

        if (null != apiClient) {
            last = LocationProxy.getLastLocation(apiClient.getContext());
        }

        // A stored location takes precedence and is not dispatched again; only a fix read from the
        // client is dispatched.
        if (null == last) {
            last = getLastLocation();

            if (null != last) {
                dispatchLocation(last, false);
            }
        }
    }

    /**
     * The callback for Google Play Services
     */
    private class PlayConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected(Bundle bundle) {
            loadLastKnown();

            requestNow();
        }

        @Override
        public void onConnectionSuspended(int i) {
            // INTENTIONALLY DOES NOTHING
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // INTENTIONALLY DOES NOTHING
        }
    }
}
