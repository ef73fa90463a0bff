package com.elnotec.system.regions;

/**
 * Listener for geofence transition changes.
 *
 * Receives callbacks whenever the user enters or exits a geofence.
 */

public interface GeofenceListener {

    /**
     * Region arguments are geofence request ids passed by GeofenceReceiver.
     */
    public void onRegionEnter(String region);
    public void onRegionExit(String region);
}
