package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.utils.ParserUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class PressureCenterImpl extends AbstractGeoObject implements PressureCenter {

    private final String mValidTimeStr;
    private final String mSource;
    private final PressureCenterType mType;
    private final int mPressureMillibars;

    PressureCenterImpl(final GeoDataType geoDataType, final LatLng position, final String validTimeStr,
            final String source, final PressureCenterType type, final int pressureMillibars) {
        super(geoDataType, position);
        mValidTimeStr = validTimeStr;
        mSource = source;
        mType = type == null ? PressureCenterType.NONE : type;
        mPressureMillibars = pressureMillibars;
    }

    private PressureCenterImpl(final Parcel source) {
        super(source);
        mValidTimeStr = source.readString();
        mSource = source.readString();
        mType = PressureCenterType.valueOf(source.readString());
        mPressureMillibars = source.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mValidTimeStr);
        dest.writeString(mSource);
        dest.writeString(mType.name());
        dest.writeInt(mPressureMillibars);
    }

    @Override
    public PressureCenterType getType() {
        return mType;
    }

    @Override
    public int getPressureMillibars() {
        return mPressureMillibars;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public String getValidTimeStr() {
        return mValidTimeStr;
    }

    @Override
    public Date getValidTime() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return ParserUtils.dateValue(mValidTimeStr, format);
    }

    public static final Parcelable.Creator<PressureCenterImpl> CREATOR = new Parcelable.Creator<PressureCenterImpl>() {
        @Override
        public PressureCenterImpl createFromParcel(final Parcel source) {
            return new PressureCenterImpl(source);
        }

        @Override
        public PressureCenterImpl[] newArray(final int size) {
            return new PressureCenterImpl[size];
        }
    };
}
