package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

class CoastalZoneBuilderImpl extends AbstractPolylineGeoObjectBuilder implements CoastalZoneBuilder {

    private String mZoneId;
    private String mName;
    private int mColor;

    @Override
    public CoastalZoneBuilder addPolylineGeoPoint(final LatLng geoPoint) {
        super.addPolylineGeoPoint(geoPoint);
        return this;
    }

    @Override
    public CoastalZoneBuilder setGeoDataType(final GeoDataType geoDataType) {
        super.setGeoDataType(geoDataType);
        return this;
    }

    @Override
    public CoastalZoneBuilder reset() {
        super.reset();
        mZoneId = null;
        mName = null;
        mColor = 0;
        return this;
    }

    @Override
    public CoastalZoneBuilder setZoneId(final String zoneId) {
        mZoneId = zoneId;
        return this;
    }

    @Override
    public CoastalZoneBuilder setName(final String name) {
        mName = name;
        return this;
    }

    @Override
    public CoastalZoneBuilder setColor(final int color) {
        mColor = color;
        return this;
    }

    @Override
    public CoastalZone build() {
        return new CoastalZoneImpl(mGeoDataType, mPoints, mZoneId, mName, mColor);
    }
}
