package com.belronor.android.framework.map;

import com.google.android.gms.maps.GoogleMap;

public enum WSIMapType {
    NORMAL(GoogleMap.MAP_TYPE_NORMAL),
    SATELLITE(GoogleMap.MAP_TYPE_SATELLITE),
    TERRAIN(GoogleMap.MAP_TYPE_TERRAIN),
    HYBRID(GoogleMap.MAP_TYPE_HYBRID);

    private final int mGoogleMapType;

    WSIMapType(final int googleMapType) {
        mGoogleMapType = googleMapType;
    }

    int getGoogleMapType() {
        return mGoogleMapType;
    }
}
