/*
 * Serves VerveAdSDK banner ads as a Google Mobile Ads custom event. requestBannerAd checks the SDK
 * and the context, reads VerveExtras from the custom-event Bundle, resolves the partner keyword,
 * matches the requested size against three supported AdSize values, and starts a request on a new
 * AdView. Load, error and no-fill results return through AdListener to the stored
 * CustomEventBannerListener, and clicks, MRAID state changes and leaving the app are also
 * forwarded to it. destroy cancels the request and clears adView and eventListener, after which
 * nothing more reaches the listener.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

/**
 * DFP mediation class
 */
@Keep
public class VWDFPCustomEventBanner_Android extends VerveDFPCustomEvent implements CustomEventBanner, AdClickedListener, AdListener, MRAIDListener,
        OnLeaveApplicationListener {
	public static final String TAG = VWDFPCustomEventBanner_Android.class.getSimpleName();

	/**
	 * The listener we will notify about successful or failing ad requests
	 */
	private CustomEventBannerListener eventListener;
	private AdView adView;
	/**
	 * True while the ad is in its resting MRAID state. It starts true, so the first move away from
	 * DEFAULT or LOADING counts as a click.
	 */
	private boolean defaultMraidState = true;

	@Override
	public void requestBannerAd(Context context, CustomEventBannerListener listener,
                                String parameterString, com.google.android.gms.ads.AdSize size,
                                MediationAdRequest dfpMediationAdRequest,
                                Bundle customEventExtras) {

		DeprecatedClassNames.warnDeprecatedClassName(getClass());

		if (!VerveAdSDK.isOn(context)) {
			VerveLog.logWarning("MEDIATION ERROR: " + TAG + " - Please turn VerveAdSDK on to enable mediation.");
		} else {
			try {
				validateActivity(context);
			} catch (IllegalArgumentException iae) {
				VerveLog.logError(TAG + ": " + iae.getMessage());
				// A failed context check ends the request only when AdUtils.hasClass finds the
				// named class; otherwise the request goes ahead after logging.
				if (AdUtils.hasClass(context, "PublisherAdView")) {
					return;
				}
			}
			
			VerveExtras dfpExtras = getAndValidateExtras(TAG, !TextUtils.isEmpty(parameterString), customEventExtras);
			String partnerKeyword = getAndValidatePartnerKeyword(context, TAG, parameterString, dfpExtras);
			if (TextUtils.isEmpty(partnerKeyword)) {
				VerveLog.logError(TAG + " - Partner keyword not provided, cannot request ad!");
			} else {
				VerveLog.logInfo(TAG + " - Partner Keyword: " + partnerKeyword);
				AdSize adSize = null;
				// Each branch compares both values of the requested size against one AdSize, so
				// only exact matches are accepted and any other size leaves adSize null.
				if (size.b() == AdSize.BANNER.getWidth() && size.a() == AdSize.BANNER.getHeight()) {
					adSize = AdSize.BANNER;
				} else if (size.b() == AdSize.TABLET_BANNER.getWidth() && size.a() == AdSize.TABLET_BANNER.getHeight()) {
					adSize = AdSize.TABLET_BANNER;
				} else if (size.b() == AdSize.MEDIUM_RECTANGLE.getWidth() && size.a() == AdSize.MEDIUM_RECTANGLE.getHeight()) {
					adSize = AdSize.MEDIUM_RECTANGLE;
				}

				eventListener = listener;
				adView = new AdView(context);
				adView.setAdKeyword(partnerKeyword);
				adView.setAdListener(this);
                adView.setAdClickedListener(this);
                adView.setMraidListener(this);
                adView.setOnLeaveAppListener(this);
                // The listeners are attached before this check, so an unsupported size still
                // leaves a built AdView, but no request is sent and the listener gets
                // ERROR_CODE_INVALID_REQUEST.
                if (adSize == null) {
					VerveLog.logError(TAG + ", Google mediation: The Verve AdSDK does not support banner ad requests for the following size: "
							+ size.toString() + "(" + size.b() + "x" + size.a() + ")");
					listener.onAdFailedToLoad(com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST);
				} else {
					adView.setAdSize(adSize);
					AdRequest verveAdRequest = dfpExtras.createAdRequest();
					adView.requestAd(verveAdRequest);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		destroy();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	public void destroy() {
		if (adView != null) {
			// With adView cleared, any later onAdLoaded, onAdError or onNoAdReturned fails its
			// adView check and is dropped.
			adView.cancelAdRequest();
			adView.setAdListener(null);
			adView = null;
		}
		eventListener = null;
	}

	@Override
	public void onAdError(AdError error) {
		if (eventListener != null && adView != null) {
			// AdUtils.toMediationErrorCode turns the Verve error into the integer code that
			// onAdFailedToLoad takes.
			eventListener.onAdFailedToLoad(AdUtils.toMediationErrorCode(error));
		}
	}

	@Override
	public void onNoAdReturned(AdResponse adResponse) {
		if (eventListener != null && adView != null) {
			// 3: no fill
			eventListener.onAdFailedToLoad(3);
		}
	}

	@Override
	public void onAdLoaded(AdResponse adResponse) {
		if (eventListener != null && adView != null) {
			// The same AdView created in requestBannerAd is handed to the listener as the loaded
			// banner.
			eventListener.onAdLoaded(adView);
		}
	}

	@Override
	public void onAdPageFinished() {
	}

    @Override
    public boolean onAdClicked(Ad ad, Uri uri) {
        // A direct click is reported through the same path as an MRAID expansion in onStateChange.
        reportClick();

        return false;
    }

    private void reportClick() {
        if (eventListener != null) {
            VerveLog.logInfo(TAG + ": report banner click");

            eventListener.a();
        }
    }

    @Override
    public void onStateChange(MRAIDState newState) {
        // Only a move out of the resting state counts as a click. A change from DEFAULT to any
        // other state reports one click, a second non-resting state in a row reports none, and a
        // return to DEFAULT or LOADING sets the flag again for the next expansion.
        if (defaultMraidState && newState != MRAIDState.DEFAULT && newState != MRAIDState.LOADING) {
            reportClick();

            defaultMraidState = false;
        } else if (!defaultMraidState && (newState == MRAIDState.DEFAULT || newState == MRAIDState.LOADING)) {
            defaultMraidState = true;
        }
    }

    @Override
    public void onClose(MRAIDState newState) {}

    @Override
    public void onLeaveApplication() {
        // The event is forwarded only while a listener is set, which means not before a successful
        // request and not after destroy.
        if (eventListener != null) {
            VerveLog.logInfo(TAG + ": - onLeaveApplication()");

            eventListener.d();
        }
    }
}
