package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * Builder of the storm cells of the storm tracks data.
 */
public interface StormCellBuilder extends StormCellBaseBuilder {
}
