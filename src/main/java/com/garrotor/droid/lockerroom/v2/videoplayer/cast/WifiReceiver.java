package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

/**
 * While a reconnection is STARTED, waits for the Wi-Fi network the Cast session ran on and then
 * lets CastManager rejoin the saved route.
 */
class WifiReceiver extends BroadcastReceiver {

    private final CastManager castManager;

    WifiReceiver(CastManager castManager) {
        this.castManager = castManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info == null || !info.isConnected() || castManager.getReconnectionStatus() != ReconnectionStatus.STARTED) {
            return;
        }
        String ssid = VerveUtils.getWifiSsid(context);
        String savedSsid = castManager.getSavedSsid();
        Logger.logDebug("WifiReceiver connected to " + ssid + ", Cast session ran on " + savedSsid);
        if (ssid != null && ssid.equals(savedSsid)) {
            castManager.setReconnectionStatus(ReconnectionStatus.IN_PROGRESS);
            castManager.startDiscovery();
        }
    }
}
