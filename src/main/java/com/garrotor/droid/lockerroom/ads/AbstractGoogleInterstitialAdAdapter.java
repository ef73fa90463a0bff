/*
 * Loads a Google interstitial for a display block and shows it on request, while subclasses supply
 * the ad unit ID. loadInterstitialAd resolves the ID, then reuses or builds the InterstitialAd. It
 * installs a fresh AdListener that turns success into onAdReady and failure into onAdFailed, and
 * starts the request. showInterstitialAd is valid only after onAdReady, and destroy drops the ad
 * so the next load builds a new one.
 */
package com.garrotor.droid.lockerroom.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

/**
 * Keeps one InterstitialAd across loads. It is rebuilt only after destroy(), or when the derived
 * ID differs from interstitialAd.getAdUnitId().
 */
public abstract class AbstractGoogleInterstitialAdAdapter implements MediationInterstitialAdAdapter {
	/**
	 * The single ad instance; null until the first load and again after destroy.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Protected so that subclasses can use it as the ID or as input to it.
	 */
	protected String account_id;
	private EventLogger eventLogger;

	public AbstractGoogleInterstitialAdAdapter(String account_id) {
		this.account_id = account_id;
		this.eventLogger = VerveApplication.getInstance().getEventLogger();
	}

	protected abstract String getAdUnitId(DisplayBlock displayBlock);

	@Override
	public void loadInterstitialAd(final MediationInterstitialAdListener listener, Activity activity,
			FullscreenAdSize adSize, DisplayBlock displayBlock) {

		String adUnitId;
		try {
			// If this throws, the existing ad is kept and no request is made.
			adUnitId = getAdUnitId(displayBlock);
		} catch (Exception e) {
			eventLogger.logErrorConfig("AbstractGoogleInterstitialAdAdapter-loadInterstitialAd",
					"[Google ads] Failed to generate AdUnitID. exception: " + e.getMessage());
			listener.onAdFailed();
			return;
		}

		// Reuses the existing ad when getAdUnitId() equals the new ID. Otherwise destroy() drops it, so the
		// block below builds a fresh one.
		if (interstitialAd != null && !adUnitId.equals(interstitialAd.getAdUnitId())) {
			destroy();
		}

		if (interstitialAd == null) {
			// The Activity is bound at construction, so a reused ad keeps the Activity from the
			// call that built it.
			interstitialAd = new InterstitialAd(activity);
			interstitialAd.setAdUnitId(adUnitId);
		}

		// Every load replaces the listener, so only the most recent caller receives load results.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				eventLogger.logDebugAds("AbstractGoogleInterstitialAdAdapter-onAdLoaded",
						"[Google ads] Interstitial ad loaded successfully.");
				// Passes this adapter so the caller can call showInterstitialAd on it.
				listener.onAdReady(AbstractGoogleInterstitialAdAdapter.this);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				String errorDescription;
				// Names are used only in the log text; codes not listed here log as "unknown".
				switch (errorCode) {
					case AdRequest.ERROR_CODE_INTERNAL_ERROR:
						errorDescription = "ERROR_CODE_INTERNAL_ERROR";
						break;
					case AdRequest.ERROR_CODE_INVALID_REQUEST:
						errorDescription = "ERROR_CODE_INVALID_REQUEST";
						break;
					case AdRequest.ERROR_CODE_NETWORK_ERROR:
						errorDescription = "ERROR_CODE_NETWORK_ERROR";
						break;
					case AdRequest.ERROR_CODE_NO_FILL:
						errorDescription = "ERROR_CODE_NO_FILL";
						break;
					default:
						errorDescription = "unknown";
				}

				eventLogger.logWarningAds("AbstractGoogleInterstitialAdAdapter-onAdFailedToLoad",
						"Google ads] Could not load interstitial ad. error: " + errorDescription);
				listener.onAdFailed();
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();

		try {
			// A synchronous exception counts as a failure; the ad object is kept for the next
			// load.
			interstitialAd.loadAd(adRequest);
		} catch (Exception e) {
			eventLogger.logWarningAds("AbstractGoogleInterstitialAdAdapter-loadInterstitialAd",
					"[Google ads] Ad contains errors: " + e.getMessage());
			listener.onAdFailed();
		}
	}

	@Override
	public void showInterstitialAd() {
		// Throws when nothing was loaded, after destroy(), or while isLoaded() is false. Callers should
		// wait for onAdReady.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			throw new IllegalStateException("Interstitial ad is not ready.");
		}
	}

	@Override
	public void destroy() {
		// Only detaches the listener and drops the reference; nothing is called to release the ad
		// itself.
		if (interstitialAd != null) {
			interstitialAd.setAdListener((AdListener) null);
			interstitialAd = null;
		}
	}
}
