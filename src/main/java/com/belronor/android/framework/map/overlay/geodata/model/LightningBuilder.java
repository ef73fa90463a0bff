package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

public interface LightningBuilder extends GeoObjectBuilder {

    @Override
    LightningBuilder setGeoDataType(GeoDataType geoDataType);

    @Override
    LightningBuilder setPosition(LatLng position);

    @Override
    LightningBuilder reset();

    @Override
    Lightning build();
}
