/*
 * Turns a comma-separated key=value delivery string into settings and eight filter objects. parse
 * calls the base parse first, then parseFilters strips every known non-filter key and cuts the
 * rest into include and exclude lists at the "include=" and "exclude=" markers. Each list is split
 * on commas into conditions, and the same two condition lists go to every filter. Scalar values
 * come from ConfigReader with defaults. equals and hashCode cover every field, the filters
 * included.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

import com.garrotor.advert.internal.AdUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Delivery configuration: endpoint, intervals, compression and include/exclude filters.
 */
public class DeliveryConfig extends BaseConfig {

	static String defaultEndpoint = "https://adsdk.sdk-vendor.example/";
	/**
	 * Marked transient, so default Java serialization skips these eight; each parse rebuilds them
	 * from the condition lists.
	 */
	public transient BatteryConfig serviceConfig;
	public transient LocationLookup trackingConfig;
	public transient HeadingConfig placementConfig;
	public transient NetworkFilter networkConfig;
	public transient BannerFilter interstitialConfig;
	public transient DemographicsConfig bannerConfig;
	public transient TargetingFilter sessionConfig;
	public transient ExcludeFilter targetingConfig;
	private String includeList;
	private String excludeList;
	private String endpoint;
	private long deliveryInterval;
	private long deliveryRetryInterval;

	/**
	 * 0 means no compression and 1 means compression is on; parse sets 0 only for the exact value
	 * "none", so an absent value gives 1.
	 */
	@android.support.annotation.IntRange(from = 0L, to = 1L)
	private int compression;
	private boolean proxyData;
	private long maxPayloadSize;

	DeliveryConfig(String deliveryStr) {
		super(deliveryStr);
	}

	@Override
	void parse(String deliveryStr) {
		super.parse(deliveryStr);
		// Should parse the filter parts.
		parseFilters(deliveryStr);
		List<String> includeConditions = null;
		// An empty list or "N/A" in any case gives a null condition list. parseFilters has already
		// dropped spaces, so the split pattern only trims other whitespace such as tabs.
		if (!TextUtils.isEmpty(includeList) && !"N/A".equalsIgnoreCase(includeList)) {
			includeConditions = Arrays.asList(includeList.split("\\s*,\\s*"));
		}

		List<String> excludeConditions = null;
		if (!TextUtils.isEmpty(excludeList) && !"N/A".equalsIgnoreCase(excludeList)) {
			excludeConditions = Arrays.asList(excludeList.split("\\s*,\\s*"));
		}

		this.endpoint = ConfigReader.getString(deliveryStr, "endpoint", false, true);
		this.endpoint = AdUtils.normalizeUrl(this.endpoint);
		// An empty value after normalization falls back to defaultEndpoint.
		if (TextUtils.isEmpty(endpoint)) {
			this.endpoint = defaultEndpoint;
		}

		// An endpoint ending in "api" becomes "api/". The fallback above keeps the string
		// non-empty for charAt as long as defaultEndpoint is non-empty.
		if (endpoint.charAt(endpoint.length() - 1) != '/') {
			endpoint = endpoint + "/";
		}

		// Defaults are six hours for delivery and two hours for retry, in milliseconds; the
		// payload size below defaults to 1,000,000.
		this.deliveryInterval = ConfigReader.getLong(deliveryStr, "delivery_interval", 21600000L);
		this.deliveryRetryInterval = ConfigReader.getLong(deliveryStr, "delivery_retry_interval", 7200000L);
		this.compression = "none".equals(ConfigReader.getString(deliveryStr, "compression", false, true)) ? 0 : 1;
		this.proxyData = ConfigReader.getBoolean(deliveryStr, "proxy_data", false);
		this.maxPayloadSize = ConfigReader.getLong(deliveryStr, "max_payload_size", 1000000L, 1000L);
		// Every filter gets the same two list objects, either of which may be null.
		this.serviceConfig = new BatteryConfig(includeConditions, excludeConditions);
		this.trackingConfig = new LocationLookup(includeConditions, excludeConditions);
		this.placementConfig = new HeadingConfig(includeConditions, excludeConditions);
		this.networkConfig = new NetworkFilter(includeConditions, excludeConditions);
		this.interstitialConfig = new BannerFilter(includeConditions, excludeConditions);
		this.bannerConfig = new DemographicsConfig(includeConditions, excludeConditions);
		this.sessionConfig = new TargetingFilter(includeConditions, excludeConditions);
		this.targetingConfig = new ExcludeFilter(includeConditions, excludeConditions);
	}

	public String getEndpoint() {
		return endpoint;
	}

	public long getDeliveryInterval() {
		return deliveryInterval;
	}

	public long getDeliveryRetryInterval() {
		return deliveryRetryInterval;
	}

	public int getCompression() {
		return compression;
	}

	public boolean getProxyData() {
		return proxyData;
	}

	public long getMaxPayloadSize() {
		return maxPayloadSize;
	}

	private void parseFilters(String deliveryStr) {
		// Reset
		this.includeList = null;
		this.excludeList = null;
		// A null or empty string goes straight to the "N/A" defaults at the end.
		if (!TextUtils.isEmpty(deliveryStr)) {
			// Strip the spaces
			deliveryStr = deliveryStr.replace(" ", "");
			// Remove the parameters that are not filters
			deliveryStr = removeParameter(deliveryStr, "endpoint");
			// Every non-filter key must be removed here; one left in place ends up inside
			// whichever list comes before it, or is dropped if it comes before both markers.
			deliveryStr = removeParameter(deliveryStr, "delivery_interval");
			deliveryStr = removeParameter(deliveryStr, "delivery_retry_interval");
			deliveryStr = removeParameter(deliveryStr, "compression");
			deliveryStr = removeParameter(deliveryStr, "proxy_data");
			deliveryStr = removeParameter(deliveryStr, "keep_device_awake");
			deliveryStr = removeParameter(deliveryStr, "max_payload_size");
			// Should get all the filters
			int iLocate = deliveryStr.indexOf("include=");
			int eLocate = deliveryStr.indexOf("exclude=");
			int iLocateLen = "include=".length();
			int eLocateLen = "exclude=".length();
			if (iLocate > -1 && eLocate > -1) {
				// Both exist.
				if (iLocate > eLocate) {
					includeList = deliveryStr.substring(iLocate + iLocateLen);
					excludeList = deliveryStr.substring(eLocate + eLocateLen, iLocate);
				} else {
					includeList = deliveryStr.substring(iLocate + iLocateLen, eLocate);
					excludeList = deliveryStr.substring(eLocate + eLocateLen);
				}
			} else if (iLocate > -1) {
				includeList = deliveryStr.substring(iLocate + "include=".length());
			} else if (eLocate > -1) {
				excludeList = deliveryStr.substring(eLocate + "exclude=".length());
			}

			// Remove the additional comma.
			if (!TextUtils.isEmpty(includeList)) {
				// Only one trailing comma is trimmed, so "a,," keeps "a,".
				int iIndex = includeList.length() - 1;
				if (includeList.charAt(iIndex) == ',') {
					includeList = includeList.substring(0, iIndex);
				}
			}

			if (!TextUtils.isEmpty(excludeList)) {
				int iIndex = excludeList.length() - 1;
				if (excludeList.charAt(iIndex) == ',') {
					excludeList = excludeList.substring(0, iIndex);
				}
			}
		}

		// An empty result is stored as "N/A", which parse treats the same as no list.
		if (TextUtils.isEmpty(includeList)) {
			includeList = "N/A";
		}

		if (TextUtils.isEmpty(excludeList)) {
			excludeList = "N/A";
		}
	}

	// Removes a parameter and its value from the comma-separated delivery string
	String removeParameter(String deliverStr, String prefix) {
		// Drops the first "prefix=" entry up to and including its comma. Example: removing "b"
		// from "a=1,b=2,c=3" joins "a=1," and "c=3" into "a=1,c=3"; removing "c", which has no
		// comma after it, keeps "a=1,b=2," and then cuts the trailing comma. A missing prefix
		// returns the string unchanged.
		String prefixWithEqual = prefix + "=";
		int index = deliverStr.indexOf(prefixWithEqual);
		if (index > -1) {
			// It can be at head.
			int nextIndex = deliverStr.indexOf(",", index);
			String subStr;
			if (nextIndex > -1) {
				subStr = index > 0 ? deliverStr.substring(0, index) : "";
				subStr = subStr + deliverStr.substring(nextIndex + 1);
			} else {
				subStr = deliverStr.substring(0, index);
			}

			if (!TextUtils.isEmpty(subStr)) {
				if (subStr.charAt(subStr.length() - 1) == ',') {
					subStr = subStr.substring(0, subStr.length() - 1);
				}
			}

			deliverStr = subStr;
		}

		return deliverStr;
	}

	/**
	 * Compares base state first, then every field including the eight filters; hashCode mixes the
	 * same fields, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		DeliveryConfig that = (DeliveryConfig) o;

		if (deliveryInterval != that.deliveryInterval) return false;
		if (deliveryRetryInterval != that.deliveryRetryInterval) return false;
		if (compression != that.compression) return false;
		if (proxyData != that.proxyData) return false;
		if (maxPayloadSize != that.maxPayloadSize) return false;
		if (includeList != null ? !includeList.equals(that.includeList) : that.includeList != null)
			return false;
		if (excludeList != null ? !excludeList.equals(that.excludeList) : that.excludeList != null)
			return false;
		if (endpoint != null ? !endpoint.equals(that.endpoint) : that.endpoint != null) return false;
		if (serviceConfig != null ? !serviceConfig.equals(that.serviceConfig) : that.serviceConfig != null)
			return false;
		if (trackingConfig != null ? !trackingConfig.equals(that.trackingConfig) : that.trackingConfig != null)
			return false;
		if (placementConfig != null ? !placementConfig.equals(that.placementConfig) : that.placementConfig != null)
			return false;
		if (networkConfig != null ? !networkConfig.equals(that.networkConfig) : that.networkConfig != null)
			return false;
		if (interstitialConfig != null ? !interstitialConfig.equals(that.interstitialConfig) : that.interstitialConfig != null)
			return false;
		if (bannerConfig != null ? !bannerConfig.equals(that.bannerConfig) : that.bannerConfig != null)
			return false;
		if (sessionConfig != null ? !sessionConfig.equals(that.sessionConfig) : that.sessionConfig != null)
			return false;
		return targetingConfig != null ? targetingConfig.equals(that.targetingConfig) : that.targetingConfig == null;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (includeList != null ? includeList.hashCode() : 0);
		result = 31 * result + (excludeList != null ? excludeList.hashCode() : 0);
		result = 31 * result + (endpoint != null ? endpoint.hashCode() : 0);
		// Each long is folded into an int by XOR-ing its high and low halves, as Long.hashCode
		// does.
		result = 31 * result + (int) (deliveryInterval ^ (deliveryInterval >>> 32));
		result = 31 * result + (int) (deliveryRetryInterval ^ (deliveryRetryInterval >>> 32));
		result = 31 * result + compression;
		result = 31 * result + (proxyData ? 1 : 0);
		result = 31 * result + (int) (maxPayloadSize ^ (maxPayloadSize >>> 32));
		result = 31 * result + (serviceConfig != null ? serviceConfig.hashCode() : 0);
		result = 31 * result + (trackingConfig != null ? trackingConfig.hashCode() : 0);
		result = 31 * result + (placementConfig != null ? placementConfig.hashCode() : 0);
		result = 31 * result + (networkConfig != null ? networkConfig.hashCode() : 0);
		result = 31 * result + (interstitialConfig != null ? interstitialConfig.hashCode() : 0);
		result = 31 * result + (bannerConfig != null ? bannerConfig.hashCode() : 0);
		result = 31 * result + (sessionConfig != null ? sessionConfig.hashCode() : 0);
		result = 31 * result + (targetingConfig != null ? targetingConfig.hashCode() : 0);
		return result;
	}
}
