package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;

public interface PolylineGeoObjectBuilder extends GeoObjectBuilder {

    PolylineGeoObjectBuilder addPolylineGeoPoint(LatLng geoPoint);
}
