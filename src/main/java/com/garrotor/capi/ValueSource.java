package com.garrotor.capi;

import java.util.Date;

/**
 * Typed read access to named values; each getter returns the default when the value is missing.
 */
interface ValueSource {
	String getValue(String key, String defaultValue);

	Date getDate(String key, Date defaultValue);

	int getInt(String key, int defaultValue);

	long getLong(String key, long defaultValue);

	float getFloat(String key, float defaultValue);

	boolean getBoolean(String key, boolean defaultValue);
}
