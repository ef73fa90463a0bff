package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

public interface CoastalZoneBuilder extends PolylineGeoObjectBuilder {

    @Override
    CoastalZoneBuilder addPolylineGeoPoint(LatLng geoPoint);

    @Override
    CoastalZoneBuilder setGeoDataType(GeoDataType geoDataType);

    @Override
    CoastalZoneBuilder reset();

    @Override
    CoastalZone build();

    CoastalZoneBuilder setZoneId(String zoneId);

    CoastalZoneBuilder setName(String name);

    CoastalZoneBuilder setColor(int color);
}
