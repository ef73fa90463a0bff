package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;

/**
 * An item drawn as a short text centred on its position.
 */
abstract class AbstractTextGeoOverlayItem extends AbstractGeoOverlayItem {

    AbstractTextGeoOverlayItem(final GeoObject geoObject) {
        super(geoObject);
    }

    AbstractTextGeoOverlayItem(final Parcel source) {
        super(source);
    }

    /**
     * Text to draw, or null for nothing.
     */
    public abstract String getText();
}
