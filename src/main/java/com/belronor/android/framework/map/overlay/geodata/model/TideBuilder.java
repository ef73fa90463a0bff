package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

public interface TideBuilder extends GeoObjectBuilder {

    @Override
    TideBuilder setGeoDataType(GeoDataType geoDataType);

    @Override
    TideBuilder setPosition(LatLng position);

    @Override
    TideBuilder reset();

    @Override
    Tide build();

    TideBuilder setName(String name);

    /**
     * Adds one coming tide: its time, type (high or low) and height.
     */
    TideBuilder addTide(String time, String type, String height);
}
