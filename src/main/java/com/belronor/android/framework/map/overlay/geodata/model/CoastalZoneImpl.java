package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.List;

class CoastalZoneImpl extends AbstractPolylineGeoObject implements CoastalZone {

    private final String mZoneId;
    private final String mName;
    private final int mColor;

    CoastalZoneImpl(final GeoDataType geoDataType, final List<LatLng> outline, final String zoneId, final String name,
            final int color) {
        super(geoDataType, outline);
        mZoneId = zoneId;
        mName = name;
        mColor = color;
    }

    private CoastalZoneImpl(final Parcel source) {
        super(source);
        mZoneId = source.readString();
        mName = source.readString();
        mColor = source.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mZoneId);
        dest.writeString(mName);
        dest.writeInt(mColor);
    }

    @Override
    public String getZoneId() {
        return mZoneId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public static final Parcelable.Creator<CoastalZoneImpl> CREATOR = new Parcelable.Creator<CoastalZoneImpl>() {
        @Override
        public CoastalZoneImpl createFromParcel(final Parcel source) {
            return new CoastalZoneImpl(source);
        }

        @Override
        public CoastalZoneImpl[] newArray(final int size) {
            return new CoastalZoneImpl[size];
        }
    };
}
