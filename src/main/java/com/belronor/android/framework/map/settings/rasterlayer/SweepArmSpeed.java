package com.belronor.android.framework.map.settings.rasterlayer;

/**
 * How fast the sweep arm turns: one full turn per period.
 */
public enum SweepArmSpeed {
    SLOW(8000),
    MEDIUM(4000),
    FAST(2000);

    private final long mTurnPeriodMillis;

    SweepArmSpeed(final long turnPeriodMillis) {
        mTurnPeriodMillis = turnPeriodMillis;
    }

    public long getTurnPeriodMillis() {
        return mTurnPeriodMillis;
    }
}
