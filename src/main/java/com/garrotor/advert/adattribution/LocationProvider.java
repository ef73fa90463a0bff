package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.location.LocationProxy;

/**
 * Location source of the geofence monitor: the last location the support service collected.
 */
class LocationProvider {

    private final Context context;
    private boolean started;

    LocationProvider(Context context) {
        this.context = context;
    }

    void start() {
        started = true;
    }

    void stop() {
        started = false;
    }

    /**
     * @return the last collected location, null before start or when there is none
     */
    Location getLastLocation() {
        return started ? LocationProxy.getLastLocation(context) : null;
    }

    static void onDiagnosticModeChanged() {
        VerveLog.logInfo("Geofence diagnostic mode changed");
    }
}
