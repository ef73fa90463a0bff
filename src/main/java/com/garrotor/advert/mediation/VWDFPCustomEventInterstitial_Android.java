/*
 * Adapts the SDK's InterstitialAd to the Google mobile ads custom event interface.
 * requestInterstitialAd picks a partner keyword and a fullscreen size, then builds an
 * InterstitialAd that reports to this object as both its ad listener and its leave-application
 * listener. It then sends a request built from the extras. The SDK's callbacks arrive in the
 * listener methods here, which pass them on to the stored CustomEventInterstitialListener. The
 * eventListener and interstitialAd fields are shared by all methods and cleared by destroy, so
 * each forwarding callback checks eventListener for null first.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

/**
 * This class creates interstitial ads by loading an {@link InterstitialAd}. This is for use with Android.
 */
@Keep
public class VWDFPCustomEventInterstitial_Android extends VerveDFPCustomEvent implements CustomEventInterstitial, InterstitialAdListener, OnLeaveApplicationListener {

    /**
     * Used as the log prefix and passed to the base class helpers, so their messages name this
     * adapter.
     */
    public static final String TAG = "VWDFPCustomEventInterstitial_Android";

    private CustomEventInterstitialListener eventListener;
    private InterstitialAd interstitialAd;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener eventListener, String serverKeyword, MediationAdRequest mediationAdRequest, Bundle extras) {
        DeprecatedClassNames.warnDeprecatedClassName(getClass());

        // When the SDK is off, the method only logs a warning: no ad is created and eventListener
        // is never called.
        if (!VerveAdSDK.isOn(context)) {
            VerveLog.logWarning("MEDIATION ERROR: VWDFPCustomEventInterstitial_Android - Please turn VerveAdSDK on to enable mediation.");
        } else {
            // The flag is true when a server keyword exists, and it only silences the
            // missing-extras hint. The result is never null; it falls back to an empty VerveExtras
            // with a default category.
            VerveExtras verveDfpExtras = getAndValidateExtras(TAG, !TextUtils.isEmpty(serverKeyword), extras);

            // A non-empty server keyword is used as is; otherwise the keyword comes from the
            // extras, where an empty result is turned into null, which the check below treats like
            // an empty string.
            String partnerKeyword = getAndValidatePartnerKeyword(context, TAG, serverKeyword, verveDfpExtras);
            if (TextUtils.isEmpty(partnerKeyword)) {
                VerveLog.logError(TAG + " - Partner keyword not provided, cannot request ad!");
            } else {
                VerveLog.logInfo(TAG + " - Partner Keyword: " + partnerKeyword);

                // Determine device type (phone or tablet)
                FullscreenAdSize adSize;
                if (AdUtils.isTablet(context)) {
                    adSize = FullscreenAdSize.TABLET;
                } else {
                    adSize = FullscreenAdSize.PHONE;
                }

                // Both fields are set before requestAd, so callbacks fired by the request find the
                // listener to forward to.
                this.eventListener = eventListener;
                this.interstitialAd = new InterstitialAd(context);
                this.interstitialAd.setAdKeyword(partnerKeyword);
                this.interstitialAd.setInterstitialAdSize(adSize);
                this.interstitialAd.setInterstitialAdListener(this);
                this.interstitialAd.setOnLeaveAppListener(this);
                interstitialAd.requestAd(verveDfpExtras.createAdRequest());
            }
        }
    }

    @Override
    public void showInterstitial() {
        // Displays only a loaded ad. If loading is unfinished or failed, or destroy already
        // cleared the field, the call does nothing and the listener hears nothing.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();

            if (eventListener != null) {
                VerveLog.logInfo(TAG + ": interstitial onPresentScreen()");

                eventListener.b();
            }
        }
    }

    public void destroy() {
        VerveLog.logInfo(TAG + ": destroy interstitial ad");

        // A second call finds interstitialAd null and only logs and clears the listener.
        if (interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        eventListener = null;
    }

    @Override
    public void onAdReady() {
        if (eventListener != null) {
            eventListener.e();
        }
    }

    @Override
    public void onAdFailed(AdError verveAdError) {
        if (eventListener != null) {
            // The SDK error is converted by AdUtils into an AdMob error code before being passed
            // on.
            int errorCode = AdUtils.toAdMobErrorCode(verveAdError);
            eventListener.onAdFailedToLoad(errorCode);
        }
    }

    @Override
    public void onNoAdReturned() {
        if (eventListener != null) {
            int errorCode = 3; // No ad returned
            eventListener.onAdFailedToLoad(errorCode);
        }
    }

    @Override
    public void onAdClosed() {
        // The listener is notified before destroy runs, because destroy sets eventListener to
        // null.
        if (eventListener != null) {
            VerveLog.logInfo(TAG + ": interstitial onDismissScreen()");

            eventListener.c();
        }

        destroy();
    }

    @Override
    public void onLeaveApplication() {
        if (eventListener != null) {
            VerveLog.logInfo(TAG + ": interstitial onLeaveApplication()");

            eventListener.d();
        }
    }

    /**
     * Lifecycle calls from the mediation layer: onDestroy releases the ad, while pause and resume
     * only log.
     */
    @Override
    public void onDestroy() {
        destroy();
    }

    @Override
    public void onPause() {
        VerveLog.logInfo(TAG + ": interstitial onPauseInternal()");
    }

    @Override
    public void onResume() {
        VerveLog.logInfo(TAG + ": interstitial onResumeInternal()");
    }
}
