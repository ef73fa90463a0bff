package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A polyline object; its position is its first point.
 */
abstract class AbstractPolylineGeoObject extends AbstractGeoObject implements PolylineGeoObject {

    private final List<LatLng> mPoints;

    AbstractPolylineGeoObject(final GeoDataType geoDataType, final List<LatLng> points) {
        super(geoDataType, points.isEmpty() ? null : points.get(0));
        mPoints = Collections.unmodifiableList(new ArrayList<LatLng>(points));
    }

    AbstractPolylineGeoObject(final Parcel source) {
        super(source);
        final int count = source.readInt();
        final List<LatLng> points = new ArrayList<LatLng>(count);
        for (int i = 0; i < count; i++) {
            points.add(readLatLng(source));
        }
        mPoints = Collections.unmodifiableList(points);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mPoints.size());
        for (LatLng point : mPoints) {
            writeLatLng(dest, point);
        }
    }

    @Override
    public List<LatLng> getPoints() {
        return mPoints;
    }
}
