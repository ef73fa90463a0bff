/*
 * Wraps a WeatherFront as a polyline overlay item whose drawer, region matcher, line color and
 * line effect all come from the front's WeatherFrontType. Changing a front's type therefore
 * changes both how it is drawn and how taps on it are matched. Line width is a fixed 4 dp and no
 * description text is provided.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PathEffect;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.utils.UnitsConvertor;

class WeatherFrontOverlayItemImpl extends AbstractPolylineGeoOverlayItem {

    /**
     * 4 dp converted to pixels once, when the class is initialized, and reused by getLineWidth.
     */
    private static final float PX_WEATHER_FRONT_LINE_WIDTH = UnitsConvertor.convertDipToPx(4.0);

    public static final Parcelable.Creator<WeatherFrontOverlayItemImpl> CREATOR = new Parcelable.Creator<WeatherFrontOverlayItemImpl>() {

        @Override
        public WeatherFrontOverlayItemImpl createFromParcel(Parcel source) {
            // Rebuilds the item through the base class's parcel constructor.
            return new WeatherFrontOverlayItemImpl(source);
        }

        @Override
        public WeatherFrontOverlayItemImpl[] newArray(int size) {
            return new WeatherFrontOverlayItemImpl[size];
        }
    };

    private WeatherFrontOverlayItemImpl(Parcel source) {
        super(source);
    }

    WeatherFrontOverlayItemImpl(WeatherFront weatherFront) {
        super(weatherFront);
    }

    @Override
    public String getDescription(WSIMapSettingsHolder settingsHolder, Context context) {
        // No description is produced for weather fronts; callers receive null.
        return null;
    }

    @Override
    protected GeoOverlayItemDrawer getDrawer() {
        // Each front type supplies its own drawer, for example the stationary or warm drawer
        // singletons, so the type alone decides which decoration is drawn.
        return getGeoObject().asWeatherFront().getType().getOverlayItemDrawer();
    }

    @Override
    public int getLineColor(Context context) {
        return getGeoObject().asWeatherFront().getType().getColor(context);
    }

    @Override
    public PathEffect getLineEffect() {
        return getGeoObject().asWeatherFront().getType().getLineEffect();
    }

    @Override
    public float getLineWidth(Resources resources) {
        // The resources argument is unused; the width is the same precomputed pixel value every
        // time.
        return PX_WEATHER_FRONT_LINE_WIDTH;
    }

    @Override
    protected GeoOverlayItemRegionMatcher getRegionMatcher() {
        // Uses the same front type as getDrawer, so the hit test follows the geometry that was
        // drawn.
        return getGeoObject().asWeatherFront().getType().getOverlayItemRegionMatcher();
    }
}
