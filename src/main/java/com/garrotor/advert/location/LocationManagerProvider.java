package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.garrotor.advert.internal.AdUtils;

/**
 * A {@link LocationProvider} that uses the platform LocationManager.
 */

class LocationManagerProvider extends LocationProvider {

    private LocationManager locationManager;

    private LocationManagerListener networkListener;
    private LocationManagerListener gpsListener;

    LocationManagerProvider(@NonNull ProviderConfig config,
                                   boolean highAccuracy, LocationSink sink, Context context) {

        super(config, highAccuracy, sink, context);
    }

    @Override
    protected void initProvider() {
        locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Runs from the base constructor, so a stored platform fix is dispatched before the first
        // request starts.
        loadLastKnown();

        requestNow();
    }

    private boolean isGpsEnabled() {
        // GPS needs fine location permission as well as the provider being enabled.
        return fineLocationPermitted &&
                AdUtils.isProviderEnabled(context, locationManager, LocationManager.GPS_PROVIDER);
    }

    private int getSourcePriority() {
        // highAccuracy selects priorityBalanced, otherwise priorityHigh, the same choice
        // PlayServicesProvider.getPriority makes.
        return highAccuracy ?  config.priorityBalanced :  config.priorityHigh;
    }

    @Override
    void loadLastKnown() {
        try {
            Location last = null;
            
            // The lookup order is GPS, then network, then passive. Without GPS only the network
            // provider is read.
            if (isGpsEnabled()) {
                last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                
                if (null == last) {
                    last =
                        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (null == last) {
                    last =
                            locationManager.getLastKnownLocation(LocationManager
                                    .PASSIVE_PROVIDER);
                }
            } else {
                last =
                        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (null != last) {
                dispatchLocation(last, false);
            }
        } catch (Exception ignored) {
            // INTENTIONALLY DOES NOTHING
        }
    }

    @Override
    protected ProviderType getSourceType() {

        return ProviderType.ALTERNATIVE;
    }

    @Override
    protected int getProviderRequestCode() {
        // Differs from the 20000 used by PlayServicesProvider, so the two providers' alarm intents
        // stay distinct.
        return 20001;
    }

    @Override
    protected synchronized void stopUpdates() {
        // Each listener is nulled after removal, so a repeated call does nothing, and exceptions
        // are swallowed so stop() completes.
        try {
            if (null != networkListener) {
                locationManager.removeUpdates(networkListener);
                networkListener = null;
            }

            if (null != gpsListener) {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }
        } catch (Exception ignored) {
            // INTENTIONALLY DOES NOTHING
        }
    }

    @Override
    protected synchronized Location getLastLocation() {
        try {
            // gets the last known location for the fastest
            // updates
            int type = getSourcePriority();
            Location result;
            Location gps = null;

            if (isGpsEnabled()) {
                // Type 1 reads the GPS provider; any other type reads the passive provider.
                if (1 == type) {
                    gps = LocationProxy.fixLocationTime(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                } else {
                    gps = LocationProxy.fixLocationTime(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
                }
            }

            Location network =
                    LocationProxy.fixLocationTime(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

            if (null != gps && null != network) {
                // The newest fix wins, with both timestamps first rebased on elapsed realtime by
                // fixLocationTime.
                result = gps.getTime() > network.getTime() ? gps : network;
            } else if (null != gps) {
                result = gps;
            } else if (null != network) {
                result = network;
            } else {
                result = null;
            }

            return result;
        } catch (Exception ignored) {

            return null;
        }
    }

    @Override
    protected void requestUpdates() throws Exception {

        boolean gps = isGpsEnabled();

        boolean network = AdUtils.isProviderEnabled(context, locationManager,
                LocationManager.NETWORK_PROVIDER);

        // When type 2 applies with GPS available, the GPS listener is bound to the passive
        // provider and no network listener is created.
        boolean passive = isGpsEnabled()
                && (getSourcePriority() == 2);

        if (gps) {
            gpsListener = new LocationManagerListener();
        }

        if (network && !passive) {
            networkListener = new LocationManagerListener();
        }

        if (null != gpsListener) {
            try {
                // A minimum time and distance of 0 accept every update; the handler thread's
                // timeout bounds the session. Callbacks run on the handler thread's looper, which
                // exists because this method is called from onLooperPrepared.
                locationManager
                        .requestLocationUpdates(passive ? LocationManager.PASSIVE_PROVIDER
                                        : LocationManager.GPS_PROVIDER, 0L, 0F,
                                gpsListener, handlerThread.getLooper());
            } catch (Exception ignored) {
                // cannot do GPS
            }
        }

        if (null != networkListener) {
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0L, 0F, networkListener, handlerThread
                                .getLooper());
            } catch (Exception ignored) {
                // cannot do network provider
            }
        }
    }

    private class LocationManagerListener implements LocationListener {

        @Override
        public synchronized void onLocationChanged(Location location) {
            // handlerThread is null once collectResult has finished; flushHandler checks for that
            // too.
            if (null != handlerThread) {
                handlerThread.addLocation(location);
            }

            flushHandler();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
