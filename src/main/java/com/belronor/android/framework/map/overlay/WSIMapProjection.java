package com.belronor.android.framework.map.overlay;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;

/**
 * Projection of geo positions onto the pixels of one rendered map area. Pooled: release it when
 * done; a released projection must not be used.
 */
public interface WSIMapProjection {

    void toOnScreenCoordinates(LatLng position, PointF result);

    boolean isReleased();

    void release();
}
