/*
 * Parses the JavaScript error logging switch and its report URL. The single "js_exception" key
 * supplies both whether logging is on and the URL value, which falls back to a built-in default
 * before being normalized.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

import com.garrotor.advert.internal.AdUtils;

public class JsErrorConfig extends BaseLogSetting {

	private boolean jsExceptionEnabled;

	private String jsExceptionUrl;

	JsErrorConfig(String jsErrorEnabler) {
		super(jsErrorEnabler);
	}

	@Override
	void parse(String jsErrorLoggerStr) {
		// Defaults to false when the flag is absent.
		this.jsExceptionEnabled = ConfigReader.getFlag(jsErrorLoggerStr, "js_exception", false);
		String jsExceptionUrl = ConfigReader.getFlagValue(jsErrorLoggerStr, "js_exception");
		this.jsExceptionUrl = AdUtils.normalizeUrl(!TextUtils.isEmpty(jsExceptionUrl) ? jsExceptionUrl : "http://go.sdk-vendor.example/t");
	}

	/**
	 * Needs both the flag and a non-empty URL, so an empty result from normalizeUrl turns logging
	 * off.
	 */
	public boolean isJsExceptionEnabled() {
		return jsExceptionEnabled && !TextUtils.isEmpty(jsExceptionUrl);
	}

	@android.support.annotation.Nullable
	public String getJsExceptionUrl() {
		return jsExceptionUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		JsErrorConfig that = (JsErrorConfig) o;

		if (jsExceptionEnabled != that.jsExceptionEnabled) return false;
		return jsExceptionUrl != null ? jsExceptionUrl.equals(that.jsExceptionUrl) : that.jsExceptionUrl == null;

	}

	@Override
	public int hashCode() {
		int result = (jsExceptionEnabled ? 1 : 0);
		result = 31 * result + (jsExceptionUrl != null ? jsExceptionUrl.hashCode() : 0);
		return result;
	}
}
