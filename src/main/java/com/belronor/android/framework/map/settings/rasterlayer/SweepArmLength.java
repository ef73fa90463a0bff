package com.belronor.android.framework.map.settings.rasterlayer;

/**
 * Length of a radar's sweep arm, i.e. the radar's range.
 */
public class SweepArmLength {

    private final SweepArmLengthUnit mUnit;
    private final double mValue;

    public SweepArmLength(final SweepArmLengthUnit unit, final double value) {
        mUnit = unit;
        mValue = value;
    }

    public double getSweepArmLengthInMeters() {
        return mUnit.toMeters(mValue);
    }
}
