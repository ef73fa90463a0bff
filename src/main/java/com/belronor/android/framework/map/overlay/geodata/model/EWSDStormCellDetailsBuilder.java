package com.belronor.android.framework.map.overlay.geodata.model;

public interface EWSDStormCellDetailsBuilder {

    EWSDStormCellDetailsBuilder setHotStormIndex(float value);

    EWSDStormCellDetailsBuilder setTornadoImpact(float value);

    EWSDStormCellDetailsBuilder setHailImpact(float value);

    EWSDStormCellDetailsBuilder setWindImpact(float value);

    EWSDStormCellDetailsBuilder setLightingImpact(float value);

    EWSDStormCellDetailsBuilder setFloodingImpact(float value);

    EWSDStormCellDetailsBuilder setMixedLayerCAPE(float value);

    EWSDStormCellDetailsBuilder setMixedLayerCIN(float value);

    EWSDStormCellDetailsBuilder setMixedLayerLiftedIndex(float value);

    EWSDStormCellDetailsBuilder setShear01KM(float value);

    EWSDStormCellDetailsBuilder setShear06KM(float value);

    EWSDStormCellDetailsBuilder setStmRelativeHelicity03KM(float value);

    EWSDStormCellDetailsBuilder setFreezingLevelHeight(float value);

    EWSDStormCellDetailsBuilder setEnergyHelicityIndex(float value);

    EWSDStormCellDetailsBuilder setVIL(float value);

    EWSDStormCellDetailsBuilder setHeightOfMaxDBZ(float value);

    EWSDStormCellDetailsBuilder setHeightOf50DBZ(float value);

    EWSDStormCellDetailsBuilder setReflectivityAtn20Isotherm(float value);

    EWSDStormCellDetailsBuilder setMaxDBZ(float value);

    EWSDStormCellDetailsBuilder setMaxHailSize(float value);

    EWSDStormCellDetailsBuilder setProbOfSevereHail(float value);

    EWSDStormCellDetailsBuilder setProbOfHail(float value);

    EWSDStormCellDetailsBuilder setPrecipRate(float value);

    EWSDStormCellDetailsBuilder setStormTopAt30DBZ(float value);

    EWSDStormCellDetailsBuilder setStormVolume(float value);

    EWSDStormCellDetailsBuilder setMesoLowLevelVelocity(float value);

    EWSDStormCellDetailsBuilder setMesoMaxGateToGateShear(float value);

    EWSDStormCellDetailsBuilder setTVSLowLevelGateToGateShear(float value);

    EWSDStormCellDetailsBuilder setTotalCGLightningStrikes(float value);

    EWSDStormCellDetailsBuilder reset();

    EWSDStormCellDetails build();
}
