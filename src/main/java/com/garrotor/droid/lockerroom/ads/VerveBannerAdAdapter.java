/*
 * Builds a banner ad view for a content display block, requests an ad into it and reports the
 * outcome to a mediation listener. Each load creates a new pending AdView and configures it from
 * the adapter fields. It then builds an AdRequest from the display block, the content item and the
 * stored settings, and sends it either through InvokeHelper (admin or preview users) or directly.
 * The inner listener promotes the pending view to the loaded view on success, destroying the
 * previous loaded view, or destroys the pending view on error or no fill. The setters only affect
 * views created by later loads, because their values are read when a view is created.
 */
package com.garrotor.droid.lockerroom.ads;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdRequestNewBoundsCallback;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Category;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.InvokeHelper;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Verve banner ad
 */
public class VerveBannerAdAdapter implements MediationBannerAdAdapter {
    /**
     * View last handed to the listener through onAdLoaded; it is replaced only when a later
     * request succeeds.
     */
    AdView loadedView;

    /**
     * View whose request is in flight; it is set to null once it is promoted to loadedView or
     * destroyed.
     */
    AdView pendingView;

    /**
     * Read only when loadBannerAd creates a view, so changing it does not touch existing views.
     */
    private boolean autoLifecycleHandling = true;

    /**
     * Also decides whether clearView calls destroyOnListingMode.
     */
    private boolean listingMode;

    private AdRequestNewBoundsCallback boundsCallback;

    @Override
    public void loadBannerAd(final MediationBannerAdListener listener, MediationAdView container,
            final AdSize adSize, final DisplayBlock displayBlock, final ContentItem contentItem,
            boolean listingScreen, AdPosition position, boolean showOldAdOnFail) {
        // Any request still in flight is abandoned first, with its callbacks detached, so at most
        // one pending view exists at a time.
        destroyPendingView();
        pendingView = new AdView(container.getContext());
        pendingView.setListingMode(listingMode);
        pendingView.setAutoLifecycleHandling(autoLifecycleHandling);
        pendingView.setVerveAdApi(VerveApplication.getInstance().getCAPI().getAdApi());

        final EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();

        eventLogger.logDebugAds("VerveBannerAdAdapter-loadBannerAd", "[Verve ads] create view. AdView@: " + pendingView.hashCode());
        // These callbacks read the pendingView field when they run rather than capturing the view
        // made above, so they act on whichever view is pending at that moment.
        final AdListener adListener = new AdListener() {
            @Override
            public void onAdError(AdError error) {
                eventLogger.logWarningAds("VerveBannerAdAdapter-loadBannerAd-onAdError",
                                 "[Verve ads] Could not load ad because of: " + error +
                                 ", AdView@: " + (pendingView != null ? pendingView.hashCode() : null));

                listener.onAdFailed(error.getAdTrackParams());

                destroyPendingView();
            }

            @Override
            public void onAdLoaded(AdResponse response) {
                eventLogger.logDebugAds("VerveBannerAdAdapter-loadBannerAd-onAdLoaded","[Verve ads] Ad loaded successfully. Empty: " +
                        response.isEmpty() + ", AdView@: " + (pendingView != null ? pendingView.hashCode() : null));
                
                // The pending view may already have been destroyed by destroyAdapter or a newer
                // load; in that case nothing is promoted and the mediation listener is not told.
                if (pendingView != null) {
                    // The old loaded view loses its callbacks and is destroyed before the new view
                    // takes its place.
                    destroyLoadedView();
                    
                    loadedView = pendingView;
                    pendingView = null;

                    loadedView.setAdClickedListener(new AdClickedListener() {
                        // Starts at 0, so the first click always passes because now minus 0 is far
                        // above 600.
                        private long lastClickTime = 0;

                        @Override
                        public boolean onAdClicked(Ad ad, Uri uri) {
                            // Compare the current time (in millis) with the last time the ad was clicked.
                            // A click 600 millis or less after the previous one is consumed.
                            long now = System.currentTimeMillis();
                            // lastClickTime moves only on clicks that pass. With clicks at 1000,
                            // 1500 and 1700 ms, the click at 1500 is consumed (500 ≤ 600) and the
                            // click at 1700 passes (700 > 600).
                            if (now - lastClickTime <= 600) {
                                // Nothing to do, consume the click
                                return true;
                            } else {
                                lastClickTime = now;
                                eventLogger.logDebugAds("VerveBannerAdAdapter-loadBannerAd-onAdClicked","[Verve ads] Banner ad clicked. AdView@: " +
                                        (loadedView != null ? loadedView.hashCode() : null));
                                // Continue with normal handling
                                return false;
                            }
                        }
                    });

                    listener.onAdLoaded(loadedView);
                }
            }

            @Override
            public void onNoAdReturned(AdResponse response) {
                eventLogger.logDebugAds("VerveBannerAdAdapter-loadBannerAd-onNoAdReturned", "[Verve ads] No Ad was returned. AdView@: " +
                        (pendingView != null ? pendingView.hashCode() : null));

                listener.onAdFailed(response.getAdTrackParams());

                destroyPendingView();
            }

            @Override
            public void onAdPageFinished() {
                // Only logs; the ad state is not changed here.
                if (pendingView != null) {
                    eventLogger.logDebugAds("VerveBannerAdAdapter-loadBannerAd-onNoAdReturned",
                            "[Verve ads] Ad Page Finished. AdView@: " + pendingView.hashCode());
                } else if (loadedView != null) {
                    eventLogger.logDebugAds("VerveBannerAdAdapter-loadBannerAd-onNoAdReturned",
                                            "[Verve ads] Ad Page Finished. AdView@: " + loadedView.hashCode());
                }
            }
        };
        pendingView.setAdListener(adListener);

        StringBuilder builder = new StringBuilder("adSize: ").append(adSize.name());
        pendingView.setAdSize(adSize);
        // Only a medium rectangle is scaled up to fill its container.
        if (adSize == AdSize.MEDIUM_RECTANGLE) {
            // Layout params are null until the container is added to a parent; then no scale-up is
            // set.
            if (container.getLayoutParams() != null) {
                int expectedSize = AdSize.MEDIUM_RECTANGLE.getWidthInPixels(pendingView.getContext());
                // Container width as a percentage of the native width, using integer division: a
                // 450 px container over a 300 px rectangle gives 150.
                int scaleUpPercent = container.getLayoutParams().width * 100 / expectedSize;
                pendingView.setInitialScaleUp(scaleUpPercent);
                builder.append(", scaleUpPercent: ").append(scaleUpPercent);
            } else {
                eventLogger.logDebugAds("VerveBannerAdAdapter-loadBannerAd-loadBannerAd", "Cannot scaleUp, container not yet added to parent!");
            }
        }
        pendingView.setAdResizeCallback(boundsCallback);

        AdRequest adRequest = new AdRequest();
        
        adRequest.setDisplayBlockId(displayBlock.getId());
        adRequest.setPartnerModuleId(String.valueOf(displayBlock.getPartnerModuleId()));
        adRequest.setPosition(position);
        builder.append(", displayBlockId: ").append(displayBlock.getId())
                .append(", partnerModuleId: ").append(displayBlock.getPartnerModuleId())
                .append(", bannerPosition: ").append(position)
                .append(", listingScreen: ").append(listingScreen);

        // Listing screens target two categories, the block's own plus INDEX_PAGE; other screens
        // target only the block's category.
        if (listingScreen) {
            List<Category> categories = new ArrayList<>(2);
            categories.add(Category.valueOf(displayBlock.getAdCategoryId()));
            categories.add(Category.INDEX_PAGE);
            adRequest.setCategories(categories);
        } else {
            adRequest.setCategory(Category.valueOf(displayBlock.getAdCategoryId()));
        }

        // A null content item passes null on to extractRequestParams.
        adRequest.setExtraInfoParams(VerveAdUtils.extractRequestParams(contentItem == null ? null
                : contentItem.getAdCelAnnotateObject()));

        int locationMode = SettingsManager.getInstance().getLocationMode();
        builder.append(", locationMode: ").append(locationMode);

        // Only location mode 1 sends the last stored postal code.
        if (locationMode == 1) {
            adRequest.setPostal(SettingsManager.getInstance().getLastPostal());
            builder.append(", postal: ").append(SettingsManager.getInstance().getLastPostal());
        }

        boolean showFeedback = false;
        // For admins, a stored admin location is set on the request, and the provider feedback
        // flag is read from settings.
        if (SettingsManager.getInstance().isAdmin()) {
            builder.append(", admin: true");

            // Override the location with the admin location
            Location adminLocation = SettingsManager.getInstance().getAdminAdLocation();
            if (adminLocation != null) {
                adRequest.setLocation(adminLocation);
            }

            // Check if we should show the ad provider feedback if any
            showFeedback = SettingsManager.getInstance().getAdminAdFeedback();
            builder.append(", admin locaiton: ").append(adminLocation != null ? adminLocation.toString() : adminLocation)
                    .append(", showFeddback: ").append(showFeedback);
        }
        final boolean showProviderFeedback = showFeedback;

        Context context = pendingView.getContext();
        String deepLinkSchema = context.getString(R.string.deep_link_schema);
        String adUnit = "banner";

        // The size value comes from the view's ad size, so setAdSize above must run first.
        VerveAdUtils.handlePreviewParameters(pendingView, adRequest, deepLinkSchema, adUnit,
                pendingView.getAdSize().getAdRequestValue());

        eventLogger.logDebugAds("VerveBannerAdAdapter-loadBannerAd", builder.toString());

        // Admins and preview users go through InvokeHelper with the feedback flag. Any exception
        // there is reported as a failure without tracking params, and the pending view is
        // destroyed. Otherwise the plain request's result arrives later through adListener.
        boolean invokeRequest =
                SettingsManager.getInstance().isAdmin() || SettingsManager.getInstance().isAdPreviewEnabled();
        if (invokeRequest) {
            try {
                InvokeHelper.requestAd(pendingView, adRequest, showProviderFeedback, true);
            } catch (Exception e) {
                eventLogger.logWarningAds("VerveBannerAdAdapter-loadBannerAd-onNoAdReturned",
                                 "[Verve ads] Ad contains errors. AdView@: " + pendingView.hashCode() +
                                 ", exception: " + e.getMessage());
                listener.onAdFailed();
                destroyPendingView();
            }
        } else {
            pendingView.requestAd(adRequest);
        }
    }

    @Override
    public void clearAdapter() {
        // Only detaches callbacks from the pending view; neither view is destroyed, and
        // pendingView still holds its reference.
        clearPendingView();
    }

    /**
     * Removes every callback so the view can no longer reach this adapter or the mediation
     * listener; in listing mode it also calls destroyOnListingMode.
     */
    private void clearView(AdView view) {
        if (view != null) {
            if (listingMode) {
                view.destroyOnListingMode();
            }
            
            view.setAdClickedListener(null);
            view.setAdListener(null);
            view.setAdResizeCallback(null);
        }
    }

    private void clearPendingView() {
        clearView(pendingView);
    }

    private void clearLoadedView() {
        clearView(loadedView);
    }
    
    @Override
    public void destroyAdapter() {
        destroyPendingView();
        destroyLoadedView();
    }

    /**
     * Nulling the field makes a late onAdLoaded skip this view.
     */
    final void destroyPendingView() {
        clearPendingView();
        destroyView(pendingView);
        pendingView = null;
    }

    /**
     * The loadedView field is not reset here; in onAdLoaded it is overwritten right after this
     * call.
     */
    final void destroyLoadedView() {
        clearLoadedView();
        destroyView(loadedView);
    }

    private void destroyView(AdView view) {
        if (view != null) {
            view.destroy();
        }
    }

    /**
     * Does nothing until an ad has loaded.
     */
    public void closeExpandedAd() {
        if (loadedView != null) {
            loadedView.closeExpandedAd();
        }
    }

    public void setAutoLifecycleHandling(boolean autoHandling) {
        autoLifecycleHandling = autoHandling;
    }

    /**
     * Passed to each view created by later loads.
     */
    public void setBoundsCallback(AdRequestNewBoundsCallback boundsCallback) {
        this.boundsCallback = boundsCallback;
    }

    public void setListingMode(boolean listingMode) {
        this.listingMode = listingMode;
    }
}
