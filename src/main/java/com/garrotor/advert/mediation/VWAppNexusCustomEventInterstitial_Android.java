/*
 * Adapts the VerveAdSDK InterstitialAd to AppNexus interstitial mediation. requestAd resolves the
 * partner keyword, picks a phone or tablet full-screen size from the device, and starts a request
 * built from AppNexusExtras. Readiness and failures come back through the InterstitialAdListener
 * callbacks, which pass them on to the stored controller. AppNexus then uses isReady and show to
 * display the loaded ad, and destroy releases the ad and drops the controller so later callbacks
 * reach nothing.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.appnexus.opensdk.MediatedInterstitialAdView;
import com.appnexus.opensdk.MediatedInterstitialAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdError;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

/**
 * Used to request interstitial ads on behalf of Verve from AppNexus
 */
@Keep
public class VWAppNexusCustomEventInterstitial_Android extends AdRequestValidator implements MediatedInterstitialAdView, InterstitialAdListener,
		MRAIDListener, OnLeaveApplicationListener {
	private static final String TAG = VWAppNexusCustomEventInterstitial_Android.class.getSimpleName();
	private InterstitialAd interstitialAd;
	private MediatedInterstitialAdViewController controller = null;

	public VWAppNexusCustomEventInterstitial_Android() {

	}

	@Override
	public void requestAd(MediatedInterstitialAdViewController controller, Activity activity, String parameterString, String id, TargetingParameters targetingParameters) {

		DeprecatedClassNames.warnDeprecatedClassName(getClass());

		// With the SDK off, the controller is neither stored nor told that the request failed.
		if (!VerveAdSDK.isOn(activity)) {
			VerveLog.logWarning("MEDIATION ERROR: " + TAG + " - Please turn VerveAdSDK on to enable mediation.");
		} else {
			AppNexusExtras extras = getAndValidateExtras(TAG, !TextUtils.isEmpty(parameterString), targetingParameters);
			// The raw parameter string goes into the keyword lookup together with the extras.
			String partnerKeyword = getAndValidatePartnerKeyword(activity, TAG, parameterString, extras);
			if (TextUtils.isEmpty(partnerKeyword)) {
				VerveLog.logError(TAG + " - Partner keyword not provided, cannot request ad!");
			} else {
				VerveLog.logInfo(TAG + " - Partner Keyword: " + partnerKeyword);

				this.controller = controller;
				// PHONE is the default and is replaced only when AdUtils.isTablet reports a
				// tablet.
				FullscreenAdSize fullscreenAdSize = FullscreenAdSize.PHONE;
				if (AdUtils.isTablet(activity)) {
					fullscreenAdSize = FullscreenAdSize.TABLET;
				}

				interstitialAd = new InterstitialAd(activity);
				interstitialAd.setAdKeyword(partnerKeyword);
				interstitialAd.setInterstitialAdSize(fullscreenAdSize);
				interstitialAd.setInterstitialAdListener(this);
				interstitialAd.setMraidListener(this);
				interstitialAd.setOnLeaveAppListener(this);
				interstitialAd.requestAd(extras.buildAdRequest());

			}
		}
	}

	@Override
	public void show() {
		// Does nothing unless an ad has finished loading, so calling show before onAdReady or
		// after destroy displays nothing.
		if (interstitialAd != null && interstitialAd.isAdReady()) {
			interstitialAd.display();
			VerveLog.logInfo(TAG + ": interstitial onPresentScreen()");
		}
	}

	@Override
	public boolean isReady() {
		// The null check comes first, so isReady returns false after destroy instead of throwing.
		return interstitialAd != null && interstitialAd.isAdReady() ? true : false;
	}

	@Override
	public void onDestroy() {
		// Both lifecycle entry points run the same clean-up.
		destroy();
	}

	@Override
	public void destroy() {
		VerveLog.logInfo(TAG + ": destroy interstitial ad");
		if (interstitialAd != null) {
			interstitialAd.cleanUp();
			// Clearing interstitialAd and controller makes any later show, isReady or listener
			// callback do nothing.
			interstitialAd = null;
		}
		controller = null;
	}

	@Override
	public void onPause() {
		VerveLog.logInfo(TAG + ": interstitial onPause()");
	}

	@Override
	public void onResume() {
		VerveLog.logInfo(TAG + ": interstitial onResume()");
	}

	@Override
	public void onAdReady() {
		if (controller != null) {
			controller.onAdLoaded();
		}
	}

	@Override
	public void onAdFailed(AdError error) {
		if (controller != null) {
			// The failure code is derived from the Verve error by AdUtils.toResultCode instead of
			// being fixed, unlike the no-fill path below.
			controller.onAdFailed(AdUtils.toResultCode(error));
		}
	}

	@Override
	public void onNoAdReturned() {
		if (controller != null) {
			controller.onAdFailed(ResultCode.UNABLE_TO_FILL);
		}
	}

	@Override
	public void onAdClosed() {
		VerveLog.logInfo(TAG + ": interstitial adAdClosed()");
	}

	@Override
	public void onStateChange(MRAIDState newState) {
	}

	@Override
	public void onClose(MRAIDState newState) {
	}

	@Override
	public void onLeaveApplication() {
		VerveLog.logInfo(TAG + ": interstitial onLeaveApplication()");
	}
}
