package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

class LightningImpl extends AbstractGeoObject implements Lightning {

    LightningImpl(final GeoDataType geoDataType, final LatLng position) {
        super(geoDataType, position);
    }

    private LightningImpl(final Parcel source) {
        super(source);
    }

    public static final Parcelable.Creator<LightningImpl> CREATOR = new Parcelable.Creator<LightningImpl>() {
        @Override
        public LightningImpl createFromParcel(final Parcel source) {
            return new LightningImpl(source);
        }

        @Override
        public LightningImpl[] newArray(final int size) {
            return new LightningImpl[size];
        }
    };
}
