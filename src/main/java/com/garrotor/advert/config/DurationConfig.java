/*
 * Holds a duration read from the raw config under "duration", falling back to 5000, with a
 * five-minute lifetime reported through getTtl; equality and hashing include the duration on top
 * of the base state.
 */
package com.garrotor.advert.config;

/**
 * Contains a duration config which expires after five minutes. Default duration is 5000.
 */
public class DurationConfig extends BaseLongSetting {

    private long durationMillis;

    DurationConfig(String value) {
        super(value);
    }

    @Override
    void parseValue(String content) {
        super.parseValue(content);

        // The 5000 fallback is what ConfigReader.readLong is given for this key.
        long duration = ConfigReader.readLong(content, "duration", 5000L);
        this.durationMillis = duration;
    }

    @Override
    long getTtl() {
        return 300000L; // 5 minutes
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DurationConfig that = (DurationConfig) o;

        return durationMillis == that.durationMillis;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The 64-bit value is folded by XORing its high and low halves before the cast, covering
        // the same field equals compares.
        result = 31 * result + (int) (durationMillis ^ (durationMillis >>> 32));
        return result;
    }
}
