/*
 * Loads Google Mobile Ads banners, building a new AdView on each load call, while subclasses
 * supply the ad unit ID. A load first resolves the ID and reports failure to the listener if that
 * throws. It then detaches the listener from the previous view, destroys that view, builds a new
 * AdView sized from the app's AdSize, and starts the request. The anonymous AdListener reports
 * only the first result of each view to the MediationBannerAdListener and only logs later refresh
 * results. clearAdapter and destroyAdapter detach or release whatever view the latest load left in
 * adView.
 */
package com.garrotor.droid.lockerroom.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

public abstract class AbstractGoogleBannerAdAdapter implements MediationBannerAdAdapter {
	/**
	 * View from the latest load call; replaced by each load that gets past ID resolution, and null
	 * before the first load or after destroyAdapter.
	 */
	private AdView adView;
	String accountId;
	private EventLogger eventLogger;

	AbstractGoogleBannerAdAdapter(String account_id) {
		accountId = account_id;
		// The logger comes from the application singleton, so that must already exist when an
		// adapter is built.
		eventLogger = VerveApplication.getInstance().getEventLogger();
	}

	protected abstract String getAdUnitId(DisplayBlock displayBlock, ContentItem contentItem);

	@Override
	public void loadBannerAd(final MediationBannerAdListener listener, MediationAdView container, AdSize adSize,
			DisplayBlock displayBlock, ContentItem contentItem, boolean listModule, AdPosition bannerPosition,
			boolean retainAdIfError) {

		String adUnitId;
		try {
			// Subclasses may throw here, for example from GoogleAdUtils.generateAdUnitId; the
			// early return leaves the previous view and its listener untouched.
			adUnitId = getAdUnitId(displayBlock, contentItem);
		} catch (Exception e) {
			eventLogger.logErrorConfig("AbstractGoogleBannerAdAdapter-loadBannerAd",
					"[Google ads] Failed to generate AdUnitID. exception: " + e.getMessage());
			listener.onAdFailed();
			return;
		}

		// The listener callbacks below read the adView field, not a copy, so a late callback from
		// the old view would otherwise log or hand over the new view.
		clearAdapter();
		if (adView != null) {
			adView.destroy();
		}

		// Built from the container's application context, not from the container's own context.
		adView = new AdView(container.getContext().getApplicationContext());
		adView.setAdUnitId(adUnitId);

		// MEDIUM_RECTANGLE maps to MEDIUM_RECTANGLE and TABLET_BANNER maps to LEADERBOARD; any
		// other value, including null, gets BANNER.
		if (adSize == AdSize.MEDIUM_RECTANGLE) {
			adView.setAdSize(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE);
		} else if (adSize == AdSize.TABLET_BANNER) {
			adView.setAdSize(com.google.android.gms.ads.AdSize.LEADERBOARD);
		} else {
			adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		}

		eventLogger.logDebugAds("AbstractGoogleBannerAdAdapter-loadBannerAd", "[Google ads] create view. AdView@: "
				+ adView.hashCode() + ", adUnitId: " + adUnitId + ", adSize: " + adView.getAdSize().toString());

		adView.setAdListener(new AdListener() {

			// One flag per listener, and so per view: the first callback of either kind clears it,
			// and every later callback counts as a refresh.
			private boolean firstLoad = true;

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

				// Only the first failure reaches the listener. A refresh failure is only logged,
				// and the ad already shown stays in place.
				if (firstLoad) {
					firstLoad = false;
					eventLogger.logWarningAds("AbstractGoogleBannerAdAdapter-onAdFailedToLoad",
							"[Google ads] Could not load ad. Error: " + errorDescription + ", AdView@: "
									+ adView.hashCode());
					listener.onAdFailed();
					eventLogger.logDebugAds("AbstractGoogleBannerAdAdapter-onAdFailedToLoad",
							"[Google ads] destroy view. AdView@: " + adView.hashCode());
					// With retainAdIfError the failed view keeps its children and destroy() is not
					// called.
					if (!retainAdIfError) {
						adView.removeAllViews();
						adView.destroy();
					}
				} else {
					eventLogger.logWarningAds("AbstractGoogleBannerAdAdapter-onAdFailedToLoad",
							"[Google ads] Could not refresh ad. Error code. Error: " + errorDescription + ", AdView@: "
									+ adView.hashCode());
				}
			}

			@Override
			public void onAdLoaded() {
				if (firstLoad) {
					firstLoad = false;
					eventLogger.logDebugAds("AbstractGoogleBannerAdAdapter-onAdLoaded",
							"[Google ads] Ad loaded successfully. AdView@: " + adView.hashCode());
					// The listener receives the AdView itself to place in its layout.
					listener.onAdLoaded(adView);
				} else {
					eventLogger.logDebugAds("AbstractGoogleBannerAdAdapter-onAdLoaded",
							"[Google ads] Ad refreshed successfully. AdView@: " + adView.hashCode());
				}
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();

		// A synchronous exception counts as a failed load, but the view stays in adView until the
		// next load or destroyAdapter.
		try {
			adView.loadAd(adRequest);
		} catch (Exception e) {
			eventLogger.logWarningAds("AbstractGoogleBannerAdAdapter-onAdFailedToLoad",
					"\"[Google ads] Ad contains errors, AdView@: " + adView.hashCode());
			listener.onAdFailed();
			eventLogger.logDebugAds("AbstractGoogleBannerAdAdapter-onAdFailedToLoad",
					"[Google ads] destroy view. AdView@: " + adView.hashCode());
		}
	}

	/**
	 * Only detaches the listener; the view stays in adView and can still be destroyed later.
	 */
	@Override
	public void clearAdapter() {
		if (adView != null) {
			adView.setAdListener(null);
		}
	}

	@Override
	public void destroyAdapter() {
		// The null check makes repeated calls harmless, and nulling adView lets a later load start
		// from scratch.
		clearAdapter();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}
}
