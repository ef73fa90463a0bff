/*
 * Connects beacon region monitoring to SDK actions through a single lazily created instance, which
 * adds itself to RegionManager's beacon listener list when it is constructed. The static start
 * methods load RegionManager's tag regions or beacon regions into RegionMonitor. The tag variant
 * also starts BLE scanning when a context exists and Bluetooth is available. Entering or exiting a
 * BeaconRegion is logged, resolved to a PublicBeacon through BeaconRegistry and fired as a
 * RegionEvent via ActionManager. Entry also starts ranging.
 */
package com.elnotec.sdk.regions.beacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.beacons.PublicBeacon;
import com.elnotec.sdk.beacons.RangingManager;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.regions.BaseRegion;
import com.elnotec.system.regions.MonitoredRegion;
import com.elnotec.system.regions.RegionMonitor;

public final class BeaconMonitor implements BeaconListener {

  @Nullable
  private static BeaconMonitor instance = null;

  @Nullable
  private RangingManager rangingManager = null;

  protected BeaconMonitor() {
    // Registration happens only here, so this class hears region callbacks only once getInstance
    // has built it.
    RegionManager.getInstance().beaconListeners.add(this);
  }

  // ------ STATIC METHODS ---------------------------

  public static BeaconMonitor getInstance() {
    if (instance == null) {
      instance = new BeaconMonitor();
    }
    return instance;
  }

  /**
   * Clears only the static reference, and the next getInstance builds a new monitor that adds
   * itself to the listener list.
   */
  public static void reset() {
    instance = null;
  }

  public static void startMonitoring() {
    try {
      final RegionMonitor regionMonitor = RegionMonitor.getInstance();
      for (final MonitoredRegion region : RegionManager.getInstance().getTagRegions()) {
        regionMonitor.addRegion(region);
      }

      // The region adds and this call share one try, so an exception from either skips the
      // remaining steps and is logged as a Bluetooth warning.
      if (ELNOTECService.context != null
          && BleManager.isBluetoothAvailable(ELNOTECService.context)) {
        BleManager.getInstance().startScanning();
      }
    } catch (Exception e) {
      Logger2.warn("Cannot start monitoring for elnotec beacon, bluetooth not available");
    }
  }

  public static void startRegionMonitoring() {

    try {

      final RegionMonitor regionMonitor = RegionMonitor.getInstance();
      for (final MonitoredRegion region : RegionManager.getInstance().getBeaconRegions()) {
        regionMonitor.addRegion(region);
      }
    } catch (Exception e) {
      Logger2.warn("Cannot start monitoring for beacon regions, bluetooth not available");
    }

  }

  // ------ BEACON OVERRIDES ------------------------

  @Override
  public final void onRegionEntered(@NonNull final BaseRegion region) {
    Logger2.debug("Entered region: " + region.id);

    EventLogger2.getInstance().logRegionEnter(region);

    // Regular Beacon Event
    if (region instanceof BeaconRegion) {
      final PublicBeacon elnotecBeacon = BeaconRegistry.getInstance().findByKey((BeaconRegion) region);
      ActionManager.getInstance().fire(new RegionEvent(elnotecBeacon, SignalEventType.ENTRY));
    }

    // Start ranging
    try {
      // Ranging starts after the entry event has fired, so a failure here is logged without
      // undoing the event.
      RegionMonitor.getInstance();
      RegionMonitor.startRanging();
    } catch (Exception e) {
      Logger2.warn("Couldn't start ranging mode, bluetooth not available");
    }
  }

  @Override
  public final void onRegionExited(@NonNull final BaseRegion region) {
    Logger2.debug("Exited region: " + region.id);

    EventLogger2.getInstance().logRegionExit(region);

    // Regular Beacon Event
    if (region instanceof BeaconRegion) {
      final PublicBeacon elnotecBeacon = BeaconRegistry.getInstance().findByKey((BeaconRegion) region);
      ActionManager.getInstance().fire(new RegionEvent(elnotecBeacon, SignalEventType.EXIT));
    }

  }

  @Override
  public final void onAllRegionsExited() {
    Logger2.debug("Exited all beacon regions, resetting ranging manager");

    // Nothing is stopped here; only the initialRanging flag on the RangingManager singleton is set
    // back to true.
    RangingManager.getInstance().initialRanging = true;
  }

}
