/*
 * Parses location settings on top of the base config: geofence and iBeacon switches that default
 * to on, and a waypoint interval. Equality and hash use only these three values.
 */
package com.garrotor.advert.config;

public class LocationConfig extends BaseConfig {

	private boolean geofenceEnabled;

	private boolean ibeaconEnabled;

	private long waypointInterval;

	LocationConfig(String enabler) {
		super(enabler);
	}

	@Override
	void parse(String parametersStr) {
		// Base parsing runs first, then the three values are read from the same string.
		super.parse(parametersStr);

		this.geofenceEnabled = ConfigReader.getBoolean(parametersStr, "geofence", true);
		this.ibeaconEnabled = ConfigReader.getBoolean(parametersStr, "ibeacon", true);
		// The default interval is 43,200,000 ms, twelve hours.
		this.waypointInterval = ConfigReader.getLong(parametersStr, "waypoint_interval", 43200000L);
	}

	public boolean getGeofenceEnabled() {
		return geofenceEnabled;
	}

	public boolean getIbeaconEnabled() {
		return ibeaconEnabled;
	}

	public long getWaypointInterval() {
		return waypointInterval;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LocationConfig that = (LocationConfig) o;

		if (geofenceEnabled != that.geofenceEnabled) return false;
		if (ibeaconEnabled != that.ibeaconEnabled) return false;
		return waypointInterval == that.waypointInterval;

	}

	@Override
	public int hashCode() {
		int result = (geofenceEnabled ? 1 : 0);
		result = 31 * result + (ibeaconEnabled ? 1 : 0);
		result = 31 * result + (int) (waypointInterval ^ (waypointInterval >>> 32));
		return result;
	}
}
