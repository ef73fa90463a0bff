package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.Date;

public interface StormCellBaseBuilder extends GeoObjectBuilder {

    @Override
    StormCellBaseBuilder setGeoDataType(GeoDataType geoDataType);

    @Override
    StormCellBaseBuilder setPosition(LatLng position);

    @Override
    StormCellBaseBuilder reset();

    @Override
    StormCellBase build();

    StormCellBaseBuilder setStormId(String stormId);

    StormCellBaseBuilder setValidTime(Date validTime);

    StormCellBaseBuilder setDirection(float direction);

    StormCellBaseBuilder setSpeed(float speed);

    boolean isEWSDStormCellBuilder();

    EWSDStormCellBuilder asEWSDStormCellBuilder();

    boolean isStormCellBuilder();

    StormCellBuilder asStormCellBuilder();
}
