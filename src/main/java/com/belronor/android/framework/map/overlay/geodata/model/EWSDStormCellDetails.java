package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * Details of one EWSD storm cell, loaded for its callout.
 */
public final class EWSDStormCellDetails {

    private final float mHotStormIndex;
    private final float mTornadoImpact;
    private final float mHailImpact;
    private final float mWindImpact;
    private final float mLightingImpact;
    private final float mFloodingImpact;
    private final float mMixedLayerCAPE;
    private final float mMixedLayerCIN;
    private final float mMixedLayerLiftedIndex;
    private final float mShear01KM;
    private final float mShear06KM;
    private final float mStmRelativeHelicity03KM;
    private final float mFreezingLevelHeight;
    private final float mEnergyHelicityIndex;
    private final float mVIL;
    private final float mHeightOfMaxDBZ;
    private final float mHeightOf50DBZ;
    private final float mReflectivityAtn20Isotherm;
    private final float mMaxDBZ;
    private final float mMaxHailSize;
    private final float mProbOfSevereHail;
    private final float mProbOfHail;
    private final float mPrecipRate;
    private final float mStormTopAt30DBZ;
    private final float mStormVolume;
    private final float mMesoLowLevelVelocity;
    private final float mMesoMaxGateToGateShear;
    private final float mTVSLowLevelGateToGateShear;
    private final float mTotalCGLightningStrikes;

    EWSDStormCellDetails(final float[] values) {
        mHotStormIndex = values[0];
        mTornadoImpact = values[1];
        mHailImpact = values[2];
        mWindImpact = values[3];
        mLightingImpact = values[4];
        mFloodingImpact = values[5];
        mMixedLayerCAPE = values[6];
        mMixedLayerCIN = values[7];
        mMixedLayerLiftedIndex = values[8];
        mShear01KM = values[9];
        mShear06KM = values[10];
        mStmRelativeHelicity03KM = values[11];
        mFreezingLevelHeight = values[12];
        mEnergyHelicityIndex = values[13];
        mVIL = values[14];
        mHeightOfMaxDBZ = values[15];
        mHeightOf50DBZ = values[16];
        mReflectivityAtn20Isotherm = values[17];
        mMaxDBZ = values[18];
        mMaxHailSize = values[19];
        mProbOfSevereHail = values[20];
        mProbOfHail = values[21];
        mPrecipRate = values[22];
        mStormTopAt30DBZ = values[23];
        mStormVolume = values[24];
        mMesoLowLevelVelocity = values[25];
        mMesoMaxGateToGateShear = values[26];
        mTVSLowLevelGateToGateShear = values[27];
        mTotalCGLightningStrikes = values[28];
    }

    public float getHotStormIndex() {
        return mHotStormIndex;
    }

    public float getTornadoImpact() {
        return mTornadoImpact;
    }

    public float getHailImpact() {
        return mHailImpact;
    }

    public float getWindImpact() {
        return mWindImpact;
    }

    public float getLightingImpact() {
        return mLightingImpact;
    }

    public float getFloodingImpact() {
        return mFloodingImpact;
    }

    public float getMixedLayerCAPE() {
        return mMixedLayerCAPE;
    }

    public float getMixedLayerCIN() {
        return mMixedLayerCIN;
    }

    public float getMixedLayerLiftedIndex() {
        return mMixedLayerLiftedIndex;
    }

    public float getShear01KM() {
        return mShear01KM;
    }

    public float getShear06KM() {
        return mShear06KM;
    }

    public float getStmRelativeHelicity03KM() {
        return mStmRelativeHelicity03KM;
    }

    public float getFreezingLevelHeight() {
        return mFreezingLevelHeight;
    }

    public float getEnergyHelicityIndex() {
        return mEnergyHelicityIndex;
    }

    public float getVIL() {
        return mVIL;
    }

    public float getHeightOfMaxDBZ() {
        return mHeightOfMaxDBZ;
    }

    public float getHeightOf50DBZ() {
        return mHeightOf50DBZ;
    }

    public float getReflectivityAtn20Isotherm() {
        return mReflectivityAtn20Isotherm;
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

    public float getProbOfHail() {
        return mProbOfHail;
    }

    public float getPrecipRate() {
        return mPrecipRate;
    }

    public float getStormTopAt30DBZ() {
        return mStormTopAt30DBZ;
    }

    public float getStormVolume() {
        return mStormVolume;
    }

    public float getMesoLowLevelVelocity() {
        return mMesoLowLevelVelocity;
    }

    public float getMesoMaxGateToGateShear() {
        return mMesoMaxGateToGateShear;
    }

    public float getTVSLowLevelGateToGateShear() {
        return mTVSLowLevelGateToGateShear;
    }

    public float getTotalCGLightningStrikes() {
        return mTotalCGLightningStrikes;
    }
}
