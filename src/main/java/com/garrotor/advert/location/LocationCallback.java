package com.garrotor.advert.location;

import android.location.Location;

/**
 * Location callback interface for getting location data
 */
public interface LocationCallback {

    /**
     * Callback for receiving location updates
     *
     * @param location the location
     */
    void onLocationReceived(Location location);
}
