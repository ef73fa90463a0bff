package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.Arrays;

/**
 * Values never set stay "*", the reports' mark for a missing value.
 */
class BuoyBuilderImpl extends AbstractGeoObjectBuilder implements BuoyBuilder {

    private static final String NO_VALUE = "*";

    private final String[] mValues = new String[Field.values().length];

    BuoyBuilderImpl() {
        Arrays.fill(mValues, NO_VALUE);
    }

    @Override
    public BuoyBuilder setGeoDataType(final GeoDataType geoDataType) {
        super.setGeoDataType(geoDataType);
        return this;
    }

    @Override
    public BuoyBuilder setPosition(final LatLng position) {
        super.setPosition(position);
        return this;
    }

    @Override
    public BuoyBuilder reset() {
        super.reset();
        Arrays.fill(mValues, NO_VALUE);
        return this;
    }

    @Override
    public BuoyBuilder setValue(final Field field, final String value) {
        mValues[field.ordinal()] = value.trim();
        return this;
    }

    @Override
    public Buoy build() {
        return new BuoyImpl(geoDataType, position, mValues);
    }
}
