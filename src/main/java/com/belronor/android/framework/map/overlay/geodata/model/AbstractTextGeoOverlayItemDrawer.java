package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

abstract class AbstractTextGeoOverlayItemDrawer extends AbstractStatelessParcelable implements GeoOverlayItemDrawer {

    protected abstract void initPaint(GeoOverlayItem geoOverlayItem, Paint textPaint,
            double bitmapToScreenPixelsScaleFactor, Context context);

    @Override
    public void draw(final GeoOverlayItem item, final Canvas canvas, final WSIMapProjection projection,
            final int zoom, final RenderOverlayTaskCallback renderCallback, final double scaleFactor,
            final WSIMapSettingsHolder settingsHolder, final Context context) {
        final String text = ((AbstractTextGeoOverlayItem) item).getText();
        if (text == null || renderCallback.isCanceled() || projection.isReleased()) {
            return;
        }
        final Paint paint = GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.takeInstance();
        final PointF point = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
        try {
            initPaint(item, paint, scaleFactor, context);
            paint.setTextAlign(Paint.Align.CENTER);
            projection.toOnScreenCoordinates(item.getGeoObject().getPosition(), point);
            final Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(text, (float) (point.x * scaleFactor),
                    (float) (point.y * scaleFactor) - (metrics.ascent + metrics.descent) / 2, paint);
        } finally {
            GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(point);
            GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.notifyInstanceNotInUse(paint);
        }
    }
}
