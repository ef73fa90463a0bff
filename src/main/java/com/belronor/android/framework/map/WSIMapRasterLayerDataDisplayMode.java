package com.belronor.android.framework.map;

/**
 * STATIC shows one frame of the active raster layer, LOOPING animates all its frames.
 */
public enum WSIMapRasterLayerDataDisplayMode {
    STATIC,
    LOOPING
}
