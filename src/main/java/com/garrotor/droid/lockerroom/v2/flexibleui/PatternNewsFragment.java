/*
 * Shows a news listing in a RecyclerView whose column grid and per-row cell layouts come from a
 * pattern handler, with optional listing ads mixed into the same item list. onVCreateView builds
 * the views and picks the handler by a key made from the block name and item counts.
 * onContentRecieved removes the trailing marker row, replaces or appends items, runs pattern
 * handling and then ad placement, appends a new marker and refreshes the adapter. The adapter maps
 * each adapter position to a flow index that skips ads before it reads cell or row specs, so
 * contentItems and the pattern specs must always be recomputed together. A child-attach listener
 * pages in more data when the loading row appears, and resumes or pauses ad views while telling
 * the navigation-ad listener whether a list ad is visible.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.ListMediationAdView;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.data.ImageLoader;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.DetailsActivity;
import com.garrotor.droid.lockerroom.v2.MixedMediaActivity;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewHolderHelper.ViewType;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.AdConfig;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.ListingAdsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.AdViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.BodyBelowPhotoViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.InfoItemViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.PhotoOnlyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.SearchOnlineViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.SquarishWithTitleViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TallWithBodyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TextOnlyTallWithBodyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TextOnlyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TextOnlyWithBodyUnderlinedViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TextOnlyWithBodyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ThumbnailViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ThumbnailWithBodyViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TitleBelowPhotoViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TitleOverPhotoUnderlinedDetailsViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TitleOverPhotoViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TitleOverPhotoViewUnderlinedHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TitlePhotoBaseViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.VerveViewHolder;
import com.garrotor.droid.lockerroom.v2.fragments.NewsFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Uses contentItems, highlightedItems, displayBlock and the block flags held by NewsFragment; this
 * class replaces the list rendering and paging markers on top of them.
 */
public class PatternNewsFragment extends NewsFragment {
    private RecyclerView recyclerView;
    private VerveSwipeRefreshLayout swipeRefreshLayout;
    private FlexibleRecyclerAdapter adapter;
    private CssTextView emptyView;
    /**
     * Read in onVCreateView before the adapter is built, because the adapter's constructor reads
     * it once to fix gallery mode.
     */
    private boolean isVideoGalleryAsEditorial;
    /**
     * Top padding as inflated, so setOffsets can add the offset to this base each time instead of
     * stacking offsets.
     */
    private int paddingTopOriginal;
    /**
     * Both ad fields stay null unless listing ads are active, and every use of them checks for
     * null first.
     */
    private ListingAdsNotifier listingAdsNotifier;
    private ListingAdsHandler listingAdsHandler;
    private PatternViewsHandler<ContentItem> patternViewsHandler;
    private int maxBodyChars;
    /**
     * Built once at view creation from the item counts of that moment; a key rebuilt later could
     * differ after items arrive, so resume and destroy reuse this value.
     */
    private String patternKey;

    /**
     * Held weakly so this fragment does not keep the listener alive; getNavAdVisibilityListener
     * returns null once it is cleared.
     */
    private WeakReference<NavigationActivity.ChangeNavAdVisibilityListener> navAdVisibilityListenerRef;

    @Override
    public View onVCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onVCreateView(inflater, container, savedInstanceState);

        // The handler gets the notifier so that it can ask for the list to be re-laid out and the
        // adapter refreshed when ads change.
        if (VerveUtils.isListingAdActive()) {
            listingAdsNotifier = new ListingAdsNotifier();
            listingAdsHandler = new ListingAdsHandler(displayBlock, listingAdsNotifier);
        }

        isVideoGalleryAsEditorial = VerveUtils.isVideoGalleryAsEditorialEnabledCPROV();

        FlexibleUiHandler flexibleUiHandler = VerveApplication.getInstance().getFlexibleUiHandler();
        // Computed before the handler switch, from the current counts; a list that is still null
        // contributes the text "null" rather than a size.
        patternKey = buildPatternKey();
        patternViewsHandler = flexibleUiHandler.switchPatternViewsHandler(patternKey);
        maxBodyChars = getResources().getInteger(R.integer.news_list_tablet_textviewBody_numMaxChars);
        adapter = new FlexibleRecyclerAdapter();
        // Inflated without a parent; the root is returned for the framework to attach.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.pattern_news_list, null);
        progressContainer = root.findViewById(R.id.progressContainer);
        contentContainer = root.findViewById(R.id.listContainer);

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Three cases follow: an ad row, the last row (the paging marker), or an ordinary
                // content row.
                int adapterPosition = recyclerView.getChildAdapterPosition(view);
                // An ad row has its ad view bound and resumed; once the ad has loaded, the
                // listener is told to hide the navigation ad.
                if(listingAdsHandler != null && listingAdsHandler.isListAdItem(adapterPosition)) {
                    ListMediationAdView adView = listingAdsHandler.handleOnAttach((ViewGroup) view, adapterPosition);
                    if(adView != null) {
                        adView.onResume();
                        adView.setVisibleOnScreen(true);
                        NavigationActivity.ChangeNavAdVisibilityListener notifyAdVisibilityListener = getNavAdVisibilityListener();
                        if(notifyAdVisibilityListener != null && adView.isLoaded()) {
                            notifyAdVisibilityListener.onVisibilityChanged(false);
                        }
                    }
                } else if (adapterPosition == contentItems.size() - 1) {
                    TextView infoText = (TextView) view.findViewById(R.id.infoText);
                    if (infoText != null && getString(R.string.info_view_loading).equals(infoText.getText().toString())) {
                        loadMoreData();
                    }
                } else {
                    // Ordinary rows report their attach to the handler only when ads sit in the
                    // content flow.
                    if(listingAdsHandler != null && !listingAdsHandler.isBreakFlow()) {
                        listingAdsHandler.handleDummyInFlowAttach(getContext(), adapterPosition);
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // When an ad row scrolls away, its ad is paused, and the navigation ad is allowed
                // back only if no other list ad is still on screen.
                if(listingAdsHandler != null && listingAdsHandler.isListAdItem(recyclerView.getChildAdapterPosition(view))) {
                    ListMediationAdView adView = (ListMediationAdView) view.findViewById(R.id.listAdView);
                    if(adView != null) {
                        adView.onPause();
                        if(adView.isVisibleOnScreen()) {
                            adView.setVisibleOnScreen(false);
                            NavigationActivity.ChangeNavAdVisibilityListener notifyAdVisibilityListener = getNavAdVisibilityListener();
                            if(notifyAdVisibilityListener != null) {
                                notifyAdVisibilityListener.onVisibilityChanged(!listingAdsHandler.isAnyAdViewVisibleOnScreen());
                            }
                        }
                    }
                }
            }
        });

        // The one-column grid set below is temporary; setupGridLayoutManager replaces it with the
        // pattern's column count when the first page arrives.
        recyclerView.setAdapter(adapter);
        emptyView = (CssTextView) root.findViewById(R.id.listEmpty);
        flexibleUiHandler.applySection(recyclerView, emptyView, displayBlock);
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 1);
        llm.setItemPrefetchEnabled(false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout = (VerveSwipeRefreshLayout) root.findViewById(R.id.swipeToRefresh);
        // The swipe layout is given the recycler view to work with.
        swipeRefreshLayout.setRecyclerView(recyclerView);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // refreshData(true) reloads from the start; the breaking news bar is refreshed
                // only for ordinary content, where the host is cast to NavigationActivity.
                refreshData(true);
                if (!isHighlightedContent) {
                    ((NavigationActivity) getActivity()).refreshBreakingNewsBar();
                }
            }
        });

        // Pull-to-refresh is turned off for saved news, videos and photos and for search blocks.
        boolean isSwipeToRefreshVisible = !isSavedNews && !isSavedVideos && !isSearchBlock && !isSavedPhotos;
        swipeRefreshLayout.setEnabled(isSwipeToRefreshVisible);

        // Image loading is suspended while the list scrolls.
        ImageLoader.getInstance(getActivity()).suspendOnScroll(recyclerView);

        // Must run before setOffsets, which adds the offset to this captured base.
        paddingTopOriginal = recyclerView.getPaddingTop();
        setOffsets(scrollableOffset);

        return root;
    }

    @Override
    public void onVResume() {
        // The pattern handler is held by the application-wide handler, so it is selected again by
        // the key used at view creation whenever this fragment resumes.
        VerveApplication.getInstance().getFlexibleUiHandler().switchPatternViewsHandler(patternKey != null ? patternKey : buildPatternKey());
        // List ads resume with the current listener before the base class resumes.
        if(listingAdsHandler != null) {
            listingAdsHandler.onResume(getNavAdVisibilityListener());
        }
        super.onVResume();
    }

    @Override
    public void onVPause() {
        if(listingAdsHandler != null) {
            listingAdsHandler.onPause();
        }
        super.onVPause();
    }

    @Override
    public void onVDestroy() {
        // The notifier is cleared so it no longer points at this fragment's adapter.
        if(listingAdsNotifier != null) {
            listingAdsNotifier = null;
        }

        // Destroyed and set to null so that any later null check skips ad work.
        if(listingAdsHandler != null) {
            listingAdsHandler.destroy();
            listingAdsHandler = null;
        }

        // The key used at view creation is used for removal.
        VerveApplication.getInstance().getFlexibleUiHandler().removePatternViewsHandler(patternKey != null ? patternKey : buildPatternKey());
        super.onVDestroy();
    }

    /**
     * Builds a grid with the pattern's column count; marker rows and full-span ads take every
     * column, and each other cell takes columnCount divided by its row's cell count. For example,
     * with 6 columns a 3-cell row gives each cell span 2 and a 2-cell row gives span 3.
     */
    private void setupGridLayoutManager() {
        final int columnCount = patternViewsHandler.getColumnCount();

        GridLayoutManager llm = new GridLayoutManager(getActivity(), columnCount);
        llm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean isFullSpan = isLoadMoreItem(position) || isNoMoreItem(position) || (listingAdsHandler != null && listingAdsHandler.isFullSpan(position));
                if(!isFullSpan) {
                    // Row specs are indexed by flow position, which skips ads, so the adapter
                    // position is converted first.
                    int adjPos = listingAdsHandler != null ? listingAdsHandler.getFlowIndex(position) : position;
                    return columnCount / patternViewsHandler.getRowSpecs(adjPos).numberOfColumns;
                } else {
                    return columnCount;
                }
            }
        });
        recyclerView.setLayoutManager(llm);
    }

    @Override
    protected void onDataFailed() {

        // Stops the refresh spinner; the empty view shows only when no items are held.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        emptyView.setVisibility(contentItems.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDataReceived() {
        // The toast appears only after a pull-to-refresh: the update time when the network is
        // reachable, otherwise a no-connection message.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            String message;
            boolean isNetwork = VerveUtils.checkForNetworkConnectivity(getActivity());
            if (isNetwork) {
                message = getString(R.string.ptr_up_to_date_as_of_, lastUpdate.toLocaleString());
            } else {
                message = getString(R.string.ptr_no_connection);
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
        emptyView.setVisibility(contentItems.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onContentRecieved(ContentResponse response) {
        // Cleared first so a later load can start even when this response is ignored below.
        isLoading = false;

        if (getActivity() == null) {
            // Skip content processing if the activity appears to be closed
            return;
        }

        // A response missing items or a display block keeps the current list and only finishes the
        // UI.
        if (response == null || response.getItems() == null || response.getDisplayBlock() == null) {
            onDataReceived();
            setContentShown(true);
            refreshView();
            return;
        }

        // Raw count before filtering; the paging decision below uses this number, not the filtered
        // one.
        int insertedNewItemsSize = response.getItems().size();

        // Highlighted items are replaced only when the response includes them.
        if (response.getHighlightedItems() != null) {
            highlightedItems = response.getHighlightedItems();
        }

        //we need to remove "load more" item before add new items and pop it back after it
        if (contentItems.size() > 0 && isLoadMoreItem(contentItems.size() - 1)) {
            removeLastItem();
        }

        // A noMoreItems marker is removed the same way, so at most one marker ever sits at the
        // end.
        if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() - 1)) {
            removeLastItem();
        }

        List<ContentItem> filteredItems = filterReceivedContent(response);

        // Page 0 replaces the list: the highlighted-insert count is reset before merging, the
        // pattern is computed on the merged list, ads are then placed into it, and the grid is
        // rebuilt because the column count may change.
        if (response.getPageNum() == 0) {
            highlightedItemsInserted = 0;
            contentItems = filteredItems;
            mergeWithHighlightedItems();
            patternViewsHandler.initPatternHandling(contentItems, displayBlock, false, VerveUtils.getScreenWidth(getActivity()), getActivity());
            if(listingAdsHandler != null) {
                contentItems = listingAdsHandler.handleAdPositions(getActivity(), patternViewsHandler, contentItems);
            }

            setupGridLayoutManager();

        } else {
            // On later pages, ad rows are removed first so the appended items and pattern handling
            // see content only; ads are then placed again across the whole list.
            if(listingAdsHandler != null) {
                contentItems = listingAdsHandler.filterOutAdItems(contentItems);
            }

            // We'll add the new items below the old list
            contentItems.addAll(filteredItems);
            mergeWithHighlightedItems();
            patternViewsHandler.initPatternHandling(contentItems, displayBlock, false, VerveUtils.getScreenWidth(getActivity()), getActivity());
            if(listingAdsHandler != null) {
                contentItems = listingAdsHandler.handleAdPositions(getActivity(), patternViewsHandler, contentItems);
            }
        }

        // Falls back to the current time when the response has no update time.
        lastUpdate = response.getLastUpdate() == null ? new Date() : response.getLastUpdate();
        // A loadMore marker is added only for normal listings whose raw count is a positive
        // multiple of ITEMS_PER_PAGE. If that constant were 20, then 20 or 40 items add loadMore
        // (unless the list is filtered), while 15 items go to the noMoreItems check instead.
        if (!isSavedPhotos && !isSavedNews && !isSavedVideos && !isSearchBlock && insertedNewItemsSize > 0  && insertedNewItemsSize % ITEMS_PER_PAGE == 0) {
            if (insertedNewItemsSize > 0 && !isFiltered()) {
                addMarkerItem("loadMore");
            }
        } else {
            if (canAddNoMoreItem(insertedNewItemsSize)) {
                addMarkerItem("noMoreItems");
            }
        }
        // onDataReceived handles the spinner, toast and empty view before the content is shown and
        // the adapter is notified.
        onDataReceived();
        setContentShown(true);
        refreshView();
        // Only the first page reports a page view; later pages refresh the page ad, but only when
        // no list ad is visible, using DetailsActivity for highlighted content and
        // NavigationActivity otherwise.
        if (response.getPageNum() == 0) {
            reportPageView();
        } else {
            if(listingAdsHandler == null ||
                    (listingAdsHandler != null && !listingAdsHandler.isAnyAdViewVisibleOnScreen())) {
                if (isHighlightedContent) {
                    ((DetailsActivity) getActivity()).refreshAdOnCurrentPage();
                } else {
                    ((NavigationActivity) getActivity()).refreshAd(true);
                }
            }
        }

    }

    @Override
    protected void setContentShown(boolean contentShown) {
        // Acts only on an actual change; hiding the content pauses list ads and lets the
        // navigation ad show again.
        if(this.contentShown != contentShown) {
            if (listingAdsHandler != null) {
                if(contentShown) {
                    listingAdsHandler.onResume(getNavAdVisibilityListener());
                } else {
                    listingAdsHandler.onPause();
                    NavigationActivity.ChangeNavAdVisibilityListener notifyAdVisibilityListener = getNavAdVisibilityListener();
                    if (notifyAdVisibilityListener != null) {
                        notifyAdVisibilityListener.onVisibilityChanged(true);
                    }
                }
            }
            super.setContentShown(contentShown);
        }
    }

    @Override
    protected void onNewsItemClick(int position) {
        // With ads, both the position and the list are converted to their ad-free forms, so the
        // launched screens get matching indexes.
        List<ContentItem> items = contentItems;
        boolean showOnlyHighlightedCategory = true;
        if(listingAdsHandler != null) {
            position = listingAdsHandler.getClickItemIndex(position);
            items = getNonAdItems();
        }
        ContentItem item = items.get(position);
        // A searchMore item starts an online search, but only in the navigation host.
        if ("searchMore".equals(item.getExternalId())) {
            if (!isHighlightedContent) {
                ((NavigationActivity) getActivity()).doOnlineSearch();
            }
        } else {
            if (isPausedForDetailsScreen) {
                // Guards against a double click opening the details screen twice
                Logger.logDebug("Ignored double click on item");
                return;
            }
            // Set before any screen opens, so a second click returns at the check above until the
            // flag is cleared.
            isPausedForDetailsScreen = true;

            // A highlight position of 0 or less (0 - 1 = -1 < 0) marks an ordinary item; in
            // gallery or saved-video blocks it opens the media viewer with the same list. Saved
            // photos instead pass savedPhotosItem.
            if ((item.getHighlightPosition() - 1) < 0 && (isPhotoGalleryBlock || isVideoGalleryBlock || isSavedVideos)) {
                Intent galleryIntent = MixedMediaActivity.createIntent(this.displayBlock, items, position, getActivity());
                getActivity().startActivity(galleryIntent);
                return;
            } else if (isSavedPhotos) {
                startActivity(MixedMediaActivity.createIntent(displayBlock, savedPhotosItem, position, false, getActivity()));
                return;
            }

            Activity activity = getActivity();

            // An ordinary item in a navigation listing, or any item when highlights show between
            // stories or this is highlighted content, opens details for all categories; only a
            // highlighted item outside those cases keeps showOnlyHighlightedCategory true.
            if (item.getHighlightPosition() - 1 <= -1 && !isHighlightedContent) {
                ((NavigationActivity) activity).getMenuSelectedBlock();
                showOnlyHighlightedCategory = false;
            } else if (VerveUtils.isShowHighlightBetweenStories() || isHighlightedContent) {
                showOnlyHighlightedCategory = false;
            }
            // The item's own block is looked up; a static-link block opens through the navigation
            // activity instead of the details screen.
            DisplayBlock currentDisplayBlock = VerveApplication.getInstance().getCAPI().findBlockById(item.getDisplayBlockId());
            if (activity instanceof NavigationActivity && currentDisplayBlock != null && currentDisplayBlock.getType().contains("staticLink")) {
                ((NavigationActivity) activity).showHighlightedStaticLink(currentDisplayBlock);
            } else {
                Intent details = DetailsActivity.createIntent(this.displayBlock, items, position, activity);
                details.putExtra("DetailsActivity.showOnlyHighlightedCategory", showOnlyHighlightedCategory);
                activity.startActivity(details);
            }
        }
    }

    /**
     * Assumes a non-empty list; both callers check that the size is greater than 0.
     */
    private void removeLastItem() {
        int removePos = contentItems.size() - 1;
        contentItems.remove(removePos);

    }

    /**
     * A bare ContentItem whose only data is the marker string as its external id; it is appended
     * after ad placement, so it ends up last.
     */
    private void addMarkerItem(String marker) {
        ContentItem contentItem = new ContentItem();
        contentItem.setExternalId(marker);
        contentItems.add(contentItem);
    }

    /**
     * Pattern handling runs on the list passed in, with isAdd as given, while ads are stripped and
     * placed again on the field list, not on the parameter.
     */
    public void initOnlineSearchItems(List<ContentItem> contentItems, boolean isAdd) {
        patternViewsHandler.initPatternHandling(contentItems, displayBlock, isAdd, VerveUtils.getScreenWidth(getActivity()), getActivity());
        if(listingAdsHandler != null) {
            this.contentItems = listingAdsHandler.handleAdPositions(getActivity(), patternViewsHandler, listingAdsHandler.filterOutAdItems(this.contentItems));
        }
    }

    @Override
    protected void reportPageView() {
        // The breaking news bar block is read only from the navigation host; highlighted content
        // reports without one, in CSS layout mode.
        DisplayBlock bar = isHighlightedContent ? null : ((NavigationActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
        VerveApplication.getInstance().getCAPI().reportPageView(displayBlock, null, false, bar, SettingsManager.CategoryLayoutMode.CSS);

    }

    @Override
    public void refreshView() {
        // Refreshes every row; the empty check uses the adapter count, so marker and ad rows alone
        // also hide the empty view.
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getViewForTouchInteraction() {
        return recyclerView;
    }

    public void setNavAdVisibilityListener(NavigationActivity.ChangeNavAdVisibilityListener listener) {
       navAdVisibilityListenerRef = new WeakReference<NavigationActivity.ChangeNavAdVisibilityListener>(listener);
    }

    private NavigationActivity.ChangeNavAdVisibilityListener getNavAdVisibilityListener() {
       return navAdVisibilityListenerRef != null && navAdVisibilityListenerRef.get() != null  ? navAdVisibilityListenerRef.get() : null;
    }

    @Override
    public void setOffsets(int offsetY) {
        if(recyclerView != null && swipeRefreshLayout != null) {
            // One twentieth of the screen height, for example 96 px on a 1920 px screen; it sets
            // both the pull distance and the spinner's travel below offsetY.
            int halfHeight = VerveUtils.getScreenHeight(getActivity()) / 20;
            swipeRefreshLayout.setDistanceToTriggerSync(halfHeight);
            swipeRefreshLayout.setProgressViewOffset(true, offsetY, offsetY + halfHeight);
            swipeRefreshLayout.invalidate();

            // Top padding is recomputed from the captured base, so repeated calls with the same
            // offset give the same padding.
            recyclerView.setPadding(recyclerView.getPaddingLeft(), paddingTopOriginal + offsetY, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
            recyclerView.invalidate();

            // After an orientation change the list jumps back to the top; both layout managers set
            // in this class are GridLayoutManager, so the cast holds.
            if (isOrientationNowPortrait != isOrientationPreviousPortrait) {
                ((GridLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
            }

            // Overscroll is turned off while a positive offset is applied.
            if (offsetY > 0) {
                recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            } else {
                recyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            }
        }
    }


    /**
     * Adapter positions index contentItems directly, including ad and marker rows; view type and
     * binding use the flow index only to look up pattern specs.
     */
    public class FlexibleRecyclerAdapter extends RecyclerView.Adapter<VerveViewHolder> implements TitlePhotoBaseViewHolder.ViewUpdateListener {

        /**
         * Fixed when the adapter is created; it is passed to the title-below-photo and
         * body-below-photo holders.
         */
        private final boolean isGalleryMode;

        public FlexibleRecyclerAdapter() {
            isGalleryMode = (isPhotoGalleryBlock || isFiltered()) && ! isVideoGalleryAsEditorial;
        }

        @Override
        public int getItemViewType(int position) {
            if (isLoadMoreItem(position)) {
                return ViewType.LOAD_MORE_VIEW;
            } else if (isNoMoreItem(position)) {
                return ViewType.INFO_VIEW_ALT;
            } else if (isSearchOnlineItem(position)) {
                return ViewType.SEARCH_ONLINE;
            } else if (listingAdsHandler != null && listingAdsHandler.isListAdItem(position)) {
                return ViewType.ADVIEW_PLACEHOLDER;
            } else {
                int adjPos = position;
                if(listingAdsHandler != null) {
                    adjPos = listingAdsHandler.getFlowIndex(position);
                }
                if (! patternViewsHandler.getCellSpecs(adjPos).hasImage) {
                    return LayoutRowSpecs.getTextOnlyComplementViewType(patternViewsHandler.getRowSpecs(adjPos).cellType);
                } else {
                    return PatternViewHolderHelper.ViewType.viewType(patternViewsHandler.getRowSpecs(adjPos).cellType);
                }
            }
        }



        @Override
        public VerveViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return PatternViewHolderHelper.getViewHolder(viewGroup, this, viewType);
        }

        @Override
        public void onBindViewHolder(VerveViewHolder viewHolder, int positionIn) {
            int type = getItemViewType(positionIn);
            // The item is read by adapter position, because contentItems holds ad and marker rows
            // too.
            ContentItem item = contentItems.get(positionIn);

            // Pattern specs are indexed by flow position, which leaves out ad items
            int adjPos;
            if(listingAdsHandler != null) {
                adjPos = listingAdsHandler.getFlowIndex(positionIn);
            } else {
                adjPos = positionIn;
            }

            switch (type) {
                case ViewType.SQUARISH_WITH_TITLE_ABOVE:
                case ViewType.SQUARISH_WITH_TITLE_BELOW:
                    SquarishWithTitleViewHolder squarishViewHolder = (SquarishWithTitleViewHolder) viewHolder;
                    squarishViewHolder.init(item, displayBlock, patternViewsHandler.getCellSpecs(adjPos), showGalleryOverlay(item),
                            showVideoOverlay(item), showNewsPubDate, (VerveFragmentActivity) getActivity());

                    break;

                case ViewType.TITLE_OVER_PHOTO:
                    TitleOverPhotoViewHolder tcViewHolder = (TitleOverPhotoViewHolder) viewHolder;
                    tcViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showGalleryOverlay(item),
                            showVideoOverlay(item), showNewsPubDate);
                    break;

                case ViewType.TEXT_ONLY_UNDERLINED_WITH_DETAILS:
                case ViewType.TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS:
                    TitleOverPhotoUnderlinedDetailsViewHolder tcuViewHolder = (TitleOverPhotoUnderlinedDetailsViewHolder) viewHolder;
                    tcuViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showGalleryOverlay(item),
                            showVideoOverlay(item), showNewsPubDate);
                    break;

                case ViewType.TITLE_OVER_PHOTO_UNDERLINED:
                    TitleOverPhotoViewUnderlinedHolder tcouViewHolder = (TitleOverPhotoViewUnderlinedHolder) viewHolder;
                    tcouViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showGalleryOverlay(item),
                            showVideoOverlay(item), showNewsPubDate);
                    break;

                case ViewType.TITLE_BELOW_PHOTO:
                    TitleBelowPhotoViewHolder tcbViewHolder = (TitleBelowPhotoViewHolder) viewHolder;
                    tcbViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showGalleryOverlay(item),
                            showVideoOverlay(item), showNewsPubDate, isGalleryMode);
                    break;

                case ViewType.BODY_BELOW_PHOTO:
                    BodyBelowPhotoViewHolder bodyBelowPhotoVHolder = (BodyBelowPhotoViewHolder) viewHolder;
                    bodyBelowPhotoVHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showGalleryOverlay(item),
                            showVideoOverlay(item), showNewsPubDate, isGalleryMode);
                    break;

                case ViewType.TALL_WITH_BODY:
                    TallWithBodyViewHolder tallViewHolder = (TallWithBodyViewHolder) viewHolder;
                    tallViewHolder.init(item, displayBlock, patternViewsHandler.getCellSpecs(adjPos), showGalleryOverlay(item),
                            showVideoOverlay(item), showNewsPubDate, (VerveFragmentActivity) getActivity());
                    break;

                case ViewType.TEXT_ONLY:
                    TextOnlyViewHolder toViewHolder = (TextOnlyViewHolder) viewHolder;
                    toViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showNewsPubDate);
                    break;

                case ViewType.TEXT_ONLY_WITH_BODY_UNDERLINED:
                    TextOnlyWithBodyUnderlinedViewHolder htoViewHolder = (TextOnlyWithBodyUnderlinedViewHolder) viewHolder;
                    htoViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showNewsPubDate);
                    break;

                case ViewType.TEXT_ONLY_TALL_WITH_BODY_TYPE:
                    TextOnlyTallWithBodyViewHolder ttoViewHolder = (TextOnlyTallWithBodyViewHolder) viewHolder;
                    ttoViewHolder.initTall(item, displayBlock, patternViewsHandler.getCellSpecs(adjPos), showNewsPubDate, (VerveFragmentActivity) getActivity());
                    break;

                case ViewType.TEXT_ONLY_WITH_BODY:
                    TextOnlyWithBodyViewHolder buViewHolder = (TextOnlyWithBodyViewHolder) viewHolder;
                    buViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showNewsPubDate);
                    break;

                case ViewType.THUMBNAIL_ON_RIGHT_WITH_BODY:
                case ViewType.THUMBNAIL_ON_LEFT_WITH_BODY:

                    ThumbnailWithBodyViewHolder thumbTopBodyViewHolder = (ThumbnailWithBodyViewHolder) viewHolder;
                    PatternViewsHandler.CellSpecs   cellSpecsTop = patternViewsHandler.getCellSpecs(adjPos);
                    // Body text is cut to maxBodyChars from resources before binding.
                    String                          bodyChopped = PatternViewHolderHelper.getBodyText(item, cellSpecsTop, maxBodyChars);
                    thumbTopBodyViewHolder.initWithBody
                    (item, cellSpecsTop, bodyChopped, showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate);
                    break;

                case ViewType.THUMBNAIL_ON_RIGHT:
                case ViewType.THUMBNAIL_ON_LEFT:
                    ThumbnailViewHolder tlViewHolder = (ThumbnailViewHolder) viewHolder;
                    tlViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate);
                    break;

                case ViewType.PHOTO_ONLY:
                    PhotoOnlyViewHolder poViewHolder = (PhotoOnlyViewHolder) viewHolder;
                    poViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showGalleryOverlay(item), showVideoOverlay(item));
                    break;

                case ViewType.SEARCH_ONLINE:
                    SearchOnlineViewHolder soViewHolder = (SearchOnlineViewHolder) viewHolder;
                    soViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos));
                    break;
                case ViewType.LOAD_MORE_VIEW:
                case ViewType.INFO_VIEW_ALT:
                    InfoItemViewHolder infoItemViewHolder = (InfoItemViewHolder) viewHolder;
                    // The same holder serves both markers; it gets true for the no-more row.
                    infoItemViewHolder.init(isNoMoreItem(positionIn));
                    break;
                // An ad row is bound only when the handler has a config for that position.
                case ViewType.ADVIEW_PLACEHOLDER:
                    if(listingAdsHandler != null) {
                        AdConfig positionAdConfig = listingAdsHandler.getPositionAdConfig(positionIn);
                        if (positionAdConfig != null) {
                            AdViewHolder adViewHolder = (AdViewHolder) viewHolder;
                            adViewHolder.init(positionAdConfig, listingAdsHandler.getCellSpecs(patternViewsHandler, adjPos));
                            break;
                        }
                    }
                    // Returning here skips the click-listener setup below for unbound ad rows.
                    return;
                default:
                    // Any unmatched type is bound as plain text-only.
                    Logger.logWarning("No ViewHolder Type found, defaulting to Text only");
                    TextOnlyViewHolder fallbackViewHolder = (TextOnlyViewHolder) viewHolder;
                    fallbackViewHolder.init(item, patternViewsHandler.getCellSpecs(adjPos), showNewsPubDate);
                    break;
            }

            if (viewHolder.isClickable()) {
                // The position is captured at bind time; onNewsItemClick turns it into an ad-free
                // index when ads are active.
                final int clickPosition = viewHolder.getAdapterPosition();
                viewHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNewsItemClick(clickPosition);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Returns zero while contentItems is null.
            return contentItems != null ? contentItems.size() : 0;

        }

        @Override
        public void onViewUpdateNeeded(int exceptPosition) {
            notifyItemChanged(exceptPosition);
        }
    }

    @Override
    protected int aditionalItemsCount() {
        return highlightedItemsInserted + (listingAdsHandler != null ? listingAdsHandler.getAdditionalItemsCount() : 0);
    }

    public boolean isAnyAdViewVisibleOnScreen() {
       return listingAdsHandler != null && listingAdsHandler.isAnyAdViewVisibleOnScreen();
    }

    /**
     * For a block named Top with 0 items and no highlighted list this gives
     * "Top;contentItems:0;highlightedItems:null".
     */
    private String buildPatternKey() {
        return new StringBuilder()
                .append(displayBlock != null ? displayBlock.getName() : "null")
                .append(";contentItems:" )
                .append(contentItems != null ? contentItems.size() : "null")
                .append(";highlightedItems:" )
                .append(highlightedItems != null ? highlightedItems.size() : "null")
                .toString();
    }

    /**
     * Without ads this returns the same list object; with ads it builds a new list without the ad
     * rows, keeping their order.
     */
    private List<ContentItem> getNonAdItems() {
        List<ContentItem> result;
        if(listingAdsHandler == null) {
            result = contentItems;
        } else {
            result = new ArrayList<ContentItem>();
            for(ContentItem ci : contentItems) {
                if(!listingAdsHandler.isListAdItem(ci)) {
                    result.add(ci);
                }
            }
        }
        return result;
    }

    /**
     * Called back by the ads handler when ads change: when ads sit in the flow, positions are
     * recomputed, and the whole adapter is then refreshed. Nothing happens if the adapter or
     * handler is gone.
     */
    private class ListingAdsNotifier implements ListingAdsHandler.NotifyAdapterCallback {
        @Override
        public void notifyDataSetChanged() {
            refreshAdsAndNotify();
        }

        private boolean refreshAdsAndNotify() {
            boolean result = false;
            if(adapter != null && listingAdsHandler != null) {
                if(!listingAdsHandler.isBreakFlow()) {
                    contentItems = listingAdsHandler.handleAdPositions(getActivity(), patternViewsHandler, contentItems);
                }
                adapter.notifyDataSetChanged();
                result = true;
            }
            return result;
        }

    }

}
