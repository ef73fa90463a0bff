package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.ArrayList;
import java.util.List;

class TideBuilderImpl extends AbstractGeoObjectBuilder implements TideBuilder {

    private String mName;
    private final List<String> mTideTimes = new ArrayList<String>();
    private final List<String> mTideTypes = new ArrayList<String>();
    private final List<String> mTideHeights = new ArrayList<String>();

    @Override
    public TideBuilder setGeoDataType(final GeoDataType geoDataType) {
        super.setGeoDataType(geoDataType);
        return this;
    }

    @Override
    public TideBuilder setPosition(final LatLng position) {
        super.setPosition(position);
        return this;
    }

    @Override
    public TideBuilder reset() {
        super.reset();
        mName = null;
        mTideTimes.clear();
        mTideTypes.clear();
        mTideHeights.clear();
        return this;
    }

    @Override
    public TideBuilder setName(final String name) {
        mName = name;
        return this;
    }

    @Override
    public TideBuilder addTide(final String time, final String type, final String height) {
        mTideTimes.add(time);
        mTideTypes.add(type);
        mTideHeights.add(height);
        return this;
    }

    @Override
    public Tide build() {
        return new TideImpl(geoDataType, position, mName, mTideTimes, mTideTypes, mTideHeights);
    }
}
