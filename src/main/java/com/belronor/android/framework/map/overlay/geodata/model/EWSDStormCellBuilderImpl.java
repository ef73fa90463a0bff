package com.belronor.android.framework.map.overlay.geodata.model;

class EWSDStormCellBuilderImpl extends AbstractStormCellBaseBuilderImpl implements EWSDStormCellBuilder {

    @Override
    public StormCellBase build() {
        return new StormCellBaseImpl(geoDataType, position, stormId, validTime, direction, speed, coneAngle, arrowAngle);
    }

    @Override
    public boolean isEWSDStormCellBuilder() {
        return true;
    }

    @Override
    public EWSDStormCellBuilder asEWSDStormCellBuilder() {
        return this;
    }
}
