package com.garrotor.advert.config;

/**
 * A config part holding an interval ("interval", in ms). Without one the interval is the
 * part's delay, by default its time to live.
 */
public abstract class BaseLongSetting extends BaseConfig {

    private long interval;

    BaseLongSetting(String value) {
        super(value);
    }

    @Override
    void parseValue(String content) {
        super.parseValue(content);
        interval = ConfigReader.readLong(content, "interval", getDelayMillis());
    }

    long getDelayMillis() {
        return getTtl();
    }

    long getTtl() {
        return 0L;
    }

    public long getInterval() {
        return interval;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        return interval == ((BaseLongSetting) o).interval;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (int) (interval ^ (interval >>> 32));
    }
}
