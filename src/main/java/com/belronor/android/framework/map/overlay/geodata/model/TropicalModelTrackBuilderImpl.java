/*
 * Builds a TropicalModelTrack in fluent style: points and the geo data type go into the base
 * polyline builder, the storm and report fields are stored here, and build combines both. Every
 * setter returns this with the narrower builder type, so calls chain without casts. reset clears
 * the base state and every field here, so one builder can be reused for the next track.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

class TropicalModelTrackBuilderImpl extends AbstractPolylineGeoObjectBuilder implements
        TropicalModelTrackBuilder {

    /**
     * Storm and report fields stay null until their setters are called; build passes them through
     * as they are.
     */
    private String mStormNumber;
    private String mStormName;
    private TropicalModelTrackReportType mReportType;
    private String mFirstValidDate;
    private String mLastValidDate;

    @Override
    public TropicalModelTrackBuilder addPolylineGeoPoint(LatLng geoPoint) {
        // Narrows the return type to this builder so chained calls can reach the tropical-track
        // setters.
        super.addPolylineGeoPoint(geoPoint);
        return this;
    }

    @Override
    public TropicalModelTrack build() {
        // Uses the base class's mGeoDataType and mPoints together with the fields set here; any
        // field never set reaches the constructor as null.
        return new TropicalModelTrackImpl(mGeoDataType, mPoints, mStormNumber, mStormName,
                mReportType, mFirstValidDate, mLastValidDate);
    }

    @Override
    public TropicalModelTrackBuilder reset() {
        // Clears the base class's points and type first, then this class's own fields, so nothing
        // carries over into the next build.
        super.reset();
        mStormNumber = null;
        mStormName = null;
        mReportType = null;
        mFirstValidDate = null;
        mLastValidDate = null;
        return this;
    }

    @Override
    public TropicalModelTrackBuilder setFirstValidDate(String firstValidDate) {
        mFirstValidDate = firstValidDate;
        return this;
    }

    @Override
    public TropicalModelTrackBuilder setGeoDataType(GeoDataType geoDataType) {
        super.setGeoDataType(geoDataType);
        return this;
    }

    @Override
    public TropicalModelTrackBuilder setLastValidDate(String lastValidDate) {
        mLastValidDate = lastValidDate;
        return this;
    }

    @Override
    public TropicalModelTrackBuilder setPosition(LatLng position) {
        super.setPosition(position);
        return this;
    }

    @Override
    public TropicalModelTrackBuilder setReportType(TropicalModelTrackReportType reportType) {
        mReportType = reportType;
        return this;
    }

    @Override
    public TropicalModelTrackBuilder setStormName(String stormName) {
        mStormName = stormName;
        return this;
    }

    @Override
    public TropicalModelTrackBuilder setStormNumber(String stormNumber) {
        mStormNumber = stormNumber;
        return this;
    }

}
