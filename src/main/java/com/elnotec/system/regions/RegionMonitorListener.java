package com.elnotec.system.regions;

import com.elnotec.system.ble.IBeacon;

import java.util.Collection;

/**
 * Receives the monitored beacons BleManager saw in one scan period.
 */
public interface RegionMonitorListener {

    void onBeaconsUpdated(Collection<IBeacon> beacons);
}
