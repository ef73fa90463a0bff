package com.elnotec.sdk.regions.beacon;

import com.elnotec.system.regions.BaseRegion;

/**
 * Callbacks for beacon region transitions. BeaconMonitor registers itself as one with
 * RegionManager.
 */
public interface BeaconListener {

    /**
     * Fired when a device enters a region
     */
    void onRegionEntered(BaseRegion region);

    /**
     * Fired when a device exits a region
     */
    void onRegionExited(BaseRegion region);

    /**
     * Fired when ALL beacon regions have been exited
     */
    void onAllRegionsExited();

}
