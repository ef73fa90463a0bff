package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.List;

class WeatherFrontImpl extends AbstractPolylineGeoObject implements WeatherFront {

    private final WeatherFrontType mType;

    WeatherFrontImpl(final GeoDataType geoDataType, final List<LatLng> points, final WeatherFrontType type) {
        super(geoDataType, points);
        mType = type;
    }

    private WeatherFrontImpl(final Parcel source) {
        super(source);
        mType = WeatherFrontType.valueOf(source.readString());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mType.name());
    }

    @Override
    public WeatherFrontType getType() {
        return mType;
    }

    public static final Parcelable.Creator<WeatherFrontImpl> CREATOR = new Parcelable.Creator<WeatherFrontImpl>() {
        @Override
        public WeatherFrontImpl createFromParcel(final Parcel source) {
            return new WeatherFrontImpl(source);
        }

        @Override
        public WeatherFrontImpl[] newArray(final int size) {
            return new WeatherFrontImpl[size];
        }
    };
}
