package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface PolylineGeoObject extends GeoObject {

    List<LatLng> getPoints();
}
