package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.WSIMapProjection;

public interface GeoOverlayItemRegionMatcher extends Parcelable {

    boolean isInRegion(GeoOverlayItem item, LatLngBounds region, WSIMapProjection projection, int zoom,
            Context context);
}
