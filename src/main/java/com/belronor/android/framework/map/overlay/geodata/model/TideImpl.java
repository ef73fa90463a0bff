package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TideImpl extends AbstractGeoObject implements Tide {

    private final String mName;
    private final List<String> mTideTimes;
    private final List<String> mTideTypes;
    private final List<String> mTideHeights;

    TideImpl(final GeoDataType geoDataType, final LatLng position, final String name, final List<String> tideTimes,
            final List<String> tideTypes, final List<String> tideHeights) {
        super(geoDataType, position);
        mName = name;
        mTideTimes = Collections.unmodifiableList(new ArrayList<String>(tideTimes));
        mTideTypes = Collections.unmodifiableList(new ArrayList<String>(tideTypes));
        mTideHeights = Collections.unmodifiableList(new ArrayList<String>(tideHeights));
    }

    private TideImpl(final Parcel source) {
        super(source);
        mName = source.readString();
        mTideTimes = Collections.unmodifiableList(source.createStringArrayList());
        mTideTypes = Collections.unmodifiableList(source.createStringArrayList());
        mTideHeights = Collections.unmodifiableList(source.createStringArrayList());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mName);
        dest.writeStringList(mTideTimes);
        dest.writeStringList(mTideTypes);
        dest.writeStringList(mTideHeights);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public List<String> getTideTimes() {
        return mTideTimes;
    }

    @Override
    public List<String> getTideTypes() {
        return mTideTypes;
    }

    @Override
    public List<String> getTideHeights() {
        return mTideHeights;
    }

    public static final Parcelable.Creator<TideImpl> CREATOR = new Parcelable.Creator<TideImpl>() {
        @Override
        public TideImpl createFromParcel(final Parcel source) {
            return new TideImpl(source);
        }

        @Override
        public TideImpl[] newArray(final int size) {
            return new TideImpl[size];
        }
    };
}
