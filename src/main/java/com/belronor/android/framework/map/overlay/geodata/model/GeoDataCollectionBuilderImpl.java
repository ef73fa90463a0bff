package com.belronor.android.framework.map.overlay.geodata.model;

import com.belronor.android.framework.utils.ObjUtils;

import java.util.ArrayList;
import java.util.List;

class GeoDataCollectionBuilderImpl implements GeoDataCollectionBuilder {

    private final boolean mDeclutterText;
    private final List<GeoOverlayItem> mItems = new ArrayList<GeoOverlayItem>();

    /**
     * With text decluttering, a text item is dropped when an earlier one shows the same text at
     * the same position.
     */
    GeoDataCollectionBuilderImpl(final boolean declutterText) {
        mDeclutterText = declutterText;
    }

    @Override
    public GeoDataCollectionBuilder addGeoObject(final GeoObject geoObject) {
        final GeoOverlayItem item = createOverlayItem(geoObject);
        if (!mDeclutterText || !hidesText(item)) {
            mItems.add(item);
        }
        return this;
    }

    private boolean hidesText(final GeoOverlayItem item) {
        if (item instanceof AbstractTextGeoOverlayItem) {
            final String text = ((AbstractTextGeoOverlayItem) item).getText();
            for (GeoOverlayItem other : mItems) {
                if (other instanceof AbstractTextGeoOverlayItem
                        && ObjUtils.equals(text, ((AbstractTextGeoOverlayItem) other).getText())
                        && ObjUtils.equals(item.getGeoObject().getPosition(), other.getGeoObject().getPosition())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static GeoOverlayItem createOverlayItem(final GeoObject geoObject) {
        if (geoObject instanceof WeatherFront) {
            return new WeatherFrontOverlayItemImpl((WeatherFront) geoObject);
        } else if (geoObject instanceof PressureCenter) {
            return new PressureCenterOverlayItemImpl((PressureCenter) geoObject);
        } else if (geoObject instanceof CoastalZone) {
            return new CoastalZoneOverlayItemImpl((CoastalZone) geoObject);
        } else if (geoObject instanceof TropicalModelTrack) {
            return new TropicalModelTrackOverlayItemImpl((TropicalModelTrack) geoObject);
        }
        return new SymbolGeoOverlayItemImpl(geoObject);
    }

    @Override
    public List<GeoOverlayItem> build() {
        return new ArrayList<GeoOverlayItem>(mItems);
    }

    @Override
    public GeoDataCollectionBuilder reset() {
        mItems.clear();
        return this;
    }
}
