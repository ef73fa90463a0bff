package com.belronor.android.framework.map.settings.rasterlayer;

public enum SweepArmLengthUnit {
    METERS(1.0),
    KILOMETERS(1000.0),
    MILES(1609.344);

    private final double mMeters;

    SweepArmLengthUnit(final double meters) {
        mMeters = meters;
    }

    double toMeters(final double value) {
        return value * mMeters;
    }
}
