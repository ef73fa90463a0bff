package com.belronor.android.framework.map;

import com.belronor.android.framework.map.settings.WSIMapSettings;

class WSIMapGeoDataOverlaySettingsImpl implements WSIMapSettings {

    private int mMapDataType;

    void setMapDataType(final int mapDataType) {
        mMapDataType = mapDataType;
    }

    int getMapDataType() {
        return mMapDataType;
    }
}
