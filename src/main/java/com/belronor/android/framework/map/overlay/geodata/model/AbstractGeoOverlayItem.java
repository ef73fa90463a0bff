package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

/**
 * Base of the overlay items: drawing and region matching go to the item kind's drawer and
 * matcher.
 */
abstract class AbstractGeoOverlayItem implements GeoOverlayItem {

    private final GeoObject mGeoObject;

    AbstractGeoOverlayItem(final GeoObject geoObject) {
        mGeoObject = geoObject;
    }

    AbstractGeoOverlayItem(final Parcel source) {
        mGeoObject = source.readParcelable(AbstractGeoOverlayItem.class.getClassLoader());
    }

    protected abstract GeoOverlayItemDrawer getDrawer();

    protected abstract GeoOverlayItemRegionMatcher getRegionMatcher();

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mGeoObject, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public GeoObject getGeoObject() {
        return mGeoObject;
    }

    @Override
    public boolean supportsCallout() {
        return false;
    }

    @Override
    public void draw(final Canvas canvas, final WSIMapProjection projection, final int zoom,
            final RenderOverlayTaskCallback renderCallback, final double scaleFactor,
            final WSIMapSettingsHolder settingsHolder, final Context context) {
        getDrawer().draw(this, canvas, projection, zoom, renderCallback, scaleFactor, settingsHolder, context);
    }

    @Override
    public boolean isInRegion(final LatLngBounds region, final WSIMapProjection projection, final int zoom,
            final Context context) {
        return getRegionMatcher().isInRegion(this, region, projection, zoom, context);
    }

    @Override
    public PolygonGeoOverlayItem asPolygonOverlayItem() {
        return (PolygonGeoOverlayItem) this;
    }
}
