package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * Details of one EWSD storm cell, loaded for its callout.
 */
public final class EWSDStormCellDetails {

    private final float mHotStormIndex;
    private final float mMaxDBZ;
    private final float mMaxHailSize;
    private final float mProbOfSevereHail;

    EWSDStormCellDetails(final float[] values) {
        mHotStormIndex = values[0];
        mMaxDBZ = values[18];
        mMaxHailSize = values[19];
        mProbOfSevereHail = values[20];
    }

    public float getHotStormIndex() {
        return mHotStormIndex;
    }

    public float getMaxDBZ() {
        return mMaxDBZ;
    }

    public float getMaxHailSize() {
        return mMaxHailSize;
    }

    public float getProbOfSevereHail() {
        return mProbOfSevereHail;
    }
}
