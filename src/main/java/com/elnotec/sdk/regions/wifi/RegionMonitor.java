package com.elnotec.sdk.regions.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.logging.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches wifi connection changes and scan results and reports them as WifiRegions to its
 * listeners.
 */
public final class RegionMonitor {
    /**
     * The network connected to, null while disconnected.
     */
    @Nullable public static WifiRegion currentWifi = null;
    /**
     * The network connected to before the latest change.
     */
    @Nullable public static WifiRegion lastWifi = null;

    @NonNull public List<RegionListener> listeners = new ArrayList<>();
    @NonNull private Map<String, WifiRegion> lastScan = new LinkedHashMap<>();
    private boolean started = false;

    @NonNull
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                onConnectionChanged(context, info != null && info.isConnected());
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                onScanResults(context);
            }
        }
    };

    public final void start() {
        if (started || ELNOTECService.context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        ELNOTECService.context.registerReceiver(wifiReceiver, filter);
        started = true;
    }

    public final void stop() {
        if (started) {
            ELNOTECService.context.unregisterReceiver(wifiReceiver);
            started = false;
        }
        currentWifi = null;
        lastWifi = null;
    }

    @Nullable
    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Nullable
    private static RoxLocation location() {
        return LocationManager.getInstance().getRoxLocation();
    }

    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private void onConnectionChanged(Context context, boolean connected) {
        WifiRegion changed;
        if (connected) {
            WifiManager manager = wifiManager(context);
            WifiInfo info = manager != null ? manager.getConnectionInfo() : null;
            if (info == null || info.getSSID() == null) {
                return;
            }
            String ssid = unquote(info.getSSID());
            if (currentWifi != null && currentWifi.ssid.equals(ssid) && currentWifi.isConnected()) {
                return;
            }
            changed = new WifiRegion(ssid, info.getBSSID(), info.getRssi(), true, location(), 0);
            lastWifi = currentWifi;
            currentWifi = changed;
        } else {
            if (currentWifi == null) {
                return;
            }
            changed = new WifiRegion(currentWifi.ssid, currentWifi.bssid, currentWifi.rssi, false, location(), 0);
            lastWifi = currentWifi;
            currentWifi = null;
        }

        Logger2.debug("WiFi connection changed: " + changed.ssid + " connected: " + changed.isConnected());
        for (RegionListener listener : new ArrayList<>(listeners)) {
            listener.onWifiConnectionChanged(changed);
        }
    }

    private void onScanResults(Context context) {
        WifiManager manager = wifiManager(context);
        List<ScanResult> results = manager != null ? manager.getScanResults() : null;
        if (results == null) {
            return;
        }
        RoxLocation location = location();
        Map<String, WifiRegion> scanned = new LinkedHashMap<>();
        for (ScanResult result : results) {
            scanned.put(result.BSSID, new WifiRegion(result.SSID, result.BSSID, result.level, false, location, results.size()));
        }
        List<WifiRegion> unscanned = new ArrayList<>();
        for (Map.Entry<String, WifiRegion> previous : lastScan.entrySet()) {
            if (!scanned.containsKey(previous.getKey())) {
                unscanned.add(previous.getValue());
            }
        }
        lastScan = scanned;

        Map<String, Collection<WifiRegion>> scanResults = new HashMap<>();
        scanResults.put("scanned", new ArrayList<>(scanned.values()));
        scanResults.put("unscanned", unscanned);
        for (RegionListener listener : new ArrayList<>(listeners)) {
            listener.onWifiScanResults(scanResults);
        }
    }
}
