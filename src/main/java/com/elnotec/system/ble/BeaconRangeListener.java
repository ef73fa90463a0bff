package com.elnotec.system.ble;

import java.util.Collection;

/**
 * Receives the beacons ranged in one scan period.
 */
public interface BeaconRangeListener {

    void onBeaconsRanged(Collection<IBeacon> beacons);
}
