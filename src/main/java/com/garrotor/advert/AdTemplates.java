/*
 * Builds ad HTML by reading a raw template resource and filling in two placeholders. The small,
 * regular and rectangle getters all use height 50 and the large ones use 90. A doAnimate flag
 * centres the body horizontally, while the fullscreen variants always use a zero margin.
 */
package com.garrotor.advert;

import android.content.Context;
import android.support.annotation.RawRes;

import com.garrotor.advert.internal.AdUtils;

/**
 * Advertisement HTML templates helper
 */
class AdTemplates {
    static String getSmallRawTemplate(Context c, boolean doAnimate) {
        return buildTemplate(c, R.raw.template_raw, true, doAnimate);
    }

    static String getSmallRegularTemplate(Context c, boolean doAnimate) {
        return buildTemplate(c, R.raw.template_regular, true, doAnimate);
    }

    static String getSmallTrackingTemplate(Context c, boolean doAnimate) {
        return buildTemplate(c, R.raw.template_tracking_ad, true, doAnimate);
    }

    static String getFullscreenRawTemplate(Context c) {
        // Fullscreen templates never take the centred margin.
        return buildTemplate(c, R.raw.template_fullscreen_raw, true, false);
    }

    static String getLargeRawTemplate(Context c, boolean doAnimate) {
        return buildTemplate(c, R.raw.template_raw, false, doAnimate);
    }

    static String getLargeRegularTemplate(Context c, boolean doAnimate) {
        return buildTemplate(c, R.raw.template_regular, false, doAnimate);
    }

    static String getLargeTrackingTemplate(Context c, boolean doAnimate) {
        return buildTemplate(c, R.raw.template_tracking_ad, false, doAnimate);
    }

    static String getLargeFullscreenTemplate(Context c) {
        return buildTemplate(c, R.raw.template_fullscreen_raw, false, false);
    }

    // Rectangle
    static String getRectangleRawTemplate(Context c, boolean doAnimate) {
        // Rectangle variants are built with the small height of 50.
        return buildTemplate(c, R.raw.template_rectangle_raw, true, doAnimate);
    }

    static String getRectangleRegularTemplate(Context c, boolean doAnimate) {
        return buildTemplate(c, R.raw.template_rectangle_regular, true, doAnimate);
    }

    static String getRectangleTrackingTemplate(Context c, boolean doAnimate) {
        return buildTemplate(c, R.raw.template_rectangle_tracking_ad, true, doAnimate);
    }

    /**
     * String.replace substitutes every occurrence of a placeholder. For example, isSmall=false and
     * animate=true turn ###HEIGHT### into 90 and ###BODY-MARGIN### into "margin-left: auto;
     * margin-right: auto;".
     */
    private static String buildTemplate(Context context, @RawRes int resId, boolean isSmall, boolean animate) {
        return AdUtils.readRawResource(context, resId)
                .replace("###HEIGHT###", isSmall ? "50" : "90")
                .replace("###BODY-MARGIN###", animate ? "margin-left: auto; margin-right: auto;" : "margin: 0px;");
    }
}
