package com.belronor.android.framework.map.overlay.geodata.model;

import java.util.List;

/**
 * Collects the parsed geo objects of one data file as overlay items.
 */
public interface GeoDataCollectionBuilder {

    GeoDataCollectionBuilder addGeoObject(GeoObject geoObject);

    List<GeoOverlayItem> build();

    GeoDataCollectionBuilder reset();
}
