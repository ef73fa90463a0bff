/*
 * Holds feature switches parsed from a parameter string. parse reads ten named boolean flags, each
 * with its own default, and packs the connection keys into one bit mask. The ten connection
 * accessors each test one bit of that mask. Equality and hash depend on the flags and the mask.
 */
package com.garrotor.advert.config;

public class FeatureConfig extends BaseLogSetting {

	private boolean supplementalData;

	private boolean configuration;

	private boolean adcel;

	private boolean cls;

	private boolean jsError;

	private boolean swirlBeacon;

	private boolean expandAd;

	private boolean mraidDownload;

	private boolean githubVersionCheck;

	private boolean adTrack;
	// Connection options of the proxy config, one bit each in the order of CONNECTION_KEYS
	private int connectionOptions;

	/**
	 * Order matters: the accessors below hard-code masks 1 to 512 for positions 0 to 9, so new
	 * keys belong at the end, and reordering changes which accessor reports which key.
	 */
	private static final String[] CONNECTION_KEYS = {"tls11", "tls12", "port443", "direct", "connect_attempts", "retries", "secure", "proxy_untrusted", "tls_fallback", "dns_failover"};

	FeatureConfig(String enabler) {
		super(enabler);
	}

	@Override
	void parse(String parametersStr) {
		// supplemental_data, configuration and swirl_beacon default to false; every other flag
		// here defaults to true.
		this.supplementalData = ConfigReader.getBoolean(parametersStr, "supplemental_data", false);
		this.configuration = ConfigReader.getBoolean(parametersStr, "configuration", false);
		this.adcel = ConfigReader.getBoolean(parametersStr, "adcel", true);
		this.cls = ConfigReader.getBoolean(parametersStr, "cls", true);
		this.jsError = ConfigReader.getBoolean(parametersStr, "js_error", true);
		this.swirlBeacon = ConfigReader.getBoolean(parametersStr, "swirl_beacon", false);
		this.expandAd = ConfigReader.getBoolean(parametersStr, "expand_ad", true);
		this.mraidDownload = ConfigReader.getBoolean(parametersStr, "mraid_download", true);
		this.githubVersionCheck = ConfigReader.getBoolean(parametersStr, "github_version_check", true);
		this.adTrack = ConfigReader.getBoolean(parametersStr, "ad_track", true);
		// Cleared first so a reparse keeps no bits from an earlier string. Example: only tls12 and
		// secure set gives bits 1 and 6, that is 2 + 64 = 66.
		this.connectionOptions = 0;
		for (int i = 0; i < CONNECTION_KEYS.length; i++) {
			if (ConfigReader.getBoolean(parametersStr, CONNECTION_KEYS[i], false)) {
				this.connectionOptions |= 1 << i;
			}
		}
	}

	public boolean getSupplementalData() {
		return supplementalData;
	}

	public boolean getConfiguration() {
		return configuration;
	}

	public boolean getAdcel() {
		return adcel;
	}

	public boolean getCls() {
		return cls;
	}

	public boolean getJsError() {
		return jsError;
	}

	public boolean getSwirlBeacon() {
		return swirlBeacon;
	}

	public boolean getExpandAd() {
		return expandAd;
	}

	public boolean getMraidDownload() {
		return mraidDownload;
	}

	public boolean getGithubVersionCheck() {
		return githubVersionCheck;
	}

	public boolean getAdTrack() {
		return adTrack;
	}

	public boolean useTls11() {
		// Mask 1 is bit 0, the "tls11" key; each accessor below doubles the mask for the next key.
		return (connectionOptions & 1) != 0;
	}

	public boolean useTls12() {
		return (connectionOptions & 2) != 0;
	}

	public boolean usePort443() {
		return (connectionOptions & 4) != 0;
	}

	public boolean isDirectEnforced() {
		return (connectionOptions & 8) != 0;
	}

	public boolean controlConnectAttempts() {
		return (connectionOptions & 16) != 0;
	}

	public boolean controlRetries() {
		return (connectionOptions & 32) != 0;
	}

	public boolean isSecureConnectionEnforced() {
		return (connectionOptions & 64) != 0;
	}

	public boolean isProxyUntrusted() {
		return (connectionOptions & 128) != 0;
	}

	public boolean useTlsFallback() {
		return (connectionOptions & 256) != 0;
	}

	public boolean useDnsFailover() {
		return (connectionOptions & 512) != 0;
	}

	/**
	 * Compares only the ten flags and the mask, the same fields hashCode combines.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FeatureConfig that = (FeatureConfig) o;

		if (supplementalData != that.supplementalData) return false;
		if (configuration != that.configuration) return false;
		if (adcel != that.adcel) return false;
		if (cls != that.cls) return false;
		if (jsError != that.jsError) return false;
		if (swirlBeacon != that.swirlBeacon) return false;
		if (expandAd != that.expandAd) return false;
		if (mraidDownload != that.mraidDownload) return false;
		if (adTrack != that.adTrack) return false;
		if (connectionOptions != that.connectionOptions) return false;
		return githubVersionCheck == that.githubVersionCheck;

	}

	@Override
	public int hashCode() {
		int result = (supplementalData ? 1 : 0);
		result = 31 * result + (configuration ? 1 : 0);
		result = 31 * result + (adcel ? 1 : 0);
		result = 31 * result + (cls ? 1 : 0);
		result = 31 * result + (jsError ? 1 : 0);
		result = 31 * result + (swirlBeacon ? 1 : 0);
		result = 31 * result + (expandAd ? 1 : 0);
		result = 31 * result + (mraidDownload ? 1 : 0);
		result = 31 * result + (adTrack ? 1 : 0);
		result = 31 * result + (githubVersionCheck ? 1 : 0);
		result = 31 * result + connectionOptions;
		return result;
	}
}
