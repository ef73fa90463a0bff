package com.belronor.android.framework.map;

import android.view.View;

import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

/**
 * Events of a {@link WSIMapView}, delivered on the main thread.
 */
public interface WSIMapViewDelegate {

    /**
     * The active raster layer shows another frame; timestamp 0 when the frame has no time.
     */
    void onActiveRasterLayerTilesFrameChanged(int frame, int frames, long timestamp);

    void onActiveRasterLayerTilesUpdateFailed();

    void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode mode);

    void onActiveRasterLayerTimeDisplayModeChanged(WSIMapRasterLayerTimeDisplayMode mode);

    void onGeoOverlayUpdated(WSIMapGeoOverlay overlay);

    void onGeoOverlayUpdateFailed(WSIMapGeoOverlay overlay);

    /**
     * Return true when the delegate shows the callout view itself; otherwise the map shows it.
     */
    boolean onShowGeoCalloutView(View view, GeoDataType geoDataType);

    void onDismissGeoCalloutView();
}
