package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.utils.ResourceUtils;

import java.util.List;

/**
 * A coastal zone drawn as its outline filled with the advisory color; it matches a region whose
 * centre lies inside the outline.
 */
class CoastalZoneOverlayItemImpl extends AbstractGeoOverlayItem implements PolygonGeoOverlayItem {

    private static final int FILL_ALPHA = 96;

    private static Path toScreenPath(GeoOverlayItem item, WSIMapProjection projection, double scaleFactor, Path path) {
        final PointF point = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
        try {
            boolean isFirstPoint = true;
            for (LatLng geoPoint : item.getGeoObject().asCoastalZone().getPoints()) {
                projection.toOnScreenCoordinates(geoPoint, point);
                if (isFirstPoint) {
                    isFirstPoint = false;
                    path.moveTo((float) (point.x * scaleFactor), (float) (point.y * scaleFactor));
                } else {
                    path.lineTo((float) (point.x * scaleFactor), (float) (point.y * scaleFactor));
                }
            }
            path.close();
            return path;
        } finally {
            GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(point);
        }
    }

    private static final GeoOverlayItemDrawer DRAWER = new DrawerImpl();

    private static final GeoOverlayItemRegionMatcher REGION_MATCHER = new RegionMatcherImpl();

    private static class DrawerImpl extends AbstractStatelessParcelable implements GeoOverlayItemDrawer {
        @Override
        public void draw(GeoOverlayItem item, Canvas canvas, WSIMapProjection projection, int zoom,
                RenderOverlayTaskCallback renderCallback, double scaleFactor, WSIMapSettingsHolder settingsHolder,
                Context context) {
            if (renderCallback.isCanceled() || projection.isReleased()) {
                return;
            }
            final Style style = item.asPolygonOverlayItem().getStyle(settingsHolder);
            final Paint paint = GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.takeInstance();
            final Path path = GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.takeInstance();
            try {
                toScreenPath(item, projection, scaleFactor, path);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(style.fillColor);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(style.strokeColor);
                canvas.drawPath(path, paint);
            } finally {
                GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.notifyInstanceNotInUse(path);
                GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.notifyInstanceNotInUse(paint);
            }
        }
    }

    private static class RegionMatcherImpl extends AbstractStatelessParcelable implements GeoOverlayItemRegionMatcher {
        @Override
        public boolean isInRegion(GeoOverlayItem item, LatLngBounds region, WSIMapProjection projection, int zoom,
                Context context) {
            if (region == null || projection.isReleased()) {
                return false;
            }
            final PointF center = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
            final PointF p1 = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
            final PointF p2 = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
            try {
                projection.toOnScreenCoordinates(region.getCenter(), center);
                final List<LatLng> outline = item.getGeoObject().asCoastalZone().getPoints();
                boolean inside = false;
                for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
                    projection.toOnScreenCoordinates(outline.get(i), p1);
                    projection.toOnScreenCoordinates(outline.get(j), p2);
                    if ((p1.y > center.y) != (p2.y > center.y)
                            && center.x < (p2.x - p1.x) * (center.y - p1.y) / (p2.y - p1.y) + p1.x) {
                        inside = !inside;
                    }
                }
                return inside;
            } finally {
                GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(p2);
                GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(p1);
                GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(center);
            }
        }
    }

    public static final Parcelable.Creator<CoastalZoneOverlayItemImpl> CREATOR = new Parcelable.Creator<CoastalZoneOverlayItemImpl>() {

        @Override
        public CoastalZoneOverlayItemImpl createFromParcel(Parcel source) {
            return new CoastalZoneOverlayItemImpl(source);
        }

        @Override
        public CoastalZoneOverlayItemImpl[] newArray(int size) {
            return new CoastalZoneOverlayItemImpl[size];
        }
    };

    private CoastalZoneOverlayItemImpl(Parcel source) {
        super(source);
    }

    CoastalZoneOverlayItemImpl(CoastalZone zone) {
        super(zone);
    }

    @Override
    public Style getStyle(WSIMapSettingsHolder settingsHolder) {
        final int color = getGeoObject().asCoastalZone().getColor();
        return new Style(ResourceUtils.applyAlpha(color, FILL_ALPHA), color);
    }

    @Override
    public boolean supportsCallout() {
        return true;
    }

    @Override
    public String getDescription(WSIMapSettingsHolder settingsHolder, Context context) {
        return getGeoObject().asCoastalZone().getName();
    }

    @Override
    protected GeoOverlayItemDrawer getDrawer() {
        return DRAWER;
    }

    @Override
    protected GeoOverlayItemRegionMatcher getRegionMatcher() {
        return REGION_MATCHER;
    }
}
