package com.belronor.android.framework.map;

/**
 * Whether the active raster layer shows observed (PAST) or forecast (FUTURE) frames.
 */
public enum WSIMapRasterLayerTimeDisplayMode {
    PAST,
    FUTURE
}
