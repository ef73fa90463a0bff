package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

class LightningBuilderImpl extends AbstractGeoObjectBuilder implements LightningBuilder {

    @Override
    public LightningBuilder setGeoDataType(final GeoDataType geoDataType) {
        super.setGeoDataType(geoDataType);
        return this;
    }

    @Override
    public LightningBuilder setPosition(final LatLng position) {
        super.setPosition(position);
        return this;
    }

    @Override
    public LightningBuilder reset() {
        super.reset();
        return this;
    }

    @Override
    public Lightning build() {
        return new LightningImpl(geoDataType, position);
    }
}
