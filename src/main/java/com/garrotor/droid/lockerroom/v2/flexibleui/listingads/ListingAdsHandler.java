/*
 * Inserts ad placeholder items into a list of content items and manages the banner views behind
 * them. handleAdPositions computes the list indices for each duplicated AdConfig, stores them in
 * adPositionsByConfig and inserts prefix-titled placeholders; adItemPositions and
 * clickIndexPositions then let callers map list positions back to content indices. In break-flow
 * mode ads get their own full-width slots and start loading when attached; in flow they take
 * pattern cells and are inserted only once their view has loaded. handleAdPositions must run
 * before getPositionAdConfig or the attach methods, which read the map it sets.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.listingads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrotor.advert.AdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.ListMediationAdView;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListingAdsHandler {
    /**
     * Marks a ContentItem as an ad placeholder; createAdItem appends the ad size's request value,
     * and isListAdItem and both filters test titles for this prefix.
     */
    private static final String AD_ITEM_TITLE_PREFIX = "ListingAdItem_";
    private NotifyAdapterCallback adapterCallback;
    private boolean breakFlow;
    private ArrayList<AdConfig> adConfigs;
    private DisplayBlock displayBlock;

    /**
     * Ad list indices per config, in ascending order; replaced by each handleAdPositions call and
     * nulled by destroyAdViews.
     */
    private HashMap<AdConfig, ArrayDeque<Integer>> adPositionsByConfig;
    /**
     * Positions of in-flow ads whose view had already loaded during layout; null in break-flow
     * mode, where getClickItemIndex skips it.
     */
    private ArrayDeque<Integer> clickIndexPositions;
    /**
     * Every list index holding an inserted placeholder, without duplicates, rebuilt on each
     * handleAdPositions call.
     */
    private ArrayDeque<Integer> adItemPositions;

    public interface NotifyAdapterCallback {
        void notifyDataSetChanged();
    }

    public ListingAdsHandler(DisplayBlock displayBlockIn,
                             @NonNull NotifyAdapterCallback adapterCallbackIn) {
        this.displayBlock = displayBlockIn;
        breakFlow = VerveUtils.isListingAdsBreakFlow();
        if (!breakFlow) {
            clickIndexPositions = new ArrayDeque<>();
        }
        adItemPositions = new ArrayDeque<>();
        // Works on copies, so the ad views set on these configs belong to this handler and never
        // to the application-wide list.
        adConfigs = duplicateListingAdConfigs();
        adapterCallback = adapterCallbackIn;
    }

    private ArrayList<AdConfig> duplicateListingAdConfigs() {
        ArrayList<AdConfig> adConfigsSrc = VerveApplication.getInstance().getListingAdConfigs();
        if (adConfigsSrc != null) {
            ArrayList<AdConfig> adConfigs = new ArrayList<>();
            for (AdConfig adConfig : adConfigsSrc) {
                adConfigs.add(adConfig.duplicate());
            }
            return adConfigs;
        } else {
            return null;
        }
    }

    private ContentItem createAdItem(@NonNull AdSize adSize) {
        ContentItem contentItem = new ContentItem();
        contentItem.setTitle(AD_ITEM_TITLE_PREFIX + adSize.getAdRequestValue());
        return contentItem;
    }

    private void setAdPositionsByConfig(HashMap<AdConfig, ArrayDeque<Integer>> adPositionsByConfig) {
        this.adPositionsByConfig = adPositionsByConfig;
    }

    public boolean isListAdItem(ContentItem contentItem) {
        return contentItem != null
                && contentItem.getTitle() != null
                && contentItem.getTitle().startsWith(AD_ITEM_TITLE_PREFIX);
    }

    /**
     * Only knows the placeholders inserted by the most recent handleAdPositions call.
     */
    public boolean isListAdItem(int itemIndex) {
        return adItemPositions.contains(itemIndex);
    }

    public boolean isBreakFlow() {
        return breakFlow;
    }

    public void destroy() {
        // State is released only when the cached-list-content lookup returns null; otherwise
        // positions, ad views and the callback are kept.
        if (VerveApplication.getInstance().getCAPI().getCachedListContentOnOrientation() == null) {
            adItemPositions.clear();
            adItemPositions = null;

            if (clickIndexPositions != null) {
                clickIndexPositions.clear();
                clickIndexPositions = null;
            }

            destroyAdViews();
            adapterCallback = null;
        }
    }

    private void destroyAdViews() {
        if (adPositionsByConfig != null) {
            for (Map.Entry<AdConfig, ArrayDeque<Integer>> pair : adPositionsByConfig.entrySet()) {
                AdConfig adConfig = pair.getKey();
                ListMediationAdView adView = adConfig.getAdView();
                if (adView != null) {
                    adView.onDestroy();
                    // Clearing the reference makes a later attach build a new view instead of
                    // reusing the destroyed one.
                    adConfig.setAdView(null);
                }
            }
            adPositionsByConfig.clear();
            adPositionsByConfig = null;
        }
    }

    /**
     * Finds the entry whose key is the same object as adConfig and inserts one placeholder per
     * stored position, in ascending order; each insertion shifts later items, which the positions
     * already allow for.
     */
    private List<ContentItem> insertAdItems(AdConfig adConfig, List<ContentItem> items) {
        for (Map.Entry<AdConfig, ArrayDeque<Integer>> pair : adPositionsByConfig.entrySet()) {
            AdConfig adConfigI = pair.getKey();

            if (adConfig == adConfigI) {
                ArrayDeque<Integer> positions = pair.getValue();
                if (positions != null) {
                    for (Integer position : positions) {
                        // Positions at or past the end of the list are skipped, so no ad is ever
                        // appended after the last item.
                        if (position < items.size()) {
                            items.add(position, createAdItem(adConfigI.adSize));
                            if (!adItemPositions.contains(position)) {
                                adItemPositions.add(position);
                            }
                        }
                    }
                }
            }
        }

        return items;
    }

    @Nullable
    public AdConfig getPositionAdConfig(int position) {
        // Returns the first config whose positions contain the index; if two configs share an
        // index, HashMap iteration order decides which wins.
        for (Map.Entry<AdConfig, ArrayDeque<Integer>> pair : adPositionsByConfig.entrySet()) {
            ArrayDeque<Integer> adPositions = pair.getValue();

            if (adPositions != null && adPositions.contains(position)) {
                return pair.getKey();
            }
        }

        return null;
    }

    public boolean isFullSpan(int position) {
        //in case of break flow ListAds use the whole width
        return breakFlow && adItemPositions.contains(position);
    }

    /**
     * Only counts in break-flow mode. Example: ads at 1 and 5, position 6 gives 6 - 2 = 4, the
     * content index of that item.
     */
    public int getFlowIndex(int position) {
        int adCounter = 0;
        if (breakFlow) {
            for (Integer adPosition : adItemPositions) {
                if (adPosition < position) {
                    ++adCounter;
                }
            }
        }
        return position - adCounter;
    }

    /**
     * In flow, loaded ads before the position are subtracted. Example: clickIndexPositions {2},
     * position 5 gives 5 - 1 = 4.
     */
    public int getClickItemIndex(int position) {
        int flowIndex = getFlowIndex(position);
        int clicksAdCounter = 0;
        if (!breakFlow) {
            for (Integer adPosition : clickIndexPositions) {
                if (adPosition < position) {
                    --clicksAdCounter;
                }
            }
        }
        return flowIndex + clicksAdCounter;
    }

    public int getAdditionalItemsCount() {
        // Only break-flow ads add slots to the item count; in-flow ads occupy cells within the
        // list.
        return breakFlow ? adItemPositions.size() : 0;
    }

    /**
     * Drops null items and placeholders; items with a null title are kept. itemsWithoutAdItems
     * does the same without an instance.
     */
    public List<ContentItem> filterOutAdItems(List<ContentItem> rssItems) {
        List<ContentItem> filteredItems = new ArrayList<>();
        for (ContentItem contentItem : rssItems) {
            if (contentItem != null &&
                    (contentItem.getTitle() == null ||
                            !contentItem.getTitle().startsWith(AD_ITEM_TITLE_PREFIX))) {
                filteredItems.add(contentItem);
            }
        }
        return filteredItems;
    }

    public PatternViewsHandler.CellSpecs getCellSpecs(
            PatternViewsHandler patternViewsHandler, int position) {
        return breakFlow ? null : patternViewsHandler.getCellSpecs(position);
    }

    public List<ContentItem> handleAdPositions(
            Activity activity,
            PatternViewsHandler<ContentItem> patternViewsHandler,
            List<ContentItem> rssItemsWithoutAds) {

        // A fresh map, so positions from an earlier call never linger; it replaces the field
        // through setAdPositionsByConfig.
        HashMap<AdConfig, ArrayDeque<Integer>> adPositionsByConfig = new HashMap<>();
        List<ContentItem> rssItems = rssItemsWithoutAds;
        if (clickIndexPositions != null) {
            clickIndexPositions.clear();
        }
        adItemPositions.clear();

        // In flow, placeholders already in the list are stripped first; otherwise they would count
        // toward rows and shift every computed position.
        if (!breakFlow) {
            rssItems = filterOutAdItems(rssItemsWithoutAds);
        }

        for (AdConfig adConfig : adConfigs) {
            ArrayDeque<Integer> adPositions = new ArrayDeque<>();

            // Taken from the current list, which for later configs already holds the placeholders
            // of earlier configs.
            int rows = rssItems.size();
            int repetition = adConfig.repeat;
            int startIndex = adConfig.start - 1;

            int columnIndex = 0;
            int rowIndex = 0;
            int currentPosition = 0;

            // Break flow steps one item per row. Example: start 2, repeat 3, one column per row:
            // row 1 adds 1 + 0 = 1, row 4 adds 4 + 1 = 5, giving the list a, AD, b, c, d, AD, e.
            if (breakFlow) {
                int flowIndex = 0;
                for (int row = 0; row < rows; row++) {
                    //add the ad if current position matches the calculated one
                    if (flowIndex >= startIndex) {
                        if (columnIndex % repetition == 0) {
                            // Adding the count of ads already placed moves the index past earlier
                            // placeholders, so insertAdItems can insert them in ascending order.
                            adPositions.add(currentPosition + adPositions.size());
                        }
                        columnIndex++;
                    }

                    // Increment currentPosition by the number of columns in this row
                    currentPosition += patternViewsHandler.getRowColumnCount(row);

                    // Increment flowIndex
                    flowIndex++;
                }
            } else {
                for (int row = 0; row < rows; row++) {

                    // Make a note of how many columns we are at in this row
                    int columnInRow = patternViewsHandler.getRowColumnCount(row);

                    // Run through the columns in this row
                    for (int col = 0; col < columnInRow; col++) {

                        // Handle the position of an ad in the template
                        if (rowIndex >= startIndex) {
                            if (columnIndex % repetition == 0) {
                                int calcPosition = rowIndex + adPositions.size();
                                adPositions.add(calcPosition);
                                // Only ads whose view is already loaded shift click indices,
                                // matching the condition under which they are inserted below.
                                if (adConfig.getAdView() != null && adConfig.getAdView().isLoaded()) {
                                    clickIndexPositions.add(calcPosition);
                                }
                            }
                            columnIndex++;
                        }
                        // Increment rowIndex by 1
                        rowIndex++;
                    }
                    // Increment our currentPosition by how many columns we are at on current row
                    currentPosition += columnInRow;
                }
            }

            adPositionsByConfig.put(adConfig, adPositions);
            // Must be set before insertAdItems, which reads positions from the field, not from the
            // local map.
            setAdPositionsByConfig(adPositionsByConfig);

            // check if this is breaking flow view or not
            // if it is an inline ad, insert ad items only if the ad is loaded,
            // they will be inserted later if ad loads successfully
            if (breakFlow || (adConfig.getAdView() != null && adConfig.getAdView().isLoaded())) {
                rssItems = insertAdItems(adConfig, rssItems);

                if (!breakFlow) {
                    //reinit the pattern if in flow
                    //must reinit since additional "ad items" were added
                    patternViewsHandler.initPatternHandling(
                            rssItems,
                            displayBlock, false,
                            VerveUtils.getScreenWidth(activity),
                            activity);
                }
            }
        }

        return rssItems;
    }

    public static List<ContentItem> itemsWithoutAdItems(List<ContentItem> itemsIn) {
        List<ContentItem> items = new ArrayList<>();
        for (ContentItem itemIn : itemsIn) {
            if (itemIn != null && (itemIn.getTitle() == null ||
                    !itemIn.getTitle().startsWith(AD_ITEM_TITLE_PREFIX))) {
                items.add(itemIn);
            }
        }
        return items;
    }

    /**
     * Returns the view of the config owning this position, or null when no ad sits there. Each
     * config has a single view shared by all its positions.
     */
    public ListMediationAdView handleOnAttach(ViewGroup itemView, int position) {
        Context context = itemView.getContext();

        ListMediationAdView adView = null;
        AdConfig adConfig = getPositionAdConfig(position);
        if (adConfig != null) {
            if (adConfig.getAdView() != null) {
                adView = adConfig.getAdView();
            } else {
                adView = new ListMediationAdView(context, adConfig);
                adView.setId(R.id.listAdView);
                adConfig.setAdView(adView);
            }

            //load the ad if break flow
            if (breakFlow && adView != null && !adView.isLoaded() && !adView.isLoading()) {
                adView.setListAdListener(new ListMediationAdView.ListAdLoadedListener() {
                    @Override
                    public void onAdLoaded() {
                        if (adapterCallback != null) {
                            adapterCallback.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onAdFailed() {
                        //do nothing
                    }
                });
                adView.loadBannerAd(displayBlock, null, true, true, null);
            }

            // The view is only added to the item once loaded; until then the item keeps whatever
            // content it has.
            if (adView != null && adView.isLoaded()) {
                //check if ad view is added to item view
                ListMediationAdView alreadyAddedAdView = (ListMediationAdView) itemView
                        .findViewById(R.id.listAdView);
                // An item may hold a different ad view from an earlier binding; that one is
                // removed, and adView is detached from any old parent, since Android refuses to
                // add a view that already has a parent.
                if (alreadyAddedAdView != adView) {
                    removeFromParent(alreadyAddedAdView);
                    removeFromParent(adView);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    itemView.addView(adView, params);
                }
            }
        }
        return adView;
    }

    private void removeFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * For in-flow ads: creates the config's view with a listener that refreshes the adapter on
     * load; handleAdPositions only inserts in-flow placeholders once that view reports loaded.
     */
    public void handleDummyInFlowAttach(Context context, int positionIn) {
        AdConfig adConfig = getPositionAdConfig(positionIn);
        if (adConfig != null) {
            ListMediationAdView adView;
            if (adConfig.getAdView() != null) {
                adView = adConfig.getAdView();
            } else {
                adView = new ListMediationAdView(context, adConfig);
                adView.setId(R.id.listAdView);
                adConfig.setAdView(adView);
                adView.setListAdListener(new ListMediationAdView.ListAdLoadedListener() {
                    @Override
                    public void onAdLoaded() {
                        if (adapterCallback != null) {
                            adapterCallback.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onAdFailed() {
                        //do nothing
                    }
                });
            }

            adConfig.setAdView(adView);
            // Starts a load whenever none is running, without checking isLoaded.
            if (!adView.isLoading()) {
                adView.loadBannerAd(displayBlock, null, true, true, null);
            }
        }
    }

    /**
     * Checks every config's view and stops at the first one visible on screen.
     */
    public boolean isAnyAdViewVisibleOnScreen() {
        if (adPositionsByConfig != null) {
            Iterator<Map.Entry<AdConfig, ArrayDeque<Integer>>> iterator =
                    adPositionsByConfig.entrySet().iterator();
            while (iterator.hasNext()) {
                AdConfig adConfig = iterator.next().getKey();

                if (adConfig.getAdView() != null && adConfig.getAdView().isVisibleOnScreen()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resumes visible ad views and loads any that are visible but neither loaded nor loading, then
     * reports whether the navigation ad should show.
     */
    public void onResume(NavigationActivity.ChangeNavAdVisibilityListener adVisibilityChanged) {
        //check any ads is on screen
        //if not show the nav ad
        boolean adsOnScreen = false;

        if (adPositionsByConfig != null) {
            for (Map.Entry<AdConfig, ArrayDeque<Integer>> pair : adPositionsByConfig.entrySet()) {
                AdConfig adConfig = pair.getKey();
                ListMediationAdView adView = adConfig.getAdView();
                if (adView != null) {
                    // A visible view counts as on screen even when it has not loaded yet.
                    if (adView.isVisibleOnScreen()) {
                        adsOnScreen = true;
                        adView.onResume();
                    }
                    //must load the ad if is visible on screen
                    if (adView.isVisibleOnScreen() && !adView.isLoaded() && !adView.isLoading()) {
                        adView.loadBannerAd(displayBlock, null, true, true, null);
                    }
                }
            }
        }

        if (adVisibilityChanged != null) {
            adVisibilityChanged.onVisibilityChanged(!adsOnScreen);
        }
    }

    /**
     * Pauses every created ad view, visible or not.
     */
    public void onPause() {
        if (adPositionsByConfig != null) {
            for (Map.Entry<AdConfig, ArrayDeque<Integer>> pair : adPositionsByConfig.entrySet()) {
                AdConfig adConfig = pair.getKey();
                ListMediationAdView adView = adConfig.getAdView();
                if (adView != null) {
                    adView.onPause();
                }
            }
        }
    }
}
