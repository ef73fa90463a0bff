/*
 * Starts a run of beacon proximity readings as one sample with count one. It takes the beacon's
 * proximity and sets start and end to the current Clock time.
 */
package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.RangedBeacon;
import com.elnotec.system.ble.Proximity;
import com.elnotec.system.util.Clock;

public final class ProximitySample {
    int protocolVersion = 4;       // t
    public Proximity proximity;    // p
    public int count;
    double startTime;          // st
    public double endTime;     // et

    public ProximitySample(@NonNull RangedBeacon rangedBeacon) {
        proximity = rangedBeacon.getProximity();
        count = 1;
        startTime = Clock.now();
        endTime = Clock.now();
    }

}
