package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelling of the stateless drawer and matcher singletons: nothing is written, each CREATOR
 * gives its singleton back.
 */
abstract class AbstractStatelessParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
    }
}
