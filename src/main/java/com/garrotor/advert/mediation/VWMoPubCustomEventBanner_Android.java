/*
 * Adapts the SDK's AdView banner to MoPub's CustomEventBanner. loadBanner rejects a missing SDK,
 * null server extras, a non-Activity context, a missing or non-integer ad_width or ad_height, or
 * an empty partner keyword. It then maps the width and height to one of three supported sizes and
 * requests an ad with settings taken from localExtras. The AdView reports back through the
 * AdListener and OnLeaveApplicationListener methods here, which translate each event into a MoPub
 * listener call. onInvalidate cancels the request and clears the shared fields, after which those
 * callbacks do nothing.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

import java.util.Map;

/**
 * This class creates banner ads by loading an {@link AdView}.
 */
@Keep
public class VWMoPubCustomEventBanner_Android extends CustomEventBanner implements AdListener, OnLeaveApplicationListener {

    private static final String TAG = "VWMoPubCustomEventBanner_Android";
    /**
     * Server extras must carry both keys with integer values; together they select the banner
     * size.
     */
    private static final String AD_WIDTH_KEY = "ad_width";
    private static final String AD_HEIGHT_KEY = "ad_height";

    private CustomEventBannerListener eventListener;
    private AdView adView;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener eventListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        DeprecatedClassNames.warnDeprecatedClassName(getClass());

        // With the SDK off, only a warning is logged and MoPub receives no failure callback.
        if (!VerveAdSDK.isOn(context)) {
            VerveLog.logWarning("MEDIATION ERROR: " + TAG + " - Please turn VerveAdSDK on to enable mediation.");
        } else if (serverExtras == null) {
            VerveLog.logError(TAG + " - server extras are null!");

            eventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {
            // Server extras are normalized before any lookup, and localExtras supply the
            // VerveExtras used for both the keyword and the request.
            Map<String, String> validServerExtras = AdUtils.normalizeServerExtras(serverExtras);
            VerveExtras verveExtras = AdUtils.getVerveExtras(TAG, localExtras);

            String partnerKeyword = AdUtils.getPartnerKeyword(context, TAG, validServerExtras, verveExtras);
            VerveLog.logInfo(TAG + " - Partner Keyword: " + partnerKeyword);

            // The && chain short-circuits: server extras are checked only after the context
            // passes, and the keyword only after both pass. Because validateServerExtras has
            // already parsed both values, the parseInt calls below cannot throw.
            if (validateContext(context) && validateServerExtras(validServerExtras) && !TextUtils.isEmpty(partnerKeyword)) {
                int width = Integer.parseInt(validServerExtras.get(AD_WIDTH_KEY));
                int height = Integer.parseInt(validServerExtras.get(AD_HEIGHT_KEY));
                AdSize adSize = null;
                // Width and height must both match one of three sizes exactly, checked in order;
                // any other pair leaves adSize null.
                if (width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight()) {
                    adSize = AdSize.BANNER;
                } else if (width == AdSize.TABLET_BANNER.getWidth() && height == AdSize.TABLET_BANNER.getHeight()) {
                    adSize = AdSize.TABLET_BANNER;
                } else if (width == AdSize.MEDIUM_RECTANGLE.getWidth() && height == AdSize.MEDIUM_RECTANGLE.getHeight()) {
                    adSize = AdSize.MEDIUM_RECTANGLE;
                }

                this.eventListener = eventListener;
                this.adView = new AdView(context);
                this.adView.setAdKeyword(partnerKeyword);
                this.adView.setAdListener(this);
                this.adView.setOnLeaveAppListener(this);

                // For an unsupported size, an error is logged and no request is made.
                // eventListener.onBannerFailed is called on this path.
                if (adSize == null) {
                    VerveLog.logError(TAG + ", MoPub mediation: The Verve AdSDK does not support banner ad requests for the following size: " + width + "x" + height);

                    eventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                } else {
                    this.adView.setAdSize(adSize);

                    adView.requestAd(verveExtras.createAdRequest());
                }
            } else {
                // A non-Activity context, bad width or height, or an empty keyword all end in the
                // same configuration error.
                eventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    /**
     * Returns true only for an Activity; any other context is logged and reported through AdUtils.
     */
    private boolean validateContext(Context context) {
        boolean validContext = context instanceof Activity;
        if (!validContext) {
            VerveLog.logError(TAG + ", The MoPubView must use the context of the Activity!");
            AdUtils.reportInvalidContext(context, "MoPubView");
        }

        return validContext;
    }

    /**
     * Checks both keys without stopping at the first problem, so each fault is logged. Example:
     * ad_width "abc" with no ad_height logs two errors and returns false.
     */
    private boolean validateServerExtras(Map<String, String> serverExtras) {
        boolean validServerExtras = true;

        if (serverExtras.containsKey(AD_WIDTH_KEY)) {
            try {
                Integer.parseInt(serverExtras.get(AD_WIDTH_KEY));
            } catch (NumberFormatException e) {
                VerveLog.logError(TAG + " - ad_width is not an integer !");

                validServerExtras = false;
            }
        } else {
            VerveLog.logError(TAG + " - ad_width parameter is missing !");

            validServerExtras = false;
        }

        if (serverExtras.containsKey(AD_HEIGHT_KEY)) {
            try {
                Integer.parseInt(serverExtras.get(AD_HEIGHT_KEY));
            } catch (NumberFormatException e) {
                VerveLog.logError(TAG + " - ad_height is not an integer !");

                validServerExtras = false;
            }
        } else {
            VerveLog.logError(TAG + " - ad_height parameter is missing !");

            validServerExtras = false;
        }

        return validServerExtras;
    }

    @Override
    protected void onInvalidate() {
        // Cancelling the request and detaching this object as listener keeps a late response from
        // reaching MoPub; clearing eventListener turns the remaining callbacks into no-ops.
        if (adView != null) {
            adView.cancelAdRequest();
            adView.setAdListener(null);
            adView = null;
        }

        eventListener = null;
    }

    /*
    The following methods implement AdListener
     */

    @Override
    public void onAdLoaded(AdResponse adResponse) {
        // adView is checked too because it is the view handed to MoPub, and onInvalidate may have
        // cleared it.
        if (eventListener != null && adView != null) {
            VerveLog.logInfo(TAG + ", MoPub mediation: ad loaded");

            eventListener.onBannerLoaded(adView);
        }
    }

    @Override
    public void onAdError(AdError AdError) {
        // Every SDK error is reported as NETWORK_INVALID_STATE, whatever its kind; an empty
        // response is reported as NETWORK_NO_FILL below.
        if (eventListener != null) {
            VerveLog.logError(TAG + ", MoPub mediation: ad error");

            eventListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }

    /**
     * Page-finished events are not forwarded to MoPub.
     */
    @Override
    public void onAdPageFinished() {

    }

    @Override
    public void onNoAdReturned(AdResponse adResponse) {
        if (eventListener != null) {
            VerveLog.logInfo(TAG + "," + "MoPub mediation: no ad returned");

            eventListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    /*
    The following method implements OnLeaveApplicationListener.
    It is used to notify MoPub that the user intends to leave the application context.
    */

    @Override
    public void onLeaveApplication() {
        if (eventListener != null) {
            VerveLog.logInfo(TAG + ", MoPub mediation: banner - onLeaveApplication()");

            eventListener.onLeaveApplication();
        }
    }
}
