/*
 * Turns a style name into an android.graphics.Typeface style constant once, at construction, and
 * getValue then returns that constant unchanged.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.graphics.Typeface;

public class FontStyle {
    private int styleValue;

    public static final String NORMAL = "normal";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String BOLD_ITALIC = "bold_italic";

    /**
     * Matching is case-sensitive, so "Bold", null or any unknown name falls through to
     * Typeface.NORMAL and construction never fails.
     */
    public FontStyle(String value) {
        if (NORMAL.equals(value)) {
            styleValue = Typeface.NORMAL;
        } else if (BOLD.equals(value)) {
            styleValue = Typeface.BOLD;
        } else if (ITALIC.equals(value)) {
            styleValue = Typeface.ITALIC;
        } else if (BOLD_ITALIC.equals(value)) {
            styleValue = Typeface.BOLD_ITALIC;
        } else {
            styleValue = Typeface.NORMAL;
        }
    }

    public int getValue() {
        return styleValue;
    }

}
