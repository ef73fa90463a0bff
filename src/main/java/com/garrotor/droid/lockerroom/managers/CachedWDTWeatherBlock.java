/*
 * Weather block cache that reads a location type from dest and a selected tab from select. The tab
 * reading depends on whether the device is a tablet, and empty results fall back to current and
 * daily.
 */
package com.garrotor.droid.lockerroom.managers;

import android.net.Uri;
import android.text.TextUtils;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.wdt.WDTUtils;

public class CachedWDTWeatherBlock extends CachedWeatherBlock {

    static final String blockType = "wdtweather";

    private static final String destParam = "dest";
    private static final String selectParam = "select";

    private String locationType;
    private String selectedTab;

    public String getLocationType() {
        return locationType;
    }
    public String getSelectedTab() {
        return selectedTab;
    }

    CachedWDTWeatherBlock(DisplayBlock highestParentBlock) {
        super(highestParentBlock, blockType, true);
    }

    @Override
    void parseParams() {
        Uri uri = getUri();

        if (uri != null) {
            boolean isTablet = VerveUtils.isTablet();
            locationType = WDTUtils.readLocationType(uri.getQueryParameter(destParam));
            if(TextUtils.isEmpty(locationType)) {
                locationType = "current";
            }
            selectedTab = WDTUtils.readSelectedTab(uri.getQueryParameter(selectParam), isTablet);
            if(TextUtils.isEmpty(selectedTab)) {
                selectedTab = "daily";
            }
        }
    }

    /**
     * Resets to the defaults rather than null, so after clear the getters return current and
     * daily. Before that they stay null if no block was found, because parseParams skips a null
     * URI.
     */
    @Override
    void onReset() {
        super.onReset();
        locationType = "current";
        selectedTab = "daily";
    }
}
