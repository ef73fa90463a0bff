/*
 * Parses proximity settings: an API key, the proximity switch and two more flags. After parse the
 * key is never null or empty, since a missing or empty value becomes "N/A". Equality and hash
 * compare all four values.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

public class ProximityConfig extends BaseLogSetting {

	private boolean proximity;

	private String apiKey;

	private boolean muteBluetoothAlert;

	private boolean targetingLimited;

	ProximityConfig(String enabler) {
		super(enabler);
	}

	@Override
	void parse(String parametersStr) {
		this.apiKey = ConfigReader.getString(parametersStr, "apikey", false, true);
		// The "N/A" marker means getApiKey never returns null or empty once parse has run.
		this.apiKey = TextUtils.isEmpty(apiKey) ? "N/A" : apiKey;
		// Reads the key spelled "elnotec", falling back to true.
		this.proximity = ConfigReader.getBoolean(parametersStr, "elnotec", true);
		// mute_bluetooth_alert defaults to true and targeting_limited to false when the keys are
		// absent.
		this.muteBluetoothAlert = ConfigReader.getBoolean(parametersStr, "mute_bluetooth_alert", true);
		this.targetingLimited = ConfigReader.getBoolean(parametersStr, "targeting_limited", false);
	}

	public boolean getProximity() {
		return proximity;
	}

	public String getApiKey() {
		return apiKey;
	}

	public boolean getMuteBluetoothAlert() {
		return muteBluetoothAlert;
	}

	public boolean getTargetingLimited() {
		return targetingLimited;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ProximityConfig that = (ProximityConfig) o;

		if (proximity != that.proximity) return false;
		if (muteBluetoothAlert != that.muteBluetoothAlert) return false;
		if (targetingLimited != that.targetingLimited) return false;
		return apiKey != null ? apiKey.equals(that.apiKey) : that.apiKey == null;

	}

	@Override
	public int hashCode() {
		int result = (proximity ? 1 : 0);
		result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
		result = 31 * result + (muteBluetoothAlert ? 1 : 0);
		result = 31 * result + (targetingLimited ? 1 : 0);
		return result;
	}
}
