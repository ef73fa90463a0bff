/*
 * Maps a free-text weather front description to one of nine line styles. For each style it
 * supplies the region matcher, drawer, colour, dash effect and two lengths used when the line is
 * rendered. getWeatherFrontTypeForStr tests the constants in declaration order and returns the
 * first whose case-insensitive pattern matches the whole input, otherwise NONE. A constant that
 * overrides nothing inherits the polyline matcher, the polyline drawer and black, which are
 * declared after the constants, so each constant body holds only its differences.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.belronor.android.framework.R;

public enum WeatherFrontType {
    /**
     * COLD, WARM, STATIONARY and OCCLUDED share one setup: no path effect, the shared front token
     * length, and the additional-segment length. Each swaps in its own matcher and drawer
     * singletons.
     */
    COLD("(?i)(cold\\s*front)", null, GeoDataModelUtilityStuff.WEATHER_FRONT_TOKEN_LENGTH,
            GeoDataModelUtilityStuff.WEATHER_FRONT_ADDITIONAL_SEGMENT_LENGTH) {
        @Override
        GeoOverlayItemRegionMatcher getOverlayItemRegionMatcher() {
            return ColdWeatherFrontGeoOverlayItemRegionMatcherImpl.INSTANCE;
        }

        @Override
        int getColor(Context context) {
            return Color.BLUE;
        }

        @Override
        GeoOverlayItemDrawer getOverlayItemDrawer() {
            return ColdWeatherFrontGeoOverlayItemDrawerImpl.INSTANCE;
        }
    },
    WARM("(?i)(warm\\s*front)", null, GeoDataModelUtilityStuff.WEATHER_FRONT_TOKEN_LENGTH,
            GeoDataModelUtilityStuff.WEATHER_FRONT_ADDITIONAL_SEGMENT_LENGTH) {
        @Override
        GeoOverlayItemRegionMatcher getOverlayItemRegionMatcher() {
            return WarmWeatherFrontGeoOverlayItemRegionMatcherImpl.INSTANCE;
        }

        @Override
        int getColor(Context context) {
            return Color.RED;
        }

        @Override
        GeoOverlayItemDrawer getOverlayItemDrawer() {
            return WarmWeatherFrontGeoOverlayItemDrawerImpl.INSTANCE;
        }
    },
    /**
     * STATIONARY does not override getColor, so it is drawn in the default black.
     */
    STATIONARY("(?i)(stationary\\s*front)", null, GeoDataModelUtilityStuff.WEATHER_FRONT_TOKEN_LENGTH,
            GeoDataModelUtilityStuff.WEATHER_FRONT_ADDITIONAL_SEGMENT_LENGTH) {
        @Override
        GeoOverlayItemRegionMatcher getOverlayItemRegionMatcher() {
            return StationaryWeatherFrontGeoOverlayItemRegionMatcherImpl.INSTANCE;
        }

        @Override
        GeoOverlayItemDrawer getOverlayItemDrawer() {
            return StationaryWeatherFrontGeoOverlayItemDrawerImpl.INSTANCE;
        }
    },
    OCCLUDED("(?i)(occluded\\s*front)", null, GeoDataModelUtilityStuff.WEATHER_FRONT_TOKEN_LENGTH,
            GeoDataModelUtilityStuff.WEATHER_FRONT_ADDITIONAL_SEGMENT_LENGTH) {
        @Override
        GeoOverlayItemRegionMatcher getOverlayItemRegionMatcher() {
            return OccludedWeatherFrontGeoOverlayItemRegionMatcherImpl.INSTANCE;
        }

        @Override
        int getColor(Context context) {
            return ContextCompat.getColor(context, R.color.weather_front_occluded_line_color);
        }

        @Override
        GeoOverlayItemDrawer getOverlayItemDrawer() {
            return OccludedWeatherFrontGeoOverlayItemDrawerImpl.INSTANCE;
        }
    },
    /**
     * TROUGH and SQUAL_LINE are dashed through DashPathEffect with phase 0 and zero for both
     * lengths, and keep the default polyline matcher and drawer; the trough intervals are one dash
     * then one gap, repeating.
     */
    TROUGH("(?i)(trough)", new DashPathEffect(new float[]{GeoDataModelUtilityStuff.TROUGH_DASH_LENGTH,
            GeoDataModelUtilityStuff.TROUGH_GAP_LENGTH}, 0), 0.0, 0.0) {
        @Override
        int getColor(Context context) {
            return ContextCompat.getColor(context, R.color.weather_front_trough_color);
        }
    },
    /**
     * The six intervals alternate on and off: dash, gap, dot, dot gap, dot, then gap again, so
     * each repeat draws one dash followed by two dots.
     */
    SQUAL_LINE("(?i)(squal\\s*line)", new DashPathEffect(new float[]{GeoDataModelUtilityStuff.SQUAL_LINE_DASH_LENGTH,
            GeoDataModelUtilityStuff.SQUAL_LINE_DASH_GAP_LENGTH, GeoDataModelUtilityStuff.SQUAL_LINE_DOT_LENGTH,
            GeoDataModelUtilityStuff.SQUAL_LINE_DOT_GAP_LENGTH, GeoDataModelUtilityStuff.SQUAL_LINE_DOT_LENGTH,
            GeoDataModelUtilityStuff.SQUAL_LINE_DASH_GAP_LENGTH}, 0), 0.0, 0.0) {
        @Override
        int getColor(Context context) {
            return Color.RED;
        }
    },
    /**
     * DRY_LINE passes the token length for both lengths, where the other front types pass the
     * additional-segment length second.
     */
    DRY_LINE("(?i)(dry\\s*line)", null, GeoDataModelUtilityStuff.WEATHER_FRONT_TOKEN_LENGTH,
            GeoDataModelUtilityStuff.WEATHER_FRONT_TOKEN_LENGTH) {
        @Override
        GeoOverlayItemRegionMatcher getOverlayItemRegionMatcher() {
            return DryLineWeatherFrontGeoOverlayItemRegionMatcherImpl.INSTANCE;
        }

        @Override
        int getColor(Context context) {
            return ContextCompat.getColor(context, R.color.weather_front_dry_line_color);
        }

        @Override
        GeoOverlayItemDrawer getOverlayItemDrawer() {
            return DryLineWeatherFrontGeoOverlayItemDrawerImpl.INSTANCE;
        }
    },
    /**
     * With no effect and zero lengths, TROPICAL_WAVE is a solid default polyline that differs from
     * NONE only in colour.
     */
    TROPICAL_WAVE("(?i)(tropical\\s*wave)", null, 0.0, 0.0) {
        @Override
        int getColor(Context context) {
            return ContextCompat.getColor(context, R.color.weather_front_tropical_wave_color);
        }
    },
    /**
     * NONE has a null pattern, which the lookup skips explicitly, because matches() compiles its
     * argument and a null regex would throw.
     */
    NONE(null, null, 0.0, 0.0);

    /**
     * Regex tested against the entire input string by matches(), so partial matches do not count.
     */
    private final String mStrPtrn;
    /**
     * Null means the line is drawn solid; only TROUGH and SQUAL_LINE set a value.
     */
    private final PathEffect mLineEffect;
    private final double mLineTokeEtalonLength;
    private final double mLineTokenAdditionalGeometrySegmentLength;

    WeatherFrontType(final String strPtrn, final PathEffect lineEffect, final double lineTokeEtalonLength,
            final double lineTokenAdditionalGeometrySegmentLength) {
        mStrPtrn = strPtrn;
        mLineEffect = lineEffect;
        mLineTokeEtalonLength = lineTokeEtalonLength;
        mLineTokenAdditionalGeometrySegmentLength = lineTokenAdditionalGeometrySegmentLength;
    }

    /**
     * Returns NONE for null or empty input, since TextUtils.isEmpty treats null as empty, and also
     * when nothing matches. "Cold Front" and "coldfront" both give COLD, but "cold front line"
     * gives NONE because the whole string must match. The break makes the first constant in
     * declaration order win.
     */
    public static WeatherFrontType getWeatherFrontTypeForStr(final String weatherFrontTypeStr) {
        WeatherFrontType result = NONE;
        if (!TextUtils.isEmpty(weatherFrontTypeStr)) {
            for (final WeatherFrontType weatherFrontType : WeatherFrontType.values()) {
                if (NONE == weatherFrontType) {
                    continue;
                }

                if (weatherFrontTypeStr.matches(weatherFrontType.mStrPtrn)) {
                    result = weatherFrontType;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Used by TROUGH, SQUAL_LINE, TROPICAL_WAVE and NONE; the other five constants override both
     * this and getOverlayItemDrawer.
     */
    GeoOverlayItemRegionMatcher getOverlayItemRegionMatcher() {
        return PolylineGeoOverlayItemRegionMatcherImpl.INSTANCE;
    }

    GeoOverlayItemDrawer getOverlayItemDrawer() {
        return PolylineGeoOverlayItemDrawerImpl.INSTANCE;
    }

    /**
     * The default black reaches STATIONARY and NONE. The Context is read only by the overrides
     * that take their colour from resources.
     */
    int getColor(Context context) {
        return Color.BLACK;
    }

    PathEffect getLineEffect() {
        return mLineEffect;
    }

    double getLineTokeEtalonLength() {
        return mLineTokeEtalonLength;
    }

    double getLineTokenAdditionalGeometrySegmentLength() {
        return mLineTokenAdditionalGeometrySegmentLength;
    }
}
