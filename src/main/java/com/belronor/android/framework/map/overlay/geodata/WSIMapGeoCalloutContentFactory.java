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
		switch (geoDataType) {
			case STORM_CELLS:
				return new EWSDWSIMapGeoCalloutContentDataXmlLoaderImpl();
			case COASTAL_ZONES:
				return new CoastalWSIMapGeoCalloutContentDataLoaderImpl();
			default:
				return null;
		}
	}

	public static WSIMapGeoCalloutContentViewProvider createViewProvider(final GeoDataType geoDataType) {
		switch (geoDataType) {
			case BUOYS:
				return new BuoyWSIMapGeoCalloutContentListViewProviderImpl();
			case TIDES:
				return new TideWSIMapGeoCalloutContentListViewProviderImpl();
			case COASTAL_ZONES:
				return new CoastalWSIMapGeoCalloutContentSingleItemViewProviderImpl();
			default:
				return new DescriptionWSIMapGeoCalloutContentViewProviderImpl();
		}
	}
}
