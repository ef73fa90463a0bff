package com.elnotec.system.events;

/**
 * Region events reported by system.regions.RegionMonitor, by region id.
 */
public interface RegionEventListener {

    void onBeaconRegionDetected(String regionId);

    void onRegionEntered(String regionId);

    void onRegionExited(String regionId);
}
