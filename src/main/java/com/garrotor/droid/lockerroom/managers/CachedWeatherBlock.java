/*
 * Base for weather block caches. Its onParse first lets the subclass read its own query parameters
 * through parseParams, then reads latitude, longitude and radius from the same URL. Subclasses
 * call super.onReset so these three shared values are cleared as well.
 */
package com.garrotor.droid.lockerroom.managers;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

public abstract class CachedWeatherBlock extends DisplayBlockCache {

    private static final String TAG = "CachedWeatherBlock";

    private static final String latitudeParam = "latitude";
    private static final String longitudeParam = "longitude";
    private static final String radiusParam = "radius";

    private Double latitude;
    private Double longitude;
    private Integer radius;

    @Nullable
    public Double getLatitude() {
        return latitude;
    }
    @Nullable
    public Double getLongitude() {
        return longitude;
    }
    @Nullable
    public Integer getRadius() {
        return radius;
    }

    CachedWeatherBlock(DisplayBlock highestParentBlock, String weatherBlockType, boolean cacheParentBlockStack) {
        super(highestParentBlock, weatherBlockType, cacheParentBlockStack);
    }

    @Override
    void onParse() {
        final EventLogger logger = VerveApplication.getInstance().getEventLogger();

        //parse custom params
        parseParams();

        //parse lat, long and radius
        Uri uri = getUri();
        if(uri != null) {
            String strLat = uri.getQueryParameter(latitudeParam);
            String strLng = uri.getQueryParameter(longitudeParam);
            String strRadius = uri.getQueryParameter(radiusParam);

            // Each value is parsed on its own, so a bad latitude does not stop longitude or
            // radius, and a failed value becomes null. Double.parseDouble throws
            // NullPointerException for a missing parameter, which is why both exceptions are
            // caught.
            try {
                this.latitude = Double.parseDouble(strLat);
            } catch (NumberFormatException | NullPointerException e) {
                this.latitude = null;
                logger.logDebugWeather(TAG + "-parseSubParamValues", " - Cannot parse latitude: " + strLat);
            }
            try {
                this.longitude = Double.parseDouble(strLng);
            } catch (NumberFormatException | NullPointerException e) {
                this.longitude = null;
                logger.logDebugWeather(TAG + "-parseSubParamValues", " - Cannot parse latitude: " + strLng);
            }
            try {
                // Integer.parseInt reports a null string as NumberFormatException, so one catch
                // covers a missing radius; radius=5.5 also fails and becomes null.
                this.radius = Integer.parseInt(strRadius);
            } catch (NumberFormatException  e) {
                this.radius = null;
                logger.logDebugWeather(TAG + "-parseSubParamValues", " - Cannot parse latitude: " + strRadius);
            }
        }
    }

    @Override
    void onReset() {
        //reset common params
        latitude = null;
        longitude = null;
        radius = null;
    }


    /**
     * Runs before the shared values are read. getUri returns null when no block was found, so
     * implementations check it.
     */
    abstract void parseParams();
}
