package com.garrotor.droid.lockerroom.v2.wsiweather;

/**
 * A raster layer of the WSI map: its name in the map SDK and the name shown to the user.
 */
public class WsiRadarLayer {

	private final String layerName;
	private final String displayName;

	public WsiRadarLayer(String layerName, String displayName) {
		this.layerName = layerName;
		this.displayName = displayName;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
