/*
 * A MediationAdView for list rows. It builds the mediation chain and ad size from the listing
 * AdConfig and creates its own adapter in listing mode without automatic lifecycle handling. It
 * reports each load outcome to an optional ListAdLoadedListener before the base handling runs. It
 * also keeps a loaded flag and an on-screen flag for its owner.
 */
package com.garrotor.droid.lockerroom.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.garrotor.advert.AdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.AdConfig;

/**
 * MediationAdView variation to provide listing support. Unless mediation is enabled in the
 * listing ad config, only VerveBannerAdAdapter is used in listing ads.
 *
 */
public class ListMediationAdView extends MediationAdView {

	/**
	 * Cleared by clearAdapters, so the owner must set it again after clearing.
	 */
	private ListAdLoadedListener listAdLoadedListener;
	/**
	 * Only stored here; the owner sets and reads it.
	 */
	private boolean visibleOnScreen;
	/**
	 * Set on the first successful load; nothing here sets it back to false.
	 */
	private boolean loaded;

	public ListMediationAdView(Context context) {
		super(context);
	}

	public ListMediationAdView(Context context, @Nullable AdConfig listAdConfig) {
		super(context, listAdConfig);
	}

	@Override
	protected String[] createMediationChain(UserPreferences userPreferences) {
		AdConfig listAdConfig = getListingAdConfig();
		if (listAdConfig == null || !listAdConfig.mediation) {
			return new String[] { "verve" };
		} else {
			return super.createMediationChain(userPreferences);
		}
	}

	@Override
	protected void configureAdSize(AttributeSet attributeSet) {
		AdConfig listAdConfig = getListingAdConfig();
		// A missing config or config size gives MEDIUM_RECTANGLE; the attribute set is not read.
		adSize = (listAdConfig != null && listAdConfig.adSize != null) ? listAdConfig.adSize
				: AdSize.MEDIUM_RECTANGLE;
	}

	public void setListAdListener(ListAdLoadedListener listAdListener) {
		this.listAdLoadedListener = listAdListener;
	}

	@Override
	public void clearAdapters() {
		// The row listener is dropped before the base class clears its adapters.
		this.listAdLoadedListener = null;
		super.clearAdapters();
	}

	@Override
	protected void onAdLoaded(View view) {
		this.loaded = true;
		if (this.listAdLoadedListener != null) {
			this.listAdLoadedListener.onAdLoaded();
		}
		// The argument to clear is true unless the loaded view is a Google AdView. The -1 width
		// and height are MATCH_PARENT.
		clear(!(view instanceof AdView));
		addView(view, -1, -1);
	}

	@Override
	protected void onAdFailed(boolean fromTimeout) {
		if (this.listAdLoadedListener != null) {
			this.listAdLoadedListener.onAdFailed();
		}
		super.onAdFailed(fromTimeout);
	}

	@Override
	protected VerveBannerAdAdapter createVerveAdapter() {
		// A new adapter is created on each call.
		VerveBannerAdAdapter verveAdapter = new VerveBannerAdAdapter();
		verveAdapter.setListingMode(true);
		verveAdapter.setAutoLifecycleHandling(false);
		return verveAdapter;
	}

	@Override
	public void loadBannerAd(DisplayBlock displayBlock, ContentItem contentItem, View timelineView) {
		super.loadBannerAd(displayBlock, contentItem, timelineView);
	}

	@Override
	public void loadBannerAd(DisplayBlock displayBlock, ContentItem contentItem, boolean retain,
			boolean refresh, View timelineView) {
		super.loadBannerAd(displayBlock, contentItem, retain, refresh, timelineView);
	}

	public boolean isVisibleOnScreen() {
		return visibleOnScreen;
	}

	public void setVisibleOnScreen(boolean visibleOnScreen) {
		this.visibleOnScreen = visibleOnScreen;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public interface ListAdLoadedListener {

		void onAdLoaded();

		void onAdFailed();
	}
}
