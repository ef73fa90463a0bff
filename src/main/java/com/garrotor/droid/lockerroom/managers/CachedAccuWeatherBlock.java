/*
 * Weather block cache that reads the loc and apikey query parameters from the found block's URL,
 * on top of the shared location fields, and keeps the parent block stack.
 */
package com.garrotor.droid.lockerroom.managers;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garrotor.capi.DisplayBlock;

public class CachedAccuWeatherBlock extends CachedWeatherBlock {

    static final String blockType = "accuweather";

    private static final String locParam = "loc";
    private static final String apiKeyParam = "apikey";

    private String zip;
    private String apiKey;

    @Nullable public String getZip() {
        return zip;
    }

    @Nullable public String getApiKey() {
        return apiKey;
    }

    CachedAccuWeatherBlock(DisplayBlock highestParentBlock) {
        super(highestParentBlock, blockType, true);
    }

    @Override
    void parseParams() {
        Uri uri = getUri();

        if (uri != null) {
            String zipCode = uri.getQueryParameter(locParam);
            // A missing or empty parameter leaves the previous value in place; only onReset sets
            // it back to null.
            if(!TextUtils.isEmpty(zipCode)) {
                zip = zipCode;
            }

            String apiKey = uri.getQueryParameter(apiKeyParam);
            if(!TextUtils.isEmpty(apiKey)) {
                this.apiKey = apiKey;
            }
        }
    }

    @Override
    void onReset() {
        super.onReset();
        zip = null;
        apiKey = null;
    }
}
