package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

public interface TropicalModelTrackBuilder extends PolylineGeoObjectBuilder {

    @Override
    TropicalModelTrackBuilder addPolylineGeoPoint(LatLng geoPoint);

    @Override
    TropicalModelTrackBuilder setGeoDataType(GeoDataType geoDataType);

    @Override
    TropicalModelTrackBuilder setPosition(LatLng position);

    @Override
    TropicalModelTrackBuilder reset();

    @Override
    TropicalModelTrack build();

    TropicalModelTrackBuilder setStormNumber(String stormNumber);

    TropicalModelTrackBuilder setStormName(String stormName);

    TropicalModelTrackBuilder setReportType(TropicalModelTrackReportType reportType);

    TropicalModelTrackBuilder setFirstValidDate(String firstValidDate);

    TropicalModelTrackBuilder setLastValidDate(String lastValidDate);
}
