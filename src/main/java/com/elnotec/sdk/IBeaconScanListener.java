package com.elnotec.sdk;

import com.elnotec.system.ble.IBeacon;

import java.util.Collection;

/**
 * Receives every iBeacon seen in one BLE scan period, monitored or not.
 */
public interface IBeaconScanListener {

    void onBeaconsScanned(Collection<IBeacon> beacons);
}
