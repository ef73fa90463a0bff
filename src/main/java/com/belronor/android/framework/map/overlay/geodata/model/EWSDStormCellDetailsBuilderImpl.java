package com.belronor.android.framework.map.overlay.geodata.model;

import java.util.Arrays;

class EWSDStormCellDetailsBuilderImpl implements EWSDStormCellDetailsBuilder {

    private final float[] mValues = new float[29];

    @Override
    public EWSDStormCellDetailsBuilder setHotStormIndex(final float value) {
        mValues[0] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setTornadoImpact(final float value) {
        mValues[1] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setHailImpact(final float value) {
        mValues[2] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setWindImpact(final float value) {
        mValues[3] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setLightingImpact(final float value) {
        mValues[4] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setFloodingImpact(final float value) {
        mValues[5] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setMixedLayerCAPE(final float value) {
        mValues[6] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setMixedLayerCIN(final float value) {
        mValues[7] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setMixedLayerLiftedIndex(final float value) {
        mValues[8] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setShear01KM(final float value) {
        mValues[9] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setShear06KM(final float value) {
        mValues[10] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setStmRelativeHelicity03KM(final float value) {
        mValues[11] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setFreezingLevelHeight(final float value) {
        mValues[12] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setEnergyHelicityIndex(final float value) {
        mValues[13] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setVIL(final float value) {
        mValues[14] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setHeightOfMaxDBZ(final float value) {
        mValues[15] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setHeightOf50DBZ(final float value) {
        mValues[16] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setReflectivityAtn20Isotherm(final float value) {
        mValues[17] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setMaxDBZ(final float value) {
        mValues[18] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setMaxHailSize(final float value) {
        mValues[19] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setProbOfSevereHail(final float value) {
        mValues[20] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setProbOfHail(final float value) {
        mValues[21] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setPrecipRate(final float value) {
        mValues[22] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setStormTopAt30DBZ(final float value) {
        mValues[23] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setStormVolume(final float value) {
        mValues[24] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setMesoLowLevelVelocity(final float value) {
        mValues[25] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setMesoMaxGateToGateShear(final float value) {
        mValues[26] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setTVSLowLevelGateToGateShear(final float value) {
        mValues[27] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder setTotalCGLightningStrikes(final float value) {
        mValues[28] = value;
        return this;
    }

    @Override
    public EWSDStormCellDetailsBuilder reset() {
        Arrays.fill(mValues, 0f);
        return this;
    }

    @Override
    public EWSDStormCellDetails build() {
        return new EWSDStormCellDetails(mValues);
    }
}
