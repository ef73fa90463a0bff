/*
 * Adapts the SDK's InterstitialAd to MoPub's CustomEventInterstitial. loadInterstitial checks that
 * the SDK is on, that server extras exist and that a partner keyword can be found. It then builds
 * an InterstitialAd sized for a phone or tablet, registers this object as its listeners and
 * requests an ad from the localExtras settings. showInterstitial displays the ad once it is ready.
 * The SDK callbacks here forward to the MoPub listener until onInvalidate or destroy clears the
 * shared fields.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.garrotor.advert.AdError;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

import java.util.Map;

/**
 * This class creates interstitial ads by loading an {@link InterstitialAd}.
 */
@Keep
public class VWMoPubCustomEventInterstitial_Android extends CustomEventInterstitial implements InterstitialAdListener, OnLeaveApplicationListener {

    private static final String TAG = "VWMoPubCustomEventInterstitial_Android";

    private CustomEventInterstitialListener eventListener;
    private InterstitialAd interstitialAd;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener eventListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        DeprecatedClassNames.warnDeprecatedClassName(getClass());

        // With the SDK off, only a warning is logged and MoPub receives no failure callback.
        if (!VerveAdSDK.isOn(context)) {
            VerveLog.logWarning("MEDIATION ERROR: " + TAG + " - Please turn VerveAdSDK on to enable mediation.");
        } else if (serverExtras == null) {
            VerveLog.logError(TAG + " - server extras are null!");

            eventListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {
            // Server extras are normalized before the keyword lookup, and localExtras supply the
            // VerveExtras used for the request.
            Map<String, String> validServerExtras = AdUtils.normalizeServerExtras(serverExtras);
            VerveExtras verveExtras = AdUtils.getVerveExtras(TAG, localExtras);

            String partnerKeyword = AdUtils.getPartnerKeyword(context, TAG, validServerExtras, verveExtras);
            VerveLog.logInfo(TAG + " - Partner Keyword: " + partnerKeyword);

            // Only the keyword is validated here: the size comes from the device, not from server
            // extras.
            if (TextUtils.isEmpty(partnerKeyword)) {
                eventListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            } else {
                // Determine device type (phone or tablet)
                FullscreenAdSize adSize;
                if (AdUtils.isTablet(context)) {
                    adSize = FullscreenAdSize.TABLET;
                } else {
                    adSize = FullscreenAdSize.PHONE;
                }

                // The fields are set before requestAd, so callbacks triggered by the request find
                // the listener.
                this.eventListener = eventListener;
                this.interstitialAd = new InterstitialAd(context);
                this.interstitialAd.setAdKeyword(partnerKeyword);
                this.interstitialAd.setInterstitialAdSize(adSize);
                this.interstitialAd.setInterstitialAdListener(this);
                this.interstitialAd.setOnLeaveAppListener(this);

                interstitialAd.requestAd(verveExtras.createAdRequest());
            }
        }
    }

    @Override

    protected void showInterstitial() {
        // Displays only a loaded ad; otherwise nothing happens and onInterstitialShown is not
        // sent.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();

            if (eventListener != null) {
                eventListener.onInterstitialShown();
            }
        }
    }

    /**
     * Performs the same cleanup as destroy, without the log line.
     */
    @Override
    protected void onInvalidate() {
        if (interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        eventListener = null;
    }

    /*
    The following methods implement InterstitialAdListener
    */
    @Override
    public void onAdReady() {
        if (eventListener != null) {
            VerveLog.logInfo(TAG + ", MoPub mediation: ad ready");

            eventListener.onInterstitialLoaded();
        }
    }

    @Override
    public void onAdFailed(AdError AdError) {
        // The AdError is not inspected: a failed load is reported as NETWORK_NO_FILL, the same
        // code used for an empty response.
        if (eventListener != null) {
            VerveLog.logError(TAG + ", MoPub mediation: ad failed");

            eventListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onNoAdReturned() {
        if (eventListener != null) {
            VerveLog.logInfo(TAG + ", MoPub mediation: No Fill");

            eventListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdClosed() {
        // The dismissal is forwarded before destroy, because destroy sets eventListener to null.
        if (eventListener != null) {
            VerveLog.logInfo(TAG + ", MoPub mediation: interstitial onInterstitialDismissed()");

            eventListener.onInterstitialDismissed();
        }

        destroy();
    }

    /*
    The following method implements OnLeaveApplicationListener.
    It is used to notify MoPub that the user intends to leave the application context.
    */
    @Override
    public void onLeaveApplication() {
        if (eventListener != null) {
            VerveLog.logInfo(TAG + ", MoPub mediation: interstitial onLeaveApplication()");

            eventListener.onLeaveApplication();
        }
    }

    /**
     * Releases the ad and drops the listener; a second call finds interstitialAd null and only
     * logs.
     */
    public void destroy() {
        VerveLog.logInfo(TAG + ": destroy interstitial ad");

        if (interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        eventListener = null;
    }
}
