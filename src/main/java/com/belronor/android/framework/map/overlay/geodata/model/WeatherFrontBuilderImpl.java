/*
 * Builds a WeatherFront in fluent style: points and the geo data type go into the base polyline
 * builder, the front type is stored here, and build combines them. reset clears both, so the
 * builder can be reused for the next front.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

class WeatherFrontBuilderImpl extends AbstractPolylineGeoObjectBuilder implements
        WeatherFrontBuilder {

    /**
     * Null until setType is called or after reset; build passes it through unchanged.
     */
    private WeatherFrontType mWeatherFrontType;

    @Override
    public WeatherFrontBuilder addPolylineGeoPoint(LatLng geoPoint) {
        super.addPolylineGeoPoint(geoPoint);
        return this;
    }

    @Override
    public WeatherFront build() {
        // Combines the base class's mGeoDataType and mPoints with the front type; a type never set
        // is passed as null.
        return new WeatherFrontImpl(mGeoDataType, mPoints,
                mWeatherFrontType);
    }

    @Override
    public WeatherFrontBuilder reset() {
        // Base state is cleared first, then the front type, so the next build starts empty.
        super.reset();
        mWeatherFrontType = null;
        return this;
    }

    @Override
    public WeatherFrontBuilder setGeoDataType(GeoDataType geoDataType) {
        super.setGeoDataType(geoDataType);
        return this;
    }

    @Override
    public WeatherFrontBuilder setPosition(LatLng position) {
        super.setPosition(position);
        return this;
    }

    @Override
    public WeatherFrontBuilder setType(WeatherFrontType weatherFrontType) {
        mWeatherFrontType = weatherFrontType;
        return this;
    }
}
