package com.belronor.android.framework.map.overlay.geodata.model;

class StormCellBuilderImpl extends AbstractStormCellBaseBuilderImpl implements StormCellBuilder {

    @Override
    public StormCellBase build() {
        return new StormCellBaseImpl(geoDataType, position, stormId, validTime, direction, speed, coneAngle, arrowAngle);
    }

    @Override
    public boolean isStormCellBuilder() {
        return true;
    }

    @Override
    public StormCellBuilder asStormCellBuilder() {
        return this;
    }
}
