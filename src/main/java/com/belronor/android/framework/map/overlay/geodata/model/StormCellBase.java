package com.belronor.android.framework.map.overlay.geodata.model;

import java.util.Date;

public interface StormCellBase extends GeoObject {

    String getStormId();

    Date getValidTime();

    /**
     * Direction the cell moves towards, in degrees.
     */
    float getDirection();

    float getSpeed();

    int getConeAngle();

    int getArrowAngle();
}
