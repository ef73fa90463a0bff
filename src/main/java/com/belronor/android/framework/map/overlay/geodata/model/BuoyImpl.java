package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

class BuoyImpl extends AbstractGeoObject implements Buoy {

    private final String[] mValues;

    /**
     * Values in the order of {@link BuoyBuilder.Field}.
     */
    BuoyImpl(final GeoDataType geoDataType, final LatLng position, final String[] values) {
        super(geoDataType, position);
        mValues = values.clone();
    }

    private BuoyImpl(final Parcel source) {
        super(source);
        mValues = source.createStringArray();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(mValues);
    }

    @Override
    public String getName() {
        return mValues[BuoyBuilder.Field.NAME.ordinal()];
    }

    @Override
    public String getDate() {
        return mValues[BuoyBuilder.Field.DATE.ordinal()];
    }

    @Override
    public String getTime() {
        return mValues[BuoyBuilder.Field.TIME.ordinal()];
    }

    @Override
    public String getTemp() {
        return mValues[BuoyBuilder.Field.TEMP.ordinal()];
    }

    @Override
    public String getFeelsLike() {
        return mValues[BuoyBuilder.Field.FEELS_LIKE.ordinal()];
    }

    @Override
    public String getDewpt() {
        return mValues[BuoyBuilder.Field.DEWPT.ordinal()];
    }

    @Override
    public String getHumidity() {
        return mValues[BuoyBuilder.Field.HUMIDITY.ordinal()];
    }

    @Override
    public String getWaterTemp() {
        return mValues[BuoyBuilder.Field.WATER_TEMP.ordinal()];
    }

    @Override
    public String getVisibility() {
        return mValues[BuoyBuilder.Field.VISIBILITY.ordinal()];
    }

    @Override
    public String getWindSpeed() {
        return mValues[BuoyBuilder.Field.WIND_SPEED.ordinal()];
    }

    @Override
    public String getGustSpeed() {
        return mValues[BuoyBuilder.Field.GUST_SPEED.ordinal()];
    }

    @Override
    public String getWaveHt() {
        return mValues[BuoyBuilder.Field.WAVE_HT.ordinal()];
    }

    @Override
    public String getWavePd() {
        return mValues[BuoyBuilder.Field.WAVE_PD.ordinal()];
    }

    @Override
    public String getPressure() {
        return mValues[BuoyBuilder.Field.PRESSURE.ordinal()];
    }

    public static final Parcelable.Creator<BuoyImpl> CREATOR = new Parcelable.Creator<BuoyImpl>() {
        @Override
        public BuoyImpl createFromParcel(final Parcel source) {
            return new BuoyImpl(source);
        }

        @Override
        public BuoyImpl[] newArray(final int size) {
            return new BuoyImpl[size];
        }
    };
}
