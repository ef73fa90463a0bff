/*
 * Shows a swipeable sequence of content items, one page per item, taken from the shared content
 * cache under a key that the launching intent carries. On creation the activity reads that cache
 * entry and trims it (single-item mode, removal of highlighted entries). After the device-id step
 * in runWithDeviceId it installs a pager adapter that builds each page as a story of header and
 * story web views, a web item, a gallery fragment or a news fragment. Page loading, banner and
 * middle ads, paywall authorization and inline video are all keyed by page index. currentPosition
 * names the selected page, and each page view is tagged "page" plus its index so later lookups can
 * find it. Page selection, resume and pause reach the web views and ads of the pages involved, and
 * the cache entry is dropped only when the activity finishes.
 */
package com.garrotor.droid.lockerroom.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.MediationAdView;
import com.garrotor.droid.lockerroom.ads.MiddleMediationAdView;
import com.garrotor.droid.lockerroom.ads.VerveAdUtils;
import com.garrotor.droid.lockerroom.common.DetailsScrollView;
import com.garrotor.droid.lockerroom.common.DetailsWebView;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.common.ViewPagerIndicatorView;
import com.garrotor.droid.lockerroom.data.ImageLoader;
import com.garrotor.droid.lockerroom.managers.ContentApiManager;
import com.garrotor.droid.lockerroom.managers.ContentCacheHandler;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.managers.ShareManager;
import com.garrotor.droid.lockerroom.v2.autoplayvideo.AutoPlayVideoHandler;
import com.garrotor.droid.lockerroom.v2.detailshandling.MiddleAdDetailsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternNewsFragment;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.lockerroom.v2.fragments.GalleryThumbsFragment;
import com.garrotor.droid.lockerroom.v2.fragments.NewsFragment;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallUtils;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayerFragment;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayerFragmentHandler;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayerParams;
import com.garrotor.droid.lockerroom.v2.weather.WeatherActivity;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import si.garratia.inuit.android.ui.webvideo.FullscreenChromeClient;
import si.garratia.inuit.android.ui.webvideo.VideoWebView;
import si.garratia.inuit.android.ui.webvideo.VideoWebViewClient;

/**
 * The activity also receives middle-ad visibility changes, paywall authorization and login
 * results, and close and full-screen requests from the inline video player fragment. Each of those
 * callbacks acts either on currentPosition or on the page index it is given.
 */
public class DetailsActivity extends VideoPlayerReportingActivity implements MiddleAdDetailsHandler.WebObjectVisibilityChangeCallback,
        PaywallListener, VideoPlayerFragment.VideoCloseAndFullScreenCallback
{
    /**
     * Saved-state keys for the media item that last started a video and for its 1-based position.
     * onVSaveInstanceState writes them and onVRestoreInstanceState reads them back.
     */
    private static final String lastVideoClickedItemKey = "DetailsActivity.lastVideoClickedItem";
    private static final String lastVideoClickedPositionKey = "DetailsActivity.lastVideoClickedPosition";
    /**
     * One key serves twice: createIntent uses it for the selected-index extra, and saved state
     * uses it for currentPosition. onVCreate reads the saved value first and falls back to the
     * intent.
     */
    private static final String positionKey = "position";
    /**
     * Item limit for each homepage-block request made when useHomeContent is on, both for the
     * article body and for the more-articles box.
     */
    private final static int homeContentLimit = 21;
    /**
     * When true, pages fetch homepage content before loading. openArticle then opens a new details
     * screen over those homepage items instead of paging within this one.
     */
    private boolean useHomeContent = false;

    // when set, only the selected item is shown
    public static final String SHOW_ONLY_HIGHLIGHTED_CATEGORY = "DetailsActivity.showOnlyHighlightedCategory";


    /**
     * These ids are generated once per class load and every page reuses them, so several views
     * with the same id can be in the pager at once. Lookups therefore first find a page by its tag
     * and then search inside it by id.
     */
    @SuppressLint("NewApi")
    private static final int mediaPagerId = VerveUtils.generateViewId();
    @SuppressLint("NewApi")
    private static final int indicatorId = VerveUtils.generateViewId();
    @SuppressLint("NewApi")
    private static final int headerWebViewId = VerveUtils.generateViewId();
    @SuppressLint("NewApi")
    private static final int storyWebViewId = VerveUtils.generateViewId();

    /**
     * Details of the video last started by a tap, set in onMediaItemClick. reportVideoPlay sends
     * the url, and all three survive recreation through the saved-state bundle.
     */
    private String videoUrl = null;
    private String videoTitle = null;
    private String videoCaption = null;

    /**
     * Filled from the content cache in onVCreate and then possibly cut to one item or stripped of
     * highlighted entries; in saved-news mode it also shrinks when an item is unsaved. Every page
     * index in the activity refers to this list after that trimming.
     */
    private DisplayBlock displayBlock;
    private List<ContentItem> contentItems;
    private List<ContentItem> homeContentItems = new ArrayList<>();
    /**
     * Index of the selected page in contentItems. onPageSelected, goToPage and the saved-state
     * restore write it, and most page lookups, reports and click handlers read it.
     */
    private int currentPosition = 0;

    /**
     * updateOrientation and updateLayoutSizes compute these in onVCreate and again on each
     * configuration change; pages read them when they are created.
     */
    private boolean isTablet = false;
    private boolean isLandscape = false;
    private int videoHeight;
    private int contentWidth;
    private int mediaHeight;
    private int moreArticleImageWidth;
    private int moreArticleImageHeight;

    private WeatherIconView weatherIcon;
    private TextView leftTitleView;
    private TextView pageCounterView;
    private View linkButtonsContainer;
    private CssImageButton backButton;
    private CssImageButton forwardButton;
    private ViewPager galleryPager;

    private MediationAdView bottomAdView;
    private MediationAdView rectangleAdView;

    /**
     * Per-page flags indexed like contentItems: visiblePages marks pages whose middle ad is
     * reported on screen, and adLoadedPages marks pages whose middle ad finished loading.
     * updateBottomAdVisibility combines both for the current page, and destroyItem clears both for
     * a removed page view.
     */
    private BitSet visiblePages;
    private BitSet adLoadedPages;

    /**
     * Set when the display block type contains "savedNews". It skips paywall authorization and
     * makes unsaving remove the item from the pager.
     */
    private boolean savedNewsMode = false;
    /**
     * True when either the comments preference or the app-id string resource is non-empty;
     * isCommentActionVisible uses it to gate the comment button.
     */
    private boolean commentsEnabled = false;

    /**
     * Set from outside through setMraidMiddleAd. When true, the middle ad is a separate view
     * attached to the story page, and the pause, resume, refresh and bottom-banner rules take that
     * view into account.
     */
    private boolean mraidMiddleAd;

    private EventLogger eventLogger;

    /**
     * The article background as an int for web view backgrounds and as a hex string handed to
     * DetailsContentHandler. Both come from the color resource unless the flexible UI style
     * supplies a story color.
     */
    String backgroundColorHex;
    int backgroundColor;

    private ContentCacheHandler contentCacheHandler;

    /**
     * Time of the last accepted link tap. Every page's DetailsWebViewClient shares it, so two
     * quick taps count as one even on different pages.
     */
    private long lastClickTime = 0;

    /**
     * Maps a page index to the media item last selected in that page's media pager, so a recreated
     * page opens at the same image. It is parcelled into saved state and replaced on restore.
     */
    private MediaItemsSparseArray mediaItemPositions = new MediaItemsSparseArray();

    /**
     * 1-based index of the media item that last started a video; reportVideoPlay sends it together
     * with lastVideoClickedItem.
     */
    private int lastVideoClickedPosition = 1;
    private MediaItem lastVideoClickedItem = null;
    private VideoPlayerFragmentHandler videoHandler;

    /**
     * Created lazily. Maps a page index to the name of the display block a highlighted item comes
     * from, so updateTitleText can show that name instead of this screen's block name.
     */
    private SparseArray<String> highlightBlockNames;

    /**
     * Maps a page index to the visibility handler built for a story page. Weak references let a
     * handler be collected with its page, and destroyItem and onVDestroy use the live entries to
     * cancel pending timeouts.
     */
    private SparseArray<WeakReference<LoadPageVisibilityHandler>> loadPageHandlers =
            new SparseArray<>();



    /**
     * Where the article header web view sits relative to the media pager; createStoryPage and
     * handleViewsVisibilityOnVideoPlay test only for ABOVE.
     */
    enum HeaderLocation
    {
        ABOVE(2), BELOW(3);

        private int location;

        HeaderLocation(int location) { this.location = location; }
        public int getLocation() { return location; }
    }
    /**
     * Set from the SHOW_ONLY_HIGHLIGHTED_CATEGORY extra. When true the list is cut to the selected
     * item, the page counter stays hidden and highlighted entries are kept.
     */
    private boolean showOnlyHighlighted;

    // HELPERS - START
    /**
     * Returns intent, which can be used to open DetailsActivity.
     *
     * @param ds          the display block from which the item has been opened
     * @param items       items from the block
     * @param selected    the item position in items list
     * @param context    context of the calling activity
     * @return intent
     */

    public static Intent createIntent(@NonNull DisplayBlock ds,
                                      @NonNull List<ContentItem> items,
                                      int selected, Context context)
    {
        // The copy leaves the caller's list unchanged when the trailing control entry is removed
        // below.
        List<ContentItem> contentItems = new ArrayList<>();
        contentItems.addAll(items);

        //these items should not get into cache
        String lastItemExtId = contentItems.isEmpty() ? null : contentItems.get(contentItems.size() -1).getExternalId();
        // A trailing "searchMore", "loadMore" or "noMoreItems" entry is a list control, not an
        // article; for example, a list of 11 ending in "loadMore" is cached as its first 10 items.
        // Only the last item is checked, and the selected index is passed on unchanged.
        if(contentItems.size() > 0 && ("searchMore".equals(lastItemExtId) ||
                "loadMore".equals(lastItemExtId) ||
                "noMoreItems".equals(lastItemExtId)))
        {
            contentItems.remove(contentItems.size()-1);
        }

        // The block and items go into the shared cache, and the intent carries only the returned
        // key and the index. The receiving activity reads the list back through
        // ContentCacheHandler instead of getting it through the intent.
        ContentApiManager capi = VerveApplication.getInstance().getCAPI();
        ContentApiManager.ContentCache cache = capi.new ContentCache(ds, contentItems);
        String ckey = capi.addToCache(cache);

        Intent details = new Intent(context, DetailsActivity.class);
        details.putExtra(positionKey, selected);
        details.putExtra("ContentApiManager.VerveActivityCacheId", ckey);
        return details;
    }

    // HELPERS - END


    interface ContentLoadListener { void onLoaded(); }

    /**
     * Receives the homepage items, or an empty list on a missing response or a failure, so callers
     * never get null.
     */
    private interface HomeContentReceiverListener
    {
        void onHomeContentReceived(List<ContentItem> items);
    }

    /**
     * Adapts a content request for the homepage block. It stores the result in homeContentItems,
     * which openArticle later uses to open a new details screen, and then forwards the items to
     * its listener.
     */
    private class HomeContentReceiver implements ContentListener
    {
        HomeContentReceiverListener listener;

        HomeContentReceiver(HomeContentReceiverListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void onContentRecieved(ContentResponse response)
        {
            // A null response or a null item list is stored as a new empty list, so
            // homeContentItems stays non-null.
            if (response == null || response.getItems() == null)
            {
                homeContentItems = new ArrayList<>();
            }
            else
            {
                homeContentItems = response.getItems();
            }

            if (listener != null)
            {
                if (response == null || response.getItems() == null)
                {
                    listener.onHomeContentReceived(new ArrayList<ContentItem>()); // empty array list of items
                }
                else
                {
                    listener.onHomeContentReceived(response.getItems());
                }
            }
        }

        @Override
        public void onContentFailed(VerveError error)
        {
            // On failure the current list is emptied in place. The listener still gets an empty
            // list, so the waiting page keeps loading without extra content.
            homeContentItems.clear();

            if (listener != null)
            {
                listener.onHomeContentReceived(new ArrayList<ContentItem>()); // empty array list of items
            }
        }
    }

    /**
     * Creates the handler that delays authorization and the paywall handler, which is initialised
     * with this activity; releasePaywall undoes both from onVDestroy.
     */
    private void initPaywall(UserPreferences prefs)
    {
        authorizeHandler = new Handler();
        paywallHandler = PaywallUtils.createPaywallHandler();
        paywallHandler.init(this);
    }

    private void releasePaywall()
    {
        if (authorizeHandler != null)
        {
            // A null token removes every pending authorization run, so no paywall check fires
            // after destruction.
            authorizeHandler.removeCallbacksAndMessages(null);
        }

        if (paywallHandler != null)
        {
            paywallHandler.deInit();
        }
    }

    /**
     * Authorization is debounced: each call drops any pending run and posts a new one after
     * authorizeDelayMillis. A user swiping faster than 500 ms per page is checked only on the page
     * where they stop. In saved-news mode the paywall is skipped and success is reported at once.
     */
    private void authorizeContent(final ContentItem contentItem)
    {
        if (!savedNewsMode)
        {
            authorizeHandler.removeCallbacksAndMessages(null);
            authorizeHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    paywallHandler.authorizeContent(displayBlock, contentItem, DetailsActivity.this);
                }
            }, authorizeDelayMillis);
        }
        else
        {
            onAuthorizeContentSuccess();
        }
    }

    @Override
    public void onAuthorizeContentSuccess()
    {
    }

    /**
     * Any authorization failure is handled like a login requirement, so the user gets the login
     * flow rather than an error.
     */
    @Override
    public void onAuthorizeContentFailed(Exception cause)
    {
        onRequiresLogin();
    }

    /**
     * Login starts only while the activity is in the foreground. The handler either logs in itself
     * or supplies an intent, whose result returns through onVActivityResult under request code
     * 1500.
     */
    @Override
    public void onRequiresLogin()
    {
        if (!isPaused())
        {
            switch (paywallHandler.getLoginApproach())
            {
                case USE_LOGIN:
                {
                    paywallHandler.login(this);
                }
                break;

                case USE_LOGIN_INTENT:
                {
                    startActivityForResult(paywallHandler.getLoginIntent(), 1500);
                }
                break;
            }
        }
    }

    /**
     * After login the item shown now is authorized again, through the same delay as page changes.
     */
    @Override
    public void onLoginSuccess()
    {
        authorizeContent(contentItems.get(currentPosition));
    }

    /**
     * A failed or cancelled login closes the screen, so the protected content is no longer shown.
     */
    @Override
    public void onLoginFailed(Exception cause)
    {
        finish();
    }


    /**
     * Web view client for story pages. It hands the first finished load to the page's
     * LoadPageVisibilityHandler and turns every link tap into an app action, so the story web view
     * itself never navigates.
     */
    private class DetailsWebViewClient extends BasicWebViewClient
    {
        /**
         * Link taps within this many milliseconds of the previous accepted tap are dropped.
         */
        private static final int doubleClickIntervalMs = 600;

        /**
         * Action links come in two forms, both mapped to save, share and comment on the current
         * item: the custom story scheme followed by an action word, and fixed pseudo-URLs.
         */
        private static final String storyScheme = "vrv-story://";
        private static final String saveAction = "save";
        private static final String shareAction = "share";
        private static final String commentAction = "comment";

        private static final String saveActionUrl = "http://save_action";
        private static final String shareActionUrl = "http://share_action";
        private static final String commentActionUrl = "http://comment_action";
        private static final String articleUrlPrefix = "http://showarticle/";
        private static final String weatherUrlPrefix = "http://wlappurl/wdtweather?";


        DetailsWebViewClient(int pageIndex, LoadFinishListener finishListener)
        {
            super(pageIndex, finishListener);
        }

        /**
         * Tablet landscape pages have save and remove buttons in their side controls, while other
         * layouts use the floating save view images. The layout therefore decides which pair
         * reaches toggleSaveItem.
         */
        private void toggleSaveForPage(int pageIndex)
        {
            View container = findPageView(pageIndex);
            View saveBtn;
            View unsaveBtn;
            if (isTablet && isLandscape)
            {
                saveBtn = container.findViewById(R.id.button_save);
                unsaveBtn = container.findViewById(R.id.button_remove);
            }
            else
            {
                saveBtn = container.findViewById(R.id.saveDetailsImage);
                unsaveBtn = container.findViewById(R.id.unSaveDetailsImage);
            }

            toggleSaveItem(pageIndex, saveBtn, unsaveBtn);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Example: after a tap accepted at 10 000 ms, a tap at 10 400 ms is only 400 ms later
            // and is ignored. A tap at 10 700 ms is accepted and becomes the new reference time.
            long now = new Date().getTime();
            if(now - lastClickTime <= doubleClickIntervalMs)
            {
                Logger.logDebug("Ignored double click on link");
                return true;
            }
            lastClickTime = now;

            // Actions apply to the selected page, not to the page this client was built for. The
            // URL checks below use contains and run in a fixed order, so a URL holding several
            // markers is handled by the first that matches.
            ContentItem contentItem = contentItems.get(currentPosition);

            // The article prefix is followed by a list index, so a tail of 4 calls openArticle(4).
            // A non-numeric tail throws inside the try and is only logged.
            if (url.contains(articleUrlPrefix))
            {
                try
                {
                    int position = Integer.parseInt(url.replace(articleUrlPrefix, ""));
                    openArticle(position);
                }
                catch (Exception e)
                {
                    eventLogger.logErrorContent("DetailsActivity-DetailsWebViewClient-shouldOverrideUrlLoading", e.getMessage());
                }
            }
            else if (url.contains(commentActionUrl))
            {
                commentOnItem(currentPosition);
            }
            else if (url.contains(shareActionUrl))
            {
                shareItem(currentPosition);
            }
            else if (url.contains(saveActionUrl))
            {
                toggleSaveForPage(currentPosition);
            }
            else if (url.startsWith(storyScheme))
            {
                // The text after the scheme must equal an action word exactly, so the scheme
                // followed by share shares the item; any other word is logged and ignored.
                switch (url.replace(storyScheme, ""))
                {
                    case saveAction:
                        toggleSaveForPage(currentPosition);
                        break;

                    case shareAction:
                        shareItem(currentPosition);
                        break;

                    case commentAction:
                        commentOnItem(currentPosition);
                        break;
                    default:
                        eventLogger.logDebugContent("DetailsActivity-DetailsWebViewClient-shouldOverrideUrlLoading", "Cannot handle url:" + url);
                        break;
                }
            }
            else if (url.startsWith("file://"))
            {
                // Local file URLs are never loaded from story content; the request is logged and
                // consumed.
                eventLogger.logWarningContent("DetailsActivity-DetailsWebViewClient-shouldOverrideUrlLoading", "Disabled loading of: %s" + url);
            }
            else if (url.contains(weatherUrlPrefix))
            {
                // When the endpoint check fails, a warning dialog is shown, but the weather screen
                // still opens whenever a forecast block exists.
                if (!VerveUtils.isWDTEndpoint(getApplicationContext()))
                {
                    VerveUtils.showDialogOK(getString(R.string.wdt_endpoint_error_title), getString(R.string.wdt_endpoint_error_message), DetailsActivity.this);
                }

                DisplayBlock wdtWeatherBlock = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getDisplayBlock();
                if (wdtWeatherBlock != null)
                {
                    Intent weatherIntent = WeatherActivity.createIntent(2, url, DetailsActivity.this);
                    startActivity(weatherIntent);
                }
                else
                {
                    eventLogger.logWarningContent("DetailsActivity-DetailsWebViewClient-shouldOverrideUrlLoading", "Cannot load: " + url + " , no WDT weather block!");
                }
            }
            else
            {
                // Every remaining link is first reported as static linking. Telephone and SMS
                // schemes then go to the matching app, and anything else is offered to the in-app
                // article lookup, which opens a browser only when no article matches.
                VerveApplication.getInstance().getCAPI().reportStaticLinking(displayBlock, contentItem, url, null);

                if (url.startsWith("tel:"))
                {
                    ShareManager.getInstance().openDialer(url, DetailsActivity.this);
                }
                else if (url.startsWith("sms:") || url.startsWith("smsto:"))
                {
                    ShareManager.getInstance().openSMSApp(url, DetailsActivity.this);
                }
                else
                {
                    InterAppLinkHandler linkHandler = new InterAppLinkHandler(contentItem.getLink(), url, DetailsActivity.this);
                    linkHandler.findArticle(new InterAppLinkingInterface()
                    {
                        @Override
                        public void onArticleNotFound(String url)
                        {
                            ShareManager.getInstance().openBrowser(url, DetailsActivity.this);
                        }
                    });
                }
            }

            // Returning true for every URL means the story web view never follows a link on its
            // own.
            return true;
        }
    }

    /**
     * Client for plain web item pages. Unlike the story client it lets the web view navigate, and
     * it can request a new banner when the page changes.
     */
    public class BasicWebViewClientRefreshAd extends BasicWebViewClient
    {
        private boolean refreshAdOnNewPage;


        public BasicWebViewClientRefreshAd(int getPageIndex, boolean refreshAdOnNewPage)
        {
            super(getPageIndex);

            this.refreshAdOnNewPage = refreshAdOnNewPage;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            // A new banner is scheduled only when the page shows ads and more than 5 s have passed
            // since lastPageViewTime. For example, a link followed 3 s after resume keeps the
            // current banner.
            if (refreshAdOnNewPage && System.currentTimeMillis() - lastPageViewTime > 5000)
                scheduleBannerAd();
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Shared base of both page clients; page is the pager index of the web view, used to choose
     * between updating navigation and pausing.
     */
    private class BasicWebViewClient extends VideoWebViewClient
    {
        protected int page;
        /**
         * Held weakly, so a client left on a web view does not keep the load handler alive.
         */
        private WeakReference<LoadFinishListener> finishListenerRef;

        BasicWebViewClient(int pageIndex)
        {
            page = pageIndex;
        }

        BasicWebViewClient(int pageIndex, LoadFinishListener finishListener)
        {
            page = pageIndex;
            finishListenerRef = new WeakReference<>(finishListener);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Pages that are not selected pause their video web view after loading, so off-screen
         * content does not keep playing.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            if (page == currentPosition)
            {
                updateNavButtons();
            }
            else
            {
                ((VideoWebView) view).pause();
                eventLogger.logDebugContent("BasicWebViewClient-onPageFinished",
                        String.format(Locale.US,"Pausing video web view (page : %d) %s", page, view.hashCode()));
            }
            // The load listener hears only the first finished load and is then dropped. Later
            // loads in the same web view, such as link navigation in a web item, go straight to
            // setupPageLayout.
            LoadFinishListener listener = getFinishListener();
            if (listener != null)
            {
                listener.onLoadFinished(view);
                finishListenerRef = null;
            }
            else
            {
                setupPageLayout(page);
            }
        }

        private LoadFinishListener getFinishListener()
        {
            return finishListenerRef != null ? finishListenerRef.get() : null;
        }
    }

    /**
     * Handles setting up of page layout upon completed load of web content.
     * Page is made visible when all its related web contents are loaded or upon timeout.
     */
    class LoadPageVisibilityHandler implements LoadFinishListener
    {
        private static final int timeoutMillis = 8000; // the user waits at most this long for the page to show

        private TimeoutRunnable timeoutRunnable;
        private Handler timeoutHandler;
        private int headerHeight;
        private int pendingLoadCount;
        private int pageIndex;
        private ArrayList<WeakReference<WebView>> webViews;

        /**
         * Null entries are skipped, so a page without a header web view waits for the story view
         * alone.
         */
        LoadPageVisibilityHandler(int pageIndex, WebView[] webViews)
        {
            this.pageIndex = pageIndex;
            this.webViews = new ArrayList<>();
            for (WebView wv: webViews)
            {
                if (wv != null)
                {
                    this.webViews.add(new WeakReference<>(wv));
                }
            }
        }

        /**
         * Restarting cancels any earlier timeout first, so only one can fire. The new Handler is
         * bound to the calling thread's looper.
         */
        private void startTimeout()
        {
            cancelTimeout();
            timeoutHandler = new Handler();
            timeoutRunnable = new TimeoutRunnable();
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
        }

        private void cancelTimeout()
        {
            if(timeoutHandler != null)
            {
                if(timeoutRunnable != null)
                {
                    timeoutRunnable.cancel();
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    timeoutRunnable = null;
                }
                timeoutHandler = null;
            }
        }


        /**
         * The count is the number of non-null web views kept by the constructor, and the timeout
         * starts here. Without this call the count stays zero and no timeout is armed.
         */
        public void start()
        {
            pendingLoadCount = webViews.size();
            startTimeout();
        }

        /**
         * Example: a page with header and story views starts at 2. The first finished load leaves
         * 1, and the second reaches 0 and starts the readiness check.
         */
        @Override
        public void onLoadFinished(WebView webview)
        {
            pendingLoadCount--;
            if (pendingLoadCount == 0)
            {
                checkAllPagesLoaded();
            }
        }

        /**
         * A finished load is not enough: a web view counts as ready only once it has height, and a
         * collected web view counts as ready so it cannot block the page. A story view still 0 px
         * tall is checked again every 100 ms until layout gives it height or the timeout calls
         * finishLoading.
         */
        private void checkAllPagesLoaded()
        {
            if (webViews != null)
            {
                int readyPages = 0;
                for(WeakReference<WebView> entryRef: webViews)
                {
                    WebView webView = entryRef != null && entryRef.get() != null ? entryRef.get() : null;
                    if (webView != null)
                    {
                        if (webView.getHeight() > 0)
                        {
                            // Only the header's measured height is kept; it becomes the scroll
                            // view's extra top margin.
                            if(webView.getId() == headerWebViewId)
                            {
                                headerHeight = webView.getHeight();
                            }

                            readyPages++;
                        }
                    }
                    else
                    {
                        readyPages++;
                    }
                }

                if (readyPages == webViews.size())
                {
                    cancelTimeout();
                    View pageView = findPageView(pageIndex);
                    if (pageView != null)
                    {
                        DetailsScrollView scrollView = (DetailsScrollView) pageView.findViewById(R.id.detailsScrollView);
                        if (scrollView != null)
                        {
                            scrollView.setAdditionalMargin(headerHeight);
                        }
                    }
                    finishLoading();
                }
                else
                {
                    // wait and check loading again in a bit
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            checkAllPagesLoaded();
                        }
                    }, 100);
                }
            }
            else
            {
                // A null list means finishLoading already ran, so this call changes nothing and
                // the page layout is set up once.
                finishLoading();
            }
        }

        /**
         * Nulling the list makes this idempotent. Whichever of the check, a retry or the timeout
         * comes first sets up the layout, and the others find null and stop.
         */
        private void finishLoading()
        {
            if (webViews != null)
            {
                webViews.clear();
                webViews = null;
                DetailsActivity.this.setupPageLayout(pageIndex);
            }
        }

        /**
         * The flag covers a run that is already dequeued when cancel is called, which
         * removeCallbacks alone cannot stop.
         */
        private class TimeoutRunnable  implements Runnable
        {
            private volatile boolean active = true;

            @Override
            public void run()
            {
                if (active)
                {
                    finishLoading();
                }
            }

            public void cancel()
            {
                active = false;
            }
        }
    }

    /**
     * Finish loading listener
     */
    interface LoadFinishListener
    {
        /**
         * BasicWebViewClient calls this at most once per web view, with its first finished load.
         */
        void onLoadFinished(WebView webview);
    }

    /**
     * Chooses which action icon setActionImage shows.
     */
    public enum ActionType {SAVE, UNSAVE, COMMENT, SHARE};

    /**
     * Order matters here. The cache is read and the list trimmed before the BitSets, page counter
     * and title are sized from it, and sizes are computed before any page is built. The pager
     * itself is installed last, through runWithDeviceId.
     */
    @Override
    protected void onVCreate(Bundle savedInstanceState)
    {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.details_activity);

        // hardware acceleration is not requested on API 16
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        eventLogger = VerveApplication.getInstance().getEventLogger();
        // The cache key comes from the launching intent, so a recreated activity with the same
        // intent finds the same entry.
        contentCacheHandler = new ContentCacheHandler()
        {
            @Override
            public String getContentCacheKey()
            {
                return getIntent().getStringExtra("ContentApiManager.VerveActivityCacheId");
            }
        };

        ContentApiManager.ContentCache cache = contentCacheHandler.getContentCache();
        displayBlock = cache.getDisplayBlock();
        contentItems = cache.getContentItems();

        // useHomeContent belongs to this instance and this is its only assignment. With fewer
        // than two items, this screen takes its extra content from the homepage block.
        if (contentItems.size() < 2)
        {
            useHomeContent = true;
        }

        // Restored state wins over the intent, and the saved media positions replace the empty
        // map.
        if (savedInstanceState != null)
        {
            currentPosition = savedInstanceState.getInt(positionKey, 0);
            mediaItemPositions = savedInstanceState.getParcelable(mediaItemsPositionsKey);
        }
        else
        {
            currentPosition = getIntent().getIntExtra(positionKey, 0);
        }

        // Saved-news mode is chosen by substring, so any block type containing "savedNews"
        // qualifies.
        if (displayBlock.getType().contains("savedNews"))
        {
            savedNewsMode = true;
        }
        showOnlyHighlighted = getIntent().getBooleanExtra(SHOW_ONLY_HIGHLIGHTED_CATEGORY, false);
        // Single-item mode keeps only the selected item and makes it index 0, so the pager shows
        // one page.
        if(showOnlyHighlighted)
        {
            ContentItem current = contentItems.get(currentPosition);
            contentItems = new ArrayList<>();
            contentItems.add(current);
            currentPosition = 0;
        }


        // highlight items are removed unless they are shown between stories
        if (!showOnlyHighlighted && !VerveUtils.isShowHighlightBetweenStories())
        {
            // Example: items [A, H, B, C], where H has highlight position 2, and currentPosition 3
            // (C). H is removed and, since 3 > 2 - 1, the index drops to 2, which is C again in
            // [A, B, C]. Every comparison uses the original index, because only the copy localPos
            // is decremented.
            int localPos = currentPosition;
            Iterator<ContentItem> it = contentItems.iterator();
            while(it.hasNext())
            {
                final ContentItem item = it.next();
                final int highlightPosition = item.getHighlightPosition() -1;
                if(highlightPosition > -1)
                {
                    it.remove();
                    if(currentPosition > highlightPosition)
                    {
                        localPos--;
                    }
                }
            }

            currentPosition = localPos;
        }


        // Sized to the trimmed list; every flag starts clear.
        visiblePages = new BitSet(contentItems.size());
        adLoadedPages = new BitSet(contentItems.size());

        UserPreferences userPrefs = VerveApplication.getInstance().getCAPI().getUserPreferences();
        String disqusComments = userPrefs.getValue("disqus_comments", null);
        String fbAppId = getString(R.string.facebook_app_id);
        // Either configured comment source turns commenting on; an empty string counts as absent.
        commentsEnabled = (disqusComments != null && disqusComments.length() > 0)
                || (fbAppId != null && fbAppId.length() > 0);

        isTablet = VerveUtils.isTablet();

        // Orientation has to be known first, because updateLayoutSizes picks its formula from
        // isLandscape.
        updateOrientation();
        updateLayoutSizes();

        backgroundColor = ContextCompat.getColor(this, R.color.appv2_article_background);
        backgroundColorHex = String.format("#%06X", backgroundColor);

        // A story color from the flexible UI style overrides the resource color in both forms.
        Integer styleBackgroundColor = VerveApplication.getInstance().getFlexibleUiHandler().getStoryBackgroundColor(getApplicationContext(), displayBlock);
        if (styleBackgroundColor != null)
        {
            backgroundColor = styleBackgroundColor;
            backgroundColorHex = String.format("#%06X", backgroundColor);
        }

        weatherIcon = (WeatherIconView) findViewById(R.id.weatherIcon);
        weatherIcon.setIntentMode(0);
        linkButtonsContainer = findViewById(R.id.link_buttons_container);

        backButton = (CssImageButton) findViewById(R.id.button_link_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBackInWebView();
            }
        });

        forwardButton = (CssImageButton) findViewById(R.id.button_link_forward);
        forwardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goForwardInWebView();
            }
        });

        leftTitleView = (TextView) findViewById(R.id.textLeft);

        CssImageButton closeButton = (CssImageButton) findViewById(R.id.button_back);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        pageCounterView = (TextView) findViewById(R.id.textRight);
        // The counter is 1-based: index 0 in a list of 5 shows 1 and 5 through the page_of_total
        // format.
        pageCounterView.setText(String.format(getString(R.string.page_of_total), currentPosition + 1, contentItems.size()));
        pageCounterView.getBackground().setColorFilter(
                ContextCompat.getColor(DetailsActivity.this, R.color.appv2_secondary),
                PorterDuff.Mode.SRC_ATOP);

        if(! showOnlyHighlighted)
        {
            pageCounterView.setVisibility(View.VISIBLE);
        }

        // A highlight position above zero marks a highlighted item. Its own block, looked up by
        // id, supplies the name stored under the current index for the title.
        ContentItem contentItem = contentItems.get(currentPosition);
        if(contentItem.getHighlightPosition() -1 > -1)
        {
            final DisplayBlock contentItemBlock = VerveApplication.getInstance().getCAPI().findBlockById(contentItem.getDisplayBlockId());
            if(highlightBlockNames == null)
            {
                highlightBlockNames = new SparseArray<>();
            }
            highlightBlockNames.put(currentPosition, contentItemBlock.getName());
        }

        updateTitleText(contentItem);

        bottomAdView = (MediationAdView) findViewById(R.id.adview_bottom);
        // Tablet landscape pages carry a rectangle ad inside the page (see loadAdOnPage), so the
        // bottom banner is hidden there.
        if (bottomAdView != null && isTablet && isLandscape)
        {
            bottomAdView.setVisibility(View.GONE);
        }

        initPaywall(userPrefs);

        videoHandler = new VideoPlayerFragmentHandler(this);

        // The cookie banner is attached only when the handler asks for it; resumeCurrentPage hides
        // it again.
        if (CookieConsentHandler.showBanner())
        {
            CookieConsentHandler handler = new CookieConsentHandler();
            handler.handleBanner(findViewById(R.id.detailsRootView));
        }

        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, displayBlock);
        VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsScreen(this, displayBlock);

        // The pager is installed on both paths: at once when no lookup is needed, or after the
        // lookup. After a lookup, advertisingId stays null when the user limits ad tracking.
        // onVResume follows the same pattern.
        runWithDeviceId(new DeviceIdListener()
        {
            @Override
            public void onFinished()
            {
                initGalleryPager();
            }

            @Override
            public void onSuccess(GetLimitedAdTrackingTask.LatInfo latInfo)
            {
                advertisingId = latInfo.limitedAdTracking ? null : latInfo.id;
                deviceIdReady = true;
                initGalleryPager();

            }
        });

    }

    /**
     * Installs the adapter and the page-change listener that drives all per-page switching, then
     * moves to the start page once the pager has laid out.
     */
    private void initGalleryPager()
    {
        galleryPager = (ViewPager) findViewById(R.id.details_gallery_pager);
        galleryPager.setAdapter(new GalleryAdapter());
        galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // The display size is read on the first scroll that needs it and then kept for the
            // pager's lifetime.
            Point size;

            Display display = getWindowManager().getDefaultDisplay();

            // On tablet landscape, the side controls column (70 dp plus the controls width) is
            // added to the video offset while a page slides in from the left.
            int controlsOffset = isTablet && isLandscape ? VerveUtils.pixFromDip(70, DetailsActivity.this)
                    + getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width) : 0;

            @Override
            public void onPageScrollStateChanged(int index)
            {
            }

            @Override
            public void onPageSelected(int index)
            {

                // The old index is kept so the previous page's web views and ads can be paused
                // before the new page's are resumed.
                int oldPosition = currentPosition;
                currentPosition = index;

                VideoWebView prevHeaderWebView = findWebViewOnPage(oldPosition, headerWebViewId);
                if (prevHeaderWebView != null)
                {
                    prevHeaderWebView.onActivityPause();
                }

                VideoWebView headerWebView = findWebViewOnPage(index, headerWebViewId);
                if (headerWebView != null)
                {
                    headerWebView.onActivityResume();
                }

                VideoWebView prevStoryWebView = findWebViewOnPage(oldPosition, storyWebViewId);
                if (prevStoryWebView != null)
                {
                    prevStoryWebView.onActivityPause();
                }

                VideoWebView storyWebView = findWebViewOnPage(index, storyWebViewId);
                if (storyWebView != null)
                {
                    storyWebView.onActivityResume();
                }

                // Web item pages decide the bottom banner by their own ad flag. Story pages with a
                // middle ad defer to updateBottomAdVisibility and, with the view-based middle ad,
                // also refresh it.
                if (storyWebView instanceof DetailsWebView)
                {
                    if (((DetailsWebView) storyWebView).isWebItem())
                    {
                        if (bottomAdView != null)
                        {
                            if (((DetailsWebView) storyWebView).isWebItemWithAd())
                            {
                                bottomAdView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                bottomAdView.setVisibility(View.GONE);
                            }
                        }
                    }
                    else
                    {
                        if (((DetailsWebView)storyWebView).getMiddleAdHandler() != null && bottomAdView != null)
                        {
                            updateBottomAdVisibility();
                        }

                        if (mraidMiddleAd)
                        {
                            DetailsWebView detailsWebView = (DetailsWebView) storyWebView;
                            detailsWebView.shouldRefreshMiddleAd();
                        }
                    }
                }

                View prevPageView = findPageView(oldPosition);
                if (prevPageView != null)
                {
                    pauseAdsOnPage(prevPageView);
                }

                View currentPageView = findPageView(index);
                if (currentPageView != null)
                {
                    resumeAdsOnPage(currentPageView);
                }

                // After the switch, the counter, title, paywall check, page-view and
                // content-changed reports, header icons and banner all follow the new index. Any
                // playing video is closed, and the new page may autoplay its first media item.
                pageCounterView.setText(String.format(getString(R.string.page_of_total), index + 1, contentItems.size()));
                ContentItem contentItem = contentItems.get(index);
                updateTitleText(contentItem);

                authorizeContent(contentItem);

                VerveApplication.getInstance().getCAPI().reportPageView(displayBlock, contentItems.get(index), true, null, null);
                VerveApplication.getInstance().getCAPI().reportContentChanged(displayBlock, DetailsActivity.this);

                updateItemVisibility();
                scheduleBannerAd();

                setVideoLoading(-1);
                onCloseVideo();
                handleAutoPlayVideo(index, 0);
            }

            // Keeps an inline video view moving with its page while the pager scrolls. Swiping
            // forward, position equals currentPosition and the video moves left by the offset: 300
            // px into the swipe gives -300. Swiping back, position is the page on the left; with a
            // 1080 px screen and 780 offset pixels the video sits at 300 plus the controls offset.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                if (videoHandler.isVideoViewCreated())
                {
                    if (currentPosition != position)
                    {
                        if (size == null)
                        {
                            size = new Point();
                            display.getSize(size);
                        }
                        videoHandler.moveXOffset(size.x - positionOffsetPixels + controlsOffset);
                    }
                    else
                    {
                        videoHandler.moveXOffset(-positionOffsetPixels);
                    }
                }
            }
        });

        // Posted so it runs after the pager has built its first pages. Index 0 needs an explicit
        // autoplay call, because selecting the already-current page fires no onPageSelected. Any
        // other index is selected without animation, and its onPageSelected starts the autoplay.
        galleryPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentPosition == 0)
                {
                    handleAutoPlayVideo(0, 0);
                }
                else
                    galleryPager.setCurrentItem(currentPosition, false);
            }
        });
    }

    /**
     * The device-id step can run again here, because runWithDeviceId repeats the lookup after the
     * app returns from the background.
     */
    @Override
    protected void onVResume(final boolean resumedAfterFullscreenAd)
    {
        super.onVResume(resumedAfterFullscreenAd);

        runWithDeviceId(new DeviceIdListener()
        {
            @Override
            public void onFinished()
            {
                resumeCurrentPage(resumedAfterFullscreenAd);
            }

            @Override
            public void onSuccess(GetLimitedAdTrackingTask.LatInfo latInfo)
            {
                advertisingId = latInfo.limitedAdTracking ? null : latInfo.id;
                deviceIdReady = true;
                resumeCurrentPage(resumedAfterFullscreenAd);
            }
        });
    }

    /**
     * The lookup runs only when the application enables its ad device-id handling and the app has
     * just come from the background or no id is known yet. Otherwise the listener continues at
     * once with the current advertisingId.
     */
    private void runWithDeviceId(@NonNull DeviceIdListener listener)
    {
        boolean taboolaAdDeviceIdHandling = VerveApplication.getInstance().isTaboolaAdDeviceIdHandling();
        if(taboolaAdDeviceIdHandling && (VerveApplication.getInstance().isComingFromBackground() || !deviceIdReady))
        {
            handleLimitedAdTracking(listener);
        }
        else
        {
            listener.onFinished();
        }
    }

    /**
     * One callback for both outcomes: onSuccess brings fresh ad-tracking data, and onFinished
     * means no lookup was needed.
     */
    private interface DeviceIdListener extends GetLimitedAdTrackingTask.LimitedAdTrackingCallback
    {
        void onFinished();
    }

    /**
     * Resumes the current page's web views and ads and authorizes its item again. A return from a
     * full-screen ad skips page-view reporting and the banner refresh, and rebuilds every page
     * through notifyDataSetChanged instead.
     */
    private void resumeCurrentPage(boolean resumedAfterFullscreenAd)
    {
        VideoWebView headerWebView = findWebViewOnPage(currentPosition, headerWebViewId);
        if (headerWebView != null)
        {
            headerWebView.onActivityResume();
        }

        VideoWebView storyWebView = findWebViewOnPage(currentPosition, storyWebViewId);
        if (storyWebView != null)
        {
            storyWebView.onActivityResume();
        }

        View currentPageView = findPageView(currentPosition);
        if (currentPageView != null)
        {
            resumeAdsOnPage(currentPageView);
        }

        if (bottomAdView != null)
        {
            bottomAdView.onResume();
        }

        authorizeContent(contentItems.get(currentPosition));

        if (!resumedAfterFullscreenAd)
        {
            VerveApplication.getInstance().getCAPI().reportPageView(displayBlock, contentItems.get(currentPosition), false, null, null);
            VerveApplication.getInstance().getCAPI().reportContentChanged(displayBlock, this);

            updateItemVisibility();

            if(weatherIcon.getVisibility() == View.VISIBLE)
            {
                weatherIcon.refreshWeatherIcon();
            }

            // BasicWebViewClientRefreshAd compares link navigation against this time before
            // refreshing the banner.
            lastPageViewTime = System.currentTimeMillis();
            scheduleBannerAd();

            if (currentPageView != null && mraidMiddleAd)
            {
                DetailsWebView detailsWebView = (DetailsWebView) currentPageView.findViewById(storyWebViewId);
                if(detailsWebView != null)
                {
                    detailsWebView.shouldRefreshMiddleAd();
                }
            }

        }
        else
        {
            if (galleryPager != null)
            {
                galleryPager.getAdapter().notifyDataSetChanged();
            }
        }
        CookieConsentHandler.hideBanner(findViewById(R.id.detailsRootView));
    }

    /**
     * Mirrors resumeCurrentPage: the video loading marker is cleared, and the current page's web
     * views, the bottom banner and the page ads are paused.
     */
    @Override
    protected void onVPause()
    {
        super.onVPause();

        setVideoLoading(-1);

        VideoWebView headerWebView = findWebViewOnPage(currentPosition, headerWebViewId);
        if (headerWebView != null)
        {
            headerWebView.onActivityPause();
        }
        VideoWebView storyWebView = findWebViewOnPage(currentPosition, storyWebViewId);
        if (storyWebView != null)
        {
            storyWebView.onActivityPause();
        }

        if (bottomAdView != null)
        {
            bottomAdView.onPause();
        }

        View currentPageView = findPageView(currentPosition);
        if (currentPageView != null)
        {
            pauseAdsOnPage(currentPageView);
        }
    }

    /**
     * Cancels the timeout of every live handler so that no page setup runs after destruction;
     * entries whose handler was collected are simply cleared.
     */
    private void cancelLoadPageHandlers()
    {
        if(loadPageHandlers != null)
        {
            final int handlersSize = loadPageHandlers.size();
            if (handlersSize > 0)
            {
                for (int i = 0; i < handlersSize; i++)
                {
                    int key = loadPageHandlers.keyAt(i);
                    WeakReference<LoadPageVisibilityHandler> entryRef = loadPageHandlers.get(key);
                    if (entryRef != null && entryRef.get() != null)
                    {
                        entryRef.get().cancelTimeout();
                    }
                }
                loadPageHandlers.clear();
            }
        }
    }

    /**
     * Only a handler that is still reachable is cancelled and removed. An entry whose referent was
     * collected stays until cancelLoadPageHandlers clears the array.
     */
    private void removeLoadPageHandler(int pageIndex)
    {
        WeakReference<LoadPageVisibilityHandler> entryRef = loadPageHandlers.get(pageIndex);
        if(entryRef != null && entryRef.get() != null)
        {
            entryRef.get().cancelTimeout();
            loadPageHandlers.remove(pageIndex);
        }
    }

    /**
     * Teardown runs in order: load handlers first, then the adapter (which removes the pages),
     * then the pending banner, the ads and the paywall.
     */
    @Override
    protected void onVDestroy()
    {
        super.onVDestroy();

        cancelLoadPageHandlers();

        // galleryPager is assigned only in initGalleryPager, which may not have run when
        // destruction comes early, so a null pager is logged instead of crashing.
        try
        {
            galleryPager.setAdapter(null);
        }
        catch (NullPointerException npe)
        {
            VerveApplication.getInstance().getEventLogger().logWarningOther("DetailsActivity-onVDestroy", npe.getMessage());
        }
        cancelBannerAd();

        if (bottomAdView != null)
        {
            bottomAdView.onDestroy();
        }

        if (rectangleAdView != null)
        {
            rectangleAdView.onDestroy();
        }

        releasePaywall();

        // The cache entry is removed only when the activity is really finishing; a recreation
        // after a configuration change reads the same key again.
        if (isFinishing() && contentCacheHandler != null)
        {
            contentCacheHandler.removeContentCache();
        }
    }

    /******************************
     *  SAVE & RESTORE STATE      *
     ******************************/
    private static final String videoUrlKey = "DetailsActivity.VideoUrl";
    /**
     * These keys keep the video details across recreation; videoUrl is what reportVideoPlay sends.
     */
    private static final String videoTitleKey = "DetailsActivity.VideoTitle";
    private static final String videoCaptionKey = "DetailsActivity.VideoCaption";
    private static final String mediaItemsPositionsKey = "DetailsActivity.MediaItemsPositions";


    /**
     * currentPosition and mediaItemPositions are read back in onVCreate, and the video fields in
     * onVRestoreInstanceState.
     */
    @Override
    protected void onVSaveInstanceState(Bundle outState)
    {
        super.onVSaveInstanceState(outState);
        outState.putInt(positionKey, currentPosition);
        outState.putString(videoTitleKey, videoTitle);
        outState.putString(videoUrlKey, videoUrl);
        outState.putString(videoCaptionKey, videoCaption);
        outState.putParcelable(mediaItemsPositionsKey, mediaItemPositions);
        outState.putParcelable(lastVideoClickedItemKey, lastVideoClickedItem);
        outState.putInt(lastVideoClickedPositionKey, lastVideoClickedPosition);
    }

    @Override
    protected void onVRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onVRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            videoTitle = savedInstanceState.getString(videoTitleKey);
            videoUrl = savedInstanceState.getString(videoUrlKey);
            videoCaption = savedInstanceState.getString(videoCaptionKey);

            lastVideoClickedItem = (MediaItem) savedInstanceState.getParcelable(lastVideoClickedItemKey);
            // Defaults to 1 when absent, matching the field's initial value.
            lastVideoClickedPosition = savedInstanceState.getInt(lastVideoClickedPositionKey, 1);
        }
    }

    @Override
    protected boolean isHandlingLiveStreamingItem()
    {
        return true;
    }

    /**
     * For a highlighted item, the title comes from highlightBlockNames at currentPosition, not at
     * the item's own index. Callers therefore pass the item at currentPosition, and a name must
     * already be stored for that index.
     */
    void updateTitleText(ContentItem contentItem)
    {

        if(contentItem != null && contentItem.getHighlightPosition() -1 > -1)
        {
            leftTitleView.setText(highlightBlockNames.get(currentPosition));
        }
        else {
            leftTitleView.setText(displayBlock.getName());
        }
    }

    private void updateOrientation()
    {
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Media height is 16:9 of the usable width: a 1080 px phone in portrait gives (1080 / 16) * 9
     * = 607.5, truncated to 607. A phone in landscape uses the screen height instead. Tablets
     * first subtract margins: 20 dp in portrait, or 120 dp plus the side controls width in
     * landscape.
     */
    private void updateLayoutSizes()
    {
        int screenWidth = VerveUtils.getScreenWidth(this);
        int screenHeight = VerveUtils.getScreenHeight(this);

        if (isTablet)
        {
            if (isLandscape)
            {
                screenWidth -= VerveUtils.pixFromDip(120, this);
                screenWidth -= getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width);
                videoHeight = (int)((screenWidth / 16.0) * 9.0);
                contentWidth = screenWidth;
                mediaHeight = videoHeight;
            }
            else
            {
                screenWidth -= VerveUtils.pixFromDip(20, this);
                videoHeight = (int)((screenWidth / 16.0) * 9.0);
                contentWidth = screenWidth;
                mediaHeight = videoHeight;
            }
        }
        else
        {
            videoHeight = (int)(((isLandscape ? screenHeight : screenWidth) / 16.0) * 9.0);
            contentWidth = screenWidth;
            mediaHeight = videoHeight;
        }

        moreArticleImageWidth = getResources().getDimensionPixelSize(R.dimen.tablet_details_item_more_article_img_width);
        moreArticleImageHeight = getResources().getDimensionPixelSize(R.dimen.tablet_details_item_more_article_img_height);
    }

    /**
     * Web items show the back and forward link buttons in place of the weather icon.
     */
    private void updateItemVisibility()
    {
        if (contentItems.get(currentPosition).isWeb())
        {
            weatherIcon.setVisibility(View.GONE);
            linkButtonsContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            weatherIcon.setVisibility(View.VISIBLE);
            linkButtonsContainer.setVisibility(View.GONE);
        }

        updateNavButtons();
    }

    /**
     * The buttons follow the story web view's own history, and pages without one disable both.
     */
    private void updateNavButtons()
    {
        VideoWebView storyWebView = findWebViewOnPage(currentPosition, storyWebViewId);
        if (storyWebView != null)
        {
            backButton.setEnabled(storyWebView.canGoBack());
            forwardButton.setEnabled(storyWebView.canGoForward());
        }
        else
        {
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
        }
    }

    /**
     * Nothing is scheduled while a video plays full screen. Otherwise any pending request is
     * cancelled and a new one posted 500 ms later, so rapid page changes end in one banner load.
     */
    private void scheduleBannerAd()
    {
        if (videoHandler == null || !(videoHandler.isPlaying() && videoHandler.isFullScreen()))
        {
            if (bannerHandler == null)
            {
                bannerHandler = new Handler();
            }

            cancelBannerAd();
            bannerAdRunnable = new BannerAdRequestRunnable();
            bannerHandler.postDelayed(bannerAdRunnable, 500);
        }
    }

    /**
     * Clears the runnable's flag as well as removing the callback, which covers a run that is
     * already dequeued.
     */
    private void cancelBannerAd()
    {
        if (bannerAdRunnable != null)
        {
            bannerAdRunnable.cancel();
        }

        if (bannerHandler != null && bannerAdRunnable != null)
        {
            bannerHandler.removeCallbacks(bannerAdRunnable);
        }
    }

    /**
     * On tablet landscape, loads the rectangle ad into the current page. If that page view does
     * not exist yet, it marks the page so the adapter's setPrimaryItem loads the ad later. Other
     * layouts load the bottom banner with the page's scroll view, or with null when the page is
     * missing.
     */
    private final class BannerAdRequestRunnable implements Runnable
    {
        private volatile boolean active = true;

        @Override
        public void run()
        {
            if (active)
            {
                if (isTablet && isLandscape)
                {
                    boolean adRefreshed = refreshAdOnCurrentPage();

                    if (!adRefreshed)
                    {
                        ((GalleryAdapter) galleryPager.getAdapter()).refreshAdWhenPageIsReady(currentPosition);
                    }
                }
                else
                {
                    View currentPageView = findPageView(currentPosition);
                    bottomAdView.loadBannerAd(displayBlock, contentItems.get(currentPosition), currentPageView != null ? currentPageView.findViewById(R.id.detailsScrollView) : null);
                }
            }
        }

        public void cancel()
        {
            active = false;
        }
    }

    /**
     * Page views carry the tag "page" plus their index, for example "page3"; the pager searches
     * its children for that tag.
     */
    private View findPageView(int index)
    {
        return galleryPager == null ? null : galleryPager.findViewWithTag("page" + index);
    }

    private VideoWebView findWebViewOnPage(int index, int webViewId)
    {
        View pageView = findPageView(index);

        return pageView == null ? null : findWebViewInContainer(pageView, webViewId);
    }

    /**
     * Looks only at direct children of the page's web view placeholder. A child without an id
     * matches any requested id, so a request for View.NO_ID matches only such children.
     */
    private VideoWebView findWebViewInContainer(Object container, int viewId)
    {
        if (container instanceof ViewGroup)
        {
            ViewGroup webViewPlaceholder = (ViewGroup) ((ViewGroup) container).findViewById(R.id.webview_placeholder);
            if (webViewPlaceholder != null && webViewPlaceholder.getChildCount() > 0)
            {
                final int childCount = webViewPlaceholder.getChildCount();
                for (int i = 0; i < childCount; i++)
                {
                    View childAt = webViewPlaceholder.getChildAt(i);
                    if (childAt instanceof VideoWebView && (childAt.getId() == viewId || childAt.getId() == View.NO_ID))
                    {
                        return (VideoWebView) childAt;
                    }
                }
            }
        }
        return null;
    }

    private BannerAdRequestRunnable bannerAdRunnable;
    private Handler bannerHandler;
    private long lastPageViewTime;

    /**
     * Returns false while the current page view does not exist yet, so the caller can postpone the
     * ad.
     */
    public boolean refreshAdOnCurrentPage()
    {
        View currentPage = findPageView(currentPosition);

        if (currentPage != null)
        {
            loadAdOnPage(currentPage);
            return true;
        }
        else
        {
            Logger.logDebug("refreshAdOnCurrentPage - current page not ready!!!");
            return false;
        }
    }

    /**
     * One rectangle ad view serves all pages. It is inflated into the first page that has a
     * rectangle placeholder; later it is detached from its old parent and added, invisible, to the
     * new one. A page with that placeholder clears and hides the bottom banner, while other pages
     * apply updateBottomAdVisibility and load the bottom banner.
     */
    private void loadAdOnPage(View pageView)
    {
        MediationAdView adView;

        ViewGroup banner = (ViewGroup) pageView.findViewById(R.id.rectAdViewPlaceholder);
        if (banner != null)
        {
            if (rectangleAdView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                inflater.inflate(R.layout.rectangle_mediation_adview, banner);
                rectangleAdView = (MediationAdView) banner.findViewById(R.id.adview_rectangle);
            }
            else
            {
                ViewGroup container = (ViewGroup) rectangleAdView.getParent();
                if (container != null)
                {
                    container.removeView(rectangleAdView);
                }

                rectangleAdView.setVisibility(View.INVISIBLE);
                banner.addView(rectangleAdView);
            }

            adView = rectangleAdView;
            bottomAdView.clear(true);
            bottomAdView.setVisibility(View.GONE);
        }
        else
        {
            updateBottomAdVisibility();
            adView = bottomAdView;
        }

        adView.loadBannerAd(displayBlock, contentItems.get(currentPosition), pageView.findViewById(R.id.detailsScrollView));
    }

    /**
     * The shared rectangle ad is resumed on whatever page holds it; the view-based middle ad
     * belongs to the page's story web view.
     */
    private void resumeAdsOnPage(View pageView)
    {
        if (rectangleAdView != null)
        {
            rectangleAdView.onResume();
        }

        if (mraidMiddleAd)
        {
            DetailsWebView detailsWebView = (DetailsWebView) pageView.findViewById(storyWebViewId);
            if (detailsWebView != null)
            {
                MediationAdView middleMraidAd = detailsWebView.getMiddleMraidAd();
                if (middleMraidAd != null)
                {
                    middleMraidAd.onResume();
                }
            }
        }
    }

    private void pauseAdsOnPage(View pageView)
    {
        if (rectangleAdView != null)
        {
            rectangleAdView.onPause();
        }

        if (mraidMiddleAd)
        {
            DetailsWebView detailsWebView = (DetailsWebView) pageView.findViewById(storyWebViewId);
            if (detailsWebView != null)
            {
                MediationAdView middleMraidAd = detailsWebView.getMiddleMraidAd();
                if (middleMraidAd != null)
                {
                    middleMraidAd.onPause();
                }
            }
        }
    }

    /**
     * Detaches the shared rectangle ad from this page's placeholder; removeView has no effect when
     * the view sits elsewhere.
     */
    private void removeAdFromPage(View pageView)
    {
        ViewGroup banner = (ViewGroup) pageView.findViewById(R.id.rectAdViewPlaceholder);
        if (banner != null)
        {
            if (rectangleAdView != null)
            {
                banner.removeView(rectangleAdView);
            }
        }
    }

    private PaywallHandler paywallHandler;
    private Handler authorizeHandler;
    private static final int authorizeDelayMillis = 500;
    private boolean deviceIdReady;
    private String advertisingId;

    /**
     * Builds one page per entry in contentItems. Gallery thumbnail and news pages are fragments
     * added to the fragment manager under the page tag; story and web item pages are plain views
     * added to the container.
     */
    private class GalleryAdapter extends PagerAdapter
    {
        /**
         * Index of a page whose rectangle ad is waiting for its page view; -1 means none.
         */
        private int pendingAdPosition = -1;

        private DetailsMediaAdapter.MediaItemClickListener mediaItemClickListener = new DetailsMediaAdapter.MediaItemClickListener()
        {
            @Override
            public void onClick(int position)
            {
                onMediaItemClick(position);
            }
        };

        @Override
        public int getCount()
        {
            return contentItems.size();
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page.
         * Configuration changes, unsaving in saved-news mode and returns from full-screen ads use
         * this.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        public void refreshAdWhenPageIsReady(int position)
        {
            pendingAdPosition = position;
        }

        /**
         * The pager calls this for the selected page. Once that page's view exists, the waiting ad
         * is loaded and the marker cleared; otherwise the marker stays for the next call.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            if (pendingAdPosition == position)
            {
                View pageView;
                if (object instanceof GalleryThumbsFragment)
                {
                    pageView = ((GalleryThumbsFragment) object).getView();
                }
                else if (object instanceof NewsFragment)
                {
                    pageView = ((NewsFragment) object).getView();
                }
                else
                {
                    pageView = (View) object;
                }

                if (pageView != null)
                {
                    pendingAdPosition = -1;
                    loadAdOnPage(pageView);
                }
            }
        }

        /**
         * Fragment pages are matched through their root view; view pages are the object itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            if (object instanceof GalleryThumbsFragment)
            {
                return ((GalleryThumbsFragment) object).getView() == view;
            }
            else if (object instanceof NewsFragment)
            {
                return ((NewsFragment) object).getView() == view;
            }
            else
            {
                return view == object;
            }
        }

        /**
         * The adapter keeps no pager state; the selected index is restored from the activity's own
         * saved state.
         */
        @Override
        public Parcelable saveState()
        {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
        }

        @Override
        public void startUpdate(ViewGroup container)
        {

        }

        @Override
        public void finishUpdate(ViewGroup container)
        {

        }

        /**
         * Fragment pages are removed only while the activity is neither finishing nor changing
         * orientation, so a rotation can find the same fragment by tag again. View pages are fully
         * torn down: scroll listener, media adapter, web views, shared rectangle ad and the page's
         * middle-ad flags.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The page's load handler is cancelled first, so its timeout cannot set up a page that
            // is being removed.
            removeLoadPageHandler(position);

            if (object instanceof GalleryThumbsFragment || object instanceof NewsFragment)
            {
                if (!isFinishing() && !isChangingOrientation())
                {
                    Fragment fragment = (Fragment) object;
                    try
                    {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                    catch (IllegalStateException ise)
                    {
                        VerveApplication.getInstance().getEventLogger().logWarningOther("DetailsActivity-GalleryAdapter-destroyItem", ise.getMessage());
                    }
                }
            }
            else
            {
                View view = (View) object;

                DetailsScrollView sv = (DetailsScrollView) view.findViewById(R.id.detailsScrollView);
                if (sv != null)
                {
                    sv.setScrollListener(null);
                }

                container.removeView(view);

                ViewPager mediaPager = (ViewPager) view.findViewById(mediaPagerId);
                if (mediaPager != null)
                {
                    mediaPager.setAdapter(null);
                }

                VideoWebView headerWebView = findWebViewInContainer(object, headerWebViewId);
                if (headerWebView != null)
                {
                    headerWebView.onActivityDestroy();
                }

                VideoWebView storyWebView = findWebViewInContainer(object, storyWebViewId);
                if (storyWebView != null)
                {
                    storyWebView.onActivityDestroy();
                }

                removeAdFromPage(view);

                visiblePages.clear(position);
                adLoadedPages.clear(position);
            }
        }

        /**
         * The first matching rule wins. Highlighted items become news pages of their own block,
         * and items from a video block become story pages. Galleries become thumbnail fragments,
         * web items become web pages with a banner if their ad annotation allows, and everything
         * else is a story page.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ContentItem item = contentItems.get(position);

            return (item.getHighlightPosition()-1 > -1)? getNewsPage(container, VerveApplication.getInstance().getCAPI().findBlockById(item.getDisplayBlockId()), position):
                    VerveUtils.isItemFromVideoBlock(item, displayBlock) ? createStoryPage(container, position):
                    item.isGallery() ? getGalleryThumbsPage(container, position) :
                    item.isWeb() ? createWebItemPage(container, position, VerveAdUtils.showBannerOnWebItem(item.getAdCelAnnotateObject())) :
                    createStoryPage(container, position);
        }
        
        /**
         * A fragment already registered under the page tag is reused: a detached one is
         * reattached, and one flagged by a configuration change is removed at once and replaced.
         * The flag is reset afterwards so the next instantiation reuses the fragment.
         */
        private Object getGalleryThumbsPage(ViewGroup container, int position)
        {
            final String pageTag = "page" + position;
            GalleryThumbsFragment galleryThumbs = (GalleryThumbsFragment) getSupportFragmentManager().findFragmentByTag(pageTag);
            if (galleryThumbs == null)
            {
                galleryThumbs = createGalleryThumbsFragment(container, position, pageTag);
            }
            else
            {
                if (galleryThumbs.isDetached())
                {
                    getSupportFragmentManager().beginTransaction().attach(galleryThumbs).commit();
                }
                else
                {
                    boolean configChange = galleryThumbs.wasConfigurationChange();
                    if (configChange)
                    {
                        getSupportFragmentManager().beginTransaction().remove(galleryThumbs).commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                        galleryThumbs = createGalleryThumbsFragment(container, position, pageTag);
                    }
                }
            }
            galleryThumbs.setWasConfigurationChange(false);

            return galleryThumbs;
        }

        /**
         * Records the block name for the title, then reuses or recreates the news fragment by tag
         * under the same rules as the gallery page. A null block still produces a fragment, only
         * without arguments.
         */
        private Object getNewsPage(ViewGroup container, DisplayBlock block, int position)
        {

            final String pageTag = "page" + position;
            if(highlightBlockNames == null)
            {
                highlightBlockNames = new SparseArray<>();
            }
            if(block != null)
            {
                highlightBlockNames.put(position, block.getName());
            }
            NewsFragment newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag(pageTag);
            if (newsFragment == null)
            {
                newsFragment = createNewsFragment(container, block, pageTag);
            }
            else
            {
                if (newsFragment.isDetached())
                {
                    getSupportFragmentManager().beginTransaction().attach(newsFragment).commit();
                }
                else
                {
                    boolean configChange = newsFragment.wasConfigurationChange();
                    if (configChange)
                    {
                        getSupportFragmentManager().beginTransaction().remove(newsFragment).commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                        newsFragment = createNewsFragment(container, block, pageTag);
                    }
                }
            }
            newsFragment.setWasConfigurationChange(false);

            return newsFragment;
        }

        /**
         * The commit is allowed after state saving, so the pager can add a page at any point in
         * the lifecycle.
         */
        private GalleryThumbsFragment createGalleryThumbsFragment(ViewGroup container, int position, String pageTag)
        {
            GalleryThumbsFragment galleryThumbs = GalleryThumbsFragment.newInstance(position, contentCacheHandler.getContentCacheKey());
            galleryThumbs.setMenuVisibility(false);
            galleryThumbs.setUserVisibleHint(false);
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), galleryThumbs, pageTag)
                    .commitAllowingStateLoss();
            return galleryThumbs;
        }

        /**
         * Each branch ends with a PatternNewsFragment; the video, photo and saved-photos branches
         * first initialise the flexible UI handler. Without a block the type is "", no test
         * matches and the last branch runs.
         */
        private NewsFragment createNewsFragment(ViewGroup container, DisplayBlock block, String pageTag)
        {
            NewsFragment newsFragment;
            boolean videoGalleryAsEditorialEnabled = VerveUtils.isVideoGalleryAsEditorialEnabledCPROV();
            final String blockType = block != null ? block.getType() : "";
            if((block != null && "Editorial".equals(block.getContentType())) || blockType.contains("contentModule")
                    || blockType.contains("NewsModule")
                    || blockType.contains("savedNews")
                    || blockType.contains("search")
                    || (videoGalleryAsEditorialEnabled &&
                    (blockType.contains("video") || blockType.contains("savedVideos"))) )
            {

                newsFragment = newPatternFragment();

            }
            else if (blockType.contains("video") || blockType.contains("savedVideos")
                    || blockType.contains("photo"))
            {
                VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
                newsFragment = new PatternNewsFragment();
            }
            else if (blockType.contains("savedPhotos"))
            {
                VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
                newsFragment = new PatternNewsFragment();
            }
            else
            {
                newsFragment = newPatternFragment();
            }

            // The fragment receives its block in the arguments under
            // "NewsFragment.HighlightCategoryBlock".
            if (block != null)
            {
                Bundle args = new Bundle();
                args.putParcelable("NewsFragment.HighlightCategoryBlock", block);
                newsFragment.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), newsFragment, pageTag)
                    .commitAllowingStateLoss();
            return newsFragment;
        }

        private NewsFragment newPatternFragment()
        {
            NewsFragment newsFragment;
            newsFragment = new PatternNewsFragment();
            return newsFragment;
        }

        /**
         * A web item page is a single full-size web view with JavaScript on. It has no load
         * handler, so each finished load goes straight to setupPageLayout, and its client can
         * refresh the banner on navigation.
         */
        @SuppressLint("SetJavaScriptEnabled")
        private Object createWebItemPage(ViewGroup container, final int position, final boolean isWebItemWithAd)
        {
            View pageView = getLayoutInflater().inflate(R.layout.details_web_item, null);

            DetailsWebView webView = new DetailsWebView(DetailsActivity.this);
            webView.setId(storyWebViewId);
            webView.setWebChromeClient(new FullscreenChromeClient(webView));
            webView.setIsWebItem(true);
            webView.setWebItemWithAd(isWebItemWithAd);
            webView.setWebViewClient(new BasicWebViewClientRefreshAd(position, isWebItemWithAd));
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setBackgroundColor(backgroundColor);
            VerveApplication.getInstance().getFlexibleUiHandler().applyWebView(webView, displayBlock);

            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setHorizontalScrollBarEnabled(true);
            webView.setVerticalScrollBarEnabled(true);

            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(false);
            settings.setBuiltInZoomControls(false);
            settings.setJavaScriptEnabled(true);

            ViewGroup webViewPlaceholder = (ViewGroup) pageView.findViewById(R.id.webview_placeholder);
            webViewPlaceholder.addView(webView);

            final String link = contentItems.get(position).getLink();
            final String url = (link != null && link.length() != 0) ? link : "http://";
            webView.loadUrl(url);

            pageView.setTag("page" + position);
            container.addView(pageView);

            return pageView;
        }

        /**
         * Gives the story and header web views the same clients, colors, style and settings; a
         * null header is skipped. The default font size follows the user's setting.
         */
        @SuppressLint("SetJavaScriptEnabled")
        private void setupWebViews(final int position, final LoadPageVisibilityHandler loadHandler, DetailsWebView... webViews)
        {

            for (DetailsWebView wv: webViews)
            {
                if (wv != null)
                {
                    wv.setWebChromeClient(new FullscreenChromeClient(wv));
                    wv.setWebViewClient(new DetailsWebViewClient(position, loadHandler));
                    wv.setBackgroundColor(backgroundColor);

                    VerveApplication.getInstance().getFlexibleUiHandler().applyWebView(wv, displayBlock);

                    wv.setHorizontalScrollBarEnabled(false);
                    wv.setVerticalScrollBarEnabled(false);

                    WebSettings settings = wv.getSettings();
                    settings.setUseWideViewPort(false);
                    settings.setBuiltInZoomControls(false);
                    settings.setJavaScriptEnabled(true);

                    settings.setDefaultFontSize(SettingsManager.getInstance().getFontSize().getWebSize());
                }
            }
        }

        /**
         * Builds a story page as a stack inside the web view placeholder. An optional header web
         * view comes first, then the media pager with its indicator, the story web view and the
         * floating save view. Content then loads in three chained steps: page body, more articles,
         * middle ad.
         */
        private Object createStoryPage(ViewGroup container, final int position)
        {
            final boolean showHeaderImage = VerveApplication.getInstance().getFlexibleUiHandler().isStoryImageShown(getApplicationContext());
            final boolean showHeaderImagePager = VerveApplication.getInstance().getFlexibleUiHandler().isStoryImagePagerShown(getApplicationContext());

            final View pageView = getLayoutInflater().inflate((isTablet ? R.layout.tablet_details_item : R.layout.details_item), null);

            if (isTablet && isLandscape)
            {
                setActionImage((ImageView) pageView.findViewById(R.id.saveImage), ActionType.SAVE);
                setActionImage((ImageView) pageView.findViewById(R.id.unsaveImage), ActionType.UNSAVE);
                setActionImage((ImageView) pageView.findViewById(R.id.shareImage), ActionType.SHARE);
                setActionImage((ImageView) pageView.findViewById(R.id.commentImage), ActionType.COMMENT);
            }

            final DetailsWebView storyWebView = new DetailsWebView(DetailsActivity.this);
            storyWebView.setId(storyWebViewId);
            DetailsWebView headerWebView = null;

            final ViewGroup webViewPlaceholder = (ViewGroup) pageView.findViewById(R.id.webview_placeholder);

            ContentItem currentItem = contentItems.get(position);
            int mediaItemsCount = currentItem.getMediaItems().size();

            MediaItem mediaItem = VerveUtils.getMediaItemWithThumbUrl(currentItem);
            String thumbUrl = mediaItem != null ? VerveUtils.getThumbUrl(mediaItem, 0, videoHeight, false) : null;
            boolean hasImage = thumbUrl != null && thumbUrl.length() > 0;
            // The header goes above the media only when the configured location is ABOVE and the
            // item has a thumbnail URL.
            boolean isHeaderAbove = VerveUtils.getArticleHeaderLocation() == HeaderLocation.ABOVE ? hasImage : false;

            eventLogger.logDebugConfig("DetailsActivity-instantiateDetailsItem", "isHeaderAbove: " + isHeaderAbove);

            final boolean hasMultipleMediaItems = mediaItemsCount > 1;

            int statusBarHeight = VerveUtils.getStatusBarHeight(DetailsActivity.this);

            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            //Add media pager
            int topMargin;

            ViewPager mediaPager = null;
            if (contentItems.get(position).getMediaItems().size() > 0)
            {
                final boolean hasMultipleItems = hasMultipleMediaItems;
                // With several media items, a horizontal move inside the media pager stops the
                // outer pager from taking the gesture, so the swipe changes the image rather than
                // the article.
                mediaPager = new ViewPager(DetailsActivity.this)
                {
                    @Override
                    public boolean dispatchTouchEvent(MotionEvent ev)
                    {
                        int action = ev.getAction();
                        if (hasMultipleItems && action == MotionEvent.ACTION_MOVE)
                        {
                            galleryPager.requestDisallowInterceptTouchEvent(true);
                        }
                        return super.dispatchTouchEvent(ev);
                    }

                };
                mediaPager.setId(mediaPagerId);

                RelativeLayout.LayoutParams mediaPagerParms;
                // With the header image shown, the pager gets the 16:9 media height, and the
                // reserved top space is the status bar plus that height. Otherwise the pager wraps
                // its content and only the status bar is reserved.
                if (showHeaderImage)
                {
                    mediaPagerParms = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mediaHeight));
                    topMargin = statusBarHeight + mediaHeight;
                }
                else
                {
                    mediaPagerParms = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    topMargin = statusBarHeight;
                }

                if (isHeaderAbove)
                {
                    mediaPagerParms.addRule(RelativeLayout.BELOW, headerWebViewId);
                }
                else
                {
                    mediaPagerParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                int tabletTopMargin = 0;
                int sideMargin = 0;
                int headerRightMargin = 0;
                // Tablets add a 10 dp top margin. Tablet landscape also leaves 10 dp on the left
                // and the side controls column (70 dp plus the controls width) on the right.
                if (isTablet)
                {
                    tabletTopMargin = VerveUtils.pixFromDip(10, DetailsActivity.this);

                    if(isLandscape)
                    {
                        sideMargin = VerveUtils.pixFromDip(10, DetailsActivity.this);
                        headerRightMargin = VerveUtils.pixFromDip(70, DetailsActivity.this) + getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width);
                    }
                    topMargin += tabletTopMargin;
                }
                mediaPagerParms.setMargins(sideMargin, tabletTopMargin, headerRightMargin, 0);

                DetailsMediaAdapter adapter = new DetailsMediaAdapter(DetailsActivity.this, displayBlock, contentWidth, mediaHeight, currentItem.getTitle());
                adapter.setOnClickListener(mediaItemClickListener);
                adapter.setItems(contentItems.get(position).getMediaItems());
                mediaPager.setAdapter(adapter);

                // Any media type not starting with "image/" counts as video; for such a page the
                // inline player's container size and margins are prepared.
                boolean hasVideo = false;
                for (MediaItem mediaItem2 : currentItem.getMediaItems())
                {
                    if(!mediaItem2.getMediaType().startsWith("image/"))
                    {
                        hasVideo = true;
                        break;
                    }
                }

                if (hasVideo)
                {
                    videoHandler.setInlineContainerSizeAndMargin(DetailsActivity.this, contentWidth, mediaHeight, sideMargin, tabletTopMargin);
                }

                if (hasMultipleMediaItems)
                {

                    final ViewPagerIndicatorView indicator = new ViewPagerIndicatorView(DetailsActivity.this);
                    // The index saved for this page, or 0, selects the indicator dot and, added to
                    // the adapter's start position, the pager's first item.
                    Integer savedMediaPosition = (Integer) mediaItemPositions.get(position);

                    int adjustedPosition = (savedMediaPosition != null) ? savedMediaPosition : 0;
                    indicator.initialize(DetailsActivity.this, mediaItemsCount, contentWidth, adjustedPosition);

                    final RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.details_media_items_indicator_height)));

                    indicatorParams.addRule(RelativeLayout.BELOW, mediaPagerId);
                    indicatorParams.setMargins(sideMargin, 0, headerRightMargin, 0);

                    indicator.setId(indicatorId);
                    webViewPlaceholder.addView(indicator, indicatorParams);

                    final DetailsMediaAdapter mediaPagerAdapter = adapter;
                    mediaPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                    {

                        @Override
                        public void onPageScrollStateChanged(int arg0)
                        {
                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2)
                        {
                        }

                        @Override
                        public void onPageSelected(int pos)
                        {
                            // The adapter maps the pager position to a media index. That index is
                            // saved for recreation and shown by the indicator, and any video
                            // loading marker is cleared.
                            int realPosition = mediaPagerAdapter.getRealPosition(pos);
                            mediaItemPositions.put(position, realPosition);
                            indicator.selectIndicator(realPosition);
                            setVideoLoading(-1);
                        }
                    });

                    mediaPager.setCurrentItem(mediaPagerAdapter.getStartPosition() + adjustedPosition);

                    // The story web view and the save view are anchored to the indicator whether
                    // or not it is shown.
                    if(!showHeaderImagePager)
                    {
                        indicator.setVisibility(View.GONE);
                    }

                }
                webViewPlaceholder.addView(mediaPager, mediaPagerParms);
            }
            else
            {
                //else media items not present
                topMargin = statusBarHeight;
            }

            if(!showHeaderImage && mediaPager != null)
            {
                mediaPager.setVisibility(View.GONE);
            }

            View unSaveRoot = null;
            // Phones, and tablets in portrait, get a floating save view; tablet landscape pages
            // have their save buttons in the side controls.
            if (!isTablet || !isLandscape)
            {
                LayoutInflater inflater = LayoutInflater.from(DetailsActivity.this);
                unSaveRoot = inflater.inflate(R.layout.details_save_view, null);
                CssImageView saveDetailsImage = (CssImageView) unSaveRoot.findViewById(R.id.saveDetailsImage);
                setActionImage(saveDetailsImage, ActionType.SAVE);
                CssImageView unSaveDetailsImage = (CssImageView) unSaveRoot.findViewById(R.id.unSaveDetailsImage);
                setActionImage(unSaveDetailsImage, ActionType.UNSAVE);

                // The save images get 30 dp of top padding on tablets and 20 dp on phones.
                int margin = (isTablet) ? 30 : 20;
                int topMarginInt = VerveUtils.pixFromDip(margin, DetailsActivity.this);

                saveDetailsImage.setPadding(saveDetailsImage.getPaddingLeft(), topMarginInt, saveDetailsImage.getPaddingRight(), saveDetailsImage.getPaddingBottom());
                unSaveDetailsImage.setPadding(unSaveDetailsImage.getPaddingLeft(), topMarginInt, unSaveDetailsImage.getPaddingRight(), unSaveDetailsImage.getPaddingBottom());

                VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsPortraitSaveUnsaveActions(saveDetailsImage, unSaveDetailsImage, displayBlock);
            }

            // With the header above, the header is pinned to the top, the media pager (already set
            // below the header) follows, and the save view sits top-right over the header.
            if (isHeaderAbove)
            {
                RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                headerWebView = new DetailsWebView(DetailsActivity.this);
                headerWebView.setId(headerWebViewId);
                webViewPlaceholder.addView(headerWebView, headerParams);

                if (unSaveRoot != null)
                {
                    RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    saveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    saveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    webViewPlaceholder.addView(unSaveRoot, saveParams);
                }
            }
            // The story web view follows the indicator when there are several media items, and the
            // media pager otherwise.
            webViewParams.addRule(RelativeLayout.BELOW, hasMultipleMediaItems ? indicatorId : mediaPagerId);


            // The handler is registered before setupWebViews, whose clients capture it as their
            // load listener.
            final LoadPageVisibilityHandler loadHandler = new LoadPageVisibilityHandler(position, new WebView[] { storyWebView, headerWebView });
            loadPageHandlers.put(position, new WeakReference<>(loadHandler));
            setupWebViews(position, loadHandler, storyWebView, headerWebView);

            webViewPlaceholder.addView(storyWebView, webViewParams);

            if (unSaveRoot != null && !isHeaderAbove)
            {
                RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                saveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                saveParams.addRule(RelativeLayout.BELOW, hasMultipleMediaItems ? indicatorId : mediaPagerId);

                webViewPlaceholder.addView(unSaveRoot, saveParams);
            }

            Resources resources = getResources();
            // Offset for the content: title height plus reserved top space plus 14 sp plus 2 dp.
            // With a 150 px title, 60 px status bar, 600 px media, 42 px for 14 sp and 6 px for 2
            // dp this is 150 + 660 + 42 + 6 = 858 px, plus the indicator height when the image is
            // shown with several media items. The no-image value uses only the status bar: 258 px
            // here.
            final int topMarginPage = (int)(resources.getDimensionPixelSize(R.dimen.details_title_height)
                    + topMargin + VerveUtils.pixFromSp(14, DetailsActivity.this)
                    + VerveUtils.pixFromDip(2, DetailsActivity.this));

            final int topMarginPageShown = showHeaderImage ? (hasMultipleMediaItems ?
                            topMarginPage + resources.getDimensionPixelSize(R.dimen.details_media_items_indicator_height) : topMarginPage)
                    : topMarginPage;

            final int topMarginPageNoTopImage = (int)(resources.getDimensionPixelSize(R.dimen.details_title_height)
                    + statusBarHeight + VerveUtils.pixFromSp(14, DetailsActivity.this)+ VerveUtils.pixFromDip(2, DetailsActivity.this));

            final View moreArticles = pageView.findViewById(R.id.more_articles);
            final DetailsScrollView detailsScrollView = (DetailsScrollView) pageView.findViewById(R.id.detailsScrollView);

            // Each step starts from the previous step's onLoaded, so the more-articles box is
            // filled after the body load starts, and the middle ad comes last.
            loadPageContent(storyWebView, headerWebView, hasImage, position, topMarginPageShown, topMarginPageNoTopImage,
                    loadHandler, new ContentLoadListener()
            {
                @Override
                public void onLoaded()
                {
                    loadMoreArticles(moreArticles, position, new ContentLoadListener()
                    {
                        @Override
                        public void onLoaded()
                        {
                            setupMiddleAd(detailsScrollView, storyWebView, webViewPlaceholder);
                        }
                    });
                }
            });

            // Tablet landscape narrows the web views by 10 dp on the left and the side controls
            // column on the right, and wires the side controls; other layouts wire the floating
            // save view.
            if (isTablet && isLandscape)
            {
                View controls = pageView.findViewById(R.id.detail_controls);
                initItemControls(controls, position, false);

                int margin = 10;
                int sideMargin = VerveUtils.pixFromDip(margin, DetailsActivity.this);

                int controlsMargin = VerveUtils.pixFromDip(70, DetailsActivity.this) + getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width);

                RelativeLayout.LayoutParams webViewLayoutParams = (RelativeLayout.LayoutParams) storyWebView.getLayoutParams();
                webViewLayoutParams.setMargins(sideMargin, 0, controlsMargin, 0);

                if(headerWebView != null)
                {
                    RelativeLayout.LayoutParams headerWebviewParams = (RelativeLayout.LayoutParams) headerWebView.getLayoutParams();
                    headerWebviewParams.setMargins(sideMargin, 0, controlsMargin, 0);
                }
            }
            else
            {
                initItemControls(unSaveRoot, position, false);
            }

            // The tag has to be set before anything looks this page up through findPageView.
            pageView.setTag("page" + position);
            container.addView(pageView);
            // Lets the video handler restore this page's video or media views after a
            // configuration change.
            videoHandler.handleViewsVisibilityAfterConfigChanges(DetailsActivity.this, position);

            VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsItem(pageView, displayBlock);
            return pageView;
        }

        /**
         * Every path calls loadListener.onLoaded so the middle ad gets set up, except when home
         * content arrives after the activity began finishing or pausing; then the chain stops.
         */
        private void loadMoreArticles(final View moreArticles, final int position, @NonNull final ContentLoadListener loadListener)
        {
            if (moreArticles != null)
            {
                final boolean showDetailsMoreArticles = VerveApplication.getInstance().getFlexibleUiHandler().isMoreArticlesShown(getApplicationContext());
                if (showDetailsMoreArticles)
                {
                    if (useHomeContent)
                    {
                        // With useHomeContent the box shows homepage items, requested with the
                        // 21-item limit and a 2000 timeout argument; an empty result hides the
                        // box.
                        ContentRequest contentRequest = new ContentRequest(VerveApplication.getInstance().getCAPI().getHomepageBlock(), homeContentLimit, 0);
                        VerveApplication.getInstance().getCAPI().getContent(contentRequest, 2000, new HomeContentReceiver(
                                new HomeContentReceiverListener()
                            {
                                @Override
                                public void onHomeContentReceived(List<ContentItem> items)
                                {
                                    if (!isFinishing() && !isPaused())
                                    {
                                        if (!items.isEmpty())
                                        {
                                            fillMoreArticles(moreArticles, items, position);
                                        }
                                        else
                                        {
                                            moreArticles.setVisibility(View.GONE);
                                        }
                                        loadListener.onLoaded();
                                    }
                                }
                            })
                        );
                    }
                    else
                    {
                        fillMoreArticles(moreArticles, contentItems, position);
                        loadListener.onLoaded();
                    }
                }
                else
                {
                    moreArticles.setVisibility(View.GONE);
                    loadListener.onLoaded();
                }
            }
            else
            {
                loadListener.onLoaded();
            }
        }

        /**
         * Only pages whose story web view has a middle-ad handler are set up. For the view-based
         * ad, the handler gets a refresh callback that loads the ad for the page it names, shows
         * the ad's parent once loaded and records the load. In every case the scroll view is
         * connected so the handler can follow scrolling.
         */
        private void setupMiddleAd(final DetailsScrollView detailsScrollView, final DetailsWebView detailsWebView, final ViewGroup webViewPlaceholder)
        {
            if (detailsWebView.getMiddleAdHandler() != null)
            {
                if (mraidMiddleAd)
                {
                    detailsWebView.addMiddleMraidAd(DetailsActivity.this, webViewPlaceholder, new MiddleAdDetailsHandler.RefreshMiddleMraidAdCallback()
                    {
                        @Override
                        public void refreshMiddleMraidAd(final int pageIndex)
                        {
                            final MiddleMediationAdView middleMraidAd = detailsWebView.getMiddleMraidAd();
                            if (middleMraidAd != null)
                            {
                                middleMraidAd.loadBannerAdWithCallback(displayBlock, contentItems.get(pageIndex), new MiddleMediationAdView.MiddleAdLoadCallback()
                                {
                                    @Override
                                    public void onAdLoaded()
                                    {
                                        // the middle mraid ad is shown through its parent view
                                        ((View) middleMraidAd.getParent()).setVisibility(View.VISIBLE);
                                        setAdLoaded(pageIndex, true);
                                        updateBottomAdVisibility();
                                    }
                                }, new MiddleMediationAdView.ResizeMiddleAdPlaceCallback()
                                {
                                    @Override
                                    public void onResizePlace()
                                    {
                                        if (!isFinishing())
                                        {
                                            // The value stays null except on API 16, where a
                                            // device description is sent. String.format turns null
                                            // into the text "null" inside the script call.
                                            String galaxyS3Api16SpecialWorkaround = null;

                                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
                                            {
                                                galaxyS3Api16SpecialWorkaround = "Manufacturer: " + Build.MANUFACTURER + ", Board: " + Build.BOARD + ", Display: " + Build.DISPLAY + ", API: " + Build.VERSION.SDK_INT;
                                            }

                                            // The resize callback can arrive after the page's web
                                            // view was destroyed, so the script call is guarded.
                                            if (detailsWebView != null && !detailsWebView.isDestroyed())
                                            {
                                                detailsWebView.loadUrl(String.format("javascript: setMiddleMraidAdLoadedSize('%s');", galaxyS3Api16SpecialWorkaround));
                                            }
                                        }
                                    }
                                }, detailsScrollView);
                            }
                        }
                    });
                }

                if (detailsScrollView != null)
                {
                    detailsWebView.setMiddleAdHandlerScrollListener(detailsScrollView);
                }
            }
        }

        /**
         * Picks up to two items to suggest; small screens show only one. Here currentPosition is
         * the parameter (the page index), which shadows the field.
         */
        private void fillMoreArticles(@NonNull View moreArticles, List<ContentItem> items, int currentPosition)
        {
            moreArticles.setVisibility(View.VISIBLE);

            boolean isSmallDevice = VerveUtils.getUsableScreenHeight(DetailsActivity.this) <
                    getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_minScreenHeight);

            final int nextPosition;
            final int nextPosition2;

            // Example with 21 homepage items: page 0 suggests 0 then 1; page 20 suggests 0 then 0,
            // because 20 is not below 20 and 21 is not below 20.
            if (useHomeContent)
            {
                nextPosition = currentPosition < items.size() - 1 ? currentPosition : 0;
                nextPosition2 = isSmallDevice ? -1 : items.size() > 2 ? currentPosition + 1 < items.size() - 1 ? currentPosition + 1 : 0 : -1;
            }
            else
            {
                // Example with 5 own items on a large screen: page 2 suggests 1 then 3, page 0
                // suggests 4 then 1, and page 4 suggests 3 then 0. A small screen suggests only
                // the next item and wraps from 4 to 0. With only two items the second slot stays
                // empty, because size > 2 fails.
                nextPosition = isSmallDevice ? currentPosition < items.size() - 1 ? currentPosition + 1 : 0 :
                        currentPosition > 0 ? currentPosition -1 : items.size() - 1;

                nextPosition2 = isSmallDevice ?  -1 :  items.size() > 2 ?  currentPosition < items.size() - 1 ? currentPosition +  1 : 0 : -1;
            }

            ContentItem nextItem = items.get(nextPosition);
            ContentItem nextItem2 = nextPosition2 >= 0 ? items.get(nextPosition2) : null;

            // Items without a thumbnail hide only the image box and keep their title and click
            // target.
            if(nextItem != null)
            {
                StaticTextView textView = (StaticTextView) moreArticles.findViewById(R.id.more_article1_title);
                ImageView imageView = (ImageView) moreArticles.findViewById(R.id.more_article1_imgIcon);
                textView.setText(nextItem.getTitle() != null ? nextItem.getTitle() : "");

                MediaItem mediaItem = VerveUtils.getMediaItemWithThumbUrl(nextItem);
                String thumbUrl = mediaItem != null ? VerveUtils.getThumbUrl(mediaItem, moreArticleImageWidth, moreArticleImageHeight, true) : null;
                if (thumbUrl != null && thumbUrl.length() > 0)
                {
                    ImageLoader.getInstance(DetailsActivity.this).setImage(imageView, thumbUrl);
                }
                else
                {
                    moreArticles.findViewById(R.id.more_article1_imgBox).setVisibility(View.GONE);
                }

                moreArticles.findViewById(R.id.more_article1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openArticle(nextPosition);
                    }
                });
            }
            else
            {
                moreArticles.findViewById(R.id.more_article1).setVisibility(View.GONE);
            }

            if (nextItem2 != null )
            {
                StaticTextView textView = (StaticTextView) moreArticles.findViewById(R.id.more_article2_title);
                ImageView imageView = (ImageView) moreArticles.findViewById(R.id.more_article2_imgIcon);
                textView.setText(nextItem2.getTitle() != null ? nextItem2.getTitle() : "");

                MediaItem mediaItem = VerveUtils.getMediaItemWithThumbUrl(nextItem2);
                String thumbUrl = mediaItem != null ? VerveUtils.getThumbUrl(mediaItem, moreArticleImageWidth, moreArticleImageHeight, true) : null;
                if (thumbUrl != null && thumbUrl.length() > 0)
                {
                    ImageLoader.getInstance(DetailsActivity.this).setImage(imageView, thumbUrl);
                }
                else
                {
                    moreArticles.findViewById(R.id.more_article2_imgBox).setVisibility(View.GONE);
                }

                moreArticles.findViewById(R.id.more_article2).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openArticle(nextPosition2);
                    }
                });
            }
            else
            {
                moreArticles.findViewById(R.id.more_article2).setVisibility(View.GONE);
            }

            VerveApplication.getInstance().getFlexibleUiHandler().applyMoreArticlesTabletLandscape(moreArticles);
        }

        /**
         * Loads the story body. With useHomeContent the homepage items are fetched first and
         * passed as extra content; otherwise the extra list is null. onLoaded follows the body
         * load call directly.
         */
        private void loadPageContent(final DetailsWebView storyView, final DetailsWebView headerView, boolean hasImage,
                                     final int position, final int topOffset, final int bottomOffset, final LoadPageVisibilityHandler loadHandler, @NonNull final ContentLoadListener loadListener)
        {
            if (useHomeContent)
            {
                ContentRequest contentRequest = new ContentRequest(VerveApplication.getInstance().getCAPI().getHomepageBlock(), homeContentLimit, 0);
                VerveApplication.getInstance().getCAPI().getContent(contentRequest, 2000, new HomeContentReceiver(
                        new HomeContentReceiverListener()
                        {
                            @Override
                            public void onHomeContentReceived(List<ContentItem> items)
                            {
                                if (!isFinishing() && !isPaused())
                                {
                                    loadNewsDetails(contentItems, items, storyView, headerView, topOffset, bottomOffset, position, loadHandler);
                                    loadListener.onLoaded();
                                }
                            }
                        })
                );
            }
            else
            {
                List<ContentItem> items = null;
                loadNewsDetails(contentItems, items, storyView, headerView, topOffset, bottomOffset, position, loadHandler);
                loadListener.onLoaded();
            }
        }
    }

    /**
     * DetailsContentHandler builds and loads the page content from these values: the page, layout
     * flags, offsets, color string and advertising id. The load handler is passed on to it.
     */
    private void loadNewsDetails(List<ContentItem> contentItems, List<ContentItem> extraContentItems,
                                 final DetailsWebView storyWebView, final DetailsWebView headerWebView,
                                 final int topOffset, final int bottomOffset,
                                 final int position, final LoadPageVisibilityHandler loadHandler)
    {

        DetailsContentHandler detailsContentHandler = new DetailsContentHandler(this, displayBlock, contentItems,
                extraContentItems, position, moreArticleImageWidth, moreArticleImageHeight, backgroundColorHex,
                isTablet, isLandscape, useHomeContent);
        detailsContentHandler.initNewsDetails(storyWebView, headerWebView,
                topOffset, bottomOffset, advertisingId, loadHandler);
    }

    private void initItemControls(final View pageView, final int position, boolean isDetailsGallery)
    {
        ContentItem contentItem = contentItems.get(position);
        initNewsDetailsControls(pageView,contentItem, isDetailsGallery);
    }


    /**
     * Tablet landscape pages (outside the detail gallery) wire share, comment, save and remove in
     * the side controls and space them across the controls column. Every other case wires only the
     * save and unsave images. Click handlers act on currentPosition at click time.
     */
    public void initNewsDetailsControls(final View pageView, ContentItem contentItem, boolean isDetailsGallery)
    {
        if (isTablet && isLandscape && !isDetailsGallery)
        {
            final View shareBtn = pageView.findViewById(R.id.button_share);
            final View commentBtn = pageView.findViewById(R.id.button_comment);
            final View saveBtn = pageView.findViewById(R.id.button_save);
            final View removeBtn = pageView.findViewById(R.id.button_remove);

            shareBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    shareItem(currentPosition);
                }
            });

            commentBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    commentOnItem(currentPosition);
                }
            });

            saveBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    saveItem(currentPosition, saveBtn, removeBtn);
                }
            });

            removeBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    unsaveItem(currentPosition, saveBtn, removeBtn);
                }
            });

            shareBtn.setVisibility(isShareActionVisible(contentItem) ? View.VISIBLE : View.GONE);
            commentBtn.setVisibility(isCommentActionVisible(contentItem) ? View.VISIBLE : View.GONE);
            saveBtn.setVisibility(contentItem.isSaved() ? View.GONE : View.VISIBLE);
            removeBtn.setVisibility(contentItem.isSaved() ? View.VISIBLE : View.GONE);

            // Spacing example: with 300 px controls, 60 px buttons and three icons shown (share,
            // comment, save or remove), 300 - 180 = 120 px remain. The count then becomes 4 gaps,
            // giving 120 / 8 = 15 px per side. With share hidden: 300 - 120 = 180 px over 3 gaps,
            // 30 px per side.
            int iconCount = 3;
            if (shareBtn.getVisibility() == View.GONE)
                --iconCount;
            if (commentBtn.getVisibility() == View.GONE)
                --iconCount;

            int controlsWidth = getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width);
            int buttonWidth = getResources().getDimensionPixelSize(R.dimen.details_item_controls_button_size);
            int containerWidth = controlsWidth - (iconCount * buttonWidth);
            ++iconCount;

            int iconMargin = (containerWidth / (2 * iconCount));

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) shareBtn.getLayoutParams();
            lp.setMargins(iconMargin, 0, iconMargin, 0);

            lp = (LinearLayout.LayoutParams) commentBtn.getLayoutParams();
            lp.setMargins(iconMargin, 0, iconMargin, 0);

            // Save and remove keep a fixed 10 dp left margin instead of the computed one.
            int saveLeftMargin = VerveUtils.pixFromDip(10, DetailsActivity.this);
            lp = (LinearLayout.LayoutParams) saveBtn.getLayoutParams();
            lp.setMargins(saveLeftMargin, 0,iconMargin,0);
            lp = (LinearLayout.LayoutParams) removeBtn.getLayoutParams();
            lp.setMargins(saveLeftMargin, 0,iconMargin,0);

            VerveApplication.getInstance().getFlexibleUiHandler().applyLandscapeStoryActions(pageView);
        }
        else
        {
            final View saveDetailsImage = pageView.findViewById(R.id.saveDetailsImage);
            setActionImage((ImageView)saveDetailsImage, ActionType.SAVE);
            final View unSaveDetailsImage = pageView.findViewById(R.id.unSaveDetailsImage);
            setActionImage((ImageView)unSaveDetailsImage, ActionType.UNSAVE);

            saveDetailsImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    saveItem(currentPosition, saveDetailsImage, unSaveDetailsImage);
                }
            });

            unSaveDetailsImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    unsaveItem(currentPosition, saveDetailsImage, unSaveDetailsImage);
                }
            });

            saveDetailsImage.setVisibility(contentItem.isSaved() ? View.GONE : View.VISIBLE);
            unSaveDetailsImage.setVisibility(contentItem.isSaved() ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * In home-content mode, positions refer to homeContentItems, so a new details screen opens
     * over the homepage block; otherwise the pager moves within this list.
     */
    private void openArticle(int position)
    {
        if (useHomeContent)
        {
            startActivity(createIntent(VerveApplication.getInstance().getCAPI().getHomepageBlock(), homeContentItems, position, this));
        }
        else
        {
            goToPage(position);
        }
    }

    /**
     * Static so other screens can share the rule: sharing needs a non-empty link.
     */
    public static boolean isShareActionVisible(ContentItem contentItem)
    {
        return contentItem.getLink() != null && contentItem.getLink().length() > 0;
    }

    public boolean isCommentActionVisible(ContentItem contentItem)
    {
        return commentsEnabled && contentItem.getLink() != null && contentItem.getLink().length() > 0;
    }

    public void setMraidMiddleAd(boolean mraidMiddleAd)
    {
        this.mraidMiddleAd = mraidMiddleAd;
    }

    public boolean isMraidMiddleAd()
    {
        return mraidMiddleAd;
    }

    public MediationAdView getAdView()
    {
        return bottomAdView;
    }

    /**
     * Runs when a story page is ready. With the view-based middle ad, it gives the story the
     * header offset and updates ad coordinates outside tablet landscape, and it tells the handler
     * whether the page scrolls. It then applies the CSS bridge and swaps the progress view for the
     * content.
     */
    private void setupPageLayout(int position)
    {
        View pageView = findPageView(position);

        if (pageView != null)
        {
            DetailsWebView headerWebView = (DetailsWebView) pageView.findViewById(headerWebViewId);
            DetailsWebView storyWebView = (DetailsWebView) pageView.findViewById(storyWebViewId);
            DetailsScrollView scrollView = (DetailsScrollView) pageView.findViewById(R.id.detailsScrollView);

            if ((!isTablet || !isLandscape) && mraidMiddleAd)
            {
                if (headerWebView != null && storyWebView != null)
                {
                    if (storyWebView.getMiddleAdHandler() != null)
                    {
                        if (scrollView != null)
                        {
                            storyWebView.setAdditionalHeaderAboveOffset(scrollView.getAdditionalMargin());
                        }

                        storyWebView.getMiddleAdHandler().updateCoordinates();
                    }
                }
            }

            final View webViewPlaceholder = pageView.findViewById(R.id.webview_placeholder);

            if (mraidMiddleAd)
            {
                if (scrollView != null && webViewPlaceholder != null && storyWebView != null && storyWebView.getMiddleAdHandler() != null)
                {
                    int webContentHeight = webViewPlaceholder.getHeight();
                    int scrollViewHeight = scrollView.getHeight();

                    int totalWebHeight = webContentHeight + scrollView.getPaddingTop();

                    // Example: a 1500 px placeholder with 200 px top padding totals 1700 px. A
                    // 1800 px scroll view with 150 px bottom padding counts as scrollable, because
                    // 1800 < 1850.
                    boolean isScrollable = (scrollViewHeight < totalWebHeight + scrollView.getPaddingBottom());

                    storyWebView.getMiddleAdHandler().setIsScrollable(isScrollable);
                }
            }

            VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsCssBridge(getApplicationContext(), displayBlock, storyWebView, headerWebView);
            pageView.findViewById(R.id.contentContainer).setVisibility(View.VISIBLE);
            pageView.findViewById(R.id.progressContainer).setVisibility(View.GONE);
        }
    }

    /**
     * position is a media index within the current item. Images open the mixed media screen. Other
     * media start an inline video after the ad-tracking lookup, unless the user has left the page
     * or the activity by then.
     */
    private void onMediaItemClick(final int position)
    {
        ContentItem contentItem = contentItems.get(currentPosition);
        int mediaItemsCount = contentItem.getMediaItems().size();
        if (mediaItemsCount > 0 && position < mediaItemsCount)
        {
            MediaItem mediaItem = contentItem.getMediaItems().get(position);
            if (!mediaItem.getMediaType().startsWith("image/"))
            {
                videoTitle = contentItem.getTitle();
                videoUrl = mediaItem.getUrl();
                videoCaption = mediaItem.getCaption();
                final String mediaType = mediaItem.getMediaType();

                if (videoUrl != null)
                {
                    this.lastVideoClickedItem = mediaItem;
                    // Stored 1-based, so media index 0 is reported as 1.
                    lastVideoClickedPosition = position + 1;

                    final int pageAtClick = currentPosition;
                    handleLimitedAdTracking(new GetLimitedAdTrackingTask.LimitedAdTrackingCallback()
                    {
                        @Override
                        public void onSuccess(GetLimitedAdTrackingTask.LatInfo result)
                        {
                            if (isFinishing() || isPaused() || pageAtClick != currentPosition)
                            {
                                return;
                            }

                            boolean fullscreenVertical = !isTablet && isLandscape;
                            ViewGroup currentPage = (ViewGroup) findPageView(currentPosition);
                            videoHandler.createVideoFragmentAndPlaceholder(DetailsActivity.this,
                                    new VideoPlayerParams(videoTitle, videoUrl, videoCaption, mediaType),
                                    currentPosition, fullscreenVertical, result.limitedAdTracking);

                            setVideoLoading(-1);
                            // The middle ad is told that a video plays only when the item has more
                            // than one media item.
                            if (mediaItemsCount > 1)
                            {
                                DetailsWebView detailsWebView = (DetailsWebView) currentPage.findViewById(storyWebViewId);
                                MiddleAdDetailsHandler middleAdHandler = detailsWebView.getMiddleAdHandler();
                                if (middleAdHandler != null)
                                {
                                    middleAdHandler.setVideoPlaying(true);
                                }
                            }
                        }
                    });

                    // The tapped item shows a loading marker until the callback clears it with -1.
                    setVideoLoading(position);
                }
            }
            else
            {
                Intent mixedMediaIntent = MixedMediaActivity.createIntent(displayBlock, contentItem, position, false, this);
                startActivity(mixedMediaIntent);
            }
        }
        else
        {
            eventLogger.logWarningContent("DetailsActivity-onMediaItemClick", "mediaPosition out of bounds");
        }
    }

    /**
     * -1 clears the loading marker; any other value is a media index on the current page.
     */
    private void setVideoLoading(int position)
    {
        View currentPage = findPageView(currentPosition);
        if (currentPage != null)
        {
            ViewPager mediaPager = (ViewPager) currentPage.findViewById(mediaPagerId);

            if (mediaPager != null)
            {
                DetailsMediaAdapter adapter = (DetailsMediaAdapter) mediaPager.getAdapter();
                adapter.setVideoLoading(position);
            }
        }
    }

    /**
     * Indexes outside the list are ignored. Setting the item fires onPageSelected, which does the
     * rest of the switch.
     */
    private void goToPage(int position)
    {
        if (position >= 0 && position <= contentItems.size() - 1)
        {
            currentPosition = position;
            galleryPager.setCurrentItem(currentPosition);
        }
    }

    /**
     * Without history the buttons are refreshed instead, which disables them.
     */
    private void goBackInWebView()
    {
        VideoWebView webView = findWebViewOnPage(currentPosition, storyWebViewId);
        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            updateNavButtons();
        }
    }

    private void goForwardInWebView()
    {
        VideoWebView webView = findWebViewOnPage(currentPosition, storyWebViewId);
        if (webView != null && webView.canGoForward())
        {
            webView.goForward();
        }
        else
        {
            updateNavButtons();
        }
    }

    /**
     * Without a link the user gets an error dialog instead of the share sheet.
     */
    private void shareItem(int position)
    {
        if (!TextUtils.isEmpty(contentItems.get(position).getLink()))
        {
            ShareManager.getInstance().share(getSupportFragmentManager(), displayBlock, contentItems.get(position));
        }
        else
        {
            VerveUtils.showDialogOK(getString(R.string.details_error_dialog_title),
                    getString(R.string.details_error_dialog_share), this);
        }
    }

    /**
     * Comments open in their own screen with the item's title, link and the same cache key, and
     * the commenting report is sent after that screen starts.
     */
    private void commentOnItem(int position)
    {
        final ContentItem contentItem = contentItems.get(position);
        if (!TextUtils.isEmpty(contentItem.getLink()))
        {
            Intent commentsIntent = CommentsActivity.createIntent(contentItem.getTitle(), contentItem.getLink(), contentCacheHandler.getContentCacheKey(), this);

            startActivity(commentsIntent);

            VerveApplication.getInstance().getCAPI().reportCommenting(displayBlock, contentItem);
        }
        else
        {
            VerveUtils.showDialogOK(getString(R.string.details_error_dialog_title),
                    getString(R.string.details_error_dialog_comment), this);
        }
    }

    /**
     * Flips the saved state according to the item's current flag. Being synchronized, it excludes
     * this activity's other synchronized methods.
     */
    private synchronized void toggleSaveItem(int position, View saveButton, View unsaveButton)
    {
        if (contentItems.get(position).isSaved())
        {
            unsaveItem(position, saveButton, unsaveButton);
        }
        else
        {
            saveItem(position, saveButton, unsaveButton);
        }
    }

    /**
     * Saving updates storage and the buttons, then tells the story's script the new state.
     */
    private void saveItem(int position, View saveButton, View unsaveButton)
    {
        ContentItem item = contentItems.get(position);
        Logger.logDebug("save item - position:" + position);
        onSaveItemClicked(item, displayBlock, saveButton, unsaveButton);
        setStorySaveState(position, true);
    }

    /**
     * For an item that is already saved, only the buttons change. Items from a video block are
     * saved and reported as video.
     */
    public static void onSaveItemClicked(ContentItem item, DisplayBlock block, View btn_save, View btn_remove)
    {
        if(! item.isSaved())
        {
            boolean isVideo = VerveUtils.isItemFromVideoBlock(item, block);
            VerveApplication.getInstance().getCAPI().saveContent(item, isVideo);
            item.setSaved(true);

            if (isVideo)
            {
                VerveApplication.getInstance().getCAPI().reportSavingVideo(block, item, 0);
            }
            else
            {
                VerveApplication.getInstance().getCAPI().reportSavingStory(block, item);
            }
        }
        if (btn_save != null)
        {
            btn_save.setVisibility(View.GONE);
        }
        if (btn_remove != null)
        {
            btn_remove.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In saved-news mode an unsaved item leaves the list and every page is rebuilt, with the video
     * handler flagged as after a configuration change. The screen closes once the list is empty.
     * The counter is updated here only when the removed page was not the last.
     */
    private void unsaveItem(int position, View saveButton, View unsaveButton)
    {
        final ContentItem item = contentItems.get(position);
        if(item.isSaved())
        {
            boolean isVideo = VerveUtils.isItemFromVideoBlock(item, displayBlock);
            VerveApplication.getInstance().getCAPI().unsaveContent(item, isVideo);
            item.setSaved(false);
            if (savedNewsMode)
            {
                contentItems.remove(position);
                videoHandler.setConfigChanged(true);
                galleryPager.getAdapter().notifyDataSetChanged();
                if (contentItems.size() == 0)
                {
                    this.finish();
                    return;
                }
                else
                {
                    if(position == contentItems.size())
                    {
                        Logger.logDebug("galleryPager - after remove - moved to previous position:" + currentPosition);
                    }
                    else
                    {
                        pageCounterView.setText(String.format(getString(R.string.page_of_total), currentPosition + 1, contentItems.size()));
                        Logger.logDebug("galleryPager - after remove - stayed at current position:" + currentPosition);
                    }
                }
            }
        }
        if (saveButton != null)
        {
            saveButton.setVisibility(View.VISIBLE);
        }
        if(unsaveButton != null)
        {
            unsaveButton.setVisibility(View.GONE);
        }
        setStorySaveState(position, false);
    }

    /**
     * Same unsave rule for other screens, without the saved-news list handling.
     */
    public static void onRemoveItemClicked(ContentItem item, DisplayBlock block, View btn_save, View btn_remove)
    {
        if(item.isSaved())
        {
            boolean isVideo = VerveUtils.isItemFromVideoBlock(item, block);
            VerveApplication.getInstance().getCAPI().unsaveContent(item, isVideo);
            item.setSaved(false);
        }
        if (btn_save != null)
        {
            btn_save.setVisibility(View.VISIBLE);
        }
        if(btn_remove != null)
        {
            btn_remove.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the story page's script the new state, for example storySaveState(true), so the
     * in-page button matches.
     */
    private void setStorySaveState(int position, boolean saved)
    {
        View currentPageView = findPageView(position);
        if (currentPageView != null)
        {

            DetailsWebView storyWebView = (DetailsWebView) currentPageView.findViewById(storyWebViewId);
            if (storyWebView != null && !storyWebView.isDestroyed())
            {
                storyWebView.loadUrl(String.format("javascript: storySaveState(%s);", saved));
            }
        }
    }

    /**
     * Only request code 1500, from onRequiresLogin, is handled; result codes other than OK and
     * CANCELED are ignored.
     */
    @Override
    public void onVActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 1500)
        {
            if(resultCode == RESULT_OK)
            {
                onLoginSuccess();
            }
            else if (resultCode == RESULT_CANCELED)
            {
                onLoginFailed(new IllegalStateException("login failed"));
            }
        }
    }

    /**
     * The current page's web view gets the first chance to supply a service, and the normal lookup
     * runs otherwise. With -1 the search matches only web views without an id.
     */
    @Override
    public Object getSystemService(String name)
    {
        VideoWebView videoWebView = findWebViewOnPage(currentPosition, -1);
        if (videoWebView != null)
        {
            Object service = videoWebView.onActivityGetSystemService(name);

            if (service != null)
            {
                return service;
            }
        }

        return super.getSystemService(name);
    }

    /**
     * Rearranges a page while an inline video plays, and hides the indicator meanwhile. With the
     * header above, the views are detached and re-added. Playing puts the media pager on top with
     * header and story below; stopping restores header, media pager, then story.
     */
    public void handleViewsVisibilityOnVideoPlay(boolean showVideo, int pagerPosition)
    {
        View currentPageVew = findPageView(pagerPosition);

        if (currentPageVew != null)
        {
            View mediaPager = currentPageVew.findViewById(mediaPagerId);
            if (mediaPager != null)
            {
                View indicator = null;
                final boolean isHeaderAbove = VerveUtils.getArticleHeaderLocation() == HeaderLocation.ABOVE;

                mediaPager.setVisibility(showVideo ? View.INVISIBLE : View.VISIBLE);
                indicator = currentPageVew.findViewById(indicatorId);
                if (indicator != null)
                {
                    indicator.setVisibility(showVideo ? View.GONE : View.VISIBLE);
                }

                if (isHeaderAbove)
                {
                    View headerWebView = currentPageVew.findViewById(headerWebViewId);
                    View unsaveView = currentPageVew.findViewById(R.id.saveView);
                    RelativeLayout.LayoutParams layoutParams;

                    int leftRightMargin = 0;
                    int headerRightMargin = 0;
                    if (isTablet && isLandscape)
                    {
                        leftRightMargin = VerveUtils.pixFromDip(10, this);
                        headerRightMargin = VerveUtils.pixFromDip(70,this) +
                                getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width);
                    }

                    ViewGroup container = (ViewGroup) currentPageVew.findViewById(R.id.webview_placeholder);
                    container.removeView(headerWebView);
                    container.removeView(mediaPager);
                    container.removeView(unsaveView);

                    if (showVideo)
                    {
                        //add media pager to top
                        layoutParams = (RelativeLayout.LayoutParams) mediaPager.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // A 0 anchor clears the earlier BELOW rule, so the pager can sit at the
                        // top.
                        layoutParams.addRule(RelativeLayout.BELOW, 0);
                        container.addView(mediaPager, layoutParams);

                        //add header webview under media pager
                        layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                        layoutParams.addRule(RelativeLayout.BELOW, mediaPagerId);
                        layoutParams.setMargins(leftRightMargin,0,headerRightMargin,0);
                        container.addView(headerWebView, layoutParams);

                        //add story webview
                        View storyWebView = currentPageVew.findViewById(storyWebViewId);
                        layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                        layoutParams.addRule(RelativeLayout.BELOW, headerWebViewId);
                        layoutParams.setMargins(leftRightMargin,0,headerRightMargin,0);
                        storyWebView.setLayoutParams(layoutParams);

                        if (unsaveView != null)
                        {
                            layoutParams = new RelativeLayout.LayoutParams(-2, -2);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutParams.addRule(RelativeLayout.BELOW, mediaPagerId);
                            container.addView(unsaveView, layoutParams);
                        }
                    }
                    else
                    {
                        //add header webview to top
                        layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.setMargins(leftRightMargin,0,headerRightMargin,0);
                        container.addView(headerWebView, layoutParams);

                        if (unsaveView != null)
                        {
                            layoutParams = new RelativeLayout.LayoutParams(-2, -2);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            container.addView(unsaveView, layoutParams);
                        }

                        //add media pager to below header
                        layoutParams = (RelativeLayout.LayoutParams) mediaPager.getLayoutParams();
                        // Reverses the playing layout: the top rule is cleared and the pager goes
                        // back below the header.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        layoutParams.addRule(RelativeLayout.BELOW, headerWebViewId);
                        container.addView(mediaPager, layoutParams);

                        //add story webview
                        View storyWebView = currentPageVew.findViewById(storyWebViewId);
                        layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                        layoutParams.addRule(RelativeLayout.BELOW, indicator != null ? indicatorId : mediaPagerId);
                        layoutParams.setMargins(leftRightMargin,0,headerRightMargin,0);
                        storyWebView.setLayoutParams(layoutParams);
                    }

                    container.requestLayout();
                    container.invalidate();
                }
            }

            // Outside tablet landscape, the scroll view is told whether a video plays.
            if(!VerveUtils.isTablet() || !isLandscape)
            {
                DetailsScrollView detailsScrollView = (DetailsScrollView) currentPageVew.findViewById(R.id.detailsScrollView);
                if (detailsScrollView != null)
                {
                    detailsScrollView.setVideoIsPlaying(showVideo);
                }
            }
        }
    }

    /**
     * Recomputes sizes, flags the video handler and rebuilds every page for the new layout. Tablet
     * portrait destroys the shared rectangle ad, and the next landscape page inflates a new one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        updateOrientation();
        updateLayoutSizes();

        if (videoHandler != null)
        {
            videoHandler.setConfigChanged(true);
        }

        if (isTablet && isLandscape)
        {
            bottomAdView.setVisibility(View.GONE);
        }
        else if (isTablet && !isLandscape && rectangleAdView != null)
        {
            rectangleAdView.onDestroy();
            rectangleAdView = null;
        }

        galleryPager.getAdapter().notifyDataSetChanged();

        scheduleBannerAd();
    }

    // Video fullscreen callbacks ---------------------
    @Override
    public String getVideoUrl()
    {
        // Each player getter returns a neutral default (empty text, false, zero or a zero point)
        // while no video fragment exists.
        String videoUrl = "";
        if (videoHandler != null)
        {
            VideoPlayerFragment videoFrag = videoHandler.getVideoPlayerFragment(this);
            if (videoFrag != null)
            {
                videoUrl = videoFrag.getVideoUrl();
            }
        }
        return videoUrl;
    }

    @Override
    public String getVideoTitle()
    {
        String videoTitle = "";
        if (videoHandler != null)
        {
            VideoPlayerFragment videoFrag = videoHandler.getVideoPlayerFragment(this);
            if (videoFrag != null)
            {
                videoTitle = videoFrag.getVideoTitle();
            }
        }
        return videoTitle;    }

    @Override
    public String getVideoCaption()
    {
        String videoCaption = "";
        if (videoHandler != null)
        {
            VideoPlayerFragment videoFrag = videoHandler.getVideoPlayerFragment(this);
            if (videoFrag != null)
            {
                videoCaption = videoFrag.getVideoCaption();
            }
        }
        return videoCaption;    }

    @Override
    public boolean isLiveStream()
    {
        boolean liveStream = false;
        if (videoHandler != null)
        {
            VideoPlayerFragment videoFrag = videoHandler.getVideoPlayerFragment(this);
            if (videoFrag != null)
            {
                liveStream = videoFrag.isLiveStream();
            }
        }
        return liveStream; }

    @Override
    public boolean isVideoPlaying()
    {
        boolean playing = false;
        if (videoHandler != null)
        {
            VideoPlayerFragment videoFrag = videoHandler.getVideoPlayerFragment(this);
            if (videoFrag != null)
            {
                playing = videoFrag.isVideoPlaying();
            }
        }
        return playing;
    }

    @Override
    public float getVideoCurrentPosition()
    {

        float vcp = 0;
        if (videoHandler != null)
        {
            VideoPlayerFragment videoFrag = videoHandler.getVideoPlayerFragment(this);
            if (videoFrag != null)
            {
                vcp = videoFrag.getVideoCurrentPosition();
            }
        }
        return vcp;    }

    @Override
    public float getVideoDuration()
    {
        float duration = 0;
        if (videoHandler != null)
        {
            VideoPlayerFragment videoFrag = videoHandler.getVideoPlayerFragment(this);
            if (videoFrag != null)
            {
                duration = videoFrag.getVideoDuration();
            }
        }
        return duration;
    }

    @Override
    public Point getVideoSize()
    {
        Point videoSize = new Point(0, 0);
        if (videoHandler != null)
        {
            VideoPlayerFragment videoFrag = videoHandler.getVideoPlayerFragment(this);
            if (videoFrag != null)
            {
                videoSize = videoFrag.getVideoSize();
            }
        }
        return videoSize;    }

    @Override
    public Point getVideoViewSize()
    {
        Point videoViewSize = new Point(0, 0);
        if (videoHandler != null)
        {
            VideoPlayerFragment videoFrag = videoHandler.getVideoPlayerFragment(this);
            if (videoFrag != null)
            {
                videoViewSize = videoFrag.getVideoViewSize();
            }
        }
        return videoViewSize;    }

    /**
     * Reports the current page's item with the last clicked media item and its 1-based position.
     */
    @Override
    protected void reportVideoPlay(PageviewHandler.VideoAction action)
    {
        VerveApplication.getInstance().getCAPI().reportVideoPlay(videoUrl, displayBlock, contentItems.get(currentPosition),
                lastVideoClickedItem, true, lastVideoClickedPosition, action);
    }

    /**
     * Autoplays only a non-image media item at the given index of the given page. When the dialog
     * should show, it asks first; otherwise it follows the stored preference and does nothing
     * while the dialog is open.
     */
    public synchronized void handleAutoPlayVideo(final int item_page_position, int item_media_item_position)
    {
        View content_item_view = findPageView(item_page_position);
        if (content_item_view != null)
        {
            ViewPager mediaPager = (ViewPager) content_item_view.findViewById(mediaPagerId);
            if (mediaPager != null)
            {
                DetailsMediaAdapter adapter = (DetailsMediaAdapter) mediaPager.getAdapter();
                if(adapter != null)
                {
                    final MediaItem mediaItem = adapter.getMediaItem(item_media_item_position);
                    if (mediaItem != null && !mediaItem.getMediaType().startsWith("image/"))
                    {
                        if(AutoPlayVideoHandler.shouldShowAutoPlayVideoDialog(getApplicationContext()))
                        {
                            AutoPlayVideoHandler.showAutoPlayVideoDialog(this, new AutoPlayVideoHandler.AutoPlayVideoDialogListener()
                            {
                                @Override
                                public void onClose(boolean canAutoPlay)
                                {
                                    if(canAutoPlay)
                                    {
                                        startAutoPlayVideo(mediaItem, item_page_position, item_media_item_position);
                                    }
                                }
                            });
                        }
                        else
                        {
                            if(AutoPlayVideoHandler.shouldAutoPlayVideo(this) && !AutoPlayVideoHandler.isAutoPlayVideoDialogShowing())
                            {
                                startAutoPlayVideo(mediaItem, item_page_position, item_media_item_position);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The title comes from the page passed in, while the player and middle-ad update use the page
     * selected when the lookup returns.
     */
    private void startAutoPlayVideo(final MediaItem av, int position, int mediaItemPosition)
    {
        final String url = av.getUrl();
        final String mediaType = av.getMediaType();
        final String caption = av.getCaption();
        final String title = contentItems.get(position).getTitle();

        if (url != null)
        {
            this.lastVideoClickedItem = av;
            lastVideoClickedPosition = position + 1;
            handleLimitedAdTracking(new GetLimitedAdTrackingTask.LimitedAdTrackingCallback()
            {
                @Override
                public void onSuccess(GetLimitedAdTrackingTask.LatInfo result)
                {
                    if (isFinishing() || isPaused())
                    {
                        return;
                    }

                    boolean fullscreenVertical = !isTablet && isLandscape;
                    ViewGroup pageView = (ViewGroup) findPageView(currentPosition);

                    VideoPlayerParams exParams = new VideoPlayerParams(title, url, caption, mediaType);
                    videoHandler.createVideoFragmentAndPlaceholder(DetailsActivity.this, exParams, currentPosition, fullscreenVertical, result.limitedAdTracking);

                    setVideoLoading(-1);
                    DetailsWebView detailsWebView = (DetailsWebView) pageView.findViewById(storyWebViewId);
                    MiddleAdDetailsHandler middleAdHandler = detailsWebView.getMiddleAdHandler();
                    if (middleAdHandler != null)
                    {
                        middleAdHandler.setVideoPlaying(true);
                    }
                }
            });

            setVideoLoading(mediaItemPosition);
        }
    }

    /**
     * Closes the video fragment without notifying middle ads.
     */
    public synchronized void stopVideo()
    {
        videoHandler.handleVideoClose(this);
    }

    /**
     * Closes the video and tells the current page's middle ad that no video plays.
     */
    @Override
    public void onCloseVideo()
    {
        videoHandler.handleVideoClose(this);

        View currentPageView = findPageView(currentPosition);
        if (currentPageView != null)
        {
            DetailsWebView detailsWebView = (DetailsWebView) currentPageView.findViewById(storyWebViewId);
            if (detailsWebView != null)
            {
                MiddleAdDetailsHandler middleAdHandler = detailsWebView.getMiddleAdHandler();
                if (middleAdHandler != null)
                {
                    middleAdHandler.setVideoPlaying(false);
                }
            }
        }
    }

    /**
     * An expanded bottom ad is closed before switching to full screen.
     */
    @Override
    public void onToggleFullScreenVideo()
    {
        if (!videoHandler.isFullScreen() && bottomAdView != null)
        {
            bottomAdView.closeExpandedAd();
        }

        videoHandler.toggleVideoFullScreen(this);
    }
    // Video fullscreen callbacks, END ----------------------

    @Override
    public void onBackPressed()
    {
        // Back first leaves full-screen video; only otherwise does the activity handle back
        // normally.
        if (videoHandler.isPlaying() && videoHandler.isFullScreen())
        {
            videoHandler.toggleVideoFullScreen(this);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Acts only while no rectangle ad exists, and treats 1 as visible. The flag is set at once.
     * The bottom banner refresh runs on the UI thread, and only if that page is still selected.
     */
    @Override
    public void onWebObjectVisibilityChanged(int visibility, final int pageIndex)
    {
        if(rectangleAdView == null && bottomAdView != null)
        {
            boolean isVisible = visibility == 1;
            setMiddleAdVisible(pageIndex, isVisible);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentPosition == pageIndex && bottomAdView != null && !isFinishing())
                    {
                        updateBottomAdVisibility();
                    }
                }
            });
        }
    }

    /**
     * The bottom banner hides while the middle ad shows: the view-based ad must be both visible
     * and loaded, any other middle ad only visible. For example, a view-based ad that is visible
     * but not loaded keeps the banner.
     */
    private void updateBottomAdVisibility()
    {
        if (bottomAdView != null)
        {
            int visibility = ((mraidMiddleAd && isMiddleAdVisible(currentPosition) && isAdLoaded(currentPosition))
                    || (!mraidMiddleAd && isMiddleAdVisible(currentPosition))) ? View.GONE : View.VISIBLE;
            bottomAdView.setVisibility(visibility);
        }
    }

    private void setMiddleAdVisible(int pageIndex, boolean visible)
    {
        if (visible)
        {
            visiblePages.set(pageIndex);
        }
        else
        {
            visiblePages.clear(pageIndex);
        }
    }

    private boolean isMiddleAdVisible(int pageIndex)
    {
        return visiblePages.get(pageIndex);
    }

    private void setAdLoaded(int pageIndex, boolean loaded)
    {
        if (loaded)
        {
            adLoadedPages.set(pageIndex);
        }
        else
        {
            adLoadedPages.clear(pageIndex);
        }
    }

    private boolean isAdLoaded(int pageIndex)
    {
        return adLoadedPages.get(pageIndex);
    }

    public boolean isLandscape()
    {
        return isLandscape;
    }

    /**
     * Lets the page-to-media-index map go into a Bundle: writeToParcel writes the entries with
     * writeSparseArray, and the parcel constructor copies them back.
     */
    private static class MediaItemsSparseArray extends SparseArray<Object> implements Parcelable
    {
        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeSparseArray(this);
        }

        public static final Parcelable.Creator<MediaItemsSparseArray> CREATOR = new Parcelable.Creator<MediaItemsSparseArray>()
        {

            @Override
            public MediaItemsSparseArray createFromParcel(Parcel in)
            {
                return new MediaItemsSparseArray(in);
            }

            @Override
            public MediaItemsSparseArray[] newArray(int size)
            {
                return new MediaItemsSparseArray[size];
            }
        };

        private SparseArray<Object> items;

        MediaItemsSparseArray()
        {
        }

        private MediaItemsSparseArray(Parcel in)
        {
            items = in.readSparseArray(MediaItemsSparseArray.class.getClassLoader());
            for (int i = 0; items != null && i < items.size(); i++)
            {
                put(items.keyAt(i), items.valueAt(i));
            }
        }
    }

    /**
     * The icon resource for the action comes from VerveUtils.
     */
    public static void setActionImage(ImageView imageView, ActionType actionType)
    {
        imageView.setImageResource(VerveUtils.getActionButtonIconRes(actionType, imageView.getContext()));
    }



    /**
     * One listener is created for the first news fragment and then shared; it lets those fragments
     * show or hide the bottom banner.
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        if(fragment instanceof PatternNewsFragment)
        {
            if(navAdVisibilityListener == null)
            {
                navAdVisibilityListener = new NavigationActivity.ChangeNavAdVisibilityListener()
                {
                    @Override
                    public void onVisibilityChanged(boolean isVisible)
                    {
                        if(bottomAdView != null)
                        {
                            bottomAdView.setVisibility(isVisible? View.VISIBLE : View.GONE);
                        }
                    }
                };
            }
            PatternNewsFragment newsFragment = (PatternNewsFragment) fragment;
            newsFragment.setNavAdVisibilityListener(navAdVisibilityListener);
        }
        super.onAttachFragment(fragment);
    }

    private NavigationActivity.ChangeNavAdVisibilityListener navAdVisibilityListener;
}
