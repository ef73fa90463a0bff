package com.belronor.android.framework.map.overlay.geodata;

/**
 * Kind of geo data an overlay shows; it selects the parser for the overlay's data file.
 */
public enum GeoDataType {
	WEATHER_FRONTS,
	LIGHTNING,
	TROPICAL_MODEL_TRACKS,
	STORM_CELLS,
	BUOYS,
	TIDES,
	COASTAL_ZONES
}
