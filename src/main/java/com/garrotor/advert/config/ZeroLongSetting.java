package com.garrotor.advert.config;

/**
 * Long setting with a delay of 0.
 */
public class ZeroLongSetting extends BaseLongSetting {

	ZeroLongSetting(String baseKey) {
		super(baseKey);
	}

	/**
	 * Always 0, whatever the base key holds.
	 */
	@Override
	long getDelayMillis() {
		return 0;
	}

}
