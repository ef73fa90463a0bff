package com.garrotor.droid.lockerroom.v2.wdt.helpers;

import android.content.Context;

import com.garrotor.droid.lockerroom.R;
import com.belronor.android.framework.utils.UnitsConvertor;

/**
 * Formats weather values with unit labels from string resources. Inputs are always imperial, and a
 * unit flag of 0 keeps them imperial.
 */
public class WDTUnitConvertBuilder {

    private static final String SEPARATOR = " ";

    /**
     * Convert specified temperature to the unit of choice
     *
     * @param tContext Context to use for resources
     * @param tVal     Temperature in Fahrenheit
     * @param tUnit    0 for Fahrenheit, any other value for Celsius
     * @return Converted temperature
     */
    public static String toDegrees(final Context tContext, final int tVal, final int tUnit) {
        final StringBuilder _stringBuilder = new StringBuilder();
        // 0 means Fahrenheit, anything else means Celsius
        if (tUnit == 0) {
            // No separator goes between the number and the degree label, unlike for speed and
            // pressure.
            _stringBuilder.append(String.valueOf(tVal)).append(
                    tContext.getResources().getString(R.string.wdt_degrees)
            );
        } else {
            // Rounded to the nearest whole degree, e.g. 75°F is 23.9°C and is shown as 24.
            _stringBuilder.append(String.valueOf(Math.round(UnitsConvertor.convertFahrenheitToCelsius(tVal)))).append(
                    tContext.getResources().getString(R.string.wdt_degrees)
            );
        }

        return _stringBuilder.toString();
    }

    /**
     * Convert specified speed to unit of choice
     *
     * @param tContext Context to use for resources
     * @param tVal     Speed in miles per hour
     * @param tUnit    0 for miles per hour, any other value for kilometers per hour
     * @return Converted speed
     */
    public static String toSpeed(final Context tContext, final int tVal, final int tUnit) {
        final StringBuilder _stringBuilder = new StringBuilder();
        // 0 means miles per hour, anything else means kilometers per hour
        if (tUnit == 0) {
            _stringBuilder.append(String.valueOf(tVal)).append(SEPARATOR).append(
                    tContext.getResources().getString(R.string.wdt_mph)
            );
        } else {
            // The converted speed is appended as the converter returns it, with no rounding here.
            _stringBuilder.append(String.valueOf(UnitsConvertor.convertMPHToKPH(tVal))).append(SEPARATOR).append(
                    tContext.getResources().getString(R.string.wdt_kph)
            );
        }
        return _stringBuilder.toString();
    }

    /**
     * Pressure is given in inches. Doubles append in Java's default form, e.g. 29.92 gives "29.92"
     * plus the inches label. The value is narrowed to float for the millibar conversion.
     */
    public static String toPressure(final Context context, final double tVal, final int tUnit) {
        final StringBuilder _stringBuilder = new StringBuilder();
        // 0 means inches, anything else means millibars
        if (tUnit == 0) {
            _stringBuilder.append(tVal).append(" ").append(context.getResources().getString(R.string.wdt_in));
        } else {
            _stringBuilder.append(UnitsConvertor.convertInchesToMillibars((float) tVal)).append(" ")
                    .append(context.getResources().getString(R.string.wdt_mbar));
        }
        return _stringBuilder.toString();
    }
}
