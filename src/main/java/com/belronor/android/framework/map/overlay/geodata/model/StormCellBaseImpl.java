package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.Date;

class StormCellBaseImpl extends AbstractGeoObject implements StormCellBase {

    private final String mStormId;
    private final Date mValidTime;
    private final float mDirection;
    private final float mSpeed;
    private final int mConeAngle;
    private final int mArrowAngle;

    StormCellBaseImpl(final GeoDataType geoDataType, final LatLng position, final String stormId,
            final Date validTime, final float direction, final float speed, final int coneAngle, final int arrowAngle) {
        super(geoDataType, position);
        mStormId = stormId;
        mValidTime = validTime;
        mDirection = direction;
        mSpeed = speed;
        mConeAngle = coneAngle;
        mArrowAngle = arrowAngle;
    }

    private StormCellBaseImpl(final Parcel source) {
        super(source);
        mStormId = source.readString();
        final long time = source.readLong();
        mValidTime = time < 0 ? null : new Date(time);
        mDirection = source.readFloat();
        mSpeed = source.readFloat();
        mConeAngle = source.readInt();
        mArrowAngle = source.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mStormId);
        dest.writeLong(mValidTime == null ? -1 : mValidTime.getTime());
        dest.writeFloat(mDirection);
        dest.writeFloat(mSpeed);
        dest.writeInt(mConeAngle);
        dest.writeInt(mArrowAngle);
    }

    @Override
    public String getStormId() {
        return mStormId;
    }

    @Override
    public Date getValidTime() {
        return mValidTime;
    }

    @Override
    public float getDirection() {
        return mDirection;
    }

    @Override
    public float getSpeed() {
        return mSpeed;
    }

    @Override
    public int getConeAngle() {
        return mConeAngle;
    }

    @Override
    public int getArrowAngle() {
        return mArrowAngle;
    }

    public static final Parcelable.Creator<StormCellBaseImpl> CREATOR = new Parcelable.Creator<StormCellBaseImpl>() {
        @Override
        public StormCellBaseImpl createFromParcel(final Parcel source) {
            return new StormCellBaseImpl(source);
        }

        @Override
        public StormCellBaseImpl[] newArray(final int size) {
            return new StormCellBaseImpl[size];
        }
    };
}
