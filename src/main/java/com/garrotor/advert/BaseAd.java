package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;

/**
 * This class is for internal use only.
 */
abstract class BaseAd<T> implements CustomOptions {

    /**
     * Package-visible so subclasses can read them directly.
     */
    final Context context;
    final VerveAdApi api;

    String scheme;
    String customQuery;
    String contentId;

    T payload;

    BaseAd(Context context, VerveAdApi api) {
        this.context = context;
        this.api = api;
    }

    @Override
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public void setCustomQuery(String customQuery) {
        this.customQuery = customQuery;
    }

    /**
     * True only when the context is an Activity whose class name matches the SDK's current
     * activity name, ignoring case. Any exception, including a non-Activity context, yields false.
     */
    boolean isCurrentActivity(Context context) {
        boolean isCurrentActivity = false;
        try {
            final VerveAdSDK sdk = VerveAdSDK.instance();
            if (((Activity) context).getClass().getName().equalsIgnoreCase(sdk.getCurrentActivityName())) {
                isCurrentActivity = true;
            }

        } catch (Exception ignore) {
        }

        return isCurrentActivity;
    }

    /**
     * Requests ad with results handled by AdListener interface
     *
     * @param request the ad request
     */
    public abstract void requestAd(AdRequest request);

    /**
     * Requests ad with results handled by AdListener interface.
     *
     * @param request     the ad request
     * @param preferCache request option flag
     * @param propagate   request option flag
     */
    abstract void requestAd(AdRequest request, boolean preferCache, boolean propagate);
}
