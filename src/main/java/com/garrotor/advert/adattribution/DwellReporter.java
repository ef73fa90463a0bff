package com.garrotor.advert.adattribution;

import android.content.Context;

/**
 * Reports beacon dwell when no Bluetooth scan can measure it: beacons are then not supported.
 */
class DwellReporter extends MonitorEvents {

    static void reportDwellDefault(Context context) {
        notifyNotSupported(context, 0);
    }
}
