/*
 * Keeps a bitmask of enabled SDK features in a lazily created singleton, with each Feature
 * constant carrying its own bit value. isEnabled tests the mask, and logFeatureStates prints the
 * state of each feature other than NONE at debug level. After construction only NEARBY_BEACONS is
 * set.
 */
package com.elnotec.sdk.engine;

import android.support.annotation.NonNull;

import com.elnotec.system.logging.Logger2;

public final class FeatureSet
{
	public static FeatureSet instance;
	/**
	 * Public and mutable, so other code can change the mask after construction; isEnabled reads it
	 * directly.
	 */
	public int enabledFeatures;

	protected FeatureSet()
	{
		//Set NearbyBeacons feature as turned on by default
		enabledFeatures = Feature.NEARBY_BEACONS.bit;

		//Log feature states
		Logger2.debug("Initail feature set: ");
		logFeatureStates();
	}

	public static FeatureSet getInstance()
	{
		if(instance == null)
		{
			instance = new FeatureSet();
		}
		return instance;
	}

	/**
	 * For ordinary features a bitwise AND decides. A mask of 0x0005 enables NEARBY_BEACONS
	 * (0x0001) and NEARBY_LOCATION (0x0004) but not NEARBY_TIMER (0x0002). NONE is matched by
	 * equality instead, and is true only when the whole mask equals -1.
	 */
	public final boolean isEnabled(@NonNull FeatureSet.Feature feature)
	{

		if(feature == Feature.NONE) return enabledFeatures == Feature.NONE.bit;
		else return (enabledFeatures & feature.bit) > 0;
	}

	public final void logFeatureStates()
	{

		Logger2.debug("Nearby beacons feature " + (isEnabled(FeatureSet.Feature.NEARBY_BEACONS) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Nearby timer feature " + (isEnabled(FeatureSet.Feature.NEARBY_TIMER) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Nearby locations feature " + (isEnabled(FeatureSet.Feature.NEARBY_LOCATION) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Dwell actions feature " + (isEnabled(FeatureSet.Feature.DWELL_ACTIONS) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Manual Geofence Monitoring feature " + (isEnabled(FeatureSet.Feature.MANUAL_GEOFENCE_MONITORING) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Georegion Verification feature " + (isEnabled(FeatureSet.Feature.REQUIRE_GEOFENCE_VERIFICATION) ? "ENABLED" : "DISABLED"));
		Logger2.debug("Place verification OFF feature " + (isEnabled(FeatureSet.Feature.PLACE_VERIFICATION_OFF) ? "ENABLED" : "DISABLED"));
		Logger2.debug("WiFi connection logging OFF feature " + (isEnabled(FeatureSet.Feature.WIFI_CONNECTION_LOGGING_OFF) ? "ENABLED" : "DISABLED"));
		Logger2.debug("WiFi connection actions OFF feature " + (isEnabled(FeatureSet.Feature.WIFI_CONNECTION_ACTIONS_OFF) ? "ENABLED" : "DISABLED"));
		Logger2.debug("WiFi scanning logging ON feature" + (isEnabled(FeatureSet.Feature.WIFI_SCANNING_LOGGING_ON) ? "ENABLED" : "DISABLED"));
		Logger2.debug("WiFi scanning actions ON feature " + (isEnabled(FeatureSet.Feature.WIFI_SCANNING_ACTIONS_ON) ? "ENABLED" : "DISABLED"));
	}

	public enum Feature
	{
		/**
		 * -1 has all bits set, which is why isEnabled tests it by equality rather than by AND.
		 */
		NONE(-1),
		NEARBY_BEACONS(0x0001),
		NEARBY_TIMER(0x0002),
		NEARBY_LOCATION(0x0004),
		DWELL_ACTIONS(0x0008),
		MANUAL_GEOFENCE_MONITORING(0x0010),
		REQUIRE_GEOFENCE_VERIFICATION(0x0020),
		PLACE_VERIFICATION_OFF(0x0040),
		WIFI_CONNECTION_LOGGING_OFF(0x0080),
		WIFI_CONNECTION_ACTIONS_OFF(0x0100),
		WIFI_SCANNING_LOGGING_ON(0x0200),
		WIFI_SCANNING_ACTIONS_ON(0x0400);

		private int bit;

		Feature(int bit)
		{
			this.bit = bit;
		}
	}


}
