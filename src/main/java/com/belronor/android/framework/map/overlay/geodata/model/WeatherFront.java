package com.belronor.android.framework.map.overlay.geodata.model;

public interface WeatherFront extends PolylineGeoObject {

    WeatherFrontType getType();
}
