/*
 * Loads a full-screen interstitial ad for a display block and lets the mediation layer display it
 * once it is ready. Each load destroys the previous InterstitialAd, creates a new one, and
 * attaches a listener that forwards ready, failed and no-fill events to the mediation listener. It
 * then builds an AdRequest from the display block and settings and sends it through InvokeHelper
 * or directly. showInterstitialAd must come after onAdReady, and destroy detaches the listener and
 * releases the ad.
 */
package com.garrotor.droid.lockerroom.ads;

import android.app.Activity;
import android.location.Location;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.InvokeHelper;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

/**
 * Adapter for Verve interstitial ad
 */
public class VerveInterstitialAdAdapter implements MediationInterstitialAdAdapter {

    /**
     * Null before the first load and after destroy; only one instance is held at a time.
     */
    private InterstitialAd interstitialAd;

    @Override
    public void loadInterstitialAd(final MediationInterstitialAdListener listener, Activity activity, FullscreenAdSize interstitialAdSize,
                                   DisplayBlock displayBlock) {

        final EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();

        // The previous ad's listener is removed before the new ad is built, so its late events
        // never reach the new listener.
        destroy();
        interstitialAd = new InterstitialAd(activity, VerveApplication.getInstance().getCAPI().getAdApi());
        interstitialAd.setInterstitialAdSize(interstitialAdSize);
        interstitialAd.setInterstitialAdListener(new InterstitialAdListener() {

            @Override
            public void onAdReady() {
                eventLogger.logDebugAds("VerveInterstitialAdAdapter-loadInterstitialAd-onAdReady",
                                 "[Verve ads] Interstitial ad loaded successfully.");
                // Passes this adapter so the caller can call showInterstitialAd on it.
                listener.onAdReady(VerveInterstitialAdAdapter.this);
            }

            @Override
            public void onAdFailed(AdError adError) {
                eventLogger.logWarningAds("VerveInterstitialAdAdapter-loadInterstitialAd-onAdFailed",
                                 "[Verve ads] Could not load interstitial ad.");
                // Errors carry tracking params; the no-fill path below reports a failure without
                // them.
                listener.onAdFailed(adError.getAdTrackParams());
            }

            @Override
            public void onNoAdReturned() {
                Logger.logWarning("[Verve ads] Interstitial ad No Fill.");

                eventLogger.logDebugAds("VerveInterstitialAdAdapter-loadInterstitialAd-onNoAdReturned",
                                 "[Verve ads] Interstitial ad No Fill.");

                listener.onAdFailed();
            }

            @Override
            public void onAdClosed() {
                // Closing is only logged; the ad is released only through destroy or the next
                // load.
                eventLogger.logDebugAds("VerveInterstitialAdAdapter-loadInterstitialAd-onAdClosed",
                                 "[Verve ads] Interstitial ad Closed.");
            }

        });

        StringBuilder stringBuiler = new StringBuilder();
        stringBuiler.append("adSize: ");
        stringBuiler.append(interstitialAdSize.name());

        AdRequest adRequest = new AdRequest();
        adRequest.setDisplayBlockId(displayBlock.getId());
        // Unlike the banner, interstitials always use a single category.
        adRequest.setCategory(Category.valueOf(displayBlock.getAdCategoryId()));
        adRequest.setPartnerModuleId(String.valueOf(displayBlock.getPartnerModuleId()));
        
        stringBuiler.append(", displayBlockId: ");
        stringBuiler.append(displayBlock.getId());
        stringBuiler.append(", categoryId: ");
        stringBuiler.append(displayBlock.getAdCategoryId());
        stringBuiler.append(", partnerModuleId: ");
        stringBuiler.append(displayBlock.getPartnerModuleId());
        stringBuiler.append(", locationMode: ");
        stringBuiler.append(SettingsManager.getInstance().getLocationMode());

        // Only location mode 1 sends the last stored postal code.
        if (SettingsManager.getInstance().getLocationMode() == 1) {
            adRequest.setPostal(SettingsManager.getInstance().getLastPostal());
            stringBuiler.append(", postal: ");
            stringBuiler.append(SettingsManager.getInstance().getLastPostal());
        }

        boolean showFeedback = false;
        // For admins, a stored admin location is set on the request, and the provider feedback
        // flag is read from settings.
        if (SettingsManager.getInstance().isAdmin()) {
            stringBuiler.append(", admin: true");

            // Override the location with the admin location
            Location adminLocation = SettingsManager.getInstance().getAdminAdLocation();
            if (adminLocation != null) {
                adRequest.setLocation(adminLocation);
            }

            // Check if we should show the ad provider feedback if any
            showFeedback = SettingsManager.getInstance().getAdminAdFeedback();

            stringBuiler.append(", admin location: ");
            stringBuiler.append(adminLocation != null ? adminLocation.toString() : adminLocation);
            stringBuiler.append(", showFeedback: ");
            stringBuiler.append(showFeedback);
        }
        final boolean showProviderFeedback = showFeedback;

        // The preview unit and size depend on device type, not on interstitialAdSize: a tablet
        // gives "tinter" with the TABLET request value, and a phone gives "inter" with the PHONE
        // value.
        String currentAdUnit = VerveUtils.isTablet() ? "tinter" : "inter";
        String currentAdSize =
                VerveUtils.isTablet() ? FullscreenAdSize.TABLET.getAdRequestValue() : FullscreenAdSize.PHONE.getAdRequestValue();

        String deepLinkSchema = activity.getString(R.string.deep_link_schema);

        VerveAdUtils.handlePreviewParameters(interstitialAd, adRequest, deepLinkSchema,
                                             currentAdUnit, currentAdSize);

        stringBuiler.append(", adUnit: ");
        stringBuiler.append(currentAdUnit);
        
        eventLogger.logDebugAds("VerveInterstitialAdAdapter-loadInterstitialAd", stringBuiler.toString());

        // Admins and preview users go through InvokeHelper; an exception is reported as a failure
        // without tracking params, and the ad object is kept.
        boolean invokeRequest =
                SettingsManager.getInstance().isAdmin() || SettingsManager.getInstance().isAdPreviewEnabled();
        if (invokeRequest) {
            try {
                InvokeHelper.requestAd(interstitialAd, adRequest, showProviderFeedback, true);
            } catch (Exception e) {
                eventLogger.logWarningAds("VerveInterstitialAdAdapter-loadInterstitialAd",
                                 String.format("[Verve ads] Ad contains errors: %s", e.getMessage()));
                listener.onAdFailed();
            }
        } else {
            interstitialAd.requestAd(adRequest);
        }
    }

    @Override
    public void showInterstitialAd() {

        // Throws when no load has run, after destroy, or before the ad reports ready.
        if (interstitialAd == null || !interstitialAd.isAdReady()) {
            throw new IllegalStateException("Interstitial ad is not ready.");
        }

        interstitialAd.display();
    }

    @Override
    public void destroy() {
        // Repeated calls do nothing once the field is null.
        if (interstitialAd != null) {
            interstitialAd.setInterstitialAdListener(null);
            interstitialAd.cleanUp();
            interstitialAd = null;
        }
    }

}
