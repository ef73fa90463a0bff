/*
 * Connects geofence callbacks to SDK actions through a single lazily created instance that adds
 * itself to RegionManager's geo listener list on construction. startMonitoring hands
 * RegionManager's geo regions to RegionMonitor. removeGeofences takes each of those regions out of
 * RegionMonitor's regionsById map and out of LocationManager. Entry and exit callbacks log through
 * EventLogger2 and fire a RegionEvent through ActionManager, but only while
 * EngineSettings.locationEnabled is set; otherwise they only write a debug line.
 */
package com.elnotec.sdk.regions.geofence;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.RangingManager;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.engine.EngineSettings;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.regions.RegionMonitor;

public final class GeofenceMonitor implements GeofenceListener {

  @Nullable
  private static GeofenceMonitor instance = null;

  @Nullable
  private RangingManager rangingManager = null;

  protected GeofenceMonitor() {
    RegionManager.getInstance().geoListeners.add(this);
  }

  // ----------- STATIC METHODS ------------------

  public static GeofenceMonitor getInstance() {
    if (instance == null) {
      instance = new GeofenceMonitor();
    }
    return instance;
  }

  public static void reset() {
    // Clears only the static reference, so a later getInstance constructs and registers a new
    // monitor.
    instance = null;
  }

  public static void startMonitoring() {
    RegionMonitor.addGeofences(RegionManager.getInstance().getGeoRegions());
  }

  /**
   * Removes all active geofences
   */
  public static void removeGeofences() {
    // Only regions that getGeoRegions currently returns are removed, and the map entry is found by
    // each region's uppercased id.
    for (final GeofenceRegion region : RegionManager.getInstance().getGeoRegions()) {
      RegionMonitor.getInstance().regionsById.remove(region.id);
      if (region instanceof GeofenceRegion) {
        LocationManager.getInstance().removeGeofence(region);
      }
    }
  }

  // ------ GEOFENCE LISTENER OVERRIDES ------------------------

  @Override
  public final void onRegionEntered(@NonNull final GeofenceRegion region) {
    // The flag is read on every callback, so turning location off silences events without removing
    // any geofence.
    if (!EngineSettings.locationEnabled) {
      Logger2.debug("GRA - Entered region " + region.id + " but location deactivated, ignoring");

    } else {
      Logger2.debug("GRA - Entered region: " + region.id);

      EventLogger2.getInstance().logRegionEnter(region);

      ActionManager.getInstance().fire(new RegionEvent(region, SignalEventType.ENTRY));
    }
  }

  @Override
  public final void onRegionExited(@NonNull final GeofenceRegion region) {
    if (!EngineSettings.locationEnabled) {
      Logger2.debug("GRA - Exited region " + region.id + " but location deactivated, ignoring");

    } else {
      Logger2.debug("GRA - Exited region: " + region.id);

      EventLogger2.getInstance().logRegionExit(region);

      ActionManager.getInstance().fire(new RegionEvent(region, SignalEventType.EXIT));
    }
  }

}
