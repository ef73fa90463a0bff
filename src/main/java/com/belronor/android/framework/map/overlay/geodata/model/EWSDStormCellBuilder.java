package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * Builder of the storm cells of the EWSD data, whose details load on demand by storm id.
 */
public interface EWSDStormCellBuilder extends StormCellBaseBuilder {
}
