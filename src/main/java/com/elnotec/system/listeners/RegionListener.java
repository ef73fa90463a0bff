package com.elnotec.system.listeners;

import com.elnotec.system.events.RegionEventListener;

/**
 * The region events of RegionEventListener, named after what they mean for the listener: a beacon
 * region detected means being inside it, an entered or exited region is a geofence.
 */
public interface RegionListener extends RegionEventListener {

    void onBeaconInside(String id);

    void onGeofenceInside(String id);

    void onGeofenceOutside(String id);

    @Override
    default void onBeaconRegionDetected(String regionId) {
        onBeaconInside(regionId);
    }

    @Override
    default void onRegionEntered(String regionId) {
        onGeofenceInside(regionId);
    }

    @Override
    default void onRegionExited(String regionId) {
        onGeofenceOutside(regionId);
    }
}
