/*
 * Holds a log level parsed from configuration and compares instances by that level alone.
 */
package com.garrotor.advert.config;

import android.util.Log;

public class LogLevel extends BaseLogSetting {

	private int level;
	
	LogLevel(String baseKey) {
		super(baseKey);
	}

	@Override
	void parseLevel(String baseKey) {
		String levelAsString = ConfigReader.readValue(baseKey, "level", false, true);
		// Matching ignores case; a missing or unknown value, such as "debug", falls back to
		// Log.INFO.
		if ("info".equalsIgnoreCase(levelAsString)) {
			level = Log.INFO;
		} else if ("warning".equalsIgnoreCase(levelAsString)) {
			level = Log.WARN;
		} else if ("error".equalsIgnoreCase(levelAsString)) {
			level = Log.ERROR;
		} else {
			//by default info
			level = Log.INFO;
		}
	}

	public int getLevel() {
		return level;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LogLevel logLevel = (LogLevel) o;

		return level == logLevel.level;

	}

	@Override
	public int hashCode() {
		// Returns the Log constant itself, which is consistent with equals comparing only the
		// level.
		return level;
	}


}
