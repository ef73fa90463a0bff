/*
 * Adapts the VerveAdSDK banner AdView to AppNexus mediation. requestAd checks that the SDK is on
 * and the activity is valid, resolves a partner keyword from the AppNexusExtras built from the
 * targeting parameters, maps the requested width and height onto one of three supported AdSize
 * values, and starts a request built by AppNexusExtras.buildAdRequest. The new AdView calls back
 * into this object as its AdListener, and those callbacks pass load or failure on to the AppNexus
 * controller saved during requestAd. Because controller is stored only after a keyword is found,
 * callbacks that arrive before then reach no controller.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;

import com.appnexus.opensdk.MediatedBannerAdView;
import com.appnexus.opensdk.MediatedBannerAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

/**
 * Used to request ads on behalf of Verve from AppNexus
 */
@Keep
public class VWAppNexusCustomEventBanner_Android extends AdRequestValidator implements MediatedBannerAdView, AdListener, OnLeaveApplicationListener {
	private static final String TAG = VWAppNexusCustomEventBanner_Android.class.getSimpleName();
	/**
	 * Stays null until requestAd finds a partner keyword; every listener callback tests it before
	 * forwarding.
	 */
	private MediatedBannerAdViewController controller = null;
	private AdView adView;

	@Override
	public View requestAd(MediatedBannerAdViewController controller, Activity activity, String parameterString, String id, int getWidth, int getHeight, TargetingParameters targetingParameters) {
		View view = null;

		DeprecatedClassNames.warnDeprecatedClassName(getClass());

		// When the SDK is off, no view is created and null is returned without any failure being
		// reported to the controller.
		if (!VerveAdSDK.isOn(activity)) {
			VerveLog.logWarning("MEDIATION ERROR: " + TAG + " - Please turn VerveAdSDK on to enable mediation.");
		} else {
			try {
				validateActivity(activity);
			} catch (IllegalArgumentException iae) {
				VerveLog.logError(TAG + ": " + iae.getMessage());
				// A failed activity check stops the request only when AdUtils.hasClass finds the
				// named class; otherwise the error is logged and the request goes ahead.
				if (AdUtils.hasClass(activity, "PublisherAdView")) {
					return view;
				}
			}

			// The flag tells getAndValidateExtras whether a server parameter string came with the
			// request; TextUtils.isEmpty treats null and "" alike.
			AppNexusExtras extras = getAndValidateExtras(TAG, !TextUtils.isEmpty(parameterString), targetingParameters);
			String partnerKeyword = AdUtils.resolvePartnerKeyword(activity, TAG, extras);
			if (TextUtils.isEmpty(partnerKeyword)) {
				VerveLog.logError(TAG + " - Partner keyword not provided, cannot request ad!");
			} else {
				VerveLog.logInfo(TAG + " - Partner Keyword: " + partnerKeyword);
				
				AdSize adSize = null;
				// Only exact matches are accepted, so a size that differs from BANNER by one pixel
				// in either dimension skips all three branches and leaves adSize null.
				if (getWidth == AdSize.BANNER.getWidth() && getHeight == AdSize.BANNER.getHeight()) {
					adSize = AdSize.BANNER;
				} else if (getWidth == AdSize.TABLET_BANNER.getWidth() && getHeight == AdSize.TABLET_BANNER.getHeight()) {
					adSize = AdSize.TABLET_BANNER;
				} else if (getWidth == AdSize.MEDIUM_RECTANGLE.getWidth() && getHeight == AdSize.MEDIUM_RECTANGLE.getHeight()) {
					adSize = AdSize.MEDIUM_RECTANGLE;
				}
				
				this.controller = controller;
				adView = new AdView(activity);
				adView.setAdKeyword(partnerKeyword);
				adView.setAdListener(this);
				adView.setOnLeaveAppListener(this);

				// The AdView has already been built and is still returned below, so for an
				// unsupported size the controller gets UNABLE_TO_FILL while AppNexus also receives
				// a view that never loads.
				if (adSize == null) {
					VerveLog.logError(TAG + ", AppNexus mediation: The Verve AdSDK does not support banner ad requests for the following size: "
							+ getWidth + "x" + getHeight);
					controller.onAdFailed(ResultCode.UNABLE_TO_FILL);
				} else {
					adView.setAdSize(adSize);
					AdRequest verveAdRequest = extras.buildAdRequest();
					adView.requestAd(verveAdRequest);
				}
				
				view = adView;
			}
		}

		return view;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onAdLoaded(AdResponse adResponse) {
		// Both fields must be set here, while onAdError and onNoAdReturned check only the
		// controller.
		if (controller != null && adView != null) {
			VerveLog.logInfo(TAG + ", AppNexus mediation: ad loaded");
			controller.onAdLoaded();
		}
	}

	@Override
	public void onAdError(AdError error) {
		if (controller != null) {
			VerveLog.logError(TAG + ", ApNexus mediation: ad error");
			controller.onAdFailed(ResultCode.NETWORK_ERROR);
		}
	}

	@Override
	public void onNoAdReturned(AdResponse adResponse) {
		if (controller != null) {
			VerveLog.logInfo(TAG + ",AppNexus mediation: no ad returned");
			controller.onAdFailed(ResultCode.UNABLE_TO_FILL);
		}
	}

	@Override
	public void onAdPageFinished() {
	}

	@Override
	public void onLeaveApplication() {
		VerveLog.logInfo(TAG + ", AppNexus mediation: banner - onLeaveApplication()");
	}
}
