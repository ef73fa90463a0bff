/*
 * Keeps string values in a HashMap and returns them by key, with a caller-supplied default for
 * keys that are absent.
 */
package com.garrotor.capi;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple value storage.
 */
class StringMap extends AbstractValueSource {
	private Map<String, String> values = new HashMap<String, String>();

	public void put(final String key, final String value) {
		values.put(key, value);
	}

	@Override
	public String getValue(final String key, final String defaultValue) {
		String value = values.get(key);
		// A key stored with a null value also yields the default.
		return value != null ? value : defaultValue;
	}
}
