package com.belronor.android.framework.utils;

import android.graphics.Color;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int applyAlpha(final int color, final int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Draws the translucent color over the opaque background and returns the opaque result.
     */
    public static int blendColors(final int color, final int background) {
        final float a = Color.alpha(color) / 255f;
        return Color.rgb(
                Math.round(Color.red(color) * a + Color.red(background) * (1 - a)),
                Math.round(Color.green(color) * a + Color.green(background) * (1 - a)),
                Math.round(Color.blue(color) * a + Color.blue(background) * (1 - a)));
    }

    /**
     * Black on light backgrounds, white on dark ones.
     */
    public static int getTextColor(final int background) {
        final double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background);
        return luminance > 140 ? Color.BLACK : Color.WHITE;
    }
}
