package com.elnotec.sdk.regions.geofence;

/**
 * Callbacks for geofence transitions. GeofenceMonitor registers itself in
 * RegionManager.geoListeners.
 */
public interface GeofenceListener {

  /**
   * @param region Entered Region
   *
   * Fired when a device enters a region
   */
  void onRegionEntered(GeofenceRegion region);

  /**
   * @param region Exited Region
   *
   * Fired when a device has exited a region
   */
  void onRegionExited(GeofenceRegion region);

}
