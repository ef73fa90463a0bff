/*
 * Shows the media items of one content item as a grid of pattern-driven cells, in one of three
 * hosts: the Saved tab of the navigation activity, the gallery thumbs activity or the details
 * activity. onVCreateView picks the display block and content item from the host, sets up the
 * layout-spec source and inflates the views. refreshData then either asks the content API for
 * saved media, which answers through the MediaListener callbacks, or fills the grid straight from
 * the cached item. Every fill runs initPatternHandling, creates a new FlexibleRecyclerAdapter,
 * rebuilds the grid layout manager and swaps in the adapter, in that order. In the details host an
 * HTML header web view sits above the grid, and the progress view stays up until both the data and
 * that page have loaded.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.data.ImageLoader;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.managers.ContentCacheHandler;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.managers.ShareManager;
import com.garrotor.droid.lockerroom.v2.CommentsActivity;
import com.garrotor.droid.lockerroom.v2.DetailsActivity;
import com.garrotor.droid.lockerroom.v2.DetailsContentHandler;
import com.garrotor.droid.lockerroom.v2.GalleryThumbsActivity;
import com.garrotor.droid.lockerroom.v2.InterAppLinkHandler;
import com.garrotor.droid.lockerroom.v2.InterAppLinkingInterface;
import com.garrotor.droid.lockerroom.v2.MixedMediaActivity;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSStyleSheet;
import com.garrotor.droid.lockerroom.v2.flexibleui.LayoutRowSpecs;
import com.garrotor.droid.lockerroom.v2.flexibleui.LayoutSpecs;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewHolderHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandlerAdapter;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.BodyBelowPhotoViewHolder;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.PhotoOnlyViewHolder;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receives saved-media results as a MediaListener, so the Saved tab fills asynchronously while the
 * other two modes fill synchronously from the content cache.
 */
public class GalleryThumbsFragment extends VerveFragment implements MediaListener {

    /**
     * Argument key for the index of the content item inside the cached content list. onVCreateView
     * reads it with a default of 0.
     */
    private static final String contentItemPositionKey = "GalleryThumbsFragment.ContentItemPosition";
    /**
     * Time in milliseconds of the last accepted header link click. HeaderWebViewClient drops any
     * link that arrives within 600 ms of it.
     */
    private long lastLinkClickTime = 0;
    /**
     * Set by openMediaItem when it starts the media activity. It is cleared only in onVResume
     * after a pause, so further taps do nothing until the fragment comes back.
     */
    private boolean itemClickLocked = false;
    /**
     * Tells the first resume, which does a full refresh, apart from a resume that follows a pause,
     * which only clears the click lock and checks for saved-photo changes.
     */
    private boolean wasPaused = false;
    /**
     * True from the header page load until onPageFinished. While it is set, a request to show the
     * content is deferred.
     */
    private boolean pageLoading = false;
    /**
     * Tracks which of the progress and content views is showing, so setContentVisible only
     * animates on a real change.
     */
    private boolean contentVisible = true;
    /**
     * Set by onConfigurationChanged and read through wasConfigurationChange. Only
     * setWasConfigurationChange resets it.
     */
    private boolean configurationChangeFlag;

    /**
     * Chosen once in onVCreateView from the host activity type. It decides the data source in
     * refreshData, whether createHeaderWebView builds a header, and whether onVResume checks for
     * saved-photo changes.
     */
    private enum FragmentMode {
        IN_NAVIGATION_ACTIVITY_SAVED,
        IN_GALLERY_THUMBS_ACTIVITY,
        IN_DETAILS_ACTIVITY
    }


    private View progressView;
    private View contentView;
    private RecyclerView galleryRecyclerView;
    private DisplayBlock displayBlock;
    private ContentCacheHandler contentCacheHandler;
    private ContentItem contentItem;
    private Date lastRefreshDate;
    private FragmentMode fragmentMode;
    private int columnCount;
    /**
     * Holds the row and cell specs that initPatternHandling computes for the current item list.
     * View types, binding and span sizes are all read from it by position.
     */
    private PatternViewsHandler<MediaItem> patternViewsHandler;
    /**
     * Replaced by a new instance on every fill, so it always wraps the list the pattern specs were
     * built from.
     */
    private FlexibleRecyclerAdapter adapter;

    /**
     * Stores the position and cache key in the fragment arguments so they survive re-creation. The
     * cache key string must match the one read back by getContentCacheKey.
     */
    public static GalleryThumbsFragment newInstance(
            int contentItemPosition,
            String contentCacheKey) {

        GalleryThumbsFragment ret = new GalleryThumbsFragment();

        Bundle args = new Bundle();
        args.putInt(contentItemPositionKey, contentItemPosition);
        args.putString("ContentApiManager.VerveActivityCacheId", contentCacheKey);

        ret.setArguments(args);

        return ret;
    }

    /**
     * Resolves the mode and data before inflating, because the header web view and the empty-view
     * handling depend on fragmentMode. The grid itself is filled later, by refreshData from
     * onVResume.
     */
    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reads the cache key from the arguments on each call instead of holding a copy, so it
        // stays valid after the fragment is re-created.
        contentCacheHandler = new ContentCacheHandler() {

            @Override
            public String getContentCacheKey() {
                return getArguments().getString("ContentApiManager.VerveActivityCacheId");
            }

        };
        // Starting point for the saved-photos change check in onVResume. refreshView moves it
        // forward after every fill.
        lastRefreshDate = new Date();

        // Supplies the layout spec that drives the pattern handler's columns and cell templates.
        PatternViewsHandlerAdapter pattenAdapter = new PatternViewsHandlerAdapter() {

            @Override
            public LayoutSpecs getLayoutSpecs(DisplayBlock displayBlock) {
                // Builds CSS rules for screen "story" and view "media-gallery-collection" from the
                // fragment's own display block, not the parameter. It falls back to the default
                // spec when there is no stylesheet or the rules carry no layout.
                LayoutSpecs layout = null;
                CSSStyleSheet stylesheet = VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet();

                if (stylesheet != null) {
                    CSSRules.Builder builder = new CSSRules.Builder(stylesheet, CssViewHelper.createCSSAttributes(GalleryThumbsFragment.this.displayBlock));
                    CSSRules rules = builder.addScreen("story").addView("media-gallery-collection").build(getContext().getApplicationContext());

                    layout = rules.getLayout();

                    if (layout == null) {
                        layout = getDefaultLayoutSpecs();
                    }

                } else {
                    layout = getDefaultLayoutSpecs();
                }

                return(layout);
            }

            @Override
            public LayoutSpecs getDefaultLayoutSpecs() {
                // Produces a spec string such as "4 16/9 photo-only repeat" on a landscape phone
                // or "3 4/3 title-below-photo repeat" on a portrait tablet. Locale.US keeps the
                // column digit in ASCII for the spec parser.
                boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                int columnsNumber = landscape ? 4 : 3;
                String ratio = landscape ? "16/9" : "4/3";
                String template = VerveUtils.isTablet() ? "title-below-photo" : "photo-only";
                return LayoutSpecs.specWithStringSpecification(String.format(Locale.US, "%d %s %s repeat", columnsNumber, ratio, template));
            }

        };

        patternViewsHandler = new PatternViewsHandler<MediaItem>();
        patternViewsHandler.setAdapter(pattenAdapter);

        // The Saved tab has no cached content item of its own, so it gets a synthetic one whose
        // media list is filled later by onMediaRecieved.
        if (getActivity() instanceof NavigationActivity) {

            // Fragment is from "Saved" tab of Navigation Activity
            displayBlock = ((NavigationActivity)getActivity()).getContentFragmentDisplayBlock();
            contentItem = createSavedPhotosItem();
            fragmentMode = FragmentMode.IN_NAVIGATION_ACTIVITY_SAVED;

        } else {

            // Fragment is from Gallery Thumbs Activity or Details Activity
            ContentApiManager.ContentCache contentCache = contentCacheHandler.getContentCache();
            displayBlock = contentCache.getDisplayBlock();
            // The argument position must be a valid index into the cached content list for this
            // key, or the get call throws.
            contentItem = contentCache.getContentItems().get(getArguments().getInt(contentItemPositionKey, 0));
            // Any host other than the navigation activity and the gallery thumbs activity is
            // treated as the details host.
            fragmentMode = getActivity() instanceof GalleryThumbsActivity ? FragmentMode.IN_GALLERY_THUMBS_ACTIVITY : FragmentMode.IN_DETAILS_ACTIVITY;
        }

        // Inflated without a parent. The fragment framework attaches the returned view to its
        // container.
        ViewGroup ret = (ViewGroup)inflater.inflate(R.layout.gallery_thumbs_fragment, null);

        progressView = ret.findViewById(R.id.progressContainer);
        contentView = ret.findViewById(R.id.contentContainer);

        galleryRecyclerView = (RecyclerView)ret.findViewById(R.id.recyclerView);
        // One-column placeholder so the RecyclerView has a layout manager before data arrives.
        // setupGridLayoutManager replaces it once the pattern column count is known.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        galleryRecyclerView.setLayoutManager(layoutManager);

        galleryRecyclerView.setAdapter(adapter);

        TextView listEmpty = (TextView)ret.findViewById(R.id.listEmpty);

        // In the details host the grid sits on a white background under the header, and the
        // empty-list text is hidden.
        if(fragmentMode == FragmentMode.IN_DETAILS_ACTIVITY) {
            // making sure that white background is set on recycler view
            galleryRecyclerView.setBackgroundResource(R.color.solid_white);
            {
                galleryRecyclerView.setBackgroundResource(R.color.solid_white);
                // hiding empty text view
                listEmpty.setVisibility(View.GONE);
            }
        }


        // Must run after contentView is found, because it adds the header frame to contentView. It
        // returns at once outside the details host.
        createHeaderWebView();

        ImageLoader.getInstance(getActivity()).suspendOnScroll(galleryRecyclerView);

        ret.setTag(getTag());


        return ret;
    }


    /**
     * The span count is the pattern's total column count, and each item spans columns divided by
     * its row's column count. For example, with 12 columns a row of 3 cells gives each cell 4
     * spans and a row of 1 cell gives 12. initPatternHandling must have run first, or the row
     * specs do not match the positions.
     */
    private void setupGridLayoutManager() {
        final int columns = patternViewsHandler.getColumnCount();

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return columns / patternViewsHandler.getRowSpecs(position).numberOfColumns;
            }
        });
        galleryRecyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Builds the save and unsave icons that are overlaid at the top right of the header. When the
     * host is a DetailsActivity, it lets that activity wire their behaviour to this content item,
     * then applies the flexible-UI styling for the display block.
     */
    private View createSaveActionsView() {

        DetailsActivity detailsActivity = null;
        View ret = LayoutInflater.from(getActivity()).inflate(R.layout.details_save_view, null);
        CssImageView saveDetailsImage = (CssImageView)ret.findViewById(R.id.saveDetailsImage);
        DetailsActivity.setActionImage(saveDetailsImage, DetailsActivity.ActionType.SAVE);

        CssImageView unSaveDetailsImage = (CssImageView)ret.findViewById(R.id.unSaveDetailsImage);
        DetailsActivity.setActionImage(unSaveDetailsImage, DetailsActivity.ActionType.UNSAVE);

        // Converts 20 dp to pixels for the current screen density before it is used as top padding
        // on both icons.
        int shareMargin = VerveUtils.pixFromDip(20, getActivity());

        // adding 20dp gap on top side
        saveDetailsImage.setPadding(saveDetailsImage.getPaddingLeft(), shareMargin,
                saveDetailsImage.getPaddingRight(), saveDetailsImage.getPaddingBottom());
        unSaveDetailsImage.setPadding(unSaveDetailsImage.getPaddingLeft(), shareMargin,
                unSaveDetailsImage.getPaddingRight(), unSaveDetailsImage.getPaddingBottom());

        if (getActivity() instanceof  DetailsActivity) {
            detailsActivity = (DetailsActivity) getActivity();
        }

        if(detailsActivity != null) {
            // Passes the inflated view to the details activity so its save controls act on this
            // fragment's content item.
            detailsActivity.initNewsDetailsControls(ret, contentItem, true);
        }

        VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsPortraitSaveUnsaveActions(saveDetailsImage, unSaveDetailsImage, displayBlock);

        return ret;
    }

    /**
     * Only records that a configuration change happened. The view is not rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configurationChangeFlag = true;
    }

    /**
     * Creates the placeholder item for the Saved tab. Its title is the localized "saved photos"
     * string and its body is an empty string, not null.
     */
    private ContentItem createSavedPhotosItem() {
        ContentItem ret = new ContentItem();
        ret.setTitle(getString(R.string.saved_photos));
        ret.setBody("");
        return(ret);
    }

    /**
     * Acts only when the requested state differs from the current one. Hiding always goes through,
     * but showing is skipped while the header page is loading. For example, in the details host
     * populateAdapter asks to show content while the page still loads, that request is dropped,
     * and onPageFinished later shows it.
     */
    private void setContentVisible(boolean contentVisible) {

        if(this.contentVisible != contentVisible) {
            // Lets a hide go through at any time, and a show only once pageLoading is false.
            if((!contentVisible) || (!pageLoading)) {
                // visibility changed - update content visibility and animate
                this.contentVisible = contentVisible;

                if(contentVisible) {
                    // hide progress view
                    progressView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
                    progressView.setVisibility(View.GONE);

                    // show content view
                    contentView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
                    contentView.setVisibility(View.VISIBLE);

                } else {
                    // show progress view
                    progressView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
                    progressView.setVisibility(View.VISIBLE);

                    // hide content view
                    contentView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
                    contentView.setVisibility(View.GONE);

                }

            } // else - page is loading. We wait for Page Loading complete event to make content
            // view visible
        }
    }

    /**
     * The first resume loads the data. Later resumes clear the click lock and, in the Saved tab
     * only, reload just when saved photos changed after the last refresh.
     */
    @Override
    public void onVResume() {
        super.onVResume();

        if (!wasPaused) {
            // Refresh the view
            refreshData();

        } else {
            // On resume we clear the click lock
            wasPaused = false;
            itemClickLocked = false;

            // Refresh content if it changed in the meantime
            if (fragmentMode == FragmentMode.IN_NAVIGATION_ACTIVITY_SAVED) {

                // Compares the millisecond time of the last refresh with the settings' last
                // saved-photos change time. A later change triggers a reload.
                if (lastRefreshDate.getTime() < SettingsManager.getInstance().getSavedPhotosLastChange()) {
                    Logger.logDebug("refresh content for block: " + displayBlock.getName() +
                            " [last refresh: " + lastRefreshDate + "]" +
                            " [last change: " +
                            new Date(SettingsManager.getInstance().getSavedPhotosLastChange()) + "]");
                    refreshData();
                }
            }
        }
    }

    @Override
    public void onVPause() {
        super.onVPause();
        wasPaused = true;
    }

    /**
     * Redraws every cell and stamps the refresh time, which the saved-photos check in onVResume
     * compares against.
     */
    public void refreshView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        lastRefreshDate = new Date();
    }

    /**
     * Shows the progress view first. The Saved tab then waits for a MediaListener callback to fill
     * the grid, while the other modes fill it at once from the content item.
     */
    public void refreshData() {

        setContentVisible(false);

        switch (fragmentMode) {

            case IN_NAVIGATION_ACTIVITY_SAVED:
                VerveApplication.getInstance().getCAPI().getMedia(this, true);
                break;

            case IN_GALLERY_THUMBS_ACTIVITY:
            case IN_DETAILS_ACTIVITY:
                populateAdapter();
                break;
        }


    }

    /**
     * Fills the grid from the content item's own media list. It does nothing if the fragment is no
     * longer attached to an activity.
     */
    private void populateAdapter() {
        if (getActivity() != null) {
            // Pattern handling must be set up before the adapter is created and before
            // setupGridLayoutManager runs. Both the view types and the span lookup read row and cell
            // specs from patternViewsHandler.
            patternViewsHandler.initPatternHandling(contentItem.getMediaItems(), displayBlock, false, VerveUtils.getScreenWidth(getActivity()), getActivity());
            adapter = new FlexibleRecyclerAdapter<MediaItem>(contentItem.getMediaItems());
            setupGridLayoutManager();
            // Setting the new adapter after the layout manager means the first layout already uses
            // the right span sizes.
            galleryRecyclerView.setAdapter(adapter);
            // Applies the display block's gallery styling to the grid once the adapter is in
            // place.
            VerveApplication.getInstance().getFlexibleUiHandler().applyStoryGallery(galleryRecyclerView, displayBlock);
            // In the details host this show request waits for the header page, as
            // setContentVisible explains.
            setContentVisible(true);
            refreshView();

        }
    }

    /** MediaListener */
    @Override
    public void onMediaFailed(VerveError verveError) {
        // Request failed - Show message + empty list
        if(getActivity() != null) {

            // Shows the mapped error text in an OK dialog, then runs the same fill sequence as
            // populateAdapter so the grid is rebuilt with no cells.
            VerveUtils.showDialogOK(getActivity().getString(R.string.error_title),
                    VerveUtils.getErrorString(verveError, getActivity()),
                    getActivity());

            // Set empty list on item
            contentItem.setMediaItems(new ArrayList<MediaItem>(0));
            // The pattern specs are rebuilt for the empty list, so the pattern handler matches the
            // adapter's zero items.
            patternViewsHandler.initPatternHandling(contentItem.getMediaItems(), displayBlock, false, VerveUtils.getScreenWidth(getActivity()), getActivity());
            adapter = new FlexibleRecyclerAdapter<MediaItem>(contentItem.getMediaItems());
            setupGridLayoutManager();
            galleryRecyclerView.setAdapter(adapter);
            setContentVisible(true);
            refreshView();

        }
    }

    /**
     * Stores the received list on the synthetic item before the fill, so openMediaItem later
     * indexes the same list the adapter shows.
     */
    @Override
    public void onMediaRecieved(List<MediaItem> mediaItems) {
        if(getActivity() != null) {
            contentItem.setMediaItems(mediaItems);
            patternViewsHandler.initPatternHandling(mediaItems, displayBlock, false, VerveUtils.getScreenWidth(getActivity()), getActivity());
            adapter = new FlexibleRecyclerAdapter<MediaItem>(mediaItems);
            setupGridLayoutManager();
            galleryRecyclerView.setAdapter(adapter);
            setContentVisible(true);
            refreshView();

        }
    }

    /**
     * These full-image path callbacks have empty bodies, so they have no effect here.
     */
    @Override
    public void onFullImagePathRecieved(String s) {

    }

    @Override
    public void onFullImagePathFailed(Exception e) {

    }

    /**
     * Holds the list by reference and takes view types, cell specs and spans from
     * patternViewsHandler by position. Its item count must therefore match the list the specs were
     * built from.
     */
    public class FlexibleRecyclerAdapter<T> extends RecyclerView.Adapter<VerveViewHolder> implements TitlePhotoBaseViewHolder.ViewUpdateListener {
        private List<T> items;
        private int maxBodyChars;

        public FlexibleRecyclerAdapter(List<T> items) {
            this.items = items;
            // Limit passed to getBodyText when binding thumbnail-with-body cells.
            this.maxBodyChars = getResources().getInteger(R.integer.news_list_tablet_textviewBody_numMaxChars);
        }


        /**
         * Based on the viewType and the LayoutSpecs, which is passed to the viewHolder when initialized,
         * the viewHolder will handle rendering the view as needed for the layout
         */
        @Override
        public VerveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return PatternViewHolderHelper.getViewHolder(parent, this, viewType);
        }


        /**
         * Getting the viewType for the object at the specified position. Also, handle the
         * calc to determine the viewType in case the layout has image vs textOnly
         *
         * @param position The current position of the object/view
         * @return int value of viewType for the grid item
         */
        @Override
        public int getItemViewType(int position) {
            // A cell with no image URL gets the text-only view type that complements its row's
            // cell type, so an item without a picture still renders.
            return (TextUtils.isEmpty(patternViewsHandler.getCellSpecs(position).imageUrl))
                    ? LayoutRowSpecs.getTextOnlyComplementViewType(patternViewsHandler.getRowSpecs(position).cellType)
                    : PatternViewHolderHelper.ViewType.viewType(patternViewsHandler.getRowSpecs(position).cellType);
        }

        /**
         * Based on the viewType (int), pass the object and cell specs to the viewHolder to handle
         * rendering the view
         *
         */
        @Override
        public void onBindViewHolder(VerveViewHolder verveViewHolder, final int position) {

            int viewType = getItemViewType(position);
            // Any media type that does not start with "image/" counts as video. For example,
            // "video/mp4" gives true and "image/jpeg" gives false. The cast requires the items to
            // be MediaItem.
            boolean isVideo = !((MediaItem)items.get(position)).getMediaType().startsWith("image/");

            Object item = items.get(position);
            // Passed as false to every holder that takes a landscape flag.
            boolean isPhoneLandscape = false;

            // Each case casts the holder to the class that onCreateViewHolder produces for the
            // same view type number, so the two mappings must stay in step.
            switch (viewType) {

                case 0 : //Title Over Photo
                    ((TitleOverPhotoViewHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), isPhoneLandscape, isVideo, false);
                    break;
                case 1 : //Title Below Photo
                    ((TitleBelowPhotoViewHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), isPhoneLandscape, isVideo, false, true);
                    break;
                case 2 : //Thumbnail
                case 4 : //Smaller Thumbnail
                    ((ThumbnailViewHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), false, false, false);
                    break;
                case 3 : //Thumbnail With Body
                case 5 : //Smaller Thumbnail With Body
                    // The cell specs are read once here because both the holder and the body-text
                    // trimming use them.
                    PatternViewsHandler.CellSpecs cellSpecs = patternViewsHandler.getCellSpecs(position);
                    ((ThumbnailWithBodyViewHolder) verveViewHolder).initWithBody(item, cellSpecs, PatternViewHolderHelper.getBodyText(item, cellSpecs, maxBodyChars), false, isVideo, false);
                    break;
                case 6 : //Photo only
                    ((PhotoOnlyViewHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), isPhoneLandscape, isVideo);
                    break;
                case 7 : //Text only
                    ((TextOnlyViewHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), isPhoneLandscape);
                    break;
                case 8 : //Text only with body.
                    ((TextOnlyWithBodyViewHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), isPhoneLandscape);
                    break;
                case 10 : //Title Over Photo underlined details
                case 13 : //Title Over Photo underlined details
                    ((TitleOverPhotoUnderlinedDetailsViewHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), isPhoneLandscape, isVideo, false);
                    break;
                case 12 : //Title over photo underlined
                    ((TitleOverPhotoViewUnderlinedHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), isPhoneLandscape, isVideo, false);
                    break;
                case 16 : //Body under photo
                    ((BodyBelowPhotoViewHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), isPhoneLandscape, isVideo, false, true);
                    break;
                case 17 : //Photo only underlined - nothing to bind
                    break;
                case 20 : //Text only with body complement (underlined)
                    ((TextOnlyWithBodyUnderlinedViewHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), isPhoneLandscape);
                    break;
                // Any view type not listed above is bound as a text-only cell, which requires the
                // holder to be a TextOnlyViewHolder.
                default:
                    //Default is Text only
                    Logger.logWarning("No ViewHolder Type found, defaulting to Text only");
                    ((TextOnlyViewHolder) verveViewHolder).init(item, patternViewsHandler.getCellSpecs(position), isPhoneLandscape);
                    break;
            }

            // Only holders that report themselves clickable get a listener. The position is
            // captured at bind time, and a rebind through notifyItemChanged sets a fresh listener.
            if (verveViewHolder != null && verveViewHolder.isClickable()) {
                final int adapterPosition = verveViewHolder.getAdapterPosition();
                verveViewHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openMediaItem(adapterPosition);
                    }
                });

            }

        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return items != null ? items.size() : 0;
        }

        /**
         * When adapter data changes in grid item, notify the adapter so that item is properly rendered
         * @param position The current position of the object/view
         */
        @Override
        public void onViewUpdateNeeded(int position) {
            notifyItemChanged(position);
        }
    }


    /**
     * The click lock lets only one open through until the next resume after a pause. The position
     * indexes contentItem's media list, which is the same list the adapter was built from.
     */
    private void openMediaItem(int position) {

        if (itemClickLocked) {
            Logger.logDebug("Ignored double click on item");
        } else {

            itemClickLocked = true;

            // Play video content if the item is not an image and a video exists
            boolean playVideo = (!(contentItem.getMediaItems().get(position).getMediaType().startsWith("image/"))
                    && VerveUtils.getVideoMediaItem(getActivity(), contentItem) != null);

            // Opens the mixed media viewer at the tapped position, with the display block and the
            // whole content item.
            startActivity(MixedMediaActivity.createIntent(displayBlock, contentItem,
                    position, playVideo, getActivity()));
        }
    }



    /**
     * In the details host only, builds an HTML page by replacing ###...### placeholders in asset
     * templates and loads it into a new web view. It then wraps that web view and the save actions
     * in a frame pinned to the top of contentView and moves the grid below the frame.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void createHeaderWebView() {


        boolean showHeader;
        if(fragmentMode != FragmentMode.IN_DETAILS_ACTIVITY) {
            return;
        } else {
            // Passed to getDetailsCss as the header-visibility flag. It is always false on this
            // path.
            showHeader = false;
        }

        WebView webView = new WebView(getActivity());
        // Leaves device-specific web view setup to VerveUtils before the fragment's own settings
        // are applied.
        VerveUtils.handleLollipopWebViewChanges(webView);
        webView.setId(R.id.webView);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        webView.setBackgroundResource(R.color.appv2_article_background);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // JavaScript is enabled so the template's scripts, such as the CSS bridge, can run.
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's default font size follows the user's font-size setting.
        webView.getSettings().setDefaultFontSize(SettingsManager.getInstance().getFontSize().getWebSize());
        webView.setWebViewClient(new HeaderWebViewClient());


        // Base page. Its placeholders are filled step by step below.
        String template = VerveUtils.readAsset("v2_gallery_header.html");

        template = template.replace("###DEVICETYPE###", VerveUtils.isTablet() ? "tablet" : "phone");
        template = template.replace("###DEVICEMODEL###", VerveUtils.getDeviceName());

        String cssBridgeScript;
        // The CSS bridge script tag is included only when a flexible-UI stylesheet exists.
        // Otherwise the placeholder is cleared.
        if (VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet() != null) {
            cssBridgeScript = "<script type=\"text/javascript\" src=\"file:///android_asset/v2_css_bridge_script.js\"></script>";
            template = template.replace("###CSS_BRIDGE_SCRIPT###", cssBridgeScript);

        } else {
            template = template.replace("###CSS_BRIDGE_SCRIPT###", "");
        }

        String storyDetailsCss = DetailsContentHandler.getDetailsCss(webView.getContext().getApplicationContext(),
                "v2_story_details_header.css", displayBlock, showHeader);

        template = template.replace("###GALLERY-HEADER-CSS###", storyDetailsCss);

        String header = "";

        // A premium item gets the premium badge and never the sponsored one, even if it is also
        // sponsored.
        if(contentItem.isPremium()) {

            header = VerveUtils.readAsset("v2_premium_badge.html");
            String premiumContent = getString(R.string.premium_content);
            if (header != null) {
                header = header.replace("###PREMIUM###", VerveUtils.isNullOrEmpty(premiumContent) ?
                        getString(R.string.premium_default) : premiumContent);

                int defaultBackground = ContextCompat.getColor(getContext(), R.color.news_premium_text_background);
                // Masking drops the alpha byte so that "#%06X" prints exactly six hex digits. For
                // example, 0xFF112233 becomes 0x00112233 and prints "#112233".
                defaultBackground &= 0x00FFFFFF;

                int defaultColor = ContextCompat.getColor(getContext(), R.color.news_premium_text_textColor);
                defaultColor &= 0x00FFFFFF;

                CSSRules rules = VerveApplication.getInstance().getFlexibleUiHandler().getStoryPremiumRules(getContext().getApplicationContext(), displayBlock);

                Integer background = rules.getBackgroundColor();
                // A background from the CSS rules overrides the resource default. It is masked the
                // same way.
                int backgroundColor = background != null ? (background.intValue() & 0x00FFFFFF) : defaultBackground;
                Integer premColor = rules.getColor();
                int finalColor = premColor != null ? (premColor.intValue() & 0x00FFFFFF) : defaultColor;


                //size
                String sizeForPremium = getString(R.dimen.news_premium_textview_textSize).replace("sp", "").replace(".0", "");
                Float customSize = rules.getFontSize();
                String finalSize = customSize != null ? String.valueOf(customSize).replace(".0", "") : sizeForPremium;


                String styleSheet = VerveUtils.readAsset("v2_premium_badge.css")
                        .replace("###PREMIUM_SIZE###", finalSize)
                        .replace("###PREMIUM_BACKGROUND###", String.format("#%06X", backgroundColor))
                        .replace("###PREMIUM_COLOR###", String.format("#%06X", finalColor));

                // Font rules for the badge are applied by the shared details handler under the
                // "PREMIUM" prefix.
                styleSheet = DetailsContentHandler.handleBadgeCssFonts(styleSheet, rules, "PREMIUM");

                styleSheet = "<style type=\"text/css\">" + styleSheet + "</style>";

                template = template.replace("###PREMIUM-BADGE-STYLE###", styleSheet);

            } else {
                header = "";
                template = template.replace("###PREMIUM-BADGE-STYLE###", "");
            }
        } else if(contentItem.isSponsored()) {
            // The sponsored branch mirrors the premium one, with its own asset, colors, rules and
            // placeholders.
            header = VerveUtils.readAsset("v2_sponsored_badge.html");
            if (header != null) {
                header = header.replace("###SPONSORED###", getString(R.string.sponsored_content));

                int defaultBackground = ContextCompat.getColor(getContext(), R.color.news_sponsored_text_background);
                defaultBackground &= 0x00FFFFFF;

                int defaultColor = ContextCompat.getColor(getContext(), R.color.news_sponsored_text_textColor);
                defaultColor &= 0x00FFFFFF;

                CSSRules rules = VerveApplication.getInstance().getFlexibleUiHandler().getStorySponsoredRules(getContext().getApplicationContext(), displayBlock);

                Integer background = rules.getBackgroundColor();
                int backgroundColor = background != null ? (background.intValue() & 0x00FFFFFF) : defaultBackground;
                Integer color = rules.getColor();
                int finalColor = color != null ? (color.intValue() & 0x00FFFFFF) : defaultColor;


                //size
                String sizeForSponsored = getString(R.dimen.news_sponsored_textview_textSize).replace("sp", "").replace(".0", "");
                Float customSize = rules.getFontSize();
                String finalSize = customSize != null ? String.valueOf(customSize).replace(".0", "") : sizeForSponsored;

                // A numeric size, with a background and text color each forced to six hex digits
                // as in the premium branch.
                String styleSheet = VerveUtils.readAsset("v2_sponsored_badge.css")
                        .replace("###SPONSORED_SIZE###", finalSize)
                        .replace("###SPONSORED_BACKGROUND###", String.format("#%06X", backgroundColor))
                        .replace("###SPONSORED_COLOR###", String.format("#%06X", finalColor));

                styleSheet = DetailsContentHandler.handleBadgeCssFonts(styleSheet, rules, "SPONSORED");

                styleSheet = "<style type=\"text/css\">" + styleSheet + "</style>";

                template = template.replace("###SPONSORED-BADGE-STYLE###", styleSheet);

            } else {
                header = "";
                template = template.replace("###SPONSORED-BADGE-STYLE###", "");
            }
        }

        // Inserts the badge markup, or an empty string when the item has no badge or the asset was
        // missing.
        template = template.replace("###BADGE###", header);

        // Clears the style placeholder for a badge type the item does not have, so no placeholder
        // text reaches the page.
        if(!contentItem.isPremium()) {
            template = template.replace("###PREMIUM-BADGE-STYLE###", "");
        }

        if(!contentItem.isSponsored()) {
            template = template.replace("###SPONSORED-BADGE-STYLE###", "");
        }

        DetailsActivity detailsActivity = null;
        if(getActivity() instanceof DetailsActivity) {
            detailsActivity = (DetailsActivity) getActivity();
        }


        // Comment and share action markup is added only when the host is a DetailsActivity, using
        // that activity's visibility rules for this item.
        if(detailsActivity != null) {

            String commentShareActions = DetailsContentHandler.handleCommentShareActions(
                    detailsActivity,
                    DetailsActivity.isShareActionVisible(contentItem),
                    detailsActivity.isCommentActionVisible(contentItem),
                    false,
                    false);

            template = template.replace("###COMMENT-SHARE-ACTION###", (commentShareActions != null ? commentShareActions : ""));
        }

        // From here on the filled template is the page. The header asset is inserted before the
        // title, body, date and link are replaced, so placeholders inside the header asset get
        // filled too.
        header = template;

        String cssResponsiveCSS = DetailsContentHandler.getCommentShareActionCss(webView.getContext().getApplicationContext(), displayBlock);
        header = header.replace("###COMMENT-SHARE-ACTION-CSS###", cssResponsiveCSS);

        String newsHeader = VerveUtils.readAsset("v2_story_header.html");
        header = header.replace("###HEADER###", (newsHeader != null ? newsHeader : ""));
        header = header.replace("###FOOTER###", "");

        // Title and link are HTML-encoded, while the body is inserted as-is because it is already
        // HTML.
        header = header.replace("###TITLE###", (contentItem.getTitle() != null ? TextUtils.htmlEncode(contentItem.getTitle()) : ""));
        header = header.replace("###BODY###", (contentItem.getBody() != null ? contentItem.getBody() : ""));
        // A null publication date gives an empty string rather than a formatted date.
        String pubDate = contentItem.getPubDate() != null ? VerveUtils.formatNewsPubDate(contentItem.getPubDate()) : "";
        header = header.replace("###PUBDATE###", pubDate);
        header = header.replace("###STORYLINK###", (contentItem.getLink() != null ? TextUtils.htmlEncode(contentItem.getLink()) : ""));

        // Set before loading so that show requests from the grid fill wait until onPageFinished.
        pageLoading = true;
        // The resource base URL gives relative references in the page a root to resolve against.
        webView.loadDataWithBaseURL(getString(R.string.template_base_url), header, "text/html", "utf-8", null);

        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setId(VerveUtils.generateViewId());
        frameLayout.addView(webView);

        View saveActionsView = createSaveActionsView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Overlays the save actions at the top right of the header.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        frameLayout.addView(saveActionsView, params);

        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These RelativeLayout params pin the header frame to the top of contentView, so
        // contentView must be a RelativeLayout.
        webParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ((ViewGroup)contentView).addView(frameLayout, webParams);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the grid's parent below the header frame. This is why the frame needed a
        // generated id.
        params2.addRule(RelativeLayout.BELOW, frameLayout.getId());

        View viewById = contentView.findViewById(R.id.recyclerViewParent);
        viewById.setLayoutParams(params2);
    }


    /**
     * Intercepts every navigation from the header page and returns true, so the web view never
     * navigates by itself.
     */
    private class HeaderWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            long now = new Date().getTime();
            // Debounces link clicks. If clicks come at 1000 ms and 1500 ms, the second is dropped;
            // one at 1700 ms is accepted, since the dropped click did not move the timestamp.
            if (now - lastLinkClickTime <= 600) {
                Logger.logDebug("Ignored double click on link");
            } else {
                lastLinkClickTime = now;

                // Local file links are never followed.
                if (url.startsWith("file://")) {
                    Logger.logDebug("Disabled loading of: " + url);

                } else {

                    // report link click
                    VerveApplication.getInstance().getCAPI().reportStaticLinking(displayBlock,
                            contentItem, url, null);

                    if (url.startsWith("tel:")) {
                        // click to call handling
                        ShareManager.getInstance().openDialer(url, getActivity());
                    } else if (url.startsWith("sms:") ||
                            url.startsWith("smsto:")) {
                        // SMS handling
                        ShareManager.getInstance().openSMSApp(url, getActivity());
                    } else if (url.contains("http://comment_action/")) {
                        openComments();
                    } else if(url.contains("http://share_action/")) {
                        shareStory();
                    } else {
                        // Tries to match the link to an article first, and opens the browser only
                        // when no match is found.
                        InterAppLinkHandler linkHandler = new InterAppLinkHandler(contentItem.getLink(), url, getActivity());
                        linkHandler.findArticle(new InterAppLinkingInterface() {

                            @Override
                            public void onArticleNotFound(final String url) {
                                ShareManager.getInstance().openBrowser(url, getActivity());
                            }

                        });
                    }
                }
            }

            return true;
        }

        /**
         * Opens the share flow for the whole story through the activity's fragment manager.
         */
        private void shareStory() {
            ShareManager.getInstance().share(getActivity().getSupportFragmentManager(), displayBlock, contentItem);
        }

        /**
         * Gives the comments screen the same cache key as this fragment, then reports the comment
         * action after starting it.
         */
        private void openComments() {

            Intent intent = CommentsActivity.createIntent(contentItem.getTitle(), contentItem.getLink(),
                    contentCacheHandler.getContentCacheKey(), getActivity());
            startActivity(intent);

            VerveApplication.getInstance().getCAPI().reportCommenting(displayBlock, contentItem);
        }

        /**
         * The end of the page load releases the deferred show, but only while the fragment is
         * still attached.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            pageLoading = false;

            if(getActivity() != null) {
                setContentVisible(true);
            }
        }
    }

    /**
     * Lets the host find out whether a configuration change happened since the flag was last
     * reset.
     */
    public boolean wasConfigurationChange() {
        return configurationChangeFlag;
    }

    public void setWasConfigurationChange(boolean wasConfigurationChange) {
        this.configurationChangeFlag = wasConfigurationChange;
    }

    /**
     * Returns the grid as the view the host uses for touch interaction.
     */
    public View getViewForTouchInteraction() {
        return galleryRecyclerView;
    }
}
