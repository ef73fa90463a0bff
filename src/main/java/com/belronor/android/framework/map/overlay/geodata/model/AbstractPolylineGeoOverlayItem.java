package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;

abstract class AbstractPolylineGeoOverlayItem extends AbstractGeoOverlayItem implements PolylineGeoOverlayItem {

    AbstractPolylineGeoOverlayItem(final PolylineGeoObject geoObject) {
        super(geoObject);
    }

    AbstractPolylineGeoOverlayItem(final Parcel source) {
        super(source);
    }
}
