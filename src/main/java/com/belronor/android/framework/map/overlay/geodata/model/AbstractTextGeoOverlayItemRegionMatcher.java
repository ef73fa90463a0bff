package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.WSIMapProjection;

/**
 * Matches when the region meets the box of the item's text, as drawn on screen.
 */
abstract class AbstractTextGeoOverlayItemRegionMatcher extends AbstractStatelessParcelable
        implements GeoOverlayItemRegionMatcher {

    protected abstract void initPaint(GeoOverlayItem geoOverlayItem, Paint textPaint,
            double bitmapToScreenPixelsScaleFactor, Context context);

    @Override
    public boolean isInRegion(final GeoOverlayItem item, final LatLngBounds region,
            final WSIMapProjection projection, final int zoom, final Context context) {
        final String text = ((AbstractTextGeoOverlayItem) item).getText();
        if (text == null || region == null || projection.isReleased()) {
            return false;
        }
        final Paint paint = GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.takeInstance();
        final PointF point = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
        final RectF textArea = GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.takeInstance();
        final RectF screenRegion = GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.takeInstance();
        try {
            initPaint(item, paint, 1.0, context);
            final float halfWidth = paint.measureText(text) / 2;
            final float halfHeight = paint.getTextSize() / 2;
            projection.toOnScreenCoordinates(item.getGeoObject().getPosition(), point);
            textArea.set(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight);
            projection.toOnScreenCoordinates(region.southwest, point);
            final float left = point.x;
            final float bottom = point.y;
            projection.toOnScreenCoordinates(region.northeast, point);
            screenRegion.set(left, point.y, point.x, bottom);
            return RectF.intersects(textArea, screenRegion);
        } finally {
            GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.notifyInstanceNotInUse(screenRegion);
            GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.notifyInstanceNotInUse(textArea);
            GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(point);
            GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.notifyInstanceNotInUse(paint);
        }
    }
}
