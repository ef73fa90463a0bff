package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

/**
 * One parsed geo data object. The as* methods cast to the object's own kind and throw
 * ClassCastException for any other.
 */
public interface GeoObject extends Parcelable {

    GeoDataType getGeoDataType();

    LatLng getPosition();

    PolylineGeoObject asPolylineGeoObject();

    WeatherFront asWeatherFront();

    PressureCenter asPressureCenter();

    TropicalModelTrack asTropicalModelTrack();

    Lightning asLightning();

    StormCellBase asStormCellBase();

    Buoy asBuoy();

    Tide asTide();

    CoastalZone asCoastalZone();
}
