package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * One lightning strike, at its position.
 */
public interface Lightning extends GeoObject {
}
