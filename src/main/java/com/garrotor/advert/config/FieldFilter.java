package com.garrotor.advert.config;

import java.util.List;

/**
 * The payload fields a delivery config lets through: a field is sent when the include list is
 * absent or names it, and the exclude list does not name it. As a part of the remote config, it
 * holds the payload's collect interval, hourly by default.
 */
public abstract class FieldFilter extends BaseLongSetting {

    private final List<String> include;
    private final List<String> exclude;

    FieldFilter(String value) {
        super(value);
        include = null;
        exclude = null;
    }

    FieldFilter(List<String> include, List<String> exclude) {
        super(null);
        this.include = include;
        this.exclude = exclude;
    }

    @Override
    long getDelayMillis() {
        return 3600000L;
    }

    boolean allows(String field) {
        return (include == null || include.contains(field)) && (exclude == null || !exclude.contains(field));
    }
}
