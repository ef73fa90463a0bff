package com.belronor.android.framework.map.overlay.geodata;

/**
 * Picks the callout data loader and content provider for a kind of geo data.
 */
public final class WSIMapGeoCalloutContentFactory {

    private WSIMapGeoCalloutContentFactory() {
    }

    /**
     * Returns null for kinds whose callout needs no extra data.
     */
    public static WSIMapGeoCalloutContentDataLoader createDataLoader(final GeoDataType geoDataType) {
        return geoDataType == GeoDataType.STORM_CELLS ? new EWSDWSIMapGeoCalloutContentDataXmlLoaderImpl() : null;
    }

    public static WSIMapGeoCalloutContentViewProvider createViewProvider(final GeoDataType geoDataType) {
        switch (geoDataType) {
            case BUOYS:
                return new BuoyWSIMapGeoCalloutContentListViewProviderImpl();
            case TIDES:
                return new TideWSIMapGeoCalloutContentListViewProviderImpl();
            default:
                return new DescriptionWSIMapGeoCalloutContentViewProviderImpl();
        }
    }
}
