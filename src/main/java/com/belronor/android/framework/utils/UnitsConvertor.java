package com.belronor.android.framework.utils;

import android.content.res.Resources;

public final class UnitsConvertor {

    private static final double MPH_TO_KPH = 1.609344;
    private static final double INCHES_TO_MILLIBARS = 33.8638866667;

    private UnitsConvertor() {
    }

    public static float convertDipToPx(final double dip) {
        return (float) (dip * Resources.getSystem().getDisplayMetrics().density);
    }

    public static double convertFahrenheitToCelsius(final double fahrenheit) {
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    public static long convertMPHToKPH(final double mph) {
        return Math.round(mph * MPH_TO_KPH);
    }

    public static long convertInchesToMillibars(final float inches) {
        return Math.round(inches * INCHES_TO_MILLIBARS);
    }

    public static double convertMillibarsToInches(final double millibars) {
        return millibars / INCHES_TO_MILLIBARS;
    }
}
