package com.belronor.android.framework.map.overlay.geodata.model;

public interface TropicalModelTrack extends PolylineGeoObject {

    String getStormNumber();

    String getStormName();

    TropicalModelTrackReportType getReportType();

    String getFirstValidDate();

    String getLastValidDate();
}
