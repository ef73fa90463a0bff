package com.belronor.android.framework.utils;

import android.content.res.Resources;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.settings.MeasurementUnitsSystem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats values for callouts in the map's units system. Source values: temperatures in
 * Fahrenheit, distances in miles, heights in feet, pressures in millibars, speeds in meters per
 * second.
 */
public final class StringsHelper {

    private static final double MPS_TO_MPH = 2.2369362921;
    private static final double MPS_TO_KPH = 3.6;
    private static final double MILES_TO_KM = 1.609344;
    private static final double FEET_TO_METERS = 0.3048;

    private StringsHelper() {
    }

    private static boolean isMetric(final WSIMapMeasurementUnitsSettings settings) {
        return settings != null && settings.getMeasurementUnitsSystem() == MeasurementUnitsSystem.METRIC;
    }

    public static String formatFloat(final float value, final String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String applyTemperatureUnits(final Resources resources, final float fahrenheit,
            final WSIMapMeasurementUnitsSettings settings) {
        if (isMetric(settings)) {
            return Math.round(UnitsConvertor.convertFahrenheitToCelsius(fahrenheit))
                    + resources.getString(R.string.map_units_celsius);
        }
        return Math.round(fahrenheit) + resources.getString(R.string.map_units_fahrenheit);
    }

    public static String applyPressureUnitsForValue(final Resources resources, final float millibars,
            final WSIMapMeasurementUnitsSettings settings) {
        if (isMetric(settings)) {
            return Math.round(millibars) + " " + resources.getString(R.string.map_units_millibars);
        }
        return formatFloat((float) UnitsConvertor.convertMillibarsToInches(millibars), "#0.00") + " "
                + resources.getString(R.string.map_units_inches_hg);
    }

    public static String applySpeedUnitsForMpsValue(final Resources resources, final float metersPerSecond,
            final WSIMapMeasurementUnitsSettings settings) {
        if (isMetric(settings)) {
            return Math.round(metersPerSecond * MPS_TO_KPH) + " " + resources.getString(R.string.map_units_kph);
        }
        return Math.round(metersPerSecond * MPS_TO_MPH) + " " + resources.getString(R.string.map_units_mph);
    }

    /**
     * With rounding off, one decimal place is kept.
     */
    public static String applyDistanceUnitsForValue(final Resources resources, final float miles,
            final boolean round, final WSIMapMeasurementUnitsSettings settings) {
        final boolean metric = isMetric(settings);
        final float value = metric ? (float) (miles * MILES_TO_KM) : miles;
        return (round ? String.valueOf(Math.round(value)) : formatFloat(value, "#0.0")) + " "
                + resources.getString(metric ? R.string.map_units_km : R.string.map_units_miles);
    }

    public static String applyHeightUnitsForValue(final Resources resources, final float feet,
            final WSIMapMeasurementUnitsSettings settings) {
        if (isMetric(settings)) {
            return formatFloat((float) (feet * FEET_TO_METERS), "#0.0") + " "
                    + resources.getString(R.string.map_units_meters);
        }
        return formatFloat(feet, "#0.0") + " " + resources.getString(R.string.map_units_feet);
    }

    /**
     * E.g. 40.5 with "N"/"S" gives "40.50° N", -3.2 with "E"/"W" gives "3.20° W".
     */
    public static String formatMapCoordinates(final String positiveSuffix, final String negativeSuffix,
            final float value) {
        return formatFloat(Math.abs(value), "##0.00") + "\u00b0 " + (value < 0 ? negativeSuffix : positiveSuffix);
    }
}
