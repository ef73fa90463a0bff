package com.belronor.android.framework.map.overlay.geodata.model;

import java.util.List;

/**
 * A tide station's coming tides, one entry per tide in each list.
 */
public interface Tide extends GeoObject {

    String getName();

    List<String> getTideTimes();

    List<String> getTideTypes();

    List<String> getTideHeights();
}
