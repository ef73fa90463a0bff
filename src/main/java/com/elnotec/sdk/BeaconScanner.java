package com.elnotec.sdk;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.system.ble.BeaconRangeListener;
import com.elnotec.system.ble.IBeacon;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Hands the beacons of each scan period to an IBeaconScanListener on the looper it was created
 * with, until stopped.
 */
public final class BeaconScanner implements BeaconRangeListener {
    private final IBeaconScanListener listener;
    private final Handler handler;
    private boolean stopped = false;

    public BeaconScanner(IBeaconScanListener listener, @Nullable Looper looper) {
        this.listener = listener;
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void onBeaconsRanged(@NonNull Collection<IBeacon> beacons) {
        final Collection<IBeacon> scanned = new ArrayList<>(beacons);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    listener.onBeaconsScanned(scanned);
                }
            }
        });
    }

    public void stop() {
        stopped = true;
    }
}
