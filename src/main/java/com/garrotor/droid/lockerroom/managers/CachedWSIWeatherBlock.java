/*
 * Weather block cache that reads a zip code from the loc parameter and keeps the parent block
 * stack.
 */
package com.garrotor.droid.lockerroom.managers;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garrotor.capi.DisplayBlock;

public class CachedWSIWeatherBlock extends CachedWeatherBlock {

    static final String blockType = "wsiforecast";

    private static final String locParam = "loc";

    private String zipCode;

    @Nullable public String getZipCode() {
        return zipCode;
    }

    CachedWSIWeatherBlock(DisplayBlock highestParentBlock) {
        super(highestParentBlock, blockType, true);
    }

    @Override
    void parseParams() {
        Uri uri = getUri();

        if (uri != null) {
            String zipCode = uri.getQueryParameter(locParam);
            // Unlike the AccuWeather block, a missing or empty loc clears the zip code on each
            // parse that has a URI, so no earlier value survives.
            if(!TextUtils.isEmpty(zipCode)) {
                this.zipCode = zipCode;
            } else {
                this.zipCode = null;
            }
        }
    }

    @Override
    void onReset() {
        super.onReset();
        zipCode = null;
    }
}
