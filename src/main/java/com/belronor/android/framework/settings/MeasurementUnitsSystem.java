package com.belronor.android.framework.settings;

public enum MeasurementUnitsSystem {
    ENGLISH,
    METRIC
}
