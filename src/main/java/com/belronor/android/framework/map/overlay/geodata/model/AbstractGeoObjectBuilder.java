package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

abstract class AbstractGeoObjectBuilder implements GeoObjectBuilder {

    GeoDataType geoDataType;
    LatLng position;

    @Override
    public GeoObjectBuilder setGeoDataType(final GeoDataType geoDataType) {
        this.geoDataType = geoDataType;
        return this;
    }

    @Override
    public GeoObjectBuilder setPosition(final LatLng position) {
        this.position = position;
        return this;
    }

    @Override
    public GeoObjectBuilder reset() {
        geoDataType = null;
        position = null;
        return this;
    }
}
