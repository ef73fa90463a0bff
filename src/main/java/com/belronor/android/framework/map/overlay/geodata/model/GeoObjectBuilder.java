package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

/**
 * Builder of one geo object kind; the parser reuses one builder, calling reset after each object.
 */
public interface GeoObjectBuilder {

    GeoObjectBuilder setGeoDataType(GeoDataType geoDataType);

    GeoObjectBuilder setPosition(LatLng position);

    GeoObjectBuilder reset();

    GeoObject build();
}
