/*
 * Weather block cache with no parameters of its own; it exposes only the latitude, longitude and
 * radius parsed by its base class, and keeps no parent stack.
 */
package com.garrotor.droid.lockerroom.managers;

import com.garrotor.capi.DisplayBlock;

public class CachedWSIRadarBlock extends CachedWeatherBlock {

    static final String blockType = "wsiradar";

    private static final String TAG = "CachedWSIRadarBlock";

    CachedWSIRadarBlock(DisplayBlock highestParentBlock) {
        super(highestParentBlock, blockType, false);
    }

    @Override
    void parseParams() {

    }

    @Override
    void onReset() {
        super.onReset();
    }
}
