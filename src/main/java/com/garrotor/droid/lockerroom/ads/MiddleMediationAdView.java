/*
 * Loads an inline banner through a chain of mediation adapters, starting at the QA-preview request
 * index and moving to the next enabled adapter each time one fails. Before any request, it gives
 * up when no adapters are configured, when the item's annotations opt out of banners, when a web
 * item lacks the banner opt-in, or when a tablet screen is narrower than the tablet banner. On
 * success it shows the view, asks the host to resize the ad slot and then fires the load callback.
 * The shared adTrackParams field carries debug parameters from a failure to the next tracking
 * request, and is cleared once they are sent.
 */
package com.garrotor.droid.lockerroom.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.JsObject;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MiddleMediationAdView extends MediationAdView {
	public interface MiddleAdLoadCallback {
		void onAdLoaded();
	}

	public interface ResizeMiddleAdPlaceCallback {
		void onResizePlace();
	}

	public MiddleMediationAdView(Context context) {
		super(context);
	}
	
	public MiddleMediationAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MiddleMediationAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The anchor view is held only weakly and is replaced only when a non-null one is passed. The
	 * context must be an Activity, because the width check casts it. When the QA-preview index is
	 * -1, no adapter is asked and neither callback ever runs.
	 */
	public void loadBannerAdWithCallback(final DisplayBlock displayBlock, final ContentItem contentItem, final MiddleAdLoadCallback middleAdLoadCallback,
			final ResizeMiddleAdPlaceCallback resizeMiddleAdPlaceCallback, View viewForAnchor) {
		if (viewForAnchor != null) {
			viewWeakReference = new WeakReference<View>(viewForAnchor);
		}
		
		// 1. Check adapters
		if (adapters.size() == 0) {
			eventLogger.logWarningConfig("MiddleMediationAdView-constructor", "NO ADS - ad network adapters are not configured.");
			return;
		}
	
		// 2. Ad opt out of banner display for article
		JsObject adCelAnnotateObject = contentItem == null ? null : contentItem.getAdCelAnnotateObject();
		if (adCelAnnotateObject != null) {
			// This is a case-sensitive match against a comma-separated list, so "bannerdisplay:
			// vervebannernone, x" opts out but "VerveBannerNone" does not.
			if (VerveAdUtils.checkAdCelAnnotate(adCelAnnotateObject, "bannerdisplay", "vervebannernone")) {
				eventLogger.logDebugConfig("MiddleMediationAdView-constructor", "bannerdisplay-vervebannernone-NO ADS");
				return;
			}
		}

		// 3. Show banner on web items if asked
		boolean hasBannerDisplayOnWeb = VerveAdUtils.showBannerOnWebItem(adCelAnnotateObject);
		// The web opt-in check ignores case; a null annotation object yields false, so every web
		// item without annotations is skipped.
		if (contentItem != null && contentItem.isWeb() && hasBannerDisplayOnWeb == false) {
			eventLogger.logDebugConfig("MiddleMediationAdView-constructor", "NO ADS - article is link item");
			return;
		}
		
		// 4. Make sure we have enough space for 728x90 ad
		int currentWidth = VerveUtils.getScreenWidth((Activity) getContext());
		if (adSize == AdSize.TABLET_BANNER && currentWidth < AdSize.TABLET_BANNER.getWidthInPixels(getContext())) {
			eventLogger.logDebugAds("MiddleMediationAdView-constructor", "NO ADS - tablet is not wide enough to show 728x90 ad");
			return;
		}
		
		final int qaPreviewRequestIndex = getQAPreviewRequestIndex();
		MediationBannerAdListener adapterListener = new MediationBannerAdListener() {
			// Each listener keeps its own cursor into the adapter chain, so a later load call
			// starts again from the preview index.
			private int adapterIndex = qaPreviewRequestIndex;
			
			@Override
			public void onAdLoaded(View view) {
				// Verve adapters are not tracked here; every other network gets a tracking beacon
				// that carries any stored debug parameters, which are then dropped so they are
				// sent only once.
				if (! (adapters.get(adapterIndex) instanceof VerveBannerAdAdapter)) {
					VerveAdUtils.trackAdRequest(trackURL, displayBlock, contentItem, false, AdPosition.INLINE, adSize, adTrackParams, null);
					
					adTrackParams = null;
				}
				
				if (getVisibility() == View.INVISIBLE) {
					setVisibility(View.VISIBLE);
				}
				MiddleMediationAdView.this.onAdLoaded(view);
				
				if (resizeMiddleAdPlaceCallback != null) {
					resizeMiddleAdPlaceCallback.onResizePlace();
				}
				
				// On API level 16 only, the load callback is delayed by one second on a Handler
				// bound to the current thread's looper; on every other level it runs at once.
				if (Build.VERSION.SDK_INT == 16) {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							notifyAdLoaded();
						}
					}, 1000);
				}
				else {
					notifyAdLoaded();
				}
			}
			
			private void notifyAdLoaded() {
				if (middleAdLoadCallback != null) {
					middleAdLoadCallback.onAdLoaded();
				}
			}
			
			@Override
			public void onAdFailed() {
				// The index always advances past the failed adapter, then skips chain entries
				// whose QA preview is disabled for this banner size. When nothing is left, the
				// view's own failure handling runs.
				adapterIndex += 1;
				int size = chainList.size();
				while ((adapterIndex < size) && (! VerveUtils.isQAPreviewAdNetworkMediationChainEnabled("banner", adSize.getAdRequestValue(), chainList.get(adapterIndex)))) {
					adapterIndex += 1;
				}
				if (adapterIndex < adapters.size()) {
					handleAdTrackParamsCleanup(adapterIndex);
					
					adapters.get(adapterIndex).loadBannerAd(this, MiddleMediationAdView.this, adSize, displayBlock, contentItem, false, AdPosition.INLINE, false);
				}
				else {
					MiddleMediationAdView.this.onAdFailed(false);
				}
			}
			
			@Override
			public void onAdFailed(Map<String, String> debugParams) {
				// Empty or null debug maps leave any earlier stored parameters in place.
				if (debugParams != null && !debugParams.isEmpty()) {
					adTrackParams = debugParams;
				}
				onAdFailed();
			}
		};
		
		if (qaPreviewRequestIndex != -1) {
			handleAdTrackParamsCleanup(qaPreviewRequestIndex);
			adapters.get(qaPreviewRequestIndex).loadBannerAd(adapterListener, this, adSize, displayBlock, contentItem, false, AdPosition.INLINE, false);
		}
	}
}
