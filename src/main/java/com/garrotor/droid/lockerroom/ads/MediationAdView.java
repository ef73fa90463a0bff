/*
 * Hosts one banner ad at a time, filled through a mediation chain of ad networks read from user
 * preferences. At construction the chain string becomes parallel lists of adapters and network
 * names. loadBannerAd checks whether an ad may be shown, then asks the first network that QA
 * preview enables; the anonymous listener moves down the chain on each failure until an adapter
 * delivers a view or the chain runs out. A loaded view replaces the previous children and is
 * tracked with its network name; a Verve view is also linked to the scrolling container and kept
 * for closing expanded ads. onResume, onPause and onDestroy forward lifecycle calls to the child
 * ad views and adapters.
 */
package com.garrotor.droid.lockerroom.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.ads.BaseAdView;
import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.CloseExpandedListener;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.JsObject;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.AdConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A RelativeLayout so the loaded ad view can be added as a child that fills the width; all
 * mediation state is per instance.
 */
public class MediationAdView extends RelativeLayout {

    /**
     * Placement type passed to every QA preview check for banners, whatever the size.
     */
    private static final String BANNER_TYPE = "banner";

    /**
     * Network names in the same order as adapters. Both lists are appended together in
     * addAdapters, so an index valid for one is valid for the other. Names are stored as the
     * lowercase MediationNetwork constants, whatever case the preference used.
     */
    protected List<String> chainList;
    /**
     * One adapter per accepted chain entry; a network listed twice gets two adapters and is tried
     * twice.
     */
    protected List<MediationBannerAdAdapter> adapters;
    /**
     * Value of the ad_track_URL preference, possibly null, passed to every trackAdRequest call.
     */
    protected String trackURL;
    protected EventLogger eventLogger;
    /**
     * Chosen once in configureAdSize and used for every request and every QA preview check.
     */
    protected AdSize adSize;
    /**
     * Held weakly, so getListingAdConfig may return null once the config is collected.
     */
    private WeakReference<AdConfig> adConfigRef;
    /**
     * Extra tracking parameters reported by a failing network; they are sent with the next
     * tracking call, and they are cleared after a success is tracked and before any Verve request.
     */
    protected Map<String, String> adTrackParams;
    /**
     * Last loaded Verve view, used by closeExpandedAd; weak so the view can be collected after it
     * is removed.
     */
    private WeakReference<CloseExpandedListener> closeListener;
    /**
     * Scrolling container given to loadBannerAd; a later call that passes null keeps the earlier
     * one.
     */
    protected WeakReference<View> viewWeakReference;
    /**
     * True while an adapter request is in flight; set before each adapter call and reset on
     * success, on chain exhaustion or in onDestroy.
     */
    private boolean loading;

    public MediationAdView(Context context) {
        super(context);
        // Without attributes, configureAdSize falls back to the device default banner size.
        init(null, null);
    }

    public MediationAdView(Context context, @Nullable AdConfig adConfig) {
        super(context);
        // Only this constructor supplies an AdConfig; the others store a weak reference to null.
        init(null, adConfig);
    }

    public MediationAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, null);
    }

    public MediationAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, null);
    }

    /**
     * Order matters: the logger and both lists must exist before configureMediationChain fills
     * them, and adSize is set before any request uses it.
     */
    protected void init(AttributeSet attrs, @Nullable AdConfig adConfig) {
        this.adConfigRef = new WeakReference<>(adConfig);
        eventLogger = VerveApplication.getInstance().getEventLogger();
        adapters = new ArrayList<MediationBannerAdAdapter>();
        chainList = new ArrayList<String>();
        UserPreferences userPreferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
        // Read once; a later change to the preference does not reach this view.
        trackURL = userPreferences.getValue("ad_track_URL", null);
        eventLogger.logDebugConfig("MediationAdView-init", "ad_track_URL: " + trackURL);
        configureAdSize(attrs);
        configureMediationChain(userPreferences);
    }

    protected String[] createMediationChain(final UserPreferences userPreferences) {
        // Splits on commas with any surrounding whitespace, so "verve , dfp" gives ["verve",
        // "dfp"]; an empty preference yields a single empty entry, which addAdapters ignores.
        String[] mediationChain = userPreferences.getValue("ad_mediation_chain", "").split("\\s*,\\s*");
        // When VerveAdUtils finds no Verve entry, the chain is replaced by whatever
        // getMediationChainIfVerveMissing returns.
        if (!VerveAdUtils.isVerveAdInChain(mediationChain)) {
            mediationChain = VerveAdUtils.getMediationChainIfVerveMissing(mediationChain);
        }
        return mediationChain;
    }

    private void configureMediationChain(UserPreferences userPreferences) {
        String[] mediationChain = createMediationChain(userPreferences);
        eventLogger.logDebugConfig("MediationAdView-init", "ad_mediation_chain: " + Arrays.toString(mediationChain));
        addAdapters(mediationChain, userPreferences);
    }

    /**
     * Picks the banner size from the attribute at index 2 of the AdView styleable when it is a
     * valid AdSize ordinal; otherwise it uses TABLET_BANNER on tablets and BANNER elsewhere.
     */
    protected void configureAdSize(final AttributeSet attrs) {
        // Get the view size
        int adSizeId = -1;
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.AdView);
            // A missing attribute gives -1, which the range check below turns into the default.
            adSizeId = array.getInt(2, -1);
            array.recycle();
        }
        // Example: a value of 2 selects AdSize.values()[2]; a value equal to the number of sizes
        // or larger falls back just as -1 does.
        if (adSizeId < 0 || adSizeId >= AdSize.values().length) {
            adSize = VerveUtils.isTablet() ? AdSize.TABLET_BANNER : AdSize.BANNER;
        } else {
            adSize = AdSize.values()[adSizeId];
        }
    }

    /**
     * Builds adapters in chain order. Names are matched ignoring case, and unknown names,
     * including an empty entry, are skipped without a log.
     */
    void addAdapters(final String[] mediationChain, final UserPreferences userPreferences) {
        for (String network : mediationChain) {
            if (MediationNetwork.VERVE.equalsIgnoreCase(network)) {
                adapters.add(createVerveAdapter());
                chainList.add(MediationNetwork.VERVE);
            } else if (MediationNetwork.DFP.equalsIgnoreCase(network)) {
                // The DFP account comes from VerveUtils first, and from the gad_account preference
                // only when that value is null or empty.
                String dfpAccount = VerveUtils.getDfpAccount();
                if (TextUtils.isEmpty(dfpAccount)) {
                    dfpAccount = userPreferences.getValue("gad_account", null);
                }
                // A DFP entry without any account is left out of both lists, so chainList can be
                // shorter than the configured chain.
                if (dfpAccount != null) {
                    eventLogger.logDebugConfig("MediationAdView-init", "dfp account id: " + dfpAccount);
                    adapters.add(new DfpGoogleBannerAdAdapter(dfpAccount));
                    chainList.add(MediationNetwork.DFP);
                } else {
                    eventLogger.logWarningConfig("MediationAdView-init", "[Google DFP ads] Account ID not set.");
                }
            } else if (MediationNetwork.ADX.equalsIgnoreCase(network)) {
                String adxAccount = VerveUtils.getAdxAccount();
                // Unlike DFP, only a null ADX account is rejected; an empty one is still accepted.
                if (adxAccount != null) {
                    eventLogger.logDebugConfig("MediationAdView-init", "adx account id: " + adxAccount);
                    adapters.add(new AdxGoogleBannerAdAdapter(adxAccount));
                    chainList.add(MediationNetwork.ADX);
                } else {
                    eventLogger.logWarningConfig("MediationAdView-init", "[Google ADX ads] Account ID not set.");
                }
            }
        }
    }

    /**
     * Protected so a subclass can supply a different Verve adapter; addAdapters calls it once per
     * verve entry.
     */
    protected VerveBannerAdAdapter createVerveAdapter() {
        return new VerveBannerAdAdapter();
    }

    /**
     * Resumes each child that is a Verve AdView or a Google BaseAdView and leaves other children
     * alone; the AdView test comes first, so a child matching both is treated as Verve.
     */
    public void onResume() {
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child instanceof AdView) {
                eventLogger.logDebugAds("MediationAdView-onResume", "[Verve ads] resume view. AdView@: " + child.hashCode());
                ((AdView) child).resume();
            } else if (child instanceof BaseAdView) {
                eventLogger.logDebugAds("MediationAdView-onResume", "[Google ads] resume view. AdView@: " + child.hashCode());
                ((BaseAdView) child).resume();
            }
        }
    }

    /**
     * Mirrors onResume, pausing the same two kinds of child.
     */
    public void onPause() {
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child instanceof AdView) {
                eventLogger.logDebugAds("MediationAdView-onPause", "[Verve ads] pause view. AdView@: " + child.hashCode());
                ((AdView) child).pause();
            } else if (child instanceof BaseAdView) {
                eventLogger.logDebugAds("MediationAdView-onPause", "[Google ads] pause view. AdView@: " + child.hashCode());
                ((BaseAdView) child).pause();
            }
        }
    }

    /**
     * Marks loading as finished, then removes the child views, destroys the Google ones and
     * destroys every adapter.
     */
    public void onDestroy() {
        loading = false;
        destroyAdapters();
    }

    /**
     * Asks each adapter to clear its state without destroying it; clear runs this before every
     * removal of views.
     */
    public void clearAdapters() {
        for (int i = 0; i < adapters.size(); i++) {
            adapters.get(i).clearAdapter();
        }
    }

    /**
     * Clears the adapters first, then removes the children; isDestroy decides whether removed
     * Google views are also destroyed.
     */
    public void clear(boolean isDestroy) {
        Logger.logWarning("Clear - callDestroy: " + isDestroy);
        clearAdapters();
        removeAdViews(isDestroy);
    }

    /**
     * Views are removed and BaseAdView children get destroy() before any adapter is destroyed.
     */
    private void destroyAdapters() {
        clear(true);
        for (int i = 0; i < adapters.size(); i++) {
            adapters.get(i).destroyAdapter();
        }
    }

    /**
     * Walks the children from last to first, so removing one does not shift the indexes still to
     * visit.
     */
    private void removeAdViews(boolean isDestroy) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            removeView(childView);

            if (childView instanceof AdView) {
                // Verve ad views are only removed
            } else if (childView instanceof BaseAdView && isDestroy) {
                ((BaseAdView) childView).destroy();
                eventLogger.logDebugAds("MediationAdView-clear", "[Google ads] clearAdapter view. AdView@: " + childView.hashCode());
            }
        }
    }

    /**
     * Overload with isListingScreen and showOldAdIfEmpty both false.
     */
    public void loadBannerAd(final DisplayBlock displayBlock, final ContentItem contentItem, View view) {
        loadBannerAd(displayBlock, contentItem, false, false, view);
    }

    /**
     * Runs the gates in order and requests an ad only when all pass: a non-empty adapter list; no
     * match by VerveAdUtils.checkAdCelAnnotate for bannerdisplay and vervebannernone; the item not
     * being a web item unless the annotation allows banners on web items; and, for TABLET_BANNER,
     * a screen at least as wide as the banner. A skipped request leaves the children as they are
     * and fires no callback.
     */
    public void loadBannerAd(final DisplayBlock displayBlock, final ContentItem contentItem, final boolean isListingScreen,
                             final boolean showOldAdIfEmpty, View view) {
        if (view != null) {
            viewWeakReference = new WeakReference<>(view);
        }
        // check for empty mediation chain
        if (adapters.size() == 0) {
            eventLogger.logWarningConfig("MediationAdView-loadBannerAd", "NO ADS - ad network adapters are not configured");

        } else {
            // A null content item skips the annotation check and the web item check.
            JsObject adCelAnnotate = (contentItem == null) ? null : contentItem.getAdCelAnnotateObject();

            // check if No Ad
            if (adCelAnnotate != null && VerveAdUtils.checkAdCelAnnotate(adCelAnnotate, "bannerdisplay", "vervebannernone")) {
                eventLogger.logDebugConfig("MediationAdView-loadBannerAd", "adCelAnnotate-bannerdisplay-vervebannernone-NO ADS!!!");

            } else {
                // check if Banner Ad is supported for the content type
                boolean showBannerOnWebItem = VerveAdUtils.showBannerOnWebItem(adCelAnnotate);
                if (contentItem != null && contentItem.isWeb() && !showBannerOnWebItem) {
                    eventLogger.logDebugConfig("MediationAdView-loadBannerAd", "NO ADS - article is link item");

                } else {
                    // check tablet width
                    int screenWidth = VerveUtils.getScreenWidth(((Activity) getContext()));
                    // The screen width comes from casting getContext() to Activity, so this view
                    // must be created with an Activity context. On a tablet narrower than the
                    // tablet banner in pixels nothing is requested; the phone BANNER is never
                    // width-checked.
                    if (adSize == AdSize.TABLET_BANNER &&
                            screenWidth < AdSize.TABLET_BANNER.getWidthInPixels(getContext())) {
                        eventLogger.logDebugAds("MediationAdView-loadBannerAd", "NO ADS - tablet is not wide enough to show 728x90 ad");
                    } else {

                        // Prepare ad request callback
                        final int requestIndex = getQAPreviewRequestIndex();
                        // The listener keeps its own cursor into the chain, starting at the first
                        // enabled network, so each loadBannerAd call walks the chain apart from
                        // earlier calls.
                        MediationBannerAdListener mediationBannerAdListener = new MediationBannerAdListener() {

                            private int index = requestIndex;

                            @Override
                            public void onAdLoaded(final View adView) {
                                // index still points at the adapter that succeeded, so tracking
                                // reports that network.
                                String network = getAdNetworkName(index);
                                VerveAdUtils.trackAdRequest(trackURL, displayBlock, contentItem, isListingScreen, AdPosition.BOTTOM,
                                        adSize, adTrackParams, network);
                                // Parameters left by failed networks are sent once with this
                                // success and then discarded.
                                adTrackParams = null;

                                // Only INVISIBLE is undone; a GONE view stays gone even though it
                                // receives the ad.
                                if (MediationAdView.this.getVisibility() == INVISIBLE) {
                                    MediationAdView.this.setVisibility(VISIBLE);
                                }
                                MediationAdView.this.onAdLoaded(adView);
                                loading = false;
                            }

                            // Advances past the failed network and past any later one that QA
                            // preview disables. Example: for chain [verve, dfp, adx] with dfp
                            // disabled and verve failing, index moves from 0 past 1 to 2 and adx
                            // is requested.
                            @Override
                            public void onAdFailed() {
                                final int mediationChainSize = chainList.size();

                                // select next ad network in the chain
                                index++;
                                while (index < mediationChainSize) {
                                    if (VerveUtils.isQAPreviewAdNetworkMediationChainEnabled(BANNER_TYPE, adSize.getAdRequestValue(), chainList.get(index))) {
                                        break;
                                    }
                                    index++;
                                }
                                // adapters and chainList have the same size, so this bound agrees
                                // with the loop above.
                                if (index < adapters.size()) {
                                    handleAdTrackParamsCleanup(index);
                                    loading = true;
                                    adapters.get(index).loadBannerAd(this, MediationAdView.this, adSize, displayBlock, contentItem,
                                            isListingScreen, AdPosition.BOTTOM, showOldAdIfEmpty);
                                } else {
                                    // Chain exhausted: the no-fill is tracked for the chain, and
                                    // the old ad is kept or removed per showOldAdIfEmpty.
                                    VerveAdUtils.trackAdRequest(trackURL, displayBlock, contentItem, isListingScreen, AdPosition.BOTTOM,
                                            adSize, adTrackParams, MediationNetwork.NO_FILL);
                                    MediationAdView.this.onAdFailed(showOldAdIfEmpty);
                                    loading = false;
                                }
                            }

                            // Keeps a non-empty map from the failing network for the next tracking
                            // call, while null or empty leaves earlier params in place; it then
                            // proceeds as a plain failure.
                            @Override
                            public void onAdFailed(Map<String, String> adTrackMap) {
                                if (adTrackMap != null && !adTrackMap.isEmpty()) {
                                    adTrackParams = adTrackMap;
                                }
                                this.onAdFailed();
                            }
                        };

                        // request ad from the first enabled ad network
                        if (requestIndex != -1) {
                            // Reached only when some network is enabled; with requestIndex -1 no
                            // adapter is called, loading stays unchanged and the listener never
                            // fires.
                            handleAdTrackParamsCleanup(requestIndex);
                            loading = true;
                            adapters.get(requestIndex).loadBannerAd(mediationBannerAdListener, MediationAdView.this, adSize, displayBlock, contentItem,
                                    isListingScreen, AdPosition.BOTTOM, showOldAdIfEmpty);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the ad track params when the network at the given index is verve.
     */
    protected void handleAdTrackParamsCleanup(int index) {
        // The case-sensitive equals works because chainList holds the canonical constant.
        if (MediationNetwork.VERVE.equals(chainList.get(index))) {
            this.adTrackParams = null;
        }
    }

    /**
     * Returns the first chain index whose network QA preview enables for banners at this size, or
     * -1 when none is enabled or the chain is empty; the failure path applies the same test to
     * later entries.
     */
    protected int getQAPreviewRequestIndex() {
        int size = chainList.size();
        int retval = -1;
        for (int i = 0; i < size; i++) {
            String adNetwork = chainList.get(i);
            if (VerveUtils.isQAPreviewAdNetworkMediationChainEnabled(BANNER_TYPE, adSize.getAdRequestValue(), adNetwork)) {
                retval = i;
                break;
            }
        }
        return retval;
    }

    protected void onAdLoaded(final View adView) {
        // Runs before addView so the new view survives the removal; when the new ad is a BaseAdView,
        // old BaseAdView children are removed without destroy().
        clear(!(adView instanceof BaseAdView));
        // add ad to this view
        addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only a Verve AdView gets the close listener and the container link; the cast requires
        // AdView to implement CloseExpandedListener.
        if (adView instanceof AdView) {
            // save the ad view for closing it when user closed expanded ad
            closeListener = new WeakReference<CloseExpandedListener>((CloseExpandedListener) adView);
            // The container is matched against four scrolling types in turn; any other type, or a
            // collected container, leaves the ad without a linked container.
            if (viewWeakReference != null && viewWeakReference.get() != null) {
                if (viewWeakReference.get() instanceof ScrollView) {
                    ((AdView) adView).setViewInteraction((ScrollView) viewWeakReference.get());
                } else if (viewWeakReference.get() instanceof RecyclerView) {
                    ((AdView) adView).setViewInteraction((RecyclerView) viewWeakReference.get());
                } else if (viewWeakReference.get() instanceof ListView) {
                    ((AdView) adView).setViewInteraction((ListView) viewWeakReference.get());
                } else if (viewWeakReference.get() instanceof WebView) {
                    ((AdView) adView).setViewInteraction((WebView) viewWeakReference.get());
                }
            }
        }
    }

    protected void onAdFailed(boolean showOldAdIfEmpty) {
        // remove ad from this view unless the old ad should stay
        if (!showOldAdIfEmpty) {
            // Passing true also destroys the removed Google views.
            clear(true);
        }
    }

    /**
     * Maps the adapter class at index to its network name and returns an empty string for any
     * other adapter class; index must be within adapters.
     */
    private String getAdNetworkName(int index) {
        String network = "";
        if (adapters != null && !adapters.isEmpty()) {
            if (adapters.get(index) instanceof VerveBannerAdAdapter ||
                    adapters.get(index) instanceof VerveInterstitialAdAdapter) {
                network = MediationNetwork.VERVE;
            } else if (adapters.get(index) instanceof AdxGoogleBannerAdAdapter ||
                    adapters.get(index) instanceof AdxGoogleInterstitialAdAdapter) {
                network = MediationNetwork.ADX;
            } else if (adapters.get(index) instanceof DfpGoogleBannerAdAdapter ||
                    adapters.get(index) instanceof DfpGoogleInterstitialAdAdapter) {
                network = MediationNetwork.DFP;
            }
        }
        return network;
    }

    /**
     * Does nothing if no Verve ad has loaded or its view has been collected.
     */
    public void closeExpandedAd() {
        if (closeListener != null && closeListener.get() != null) {
            closeListener.get().closeExpandedAd();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    @Nullable
    AdConfig getListingAdConfig() {
        // Null when the view was built without an AdConfig or after the config has been collected.
        return (adConfigRef != null && adConfigRef.get() != null) ? adConfigRef.get() : null;
    }

    /**
     * Only AdView children follow this view's visibility; BaseAdView children keep their own.
     */
    @Override
    public void setVisibility(final int visibility) {
        // Applied to this layout first, then copied to the Verve children.
        super.setVisibility(visibility);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof AdView) {
                child.setVisibility(visibility);
            }
        }
    }

}
