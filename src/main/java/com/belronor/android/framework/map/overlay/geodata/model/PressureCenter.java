package com.belronor.android.framework.map.overlay.geodata.model;

import java.util.Date;

public interface PressureCenter extends GeoObject {

    PressureCenterType getType();

    int getPressureMillibars();

    String getSource();

    String getValidTimeStr();

    /**
     * The valid time parsed as UTC "yyyy-MM-dd'T'HH:mm:ss", or null.
     */
    Date getValidTime();
}
