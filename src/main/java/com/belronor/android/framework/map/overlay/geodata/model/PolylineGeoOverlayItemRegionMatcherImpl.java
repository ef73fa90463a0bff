package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.WSIMapProjection;

import java.util.List;

/**
 * Matches when a segment of the polyline, walked in one-pixel steps on screen, enters the region.
 */
class PolylineGeoOverlayItemRegionMatcherImpl extends AbstractStatelessParcelable
        implements GeoOverlayItemRegionMatcher {

    static final GeoOverlayItemRegionMatcher INSTANCE = new PolylineGeoOverlayItemRegionMatcherImpl();

    public static final Parcelable.Creator<GeoOverlayItemRegionMatcher> CREATOR = new Parcelable.Creator<GeoOverlayItemRegionMatcher>() {

        @Override
        public GeoOverlayItemRegionMatcher createFromParcel(Parcel source) {
            return INSTANCE;
        }

        @Override
        public GeoOverlayItemRegionMatcher[] newArray(int size) {
            return new GeoOverlayItemRegionMatcher[size];
        }
    };

    private PolylineGeoOverlayItemRegionMatcherImpl() {
    }

    @Override
    public boolean isInRegion(final GeoOverlayItem item, final LatLngBounds region,
            final WSIMapProjection projection, final int zoom, final Context context) {
        if (region == null || projection.isReleased()) {
            return false;
        }
        final List<LatLng> geoPoints = item.getGeoObject().asPolylineGeoObject().getPoints();
        final PointF p1 = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
        final PointF p2 = GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.takeInstance();
        final RectF screenRegion = GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.takeInstance();
        try {
            projection.toOnScreenCoordinates(region.southwest, p1);
            projection.toOnScreenCoordinates(region.northeast, p2);
            screenRegion.set(p1.x, p2.y, p2.x, p1.y);
            for (int i = 0; i < geoPoints.size(); i++) {
                projection.toOnScreenCoordinates(geoPoints.get(i), p2);
                if (screenRegion.contains(p2.x, p2.y)) {
                    return true;
                }
                if (i > 0) {
                    final float dx = p2.x - p1.x;
                    final float dy = p2.y - p1.y;
                    final int steps = (int) Math.max(Math.abs(dx), Math.abs(dy));
                    for (int j = 1; j < steps; j++) {
                        if (screenRegion.contains(p1.x + dx * j / steps, p1.y + dy * j / steps)) {
                            return true;
                        }
                    }
                }
                p1.set(p2);
            }
            return false;
        } finally {
            GeoDataModelUtilityStuff.RECTF_INSTANCES_POOL.notifyInstanceNotInUse(screenRegion);
            GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(p2);
            GeoDataModelUtilityStuff.POINTF_INSTANCES_POOL.notifyInstanceNotInUse(p1);
        }
    }
}
