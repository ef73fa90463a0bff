package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

public interface WeatherFrontBuilder extends PolylineGeoObjectBuilder {

    @Override
    WeatherFrontBuilder addPolylineGeoPoint(LatLng geoPoint);

    @Override
    WeatherFrontBuilder setGeoDataType(GeoDataType geoDataType);

    @Override
    WeatherFrontBuilder setPosition(LatLng position);

    @Override
    WeatherFrontBuilder reset();

    @Override
    WeatherFront build();

    WeatherFrontBuilder setType(WeatherFrontType weatherFrontType);
}
