package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

public interface PressureCenterBuilder extends GeoObjectBuilder {

    @Override
    PressureCenterBuilder setGeoDataType(GeoDataType geoDataType);

    @Override
    PressureCenterBuilder setPosition(LatLng position);

    @Override
    PressureCenterBuilder reset();

    @Override
    PressureCenter build();

    PressureCenterBuilder setValidTimeStr(String validTimeStr);

    PressureCenterBuilder setSource(String source);

    PressureCenterBuilder setType(PressureCenterType type);

    PressureCenterBuilder setPressureMillibars(int pressureMillibars);
}
