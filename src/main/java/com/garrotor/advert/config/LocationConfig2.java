/*
 * Turns a raw location config string into intervals, durations, source choices and limits, each
 * with a fallback passed to ConfigReader. parseValue runs the base parsing and then fills every
 * field, and the getters only return what it stored. equals and hashCode cover all thirteen fields
 * plus the base state, so two instances parsed from content giving the same values compare equal.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

@SuppressWarnings("WeakerAccess")
public class LocationConfig2 extends BaseConfig {

    /**
     * Interval fields are in milliseconds; both normal intervals fall back to 300000 ms.
     */
    private long foregroundInterval;
    private long backgroundInterval;
    /**
     * Both low-battery intervals fall back to 1800000 ms.
     */
    private long foregroundLowBatteryInterval;
    private long backgroundLowBatteryInterval;
    private long duration;
    /**
     * Stays -1 when the key is absent or its raw value is not above -1.
     */
    private long foregroundDuration;
    private long backgroundDuration;
    private boolean forceAlternative;
    private int accuracyLimit;
    /**
     * Source codes: 1 for "gps", 0 for "network", 2 for "passive".
     */
    private int foregroundSource;
    private int backgroundSource;
    private int dwellThreshold;
    private int fibonacciLimit;

    LocationConfig2(String value) {
        super(value);
    }

    @Override
    void parseValue(String content) {
        super.parseValue(content);

        // 1000 * 60 * 5 = 300000 and 1000 * 60 * 30 = 1800000, both computed in int and well
        // within range before widening.
        final long defaultInterval = 1000 * 60 * 5; //5 mins
        this.foregroundInterval = ConfigReader.readLong(content, "foreground", defaultInterval);
        this.backgroundInterval = ConfigReader.readLong(content, "background", defaultInterval);
        final long defaultLowBatteryInterval = 1000 * 60 * 30; //30 mins
        this.foregroundLowBatteryInterval = ConfigReader.readLong(content, "foreground_low_batt", defaultLowBatteryInterval);
        this.backgroundLowBatteryInterval = ConfigReader.readLong(content, "background_low_batt", defaultLowBatteryInterval);
        // Fallback 5000, with 1000 passed to readBoundedLong as its bound.
        this.duration = ConfigReader.readBoundedLong(content, "duration", 5000L, 1000);
        // The raw read only tests for a usable value: -1 stays -1, and only a value above -1 is
        // read again through readBoundedLong with bound 1000. The background duration follows the
        // same two steps.
        this.foregroundDuration = ConfigReader.readRawLong(content, "foreground_duration", -1L);
        if (this.foregroundDuration > -1L) {
            this.foregroundDuration = ConfigReader.readBoundedLong(content, "foreground_duration", -1L, 1000L);
        }
        this.backgroundDuration = ConfigReader.readRawLong(content, "background_duration", -1L);
        if (this.backgroundDuration > -1L) {
            this.backgroundDuration = ConfigReader.readBoundedLong(content, "background_duration", -1L, 1000L);
        }
        this.forceAlternative = ConfigReader.readBoolean(content, "force_alternative", false);
        // The integer settings are read as strings and converted by toInt, with fallbacks -1, 50
        // and 10; the two boolean flags are passed the same way for each key.
        this.accuracyLimit = ConfigReader.toInt(ConfigReader.readString(content, "accuracy_limit",
                false, true), -1);
        this.foregroundSource = parseSource(ConfigReader.readString(content, "foreground_source",
                false, true), 1);
        this.backgroundSource = parseSource(ConfigReader.readString(content, "background_source",
                false, true), 1);
        this.dwellThreshold = ConfigReader.toInt(ConfigReader.readString(content, "dwell_threshold",
                false, true), 50);
        this.fibonacciLimit = ConfigReader.toInt(ConfigReader.readString(content, "fibonacci_limit",
                false, true), 10);
    }

    /**
     * Matching ignores case: "GPS" gives 1, "Network" gives 0, "passive" gives 2, and any other or
     * empty value gives defVal, which is 1 for both callers.
     */
    private int parseSource(String rawVal, int defVal) {
        int result = defVal;

        if (!TextUtils.isEmpty(rawVal)) {
            if ("gps".equalsIgnoreCase(rawVal)) {
                result = 1;
            } else if ("network".equalsIgnoreCase(rawVal)) {
                result = 0;
            } else if ("passive".equalsIgnoreCase(rawVal)) {
                result = 2;
            }
        }

        return result;
    }

    public long getForegroundInterval() {
        return foregroundInterval;
    }

    public long getBackgroundInterval() {
        return backgroundInterval;
    }

    public long getForegroundLowBatteryInterval() {
        return foregroundLowBatteryInterval;
    }

    public long getBackgroundLowBatteryInterval() {
        return backgroundLowBatteryInterval;
    }

    public long getDuration() {
        return this.duration;
    }

    public long getForegroundDuration() {
        return this.foregroundDuration;
    }

    public long getBackgroundDuration() {
        return this.backgroundDuration;
    }

    public boolean getForceAlternative() {
        return this.forceAlternative;
    }

    public int getAccuracyLimit() {
        return this.accuracyLimit;
    }

    public int getForegroundSource() {
        return this.foregroundSource;
    }

    public int getBackgroundSource() {
        return this.backgroundSource;
    }

    public int getDwellThreshold() {
        return dwellThreshold;
    }

    public int getFibonacciLimit() {
        return fibonacciLimit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a LocationConfig2;
        // super.equals checks the base state before the fields.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LocationConfig2 that = (LocationConfig2) o;

        if (foregroundInterval != that.foregroundInterval) return false;
        if (backgroundInterval != that.backgroundInterval) return false;
        if (foregroundLowBatteryInterval != that.foregroundLowBatteryInterval) return false;
        if (backgroundLowBatteryInterval != that.backgroundLowBatteryInterval) return false;
        if (duration != that.duration) return false;
        if (foregroundDuration != that.foregroundDuration) return false;
        if (backgroundDuration != that.backgroundDuration) return false;
        if (forceAlternative != that.forceAlternative) return false;
        if (accuracyLimit != that.accuracyLimit) return false;
        if (foregroundSource != that.foregroundSource) return false;
        if (backgroundSource != that.backgroundSource) return false;
        if (dwellThreshold != that.dwellThreshold) return false;
        return fibonacciLimit == that.fibonacciLimit;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each long is folded by XORing its high and low halves, and the same fields as equals are
        // mixed in, so equal objects share a hash.
        result = 31 * result + (int) (foregroundInterval ^ (foregroundInterval >>> 32));
        result = 31 * result + (int) (backgroundInterval ^ (backgroundInterval >>> 32));
        result = 31 * result + (int) (foregroundLowBatteryInterval ^ (foregroundLowBatteryInterval >>> 32));
        result = 31 * result + (int) (backgroundLowBatteryInterval ^ (backgroundLowBatteryInterval >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        result = 31 * result + (int) (foregroundDuration ^ (foregroundDuration >>> 32));
        result = 31 * result + (int) (backgroundDuration ^ (backgroundDuration >>> 32));
        result = 31 * result + (forceAlternative ? 1 : 0);
        result = 31 * result + accuracyLimit;
        result = 31 * result + foregroundSource;
        result = 31 * result + backgroundSource;
        result = 31 * result + dwellThreshold;
        result = 31 * result + fibonacciLimit;
        return result;
    }
}
