package com.belronor.android.framework.map.overlay;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Maps the pixels of an image covering a geo area onto the screen showing the visible region.
 */
public interface WSIMapImageToGeoAreaProjection {

    LatLngBounds getImageBounds();

    RectF getImageOnScreenArea();

    LatLngBounds getMapVisibleRegion();

    boolean isImageVisible();

    boolean isReleased();

    void release();

    void toImageCoordinates(PointF position, PointF positionOnImage);

    void toOnScreenCoordinates(PointF positionOnImage, PointF position);
}
