package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * A coastal marine zone: its outline (the points, first and last alike), and the color of the
 * advisory in force there.
 */
public interface CoastalZone extends PolylineGeoObject {

    String getZoneId();

    String getName();

    int getColor();
}
