package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.WSIMapProjection;

/**
 * Matches a polyline token by token, stopping at the first token that meets the region.
 */
abstract class AbstractTokenizedPolylineGeoOverlayItemRegionMatcher extends AbstractStatelessParcelable
        implements GeoOverlayItemRegionMatcher {

    interface RegionMatchingPolylineGeoOverlayItemTokenProcessor
            extends PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor {

        boolean isInRegion();
    }

    protected abstract RegionMatchingPolylineGeoOverlayItemTokenProcessor getPolylineTokenProcessor(
            PolylineGeoOverlayItem overlayItem, LatLngBounds region, WSIMapProjection mapProjection, int zoom,
            Context context);

    protected abstract void releasePolylineTokenProcessor(
            RegionMatchingPolylineGeoOverlayItemTokenProcessor polylineTokenProcessor);

    protected abstract double getTokenEtalonLength(PolylineGeoOverlayItem overlayItem);

    @Override
    public boolean isInRegion(final GeoOverlayItem item, final LatLngBounds region,
            final WSIMapProjection projection, final int zoom, final Context context) {
        final PolylineGeoOverlayItem polylineItem = (PolylineGeoOverlayItem) item;
        final RegionMatchingPolylineGeoOverlayItemTokenProcessor processor = getPolylineTokenProcessor(
                polylineItem, region, projection, zoom, context);
        try {
            PolylineGeoOverlayItemTokinizationUtils.tokenizePolyline(polylineItem, projection,
                    getTokenEtalonLength(polylineItem), processor);
            return processor.isInRegion();
        } finally {
            releasePolylineTokenProcessor(processor);
        }
    }
}
