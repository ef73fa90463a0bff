package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * The position of a polyline is its list of points; setPosition makes it a single point.
 */
abstract class AbstractPolylineGeoObjectBuilder implements PolylineGeoObjectBuilder {

    GeoDataType mGeoDataType;
    final List<LatLng> mPoints = new ArrayList<LatLng>();

    @Override
    public PolylineGeoObjectBuilder addPolylineGeoPoint(final LatLng geoPoint) {
        mPoints.add(geoPoint);
        return this;
    }

    @Override
    public GeoObjectBuilder setGeoDataType(final GeoDataType geoDataType) {
        mGeoDataType = geoDataType;
        return this;
    }

    @Override
    public GeoObjectBuilder setPosition(final LatLng position) {
        mPoints.clear();
        mPoints.add(position);
        return this;
    }

    @Override
    public GeoObjectBuilder reset() {
        mGeoDataType = null;
        mPoints.clear();
        return this;
    }
}
