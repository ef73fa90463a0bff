package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;

import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

/**
 * Draws a polyline token by token: the line is cut into pieces of the kind's token length and
 * each piece is drawn with its symbol.
 */
abstract class AbstractTokenizedPolylineGeoOverlayItemDrawer extends AbstractStatelessParcelable
        implements GeoOverlayItemDrawer {

    protected abstract PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor getPolylineTokenProcessor(
            PolylineGeoOverlayItem overlayItem, int zoom, WSIMapProjection mapProjection,
            RenderOverlayTaskCallback renderCallback, Canvas canvas, double scaleFactor,
            WSIMapSettingsHolder settingsHolder, Context context);

    protected abstract void releasePolylineTokenProcessor(
            PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor polylineTokenProcessor);

    protected abstract double getTokenEtalonLength(PolylineGeoOverlayItem overlayItem);

    @Override
    public void draw(final GeoOverlayItem item, final Canvas canvas, final WSIMapProjection projection,
            final int zoom, final RenderOverlayTaskCallback renderCallback, final double scaleFactor,
            final WSIMapSettingsHolder settingsHolder, final Context context) {
        final PolylineGeoOverlayItem polylineItem = (PolylineGeoOverlayItem) item;
        final PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor processor =
                getPolylineTokenProcessor(polylineItem, zoom, projection, renderCallback, canvas, scaleFactor,
                        settingsHolder, context);
        try {
            PolylineGeoOverlayItemTokinizationUtils.tokenizePolyline(polylineItem, projection,
                    getTokenEtalonLength(polylineItem), processor);
        } finally {
            releasePolylineTokenProcessor(processor);
        }
    }
}
