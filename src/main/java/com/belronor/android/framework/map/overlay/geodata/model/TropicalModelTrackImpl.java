package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.List;

class TropicalModelTrackImpl extends AbstractPolylineGeoObject implements TropicalModelTrack {

    private final String mStormNumber;
    private final String mStormName;
    private final TropicalModelTrackReportType mReportType;
    private final String mFirstValidDate;
    private final String mLastValidDate;

    TropicalModelTrackImpl(final GeoDataType geoDataType, final List<LatLng> points, final String stormNumber,
            final String stormName, final TropicalModelTrackReportType reportType, final String firstValidDate,
            final String lastValidDate) {
        super(geoDataType, points);
        mStormNumber = stormNumber;
        mStormName = stormName;
        mReportType = reportType == null ? TropicalModelTrackReportType.NONE : reportType;
        mFirstValidDate = firstValidDate;
        mLastValidDate = lastValidDate;
    }

    private TropicalModelTrackImpl(final Parcel source) {
        super(source);
        mStormNumber = source.readString();
        mStormName = source.readString();
        mReportType = TropicalModelTrackReportType.valueOf(source.readString());
        mFirstValidDate = source.readString();
        mLastValidDate = source.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mStormNumber);
        dest.writeString(mStormName);
        dest.writeString(mReportType.name());
        dest.writeString(mFirstValidDate);
        dest.writeString(mLastValidDate);
    }

    @Override
    public String getStormNumber() {
        return mStormNumber;
    }

    @Override
    public String getStormName() {
        return mStormName;
    }

    @Override
    public TropicalModelTrackReportType getReportType() {
        return mReportType;
    }

    @Override
    public String getFirstValidDate() {
        return mFirstValidDate;
    }

    @Override
    public String getLastValidDate() {
        return mLastValidDate;
    }

    public static final Parcelable.Creator<TropicalModelTrackImpl> CREATOR = new Parcelable.Creator<TropicalModelTrackImpl>() {
        @Override
        public TropicalModelTrackImpl createFromParcel(final Parcel source) {
            return new TropicalModelTrackImpl(source);
        }

        @Override
        public TropicalModelTrackImpl[] newArray(final int size) {
            return new TropicalModelTrackImpl[size];
        }
    };
}
