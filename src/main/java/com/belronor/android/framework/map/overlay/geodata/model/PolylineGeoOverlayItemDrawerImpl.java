package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

/**
 * Draws the whole polyline as one path with the item's color, width and line effect.
 */
class PolylineGeoOverlayItemDrawerImpl extends AbstractStatelessParcelable implements GeoOverlayItemDrawer {

    static final GeoOverlayItemDrawer INSTANCE = new PolylineGeoOverlayItemDrawerImpl();

    public static final Parcelable.Creator<GeoOverlayItemDrawer> CREATOR = new Parcelable.Creator<GeoOverlayItemDrawer>() {

        @Override
        public GeoOverlayItemDrawer createFromParcel(Parcel source) {
            return INSTANCE;
        }

        @Override
        public GeoOverlayItemDrawer[] newArray(int size) {
            return new GeoOverlayItemDrawer[size];
        }
    };

    private PolylineGeoOverlayItemDrawerImpl() {
    }

    @Override
    public void draw(final GeoOverlayItem item, final Canvas canvas, final WSIMapProjection projection,
            final int zoom, final RenderOverlayTaskCallback renderCallback, final double scaleFactor,
            final WSIMapSettingsHolder settingsHolder, final Context context) {
        final PolylineGeoOverlayItem polylineItem = (PolylineGeoOverlayItem) item;
        final Paint paint = GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.takeInstance();
        final Path path = GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.takeInstance();
        final PointF point = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
        try {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth((float) (polylineItem.getLineWidth(context.getResources()) * scaleFactor));
            paint.setColor(polylineItem.getLineColor(context));
            paint.setPathEffect(polylineItem.getLineEffect());

            boolean isFirstPoint = true;
            for (LatLng geoPoint : item.getGeoObject().asPolylineGeoObject().getPoints()) {
                if (renderCallback.isCanceled() || projection.isReleased()) {
                    return;
                }
                projection.toOnScreenCoordinates(geoPoint, point);
                if (isFirstPoint) {
                    isFirstPoint = false;
                    path.moveTo((float) (point.x * scaleFactor), (float) (point.y * scaleFactor));
                } else {
                    path.lineTo((float) (point.x * scaleFactor), (float) (point.y * scaleFactor));
                }
            }
            canvas.drawPath(path, paint);
        } finally {
            GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(point);
            GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.notifyInstanceNotInUse(path);
            GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.notifyInstanceNotInUse(paint);
        }
    }
}
