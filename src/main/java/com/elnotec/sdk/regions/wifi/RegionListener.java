package com.elnotec.sdk.regions.wifi;

import java.util.Collection;
import java.util.Map;

/**
 * Listener of the wifi RegionMonitor.
 */
public interface RegionListener {

    /**
     * @param scanResults "scanned": networks in the latest scan, "unscanned": networks of the
     *                    previous scan that it no longer lists
     */
    void onWifiScanResults(Map<String, Collection<WifiRegion>> scanResults);

    /**
     * @param currentWifi the network connected to, or the one just left (not connected)
     */
    void onWifiConnectionChanged(WifiRegion currentWifi);
}
