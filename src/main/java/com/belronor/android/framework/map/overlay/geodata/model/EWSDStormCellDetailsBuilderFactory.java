package com.belronor.android.framework.map.overlay.geodata.model;

public final class EWSDStormCellDetailsBuilderFactory {

    private EWSDStormCellDetailsBuilderFactory() {
    }

    public static EWSDStormCellDetailsBuilder createEWSDStormCellDetailsBuilder() {
        return new EWSDStormCellDetailsBuilderImpl();
    }
}
