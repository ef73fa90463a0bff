/*
 * Fixes this long setting's delay at one day, 86,400,000 milliseconds.
 */
package com.garrotor.advert.config;

public class DailyCacheConfig extends BaseLongSetting {

	DailyCacheConfig(String paramName) {
		super(paramName);
	}

	@Override
	long getDelayMillis() {
		return 86400000L;
	}
}
