package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

/**
 * A geo object as shown on a geo overlay: drawn onto the overlay image and matched against tapped
 * regions.
 */
public interface GeoOverlayItem extends Parcelable {

    GeoObject getGeoObject();

    /**
     * Callout text of the item, or null when it has none.
     */
    String getDescription(WSIMapSettingsHolder settingsHolder, Context context);

    boolean supportsCallout();

    /**
     * Draws the item; canvas pixels are screen pixels times scaleFactor.
     */
    void draw(Canvas canvas, WSIMapProjection projection, int zoom, RenderOverlayTaskCallback renderCallback,
            double scaleFactor, WSIMapSettingsHolder settingsHolder, Context context);

    boolean isInRegion(LatLngBounds region, WSIMapProjection projection, int zoom, Context context);

    PolygonGeoOverlayItem asPolygonOverlayItem();
}
