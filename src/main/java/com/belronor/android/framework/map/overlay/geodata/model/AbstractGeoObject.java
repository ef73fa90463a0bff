package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

abstract class AbstractGeoObject implements GeoObject {

    private final GeoDataType mGeoDataType;
    private final LatLng mPosition;

    AbstractGeoObject(final GeoDataType geoDataType, final LatLng position) {
        mGeoDataType = geoDataType;
        mPosition = position;
    }

    AbstractGeoObject(final Parcel source) {
        final int type = source.readInt();
        mGeoDataType = type < 0 ? null : GeoDataType.values()[type];
        mPosition = readLatLng(source);
    }

    static LatLng readLatLng(final Parcel source) {
        return source.readInt() == 0 ? null : new LatLng(source.readDouble(), source.readDouble());
    }

    static void writeLatLng(final Parcel dest, final LatLng latLng) {
        dest.writeInt(latLng == null ? 0 : 1);
        if (latLng != null) {
            dest.writeDouble(latLng.latitude);
            dest.writeDouble(latLng.longitude);
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mGeoDataType == null ? -1 : mGeoDataType.ordinal());
        writeLatLng(dest, mPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public GeoDataType getGeoDataType() {
        return mGeoDataType;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public PolylineGeoObject asPolylineGeoObject() {
        return (PolylineGeoObject) this;
    }

    @Override
    public WeatherFront asWeatherFront() {
        return (WeatherFront) this;
    }

    @Override
    public PressureCenter asPressureCenter() {
        return (PressureCenter) this;
    }

    @Override
    public TropicalModelTrack asTropicalModelTrack() {
        return (TropicalModelTrack) this;
    }

    @Override
    public Lightning asLightning() {
        return (Lightning) this;
    }

    @Override
    public StormCellBase asStormCellBase() {
        return (StormCellBase) this;
    }

    @Override
    public Buoy asBuoy() {
        return (Buoy) this;
    }

    @Override
    public Tide asTide() {
        return (Tide) this;
    }

    @Override
    public CoastalZone asCoastalZone() {
        return (CoastalZone) this;
    }
}
