package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

public interface BuoyBuilder extends GeoObjectBuilder {

    /**
     * The values of a buoy report, each named by its element.
     */
    enum Field {
        NAME,
        DATE,
        TIME,
        TEMP,
        FEELS_LIKE,
        DEWPT,
        HUMIDITY,
        WATER_TEMP,
        VISIBILITY,
        WIND_SPEED,
        GUST_SPEED,
        WAVE_HT,
        WAVE_PD,
        PRESSURE
    }

    @Override
    BuoyBuilder setGeoDataType(GeoDataType geoDataType);

    @Override
    BuoyBuilder setPosition(LatLng position);

    @Override
    BuoyBuilder reset();

    @Override
    Buoy build();

    BuoyBuilder setValue(Field field, String value);
}
