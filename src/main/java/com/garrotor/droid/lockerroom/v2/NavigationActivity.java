/*
 * Hosts the app's main screen: a sliding menu fragment on the left and a content fragment on the
 * right whose class is chosen from the currently displayed DisplayBlock. The menu tree comes from
 * the CAPI hierarchy, and the selected and active blocks with their parent stacks are tracked here
 * and rebuilt on creation from intent extras or saved state. Content is swapped through
 * replaceContentFragment, which picks a fragment from the block's type, content type and xml URL,
 * then refreshes the title, breaking news bar, bottom ad and content reporting. Search results are
 * stored in the CAPI as a synthetic search block that takes precedence over the menu selection
 * until search is closed. Lifecycle callbacks gate work on the paused flag, deferring content
 * replacement and hierarchy reloads until the activity is visible again.
 */
package com.garrotor.droid.lockerroom.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.capi.CapiStatusListener;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.Locale;
import com.garrotor.capi.PartnerModules;
import com.garrotor.capi.SearchListener;
import com.garrotor.capi.SearchRequest;
import com.garrotor.capi.SearchResponse;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.MediationAdView;
import com.garrotor.droid.lockerroom.animation.AnimRelativeLayout;
import com.garrotor.droid.lockerroom.common.BreakingNewsHandler;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.pushnotifications.PushHandler;
import com.garrotor.droid.lockerroom.pushnotifications.PushNavigationHandler;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherFragment;
import com.garrotor.droid.lockerroom.v2.adpreview.AdPreviewParametersActivity;
import com.garrotor.droid.lockerroom.v2.diagnostics.EventLoggerActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternNewsFragment;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssEditText;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.flexibleui.diagnostics.CSSDiagnosticsActivity;
import com.garrotor.droid.lockerroom.v2.fragments.MenuFragment;
import com.garrotor.droid.lockerroom.v2.fragments.NewsFragment;
import com.garrotor.droid.lockerroom.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.lockerroom.v2.fragments.SubmitStoryFragment;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallUtils;
import com.garrotor.droid.lockerroom.v2.paywall.verve.VervePaywallActivity;
import com.garrotor.droid.lockerroom.v2.paywall.verve.VervePaywallLoginHandler;
import com.garrotor.droid.lockerroom.v2.paywall.verve.VerveProtectedContentFragment;
import com.garrotor.droid.lockerroom.v2.qapreview.QAPreviewActivity;
import com.garrotor.droid.lockerroom.v2.rateapp.RateApp;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayerParams;
import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTForecastFragment;
import com.garrotor.droid.lockerroom.v2.weather.VerveWeatherFragment;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecastFragment;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiRadarFragment;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiRadarParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Activity containing composite user interface with sliding menu and the main content fragment
 */
@SuppressWarnings("ConstantConditions")
public class NavigationActivity extends VerveFragmentActivity implements SlidingPaneLayout.PanelSlideListener, CapiStatusListener {

    /**
     * Callback through which a PatternNewsFragment shows or hides the bottom ad banner; the
     * listener is built and handed out in onAttachFragment.
     */
    public interface ChangeNavAdVisibilityListener {
        void onVisibilityChanged(boolean visibility);
    }

    /**
     * Bundle key for the content fragment's tag, so onVCreate can find the fragment the system
     * re-created under that same tag.
     */
    private static final String SAVED_STATE_FRAGMENT_KEY = "saved_state_fragment_key";
	/**
	 * Saved ids of the active and selected menu blocks; 0 is the default when absent, and only ids
	 * above 0 are restored.
	 */
	private static final String SAVED_MENU_ACTIVE_BLOCK_ID = "menuActiveBlockId";
	private static final String SAVED_MENU_SELECTED_BLOCK_ID = "menuSelectedBlockId";
	private static final String SAVED_SLIDE_MENU_SHOWN = "slideMenuShown";
    private static final String SAVED_SEARCH_MENU_SHOWN = "searchMenuShown";

	/**
	 * Intent extras carrying block ids to restore after a reload or a splash re-registration;
	 * onVCreate consumes them and removes them from the intent.
	 */
	private static final String RECOVER_ACTIVE_BLOCK_ID = "recoverActiveBlockId";
	private static final String RECOVER_SELECTED_BLOCK_ID = "recoverSelectedBlockId";
	
	// intent parameters for the instance that should play video
	public static final String INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION = "NavigationActivity.playVideoFromPushNotification";
	/**
	 * This key is shared with the notification routing flow and is forwarded unchanged to the
	 * splash screen when the app restarts.
	 */
	public static final String INTENT_RICH_PUSH_MESSAGE_ID = "NotificationRoutingActivity.RichPushMessageId";
    
    // intent parameters 
    public static final String INTENT_VIDEO_URL = "NavigationActivity.videoUrl";
    public static final String OPEN_RICH_PUSH_NOTIFICATION = "NavigationActivity.OpenRichPushNotification";

	// tags for fragments
	public static final String TAG_CONTENT_FRAGMENT = "content";
	/**
	 * Tags used to look fragments up in the FragmentManager after recreation, so existing
	 * fragments are reused rather than added a second time.
	 */
	public static final String TAG_MENU_FRAGMENT = "menu";
    /**
     * Request code for the settings screen; onVActivityResult branches on it together with the
     * returned result code.
     */
    private static final int SETTINGS_REQUEST_CODE = 1310;
    /**
     * Fallback refresh period of 300 seconds, used when the user preference is missing or not
     * positive.
     */
    private static final long DEFAULT_BREAKING_NEWS_REFRESH_SECS = 5 * 60L;

	/**
	 * Weather fragments get their own tags so replaceContentFragment sees a tag change when
	 * switching to, from or between them, while other content shares TAG_CONTENT_FRAGMENT.
	 */
	private static final String WDT_FRAGMENT_TAG = "TAG_WDT_FRAGMENT";
	private static final String ACCU_FRAGMENT_TAG = "TAG_ACCU_FRAGMENT";
	private static final String WSI_FORECAST_TAG = "WSI_FORECAST";
	/**
	 * Extra used by createReloadIntent to carry the selected WDT tab across an activity reload.
	 */
	private static final String WDT_TAB_SAVED_STATE_KEY = "WDTTabSavedState";

    /**
     * Broadcast action that makes the receiver registered in onVResume refresh the breaking news
     * bar.
     */
    public static final String ACTION_REFRESH_BREAKING_NEWS_BAR = NavigationActivity.class.getName()
            + ".REFRESH_BREAKING_NEWS_BAR";

	// root of the menu hierarchy
    private DisplayBlock rootBlock;
    // cached list of menu items
    private List<DisplayBlock> menuList;

    // chain of parent blocks of the current (selected) block
    private Stack<DisplayBlock> activeParentBlockStack, selectedParentBlockStack;
    // current (selected) block
    private DisplayBlock activeBlock, selectedBlock;

    // slide menu
    private SlideMenuHelper slideMenuHelper;

    // menu (left) fragment
    private MenuFragment menuFragment;
    // content (right) fragment
    private VerveFragment contentFragment;
    /**
     * When true, getContentFragmentDisplayBlock returns the live streaming block instead of the
     * menu selection; set by showLiveStreamingStaticLink and cleared at the start of
     * replaceContentFragment.
     */
    private boolean liveStreamingShown;
	
	/**
	 * Tag under which the current content fragment is added; empty until saved state restores it
	 * or createContentFragment assigns one.
	 */
	private String contentFragmentTag = "";

    /**
     * Set when content must be swapped while fragment transactions cannot run, such as after
     * certain activity results or a logout while paused; onResumeFragments performs the swap.
     */
    private boolean pendingContentReplace = false;

    // the content fragment has to be replaced once the slide menu is closed
    private boolean contentInvalidated = false;

    // current selected category
    private TextView titleView;
    // container of the link buttons
    private View linkButtonsContainer;

    // top bar with title and search functionality
    private AnimRelativeLayout topBar;
    private CssImageButton closeSearchButton;
    private CssEditText searchEditText;
    /**
     * Mirrors whether the top bar shows its search layout; changed only when the bar's show call
     * reports success.
     */
    private boolean searchOpen;

    /**
     * Main-thread handler that runs the self-rescheduling breaking news refresh task.
     */
    private Handler handler = new Handler();

    // is the activity currently paused/stopped?
    private boolean paused = false;
    // is the hierarchy currently refreshing?
    private boolean refreshingHierarchy = false;
    // hierarchy was updated, but activity was paused, so we wait till activity is resumed to update
    private boolean hierarchyUpdatePending = false;

    /**
     * Last reported breaking news bar height, applied to newly created news and weather fragments
     * so their scrollable content starts below the bar.
     */
    private int scrollableOffset = 0;

    /**
     * Top bar weather icon; clicking it selects the forecast block of the configured weather
     * provider.
     */
    private WeatherIconView weatherIconView;

    private EventLogger eventLogger;
    /**
     * May be null when the application has no push handler; every use in this class is
     * null-checked.
     */
    private PushNavigationHandler pushNavigationHandler;
    /**
     * Owns the breaking news bar and reports its height changes through the OnSizeChanged callback
     * built in onVCreate.
     */
    private BreakingNewsHandler breakingNewsHandler;
    private MediationAdView bottomAdView;
    /**
     * Created lazily in onVResume and cleared after a successful unregister in onVPause.
     */
    private BreakingNewsBroadcastReceiver breakingNewsReceiver;

    /**
     * Pending refresh runnable; null means no refresh is scheduled, which startBreakingNewsRefresh
     * relies on.
     */
    private Runnable breakingNewsRefreshTask;
    private VervePaywallLoginHandler paywallLoginHandler;

    /**
     * Restarts the app through the splash screen and finishes this activity, forwarding the first
     * navigation target this launch carried: a pushed video URL, then a named navigation block,
     * then the saved block ids. The rich push message id is forwarded independently of that
     * choice.
     */
    @Override
    public void showSplashScreenAndReRegister(Bundle savedInstanceState) {
        Intent splashScreenIntent = SplashActivity.createIntent(NavigationActivity.this);
        if (getIntent().hasExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION)){
            splashScreenIntent.putExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION, getIntent().getBooleanExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION, false));
            splashScreenIntent.putExtra(INTENT_VIDEO_URL, getIntent().getStringExtra(INTENT_VIDEO_URL));
        } else if (getIntent().hasExtra("NotificationRoutingActivity.NavigationBlockName")){
            splashScreenIntent.putExtra("NotificationRoutingActivity.NavigationBlockName", getIntent().getStringExtra("NotificationRoutingActivity.NavigationBlockName"));
        } else if (null != savedInstanceState) {
            // The ids fall back to 0 when the bundle lacks them, which the recovery check in
            // onVCreate treats as nothing to restore.
            splashScreenIntent.putExtra(RECOVER_ACTIVE_BLOCK_ID, savedInstanceState.getInt(SAVED_MENU_ACTIVE_BLOCK_ID, 0));
            splashScreenIntent.putExtra(RECOVER_SELECTED_BLOCK_ID, savedInstanceState.getInt(SAVED_MENU_SELECTED_BLOCK_ID, 0));
        }

        if (getIntent().hasExtra(INTENT_RICH_PUSH_MESSAGE_ID)){
            splashScreenIntent.putExtra(INTENT_RICH_PUSH_MESSAGE_ID, getIntent().getStringExtra(INTENT_RICH_PUSH_MESSAGE_ID));
        }
        // Finishing after starting the splash screen keeps this instance off the back stack.
        startActivity(splashScreenIntent);
        finish();
    }

    /**
     * Building push-driven intents is delegated to PushNavigationHandler.
     */
    public static Intent createIntent(String navigateToBlockName, String richPushMessageId, Context context) {
        return PushNavigationHandler.createPushIntent(navigateToBlockName, richPushMessageId, context);
    }

    /**
     * Builds an intent that onVCreate turns into the active and selected menu blocks; both ids
     * must be above 0 to be used.
     */
    public static Intent createIntent(int recoverActiveBlockId, int recoverSelectedBlockId, Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra(RECOVER_ACTIVE_BLOCK_ID, recoverActiveBlockId);
        intent.putExtra(RECOVER_SELECTED_BLOCK_ID, recoverSelectedBlockId);
        return intent;
    }

    /**
     * onVCreate plays this URL right away and removes the play flag from the intent so a
     * recreation does not replay it.
     */
    public static Intent createVideoPlayerIntent(String videoUrl, Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION, true);
        intent.putExtra(INTENT_VIDEO_URL, videoUrl);
        return intent;
    }

	/**
	 * Clears the CAPI's stored search block and items first, so the next display block lookup
	 * falls back to the menu selection. FLAG_ACTIVITY_CLEAR_TOP removes activities above an
	 * existing instance in the task.
	 */
	public static Intent createIntentForReset(Context context) {
		VerveApplication.getInstance().getCAPI().setSearchDisplayBlock(null);
		VerveApplication.getInstance().getCAPI().setSearchContentItems(null);

		Intent intent = new Intent(context, NavigationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

    /**
     * Builds the intent that restarts this screen after a hierarchy refresh, carrying the current
     * active and selected ids, a no-transition animation flag and, for the WDT forecast, its
     * selected tab. It reads the activeBlock and selectedBlock fields directly, not through the
     * fallback getters, so both must already be set.
     */
    private Intent createReloadIntent(){
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.putExtra(RECOVER_ACTIVE_BLOCK_ID, activeBlock.getId());
        intent.putExtra(RECOVER_SELECTED_BLOCK_ID, selectedBlock.getId());
        intent.putExtra("FragmentActivity.ApplayTransitionAnimation", TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
        if (contentFragment instanceof WDTForecastFragment) {
	        intent.putExtra(WDT_TAB_SAVED_STATE_KEY, ((WDTForecastFragment) contentFragment).getSelectedTab());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

	/**
	 * Restores the menu selection, creates or reattaches the content and menu fragments, and wires
	 * up the top bar, search and weather icon. The content fragment is created before the title is
	 * set because refreshTitle inspects its class.
	 */
	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);
        setContentView(R.layout.navigation_activity);

        final VerveApplication app = VerveApplication.getInstance();

        eventLogger = app.getEventLogger();

        pushNavigationHandler = app.getPushHandler() != null ? app.getPushHandler().getNavigationHandler() : null;

		// Read once here; every tree search below starts from this root.
		rootBlock = app.getCAPI().getMenuHierarchy();

        // Only one startup source is honoured, in priority order: pushed video, named block from a
        // notification, recovery ids from a reload intent, then saved instance state. Each
        // consumed extra is removed so a later recreation with the same intent does not repeat it.
        boolean playVideo = getIntent().getBooleanExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION, false);
        String navigationBlockName = getIntent().getStringExtra("NotificationRoutingActivity.NavigationBlockName");
        int recoverActiveBlockId = getIntent().getIntExtra(RECOVER_ACTIVE_BLOCK_ID, 0);
        int recoverSelectedBlockId = getIntent().getIntExtra(RECOVER_SELECTED_BLOCK_ID, 0);

        if (playVideo){
            getIntent().removeExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION);
            playVideo(getIntent().getStringExtra(INTENT_VIDEO_URL));
        } else if (navigationBlockName != null){
            // Matches the name case-insensitively and selects the first leaf under the matching
            // block.
            setMenuSelectedBlock(navigationBlockName, false, rootBlock);
            getIntent().removeExtra("NotificationRoutingActivity.NavigationBlockName");
        } else if ((recoverActiveBlockId > 0) && (recoverSelectedBlockId > 0)) {
            setMenuActiveBlock(recoverActiveBlockId, rootBlock);
            setMenuSelectedBlock(recoverSelectedBlockId, rootBlock);
            getIntent().removeExtra(RECOVER_ACTIVE_BLOCK_ID);
            getIntent().removeExtra(RECOVER_SELECTED_BLOCK_ID);
        } else if (null != savedInstanceState) {
            int savedMenuActiveBlockId = savedInstanceState.getInt(SAVED_MENU_ACTIVE_BLOCK_ID, 0);
            int savedMenuSelectedBlockId = savedInstanceState.getInt(SAVED_MENU_SELECTED_BLOCK_ID, 0);
            // Restoring the tag lets findFragmentByTag below pick up the fragment the system
            // re-created instead of adding a second one.
            contentFragmentTag = savedInstanceState.getString(SAVED_STATE_FRAGMENT_KEY,TAG_CONTENT_FRAGMENT);
            if (savedMenuActiveBlockId > 0 && savedMenuSelectedBlockId > 0) {
                setMenuActiveBlock(savedMenuActiveBlockId, rootBlock);
                setMenuSelectedBlock(savedMenuSelectedBlockId, rootBlock);
            }
        }

        bottomAdView = (MediationAdView) findViewById(R.id.adview_bottom);

        // Stores the bar height and pushes it to the current content fragment when it is a news,
        // weather or radar fragment; fragments created later receive it in replaceContentFragment.
        final BreakingNewsHandler.OnSizeChanged sizeChanged = new BreakingNewsHandler.OnSizeChanged() {
            @Override
            public void onSizeChanged(int height) {
                scrollableOffset = height;
                if (contentFragment != null) {
                    if (contentFragment instanceof NewsFragment) {
                        ((NewsFragment) contentFragment).setScrollableOffset(height);
                    } else if (contentFragment instanceof VerveWeatherFragment)
                        ((VerveWeatherFragment) contentFragment).setScrollableOffset(height);
                    else if (contentFragment instanceof WsiRadarFragment)
                        ((WsiRadarFragment) contentFragment).setScrollableOffset(height);
                }
            }
        };

        // The handler finds its recycler view inside the root view and reports height changes
        // through sizeChanged.
        breakingNewsHandler = new BreakingNewsHandler(this, findViewById(R.id.navigationRootView), R.id.recyclerViewBreakingNews, sizeChanged);

        paywallLoginHandler = new VervePaywallLoginHandler();

        // On recreation the FragmentManager already holds the fragment under the restored tag; on
        // a fresh start the tag is empty and nothing is found.
        contentFragment = (VerveFragment)getSupportFragmentManager().findFragmentByTag(contentFragmentTag);

        if (contentFragment == null) {
		    // createContentFragment also sets contentFragmentTag, which the add call right after
		    // relies on.
		    contentFragment = createContentFragment();
		    beginFragmentTransaction()
			    .add(R.id.news_placeholder, contentFragment, contentFragmentTag)
			    .commit();
        } else if (contentFragment.isDetached()) {
            // A detached fragment keeps its state but has no view, so it is attached again rather
            // than replaced.
            beginFragmentTransaction()
                    .attach(contentFragment)
                    .commit();
        }

        // Opens the paywall screen with request code 9191 when the shown block has an xml URL and
        // either the verve paywall is configured with the first block locked, or the URL contains
        // both wlappurl and login. Nothing opens if the user is already logged in.
        if (null != getContentFragmentDisplayBlock() && null != getContentFragmentDisplayBlock().getXmlUrl()
                && ((VerveUtils.getContentPaywall().equals("verve")
                && VerveApplication.getInstance().getCAPI().isFirstBlockLocked())
                || (getContentFragmentDisplayBlock().getXmlUrl().contains("wlappurl")
                && getContentFragmentDisplayBlock().getXmlUrl().contains("login")))) {
            if (!paywallLoginHandler.isUserLoggedIn()) {
                startActivityForResult(VervePaywallActivity.createIntent(this), 9191);
            }
        }

		// Restores the WDT tab carried by createReloadIntent; getStringExtra yields null on
		// launches without it.
		if (contentFragment instanceof WDTForecastFragment) {
			((WDTForecastFragment) contentFragment).setSelectedTab(getIntent().getStringExtra(WDT_TAB_SAVED_STATE_KEY));
		}

        // Same reuse rule as the content fragment: an existing menu fragment is kept, a detached
        // one is reattached.
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag(TAG_MENU_FRAGMENT);
        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            beginFragmentTransaction()
                    .add(R.id.menu_placeholder, menuFragment, TAG_MENU_FRAGMENT)
                    .commit();
        } else if (menuFragment.isDetached()) {
            beginFragmentTransaction()
                    .attach(menuFragment)
                    .commit();
        }

        // Set on every creation, including when the fragment was restored, because the callback
        // object belongs to this activity instance.
        menuFragment.setSearchCallback(searchCallback);

        // The slide menu starts open only if it was open when state was saved.
        boolean slideMenuShown = savedInstanceState != null && savedInstanceState.getBoolean(SAVED_SLIDE_MENU_SHOWN, false);
        slideMenuHelper = new SlideMenuHelper(this, slideMenuShown);
		slideMenuHelper.getPanel().setPanelSlideListener(this);

        titleView = (TextView)findViewById(R.id.textLeft);
        linkButtonsContainer = findViewById(R.id.link_buttons_container);
        weatherIconView = (WeatherIconView)findViewById(R.id.weatherIcon);
        weatherIconView.setIntentMode(1);

        // Maps the icon's weather provider to its forecast block: 0 is AccuWeather, 1 WSI, 2 WDT.
        // The parent stack is cloned so later pushes during menu navigation do not alter the stack
        // held by the CAPI block. Any other provider returns without touching the menu or the
        // content.
        weatherIconView.setWeatherProviderListener(new WeatherIconView.OnWeatherIconViewClick() {
            @Override
            public void onClick(int providerInfo) {
                switch (weatherIconView.getWeatherProvider()) {
                    case 0:
                        setMenuSelectedParentBlockStack((Stack<DisplayBlock>) app.getCAPI().getAccuWeatherBlock().getParentBlockStack().clone());
                        setMenuSelectedBlock(app.getCAPI().getAccuWeatherBlock().getDisplayBlock());
                        break;
                    case 1:
                        setMenuSelectedParentBlockStack((Stack<DisplayBlock>) app.getCAPI().getWsiForecastBlock().getParentBlockStack().clone());
                        setMenuSelectedBlock(app.getCAPI().getWsiForecastBlock().getDisplayBlock());
                        break;
                    case 2:
                        setMenuSelectedParentBlockStack((Stack<DisplayBlock>) app.getCAPI().getWDTForecastBlock().getParentBlockStack().clone());
                        setMenuSelectedBlock(app.getCAPI().getWDTForecastBlock().getDisplayBlock());
                        break;
                    default:
                        return;
                }

                // The menu lists are refreshed before the content is replaced so both reflect the
                // new selection.
                menuFragment.refreshMenuLists();
                replaceContentFragment();
            }
        });

        // Depends only on titleView, weatherIconView and linkButtonsContainer, which are assigned
        // just above.
        refreshTitle();

        // Click on hamburger button will toggle the menu
        CssImageButton buttonMenu = (CssImageButton)findViewById(R.id.hamburger_button_menu);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu cannot be toggled while search is open; search has to be closed first.
                if (searchOpen) {
                    return;
                }

                slideMenuHelper.toggle();
            }
        });

        // prepare the top title (menu selected item) and search capabilities
        topBar = (AnimRelativeLayout)findViewById(R.id.topbar);
        View searchLayout = findViewById(R.id.toptitle_search);

        // Restores an open search bar without animation so it appears already open after
        // recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean(SAVED_SEARCH_MENU_SHOWN, false)) {
            searchOpen = true;
            topBar.showSecondWithoutAnimation();
        } else {
            searchOpen = false;
        }

        // prepare the search edit box
        ImageView searchIcon = (ImageView)searchLayout.findViewById(R.id.search_icon);
        // Tints the search icon with the colour the theme assigns to the titleSearchTextColorHint
        // attribute.
        TypedValue typedValuebuttonbg = new TypedValue();
        getTheme().resolveAttribute(R.attr.titleSearchTextColorHint, typedValuebuttonbg, true);
        searchIcon.setColorFilter(ContextCompat.getColor(this, typedValuebuttonbg.resourceId), PorterDuff.Mode.SRC_ATOP);
        searchEditText = (CssEditText)searchLayout.findViewById(R.id.search_text);

        // Only the keyboard's search action runs a search; returning false for any other action
        // leaves it to the default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Hides the keyboard and moves focus off the text box before the search
                    // starts.
                    closeSearchButton.requestFocus();
                    performSearch(searchEditText.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        // Tapping the go button does the same as the keyboard's search action.
        CssImageButton searchButton = (CssImageButton)searchLayout.findViewById(R.id.button_go);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                closeSearchButton.requestFocus();
                performSearch(searchEditText.getText().toString());
            }
        });

        closeSearchButton = (CssImageButton)searchLayout.findViewById(R.id.button_close);
        closeSearchButton.setFocusable(false);
        closeSearchButton.setFocusableInTouchMode(false);

        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be checked before closeSearch clears the search block, because afterwards
                // getContentFragmentDisplayBlock returns the menu selection. Content is replaced
                // only when search results were showing.
                boolean closedViewIsSearchResults = ((getContentFragmentDisplayBlock().getType().contains("search")));
                closeSearch(true);
                if (closedViewIsSearchResults)
                    replaceContentFragment();
            }
        });

        // Registers for network and CAPI status callbacks; onVPause removes the CAPI listener and
        // onVResume sets it again.
        enableNetworkStatusHandler();
        app.getCAPI().setCapiStatusListener(this);

        if (pushNavigationHandler != null)
            pushNavigationHandler.handleBundleOnCreate(this, savedInstanceState);

        // The cookie consent banner is attached to the root view only when CookieConsentHandler
        // asks for it.
        if (CookieConsentHandler.showBanner()) {
            new CookieConsentHandler().handleBanner(findViewById(R.id.navigationRootView));
        }

        // Applies header styling for the initial block; replaceContentFragment repeats this for
        // every later block.
        app.getFlexibleUiHandler().applyHeaders(this, getContentFragmentDisplayBlock());
        app.getFlexibleUiHandler().applySearchStyle(this, searchEditText);

        if (RateApp.shouldShowRateDialog()) {
            RateApp.showRateDialogFragment(this);
        }
    }

    /**
     * Uses the getters, which fall back to the root and to the first leaf, so ids are saved even
     * if nothing was explicitly chosen. The content fragment's tag is saved so onVCreate can find
     * it again.
     */
    @Override
    protected void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);

        outState.putInt(SAVED_MENU_ACTIVE_BLOCK_ID, getMenuActiveBlock().getId());
	    outState.putInt(SAVED_MENU_SELECTED_BLOCK_ID, getMenuSelectedBlock().getId());
	    outState.putBoolean(SAVED_SLIDE_MENU_SHOWN, slideMenuHelper.isMenuShown());

        outState.putBoolean(SAVED_SEARCH_MENU_SHOWN, searchOpen);
	    outState.putString(SAVED_STATE_FRAGMENT_KEY, contentFragment.getTag());

        if (pushNavigationHandler != null)
            pushNavigationHandler.onSavedInstanceState(outState);
    }

    /**
     * Static link pages show the link buttons in place of the weather icon; every other page
     * refreshes the weather icon and hides the buttons.
     */
    public void refreshTitle() {
	    DisplayBlock dataBlock = getContentFragmentDisplayBlock();

        titleView.setText(dataBlock.getName());

        if (contentFragment instanceof StaticLinkFragment) {
            weatherIconView.setVisibility(View.GONE);
            linkButtonsContainer.setVisibility(View.VISIBLE);
        } else {
            weatherIconView.refreshWeatherIcon();
            linkButtonsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * searchOpen changes only when the top bar reports that it switched to its second view;
     * otherwise the state stays closed.
     */
    public void openSearch() {
        if (!searchOpen) {
            if (topBar.showSecond()) {
                searchOpen = true;
            }
        }
    }

    /**
     * Same guard as openSearch. On success it hides the keyboard, clears the text and removes the
     * search block and items from the CAPI, so getContentFragmentDisplayBlock returns the menu
     * selection again; the content itself is not replaced here.
     */
    public void closeSearch(boolean animateClose) {
        if (searchOpen) {
            if (animateClose ? topBar.showFirst() : topBar.showFirstWithoutAnimation()) {
                searchOpen = false;
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(closeSearchButton.getWindowToken(), 0);
                closeSearchButton.requestFocus();
                // reset the current search string
                searchEditText.setText("");

	            // make sure we no longer have a search item set
	            VerveApplication.getInstance().getCAPI().setSearchDisplayBlock(null);
	            VerveApplication.getInstance().getCAPI().setSearchContentItems(null);
            }
        }
    }

    /**
     * Chooses the search path from the device and server options. Device disabled with server
     * enabled goes to performOfflineSearch, device enabled runs a local CAPI search first, and
     * device disabled with server optional shows an empty result list ending in a search-more
     * item. Any other combination does nothing.
     */
    private void performSearch(String theSearch) {
		// first, we take care about the local search

        VerveUtils.SearchOption deviceSearchOption = VerveUtils.getDeviceSearchOption();
        VerveUtils.SearchOption serverSearchOption = VerveUtils.getServerSearchOption();

        if ((deviceSearchOption == VerveUtils.SearchOption.DISABLED) && (serverSearchOption == VerveUtils.SearchOption.ENABLED)) {
            // device search disabled & online search enabled
            // we will do only online search
            performOfflineSearch(theSearch);
        } else if (deviceSearchOption == VerveUtils.SearchOption.ENABLED) {
            // device search enabled, we will do a local search
            final String currentSearch = theSearch.trim();
            // Blank or whitespace-only queries are dropped without feedback.
            if (currentSearch.length() > 0) {

                VerveUtils.showProgressDialog(getResources().getString(R.string.local_searching_), "", this);
                // The search block is created before the request so both callbacks can store it
                // with their results.
                final DisplayBlock searchBlock = createSearchDisplayBlock(currentSearch);

                SearchRequest req = new SearchRequest(null, currentSearch);
                req.setSearchOffline(true);
                VerveApplication.getInstance().getCAPI().search(req, new SearchListener() {
                    @Override
                    public void onSearchFinished(SearchResponse results) {
                        VerveUtils.closeProgressDialog();
                        // Results arriving after the activity paused or the user closed search are
                        // discarded, but the progress dialog is still closed.
                        if (paused || !searchOpen) {
                            // search was canceled!
                            Logger.logDebug("Search finished - too late!");
                            return;
                        }

                        List<ContentItem> items = results.getItems();
                        // Stores and shows the local results; an online search then follows only
                        // if the server option is ENABLED.
                        addSearchResults(items, searchBlock);

                        VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.SEARCH);

                        startOnlineSearchIfEnabled();
                    }

                    @Override
                    public void onSearchFailed(VerveError error) {
                        VerveUtils.closeProgressDialog();
                        if (paused || !searchOpen) {
                            // search was canceled!
                            Logger.logDebug("Search finished - too late!");
                            return;
                        }

                        // A failed local search still shows an empty result screen, and an online
                        // search can follow.
                        addSearchResults(new ArrayList<ContentItem>(), searchBlock);

                        startOnlineSearchIfEnabled();
                    }
                });
            }

        } else if (deviceSearchOption == VerveUtils.SearchOption.DISABLED && serverSearchOption == VerveUtils.SearchOption.OPTIONAL) {
            // device search is disabled and server search is optional (at the user's choice)
            // we display the search result list view and let the user decide if he wants a cloud
            // search or not
            addSearchResults(new ArrayList<ContentItem>(), createSearchDisplayBlock(theSearch));

            VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.SEARCH);
        }
    }

    /**
     * Appends the optional search-more marker, then stores block and items in the CAPI, where
     * getContentFragmentDisplayBlock and the listing fragment read them. The list is changed in
     * place, so callers must pass a modifiable list. Content is swapped only while the activity is
     * visible and not finishing.
     */
    private void addSearchResults(List<ContentItem> items, DisplayBlock searchBlock) {

        addSearchMoreItem(items);

        VerveApplication.getInstance().getCAPI().setSearchDisplayBlock(searchBlock);
        VerveApplication.getInstance().getCAPI().setSearchContentItems(items);

        if (!isFinishing() && !paused) {
            replaceContentFragment();
        }

    }

    /**
     * Builds a synthetic block under the root whose type "search" makes createContentFragment
     * choose PatternNewsFragment. The query is URL-encoded into the q parameter, so "a b" becomes
     * search?q=a%20b, and doOnlineSearch later reads it back through getQueryParameter.
     */
    private DisplayBlock createSearchDisplayBlock(String search) {
        DisplayBlock result = new DisplayBlock();
        result.setId(0);
        result.setAdCategoryId(999);
        result.setName(VerveApplication.getInstance().getString(R.string.search_results));
        result.setPartnerModuleId(PartnerModules.SEARCH);
        result.setParentId(rootBlock.getId());
        result.setType("search");
        result.setContentType("");
        result.setIconStyle("Search.png");
        result.setDisplayOrder(0);
        result.setXmlUrl("http://wlappurl/search?q=" + Uri.encode(search));
        return result;
    }

    /**
     * Marks the end of the list with an item whose external id is searchMore, only when the server
     * option is OPTIONAL; removeSearchMoreItem looks for this marker in the last position only.
     */
    private void addSearchMoreItem(List<ContentItem> items) {
        if (VerveUtils.getServerSearchOption() == VerveUtils.SearchOption.OPTIONAL) {
            ContentItem moreContentItem = new ContentItem();
            moreContentItem.setExternalId("searchMore");
            items.add(moreContentItem);
        }
    }

    // starts the online search when the server search option is enabled
    private void startOnlineSearchIfEnabled() {
        if (VerveUtils.getServerSearchOption() == VerveUtils.SearchOption.ENABLED) {
            doOnlineSearch();
        }
    }

    /**
     * Shows an empty results screen for the trimmed query, then starts the online search if the
     * server option is ENABLED; blank queries do nothing.
     */
    private void performOfflineSearch(String theSearch){
        final String currentSearch = theSearch.trim();
        if (currentSearch.length() > 0) {
            DisplayBlock searchDB = createSearchDisplayBlock(currentSearch);
            addSearchResults(new ArrayList<ContentItem>(), searchDB);

            VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.SEARCH);

            startOnlineSearchIfEnabled();
        }
    }

    /**
     * Reads the query back from the stored search block's q parameter rather than taking it as an
     * argument. It does nothing when no search block is stored or the stored query is empty.
     */
    public void doOnlineSearch() {
        if (VerveApplication.getInstance().getCAPI().getSearchDisplayBlock() != null) {

            String currentSearchQuery = Uri.parse(VerveApplication.getInstance().getCAPI().getSearchDisplayBlock().getXmlUrl()).getQueryParameter("q");

            if (currentSearchQuery.length() > 0) {

                VerveUtils.showProgressDialog(getResources().getString(R.string.online_searching_), "", this);

                // The marker is taken out before the request so the merged list does not carry it
                // in the middle.
                removeSearchMoreItem();

                SearchRequest req = new SearchRequest(rootBlock, currentSearchQuery);
                req.setSearchOffline(false);
                VerveApplication.getInstance().getCAPI().search(req, new SearchListener() {
                    @Override
                    public void onSearchFinished(SearchResponse results) {
                        VerveUtils.closeProgressDialog();

                        // Results are merged regardless of the pause or search state;
                        // mergeOnlineSearchResults skips the merge only if the stored items were
                        // cleared.
                        mergeOnlineSearchResults(results.getItems());

                        VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.SEARCH);
                    }

                    @Override
                    public void onSearchFailed(VerveError error) {
                        VerveUtils.closeProgressDialog();
                        VerveUtils.showDialogOK(getString(R.string.error_title),
                                VerveUtils.getErrorString(error, NavigationActivity.this),
                                NavigationActivity.this);
                    }
                });
            }
        }
    }

    // removes the trailing "search more" item before the online results are added
    private void removeSearchMoreItem(){
        // Changes the list held by the CAPI directly, then refreshes the listing so the marker row
        // disappears.
        List<ContentItem> contentItemsList = VerveApplication.getInstance().getCAPI().getSearchContentItems();

        if ((contentItemsList.size() > 0) && ("searchMore".equals(contentItemsList.get(contentItemsList.size() - 1).getExternalId()))){
            contentItemsList.remove(contentItemsList.size() - 1);

            refreshListingView();
        }
    }

    /**
     * Appends online items whose guid is not already in the stored list; items with a null guid
     * are always added, and online items are not compared with each other. For example stored
     * guids {a, b} with online {b, c, null} append c and the null-guid item. hasPreviousItems is
     * taken before the append so the fragment can tell whether the local search had found
     * anything.
     */
    private void mergeOnlineSearchResults(List<ContentItem> onlineResults) {
        List<ContentItem> searchItems = VerveApplication.getInstance().getCAPI().getSearchContentItems();
        if (null != searchItems) {

            boolean hasPreviousItems = searchItems.size() > 0;

            List<ContentItem> newSearchItems = new ArrayList<ContentItem>();
            boolean dup;
            for (ContentItem item : onlineResults) {
                dup = false;
                if (null != item.getGuid()) {
                    for (ContentItem nativeItem : searchItems) {
                        if (item.getGuid().equals(nativeItem.getGuid())) {
                            dup = true;
                            break;
                        }
                    }
                }
                if (!dup) {
                    newSearchItems.add(item);
                }
            }

            searchItems.addAll(newSearchItems);

	        // Only the newly added items are handed to the listing fragment.
	        if (contentFragment instanceof PatternNewsFragment) {
		        ((PatternNewsFragment)contentFragment).initOnlineSearchItems(newSearchItems, hasPreviousItems);
	        }

	        refreshListingView();
        }
    }

    /**
     * Creates the stack on demand; the recursive setters reset the field to null at the found
     * block and re-create it here while unwinding.
     */
    public Stack<DisplayBlock> getMenuActiveParentBlockStack() {
        if (activeParentBlockStack == null) {
            activeParentBlockStack = new Stack<DisplayBlock>();
        }
        return activeParentBlockStack;
    }

    public Stack<DisplayBlock> getMenuSelectedParentBlockStack() {
        if (selectedParentBlockStack == null) {
            selectedParentBlockStack = new Stack<DisplayBlock>();
        }
        return selectedParentBlockStack;
    }

	/**
	 * This makes sense only when we want to manually set the selected parent block stack.
	 * @param theBlockStack New selected parent block stack
	 */
	public void setMenuSelectedParentBlockStack(Stack<DisplayBlock> theBlockStack) {
		// The stack is stored as given, not copied; the weather icon handler clones the CAPI stack
		// before passing it in.
		selectedParentBlockStack = theBlockStack;
	}

    /**
     * Defaults to the root block and stores it; without a hierarchy it returns a fresh empty
     * DisplayBlock on each call without storing it.
     */
    public DisplayBlock getMenuActiveBlock() {
        if (activeBlock == null) {
            if (rootBlock == null) {
                return new DisplayBlock();
            } else {
                activeBlock = rootBlock;
            }
        }
        return activeBlock;
    }

    public void setMenuActiveBlock(DisplayBlock newActiveBlock) {
        activeBlock = newActiveBlock;
    }
    /**
     * Depth-first search for the id. The matching block resets the parent stack to null, then each
     * ancestor inserts itself at index 0 on the way back, so the stack runs from the root down to
     * the direct parent. For root 1 > sports 5 > football 9, searching 9 makes football active
     * with stack [1, 5]. Returns false and changes nothing if the id is not in the tree.
     */
    public boolean setMenuActiveBlock(int savedMenuActiveBlock, DisplayBlock theCurrentBlock) {
    	if (theCurrentBlock.getId() == savedMenuActiveBlock) {
    		activeParentBlockStack = null;
    		activeBlock = theCurrentBlock;
    		return true;
    	} else {
			for (DisplayBlock block : theCurrentBlock.getDisplayBlocks()) {
				if (setMenuActiveBlock(savedMenuActiveBlock, block)) {
					getMenuActiveParentBlockStack().add(0, theCurrentBlock);
					return true;
				}
			}
    	}
    	return false;
    }
    /**
     * Falls back to the first leaf of the tree and stores it with its parent stack, so later calls
     * return the same block. Without a hierarchy it returns a fresh empty DisplayBlock that is not
     * stored.
     */
    public DisplayBlock getMenuSelectedBlock() {
        if (selectedBlock == null) {
            // if there is no block yet selected, we select the first one possible
            if (rootBlock == null || !selectFirstLeafBlock(rootBlock)) {
                return new DisplayBlock();
            }
        }

        return selectedBlock;
    }

	/**
	 * Selects the first leaf block of the tree, for the cases where selectedBlock is null.
	 * @param theBlock Display block we want to set as selectedBlock (searching the whole tree will start with this block)
	 * @return Whether the select block was found in the tree or not
	 */
	private boolean selectFirstLeafBlock(DisplayBlock theBlock) {
		// A leaf returns at once, so the descent only ever follows first children; for root >
		// [news > [local, world], weather] it selects local with stack [root, news].
		if (theBlock.getDisplayBlocks().size() == 0) {
			selectedParentBlockStack = null;
			selectedBlock = theBlock;
			return true;
		} else {
			for (DisplayBlock block : theBlock.getDisplayBlocks()) {
				if (selectFirstLeafBlock(block)) {
					getMenuSelectedParentBlockStack().add(0, theBlock);
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Sets only the block; the matching parent stack has to be set separately, as the weather icon
     * handler does through setMenuSelectedParentBlockStack.
     */
    public void setMenuSelectedBlock(DisplayBlock newActiveBlock) {
        selectedBlock = newActiveBlock;
    }
    /**
     * Same search and stack building as setMenuActiveBlock(int, DisplayBlock), applied to the
     * selected block and its stack.
     */
    public boolean setMenuSelectedBlock(int savedMenuSelectedBlock, DisplayBlock theCurrentBlock) {
        if (theCurrentBlock.getId() == savedMenuSelectedBlock) {
            selectedParentBlockStack = null;
            selectedBlock = theCurrentBlock;
            return true;
        } else {
            for (DisplayBlock block : theCurrentBlock.getDisplayBlocks()) {
                if (setMenuSelectedBlock(savedMenuSelectedBlock, block)) {
                    getMenuSelectedParentBlockStack().add(0, theCurrentBlock);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Once a block's name matches, ignoring case, isSelected is passed down so the first leaf
     * beneath it is chosen; a matching leaf is selected directly. Because isSelected is a
     * parameter, a match affects only that block's subtree, not later siblings. For example
     * "Sports" matching sports > [football, tennis] selects football with stack [root, sports].
     */
    public boolean setMenuSelectedBlock(String blockName, boolean isSelected, DisplayBlock theCurrentBlock) {
        if (blockName.equalsIgnoreCase(theCurrentBlock.getName())) isSelected = true;
        if (isSelected && theCurrentBlock.getDisplayBlocks().size() == 0) {
            selectedParentBlockStack = null;
            selectedBlock = theCurrentBlock;
            return true;
        } else {
            for (DisplayBlock block : theCurrentBlock.getDisplayBlocks()) {
                if (setMenuSelectedBlock(blockName, isSelected, block)) {
                    getMenuSelectedParentBlockStack().add(0, theCurrentBlock);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Built on first call from the leaves of the tree in depth-first order and cached for the life
     * of this activity; an empty list is cached when there is no hierarchy.
     */
    public List<DisplayBlock> getMenuList() {
        if (menuList == null) {
            menuList = new ArrayList<DisplayBlock>();

            if (rootBlock != null) {
                collectLeafBlocks(rootBlock, menuList);
            }
        }
        return menuList;
    }

	/**
	 * Collects leaf blocks under the parentBlock and puts them in the block list. Recursive.
	 */
	private void collectLeafBlocks(DisplayBlock parentBlock, List<DisplayBlock> blockList) {
		if (parentBlock.getDisplayBlocks().size() == 0) {
			blockList.add(parentBlock);
		} else {
			for (DisplayBlock child : parentBlock.getDisplayBlocks()) {
				collectLeafBlocks(child, blockList);
			}
		}
	}

    /**
     * @return The currently displayed {@link com.garrotor.capi.DisplayBlock}
     */

    public DisplayBlock getContentFragmentDisplayBlock(){
	    // Precedence: the stored search block, then the live streaming block while
	    // liveStreamingShown is set, then the menu selection with its first-leaf fallback.
	    DisplayBlock dataBlock = null;
	    if(VerveApplication.getInstance().getCAPI().getSearchDisplayBlock() != null) {
		    dataBlock = VerveApplication.getInstance().getCAPI().getSearchDisplayBlock();
	    } else {
            if (liveStreamingShown) {
                    dataBlock = VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock().getDisplayBlock();
            } else {
                dataBlock = getMenuSelectedBlock();
            }
        }
        return dataBlock;
    }

    /**
     * @return The view containing the link buttons
     */
    public View getLinkButtonsContainer() {
        return linkButtonsContainer;
    }

    public MenuFragment getMenuFragment() {
        return menuFragment;
    }

    public SlideMenuHelper getSlideMenuHelper() {
        return slideMenuHelper;
    }

	public VerveFragment getContentFragment() {
		return contentFragment;
	}

    /**
     * Chooses the fragment class for the displayed block and sets contentFragmentTag as a side
     * effect. Locked blocks under the verve paywall get the protected-content fragment and leave
     * the tag as it was. List-like types such as editorial content, news and content modules,
     * saved items, search, video and photo use PatternNewsFragment after the flexible UI handler
     * is initialised; static links go through createFragmentForBlock, and anything else logs a
     * warning and falls back to a plain VerveFragment.
     */
    private VerveFragment createContentFragment() {
        DisplayBlock displayBlock = getContentFragmentDisplayBlock();
        String blockType = displayBlock.getType();
        String contentType = displayBlock.getContentType();
        boolean videoGalleryCPROV = VerveUtils.isVideoGalleryAsEditorialEnabledCPROV();
	    VerveFragment fragment = null;
        if (VerveUtils.getContentPaywall().equals("verve") &&
                (VervePaywallLoginHandler.isDisplayBlockLocked(displayBlock))) {
            fragment = new VerveProtectedContentFragment();
        } else {
            if ("Editorial".equals(contentType)
                    || blockType.contains("contentModule")
                    || blockType.contains("NewsModule")
                    || blockType.contains("savedNews")
                    || blockType.contains("search")
                    || (videoGalleryCPROV && (blockType.contains("video") || blockType.contains("savedVideos")))) {
                VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
                fragment = new PatternNewsFragment();
            } else if (blockType.contains("video")
                    || blockType.contains("savedVideos")
                    || blockType.contains("photo")){
                VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
                fragment = new PatternNewsFragment();
            } else if (blockType.contains("savedPhotos")){
                VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
                fragment = new PatternNewsFragment();
            } else if (blockType.contains("staticLink")) {
                fragment = createFragmentForBlock(displayBlock);
            } else {
                Logger.logWarning("Unsupported block type:" + blockType + ", cType:" + contentType);
            }
            // Only fragments produced by createFragmentForBlock can be weather fragments, so this
            // is where their dedicated tags get assigned.
            if (null != fragment) {
                if (fragment instanceof AccuWeatherFragment) {
                    contentFragmentTag = ACCU_FRAGMENT_TAG;
                } else if (fragment instanceof WsiForecastFragment) {
                    contentFragmentTag = WSI_FORECAST_TAG;
                } else if (fragment instanceof WDTForecastFragment) {
                    contentFragmentTag = WDT_FRAGMENT_TAG;
                } else {
                    contentFragmentTag = TAG_CONTENT_FRAGMENT;
                }
            } else {
                contentFragmentTag = TAG_CONTENT_FRAGMENT;
                fragment = new VerveFragment();
            }
        }
        return fragment;
    }

	/**
	 * Only URLs containing wlappurl map to built-in fragments, matched by substring in the order
	 * shown, so a URL containing both accuweather and login gets the AccuWeather fragment.
	 * Unmatched internal URLs ask the publisher configuration for a custom fragment. Any result
	 * still null becomes a StaticLinkFragment, except the WDT case without a WDT endpoint, which
	 * shows an error dialog and returns null.
	 */
	@Nullable
	private VerveFragment createFragmentForBlock(DisplayBlock displayBlock) {
		VerveFragment fragment = null;
		String xmlUrl = displayBlock.getXmlUrl();

		if (xmlUrl.contains("wlappurl")) {
			if (xmlUrl.contains("accuweather")) {
				fragment = new AccuWeatherFragment();
			} else if (xmlUrl.contains("wsiforecast")) {
				fragment = new WsiForecastFragment();
			} else if (xmlUrl.contains("wsiradar")) {
				// The URL's query string configures the radar fragment; the flag passed to
				// instance is false here and true for the traffic variant below.
				try {
					fragment = WsiRadarFragment.instance(false);
					((WsiRadarFragment)fragment).setUriQuery(Uri.parse(xmlUrl).getQuery());
				} catch (WsiRadarParameters.WsiRadarParametersException e) {
					// a static link fragment is used if no radar fragment was created
					fragment = null;
				}
			} else if (xmlUrl.contains("wsitraffic")) {
				try {
					fragment = WsiRadarFragment.instance(true);
					((WsiRadarFragment)fragment).setUriQuery(Uri.parse(xmlUrl).getQuery());
				} catch (WsiRadarParameters.WsiRadarParametersException e) {
					// a static link fragment is used if no radar fragment was created
					fragment = null;
				}
			} else if (xmlUrl.contains("wdtweather")) {
				// WDT weather needs a WDT endpoint
				if (!VerveUtils.isWDTEndpoint(getApplicationContext())) {
					VerveUtils.showDialogOK(
							this.getString(R.string.wdt_endpoint_error_title),
							this.getString(R.string.wdt_endpoint_error_message),
							this);
					return fragment;
				}
				fragment = new WDTForecastFragment();
			} else if (xmlUrl.contains("usernews")) {
				fragment = new SubmitStoryFragment();
			} else if (xmlUrl.contains("login")) {
                fragment = new VerveProtectedContentFragment();
            } else {
                Uri parsedUrl = Uri.parse(xmlUrl);
                VerveFragment customPublisherFragment = VerveApplication.getInstance().getConfiguration().getPublisher().getFragmentFor(parsedUrl);

                if (customPublisherFragment != null)
                    fragment = customPublisherFragment;
            }
		}

		if (fragment == null) {
			fragment = new StaticLinkFragment();
		}

		return fragment;
	}

    /**
     * Clears live streaming first so the display block lookup uses search or the menu selection. A
     * new fragment is always created, but it is committed only for locked blocks, when there is no
     * current fragment, when the current one is generic or protected content, or when the new tag
     * differs. For example, moving between two AccuWeather blocks keeps the existing fragment and
     * skips the title, bar and ad refresh.
     */
    public void replaceContentFragment() {
		liveStreamingShown = false;

        VerveFragment newContentFragment = createContentFragment();

        if(VervePaywallLoginHandler.isDisplayBlockLocked(getContentFragmentDisplayBlock())) {
            beginFragmentTransaction()
                    .replace(R.id.news_placeholder, newContentFragment, contentFragmentTag)
                    .commit();

            contentFragment = newContentFragment;

            // Runs the commit now so the new fragment is in place before the refreshes below
            // inspect contentFragment.
            getSupportFragmentManager().executePendingTransactions();

            refreshTitle();
            refreshBreakingNewsBar();
            refreshAd(false);

            VerveApplication.getInstance().getCAPI().reportContentChanged(getContentFragmentDisplayBlock(), this);

            VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, getContentFragmentDisplayBlock());
        } else if(contentFragment == null || contentFragment.getTag().equals(TAG_CONTENT_FRAGMENT) || contentFragment instanceof VerveProtectedContentFragment  ||
                !contentFragment.getTag().equals(contentFragmentTag)) {

        String blockType = getContentFragmentDisplayBlock().getType();
        // Saved-content lists get no breaking news offset, matching refreshBreakingNewsBar, which
        // hides the bar on those screens.
        if (newContentFragment instanceof NewsFragment &&
                !blockType.contains("savedVideos") &&
                !blockType.contains("savedPhotos") &&
                !blockType.contains("savedNews")) {
            ((NewsFragment)newContentFragment).setScrollableOffset(scrollableOffset);
        } else if (newContentFragment instanceof VerveWeatherFragment)
            ((VerveWeatherFragment)newContentFragment).setScrollableOffset(scrollableOffset);

        beginFragmentTransaction()
                .replace(R.id.news_placeholder, newContentFragment, contentFragmentTag)
                .commit();

        contentFragment = newContentFragment;

        getSupportFragmentManager().executePendingTransactions();

        refreshTitle();
        refreshBreakingNewsBar();
        refreshAd(false);

        VerveApplication.getInstance().getCAPI().reportContentChanged(getContentFragmentDisplayBlock(), this);

        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, getContentFragmentDisplayBlock());
    	}
    }

    public void showSettings() {
        // The result arrives in onVActivityResult under SETTINGS_REQUEST_CODE.
        startActivityForResult(SettingsActivity.createIntent(this), SETTINGS_REQUEST_CODE);
    }

    /**
     * Settings returning CODE_RESTART_APP restarts through the splash screen. Result 9090 from
     * request 9191 or from settings only flags a content replacement, which onResumeFragments
     * performs once fragment transactions can be committed. Other settings results update push
     * state and the weather icon, and any other request is passed to the WDT fragment when it is
     * showing.
     */
    @Override
    protected void onVActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == SettingsActivity.CODE_RESTART_APP) {
            showSplashScreenAndReRegister(null);
        } else if ((requestCode == 9191 && resultCode == 9090)
                || (requestCode == SETTINGS_REQUEST_CODE && resultCode == 9090)) {
            pendingContentReplace = true;
        } else if (requestCode == SETTINGS_REQUEST_CODE) {
            if (pushNavigationHandler != null) {
                pushNavigationHandler.updatePushOnResult(resultCode);
            }
            refreshWeatherIconIfNeeded();
            super.onVActivityResult(requestCode, resultCode, data);
        } else {
	        if(contentFragment instanceof WDTForecastFragment) {
		        contentFragment.onVActivityResult(requestCode, resultCode, data);
                weatherIconView.refreshWeatherIconFromCache();
	        } else {
                refreshWeatherIconIfNeeded();
            }
            super.onVActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Refreshes the icon from cache only while a WDT or WSI forecast fragment is the content.
     */
    private void refreshWeatherIconIfNeeded() {
        if (!(contentFragment instanceof WDTForecastFragment) && !(contentFragment instanceof WsiForecastFragment))
            return;

        weatherIconView.refreshWeatherIconFromCache();
    }

    @Override
    protected void onVStart() {
        super.onVStart();
        if (pushNavigationHandler != null) {
            pushNavigationHandler.onStart(this);
        }
        // The paywall is initialised on every start, not only on creation.
        PaywallUtils.initPaywall();
    }

    /**
     * Clears paused first, since the search callbacks, hiearachyUpdated and the deferred
     * replacements check it. The bottom ad is reloaded unless a full-screen ad was just shown or a
     * listing already has an ad visible inside its own view.
     */
    @Override
    protected void onVResume(boolean fullScreenAdShown) {
	    super.onVResume(fullScreenAdShown);

		paused = false;

        bottomAdView.onResume();

	    // Re-registers the CAPI listener that onVPause removed.
	    VerveApplication.getInstance().getCAPI().setCapiStatusListener(this);
        refreshTitle();
        refreshBreakingNewsBar();

        if (!fullScreenAdShown && ((!(contentFragment instanceof PatternNewsFragment)) || !((PatternNewsFragment)contentFragment).isAnyAdViewVisibleOnScreen())) {
            refreshAd(false);
        }
        // Starts the refresh chain only if none is scheduled; onVPause cancels it.
        startBreakingNewsRefresh();

        // register broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_BREAKING_NEWS_BAR);

        if (breakingNewsReceiver == null) {
            breakingNewsReceiver = new BreakingNewsBroadcastReceiver();
        }

        // Registered on every resume and unregistered on every pause, so the bar refreshes from
        // broadcasts only while visible.
        registerReceiver(breakingNewsReceiver, filter);

	    // A hierarchy update that arrived while paused is processed now; otherwise the live
	    // streaming item is requested once the CAPI is registered.
	    if (hierarchyUpdatePending) {
		    hiearachyUpdated();
	    } else if (VerveApplication.getInstance().getCAPI().isRegistered() && liveStreamingItemHandler != null) {
		    liveStreamingItemHandler.requestLiveStreamingItem();
	    }

        if (pushNavigationHandler != null) {
            pushNavigationHandler.onResume(this);
        }

        // Deep-link flags are one-shot: each is cleared before its screen opens, and only the
        // first set flag is handled per resume.
        if (SettingsManager.getInstance().isShowAdPreviewParametersOnDeepLink()) {
            SettingsManager.getInstance().setShowAdPreviewParametersOnDeepLink(false);
            Intent intent = new Intent(this, AdPreviewParametersActivity.class);
            startActivity(intent);
        } else if (SettingsManager.getInstance().isShowQAPreviewOnDeepLink()) {
            SettingsManager.getInstance().setShowQAPreviewOnDeepLink(false);
            Intent intent = new Intent(this, QAPreviewActivity.class);
            startActivity(intent);
        } else if (SettingsManager.getInstance().isCSSDiagnosticsOnDeepLink()) {
            SettingsManager.getInstance().setShowCSSDiagnosticsOnDeepLink(false);
            Intent intent = new Intent(this, CSSDiagnosticsActivity.class);
            startActivity(intent);
        } else if (SettingsManager.getInstance().isShowEventLogsOnDeepLink()) {
            SettingsManager.getInstance().setShowEventLogsOnDeepLink(false);
            Intent intent = new Intent(this, EventLoggerActivity.class);
            startActivity(intent);
        }


        // Whichever weather forecast is showing refreshes its data on every resume.
        if (contentFragment != null) {
            if ((contentFragment instanceof WsiForecastFragment))
                ((WsiForecastFragment)contentFragment).refreshWeatherData();
            else if ((contentFragment instanceof AccuWeatherFragment))
                ((AccuWeatherFragment)contentFragment).refreshWeatherData();
            else if ((contentFragment instanceof WDTForecastFragment))
                ((WDTForecastFragment)contentFragment).refreshWeatherData();
        }
        CookieConsentHandler.hideBanner(getWindow().getDecorView().getRootView());

        VerveApplication.getInstance().getFlexibleUiHandler().applyStatusBarColor(this, getContentFragmentDisplayBlock());
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The flag is cleared only after the swap; while the activity is paused or finishing it
        // stays set for a later resume.
        if (pendingContentReplace && !paused && !isFinishing()) {
            replaceContentFragment();
            pendingContentReplace = false;
        }
    }

	@Override
	protected void onVPause() {
		super.onVPause();

		// Set right after the superclass pause so late search and hierarchy callbacks see it.
		paused = true;

        if (bottomAdView != null) {
            bottomAdView.onPause();
        }

        stopBreakingNewsRefresh();

        //noinspection EmptyCatchBlock
        try {
            unregisterReceiver(breakingNewsReceiver);
            breakingNewsReceiver = null;
        } catch (IllegalArgumentException e) {
            // breakingNewsReceiver may not be registered
        }

        // stop listening for capi status changes while paused
        if (VerveApplication.getInstance().getCAPI().getCapiStatusListener() instanceof NavigationActivity) {
            VerveApplication.getInstance().getCAPI().setCapiStatusListener(null);
        }
	}

    @Override
    protected void onVStop() {
        super.onVStop();

        if (pushNavigationHandler != null)
            pushNavigationHandler.onStop();
    }

	@Override
	protected void onVDestroy() {
		// Push, breaking news, ad and network resources are released before the superclass
		// teardown.
		cleanupPushHandler();

        if (breakingNewsHandler != null) {
            breakingNewsHandler.destroyHandler();
        }

        if (bottomAdView != null) {
            bottomAdView.onDestroy();
        }

        disableNetworkStatusHandler();
		super.onVDestroy();
	}
	
	/**
	 * Cleans up this activity's navigation handler, then asks the application's push handler to
	 * drop its navigation handler, even when this instance had none.
	 */
	private void cleanupPushHandler() {
		if (pushNavigationHandler != null) {
			pushNavigationHandler.cleanup();
			pushNavigationHandler = null;
		}

		PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
		if(pushHandler != null){
			pushHandler.cleanNavigationHandler();
		}		
	}

    @Override
    public void onNetworkStatusChanged(boolean isOnline) {
        // Network changes are forwarded to the content fragment.
        contentFragment.onNetworkStatusChanged(isOnline);
    }

    @Override
    public Object onGetSystemService (String name) {
        // System service lookups routed through this hook are answered by the content fragment, or
        // with null when there is none.
        if(contentFragment != null) {
            return contentFragment.onGetSystemService(name);
        } else {
            return null;
        }
    }

    /**
     * Back first closes an open slide menu; otherwise a static link page may consume it, and the
     * activity finishes only when it does not.
     */
    @Override
    public void onBackPressed() {
        if (slideMenuHelper.isMenuShown()) {
            slideMenuHelper.hideMenu();
        } else {
            if (!(contentFragment instanceof StaticLinkFragment) || !((StaticLinkFragment)contentFragment).onBackKeyPressed()) {
                finish();
            }
        }
    }

    /**
     * A listing is a PatternNewsFragment; refreshAd uses this for its landscape rule and when
     * loading the banner.
     */
    public boolean isListingScreen(){
	   return (contentFragment instanceof PatternNewsFragment);
    }

    /**
     * Only listing fragments are redrawn; other content is left untouched.
     */
    private void refreshListingView(){
        if (contentFragment instanceof PatternNewsFragment){
            ((PatternNewsFragment)contentFragment).refreshView();
        }
    }

    /**
     * Hides and clears the banner on static link pages unless their URL ends with the configured
     * display suffix, on submit-story pages, and on listing pages in landscape when landscape ads
     * are not allowed. Otherwise the banner is shown and loaded for the block, with news and
     * weather fragments supplying a view for touch handling.
     */
    public void refreshAd(boolean showOldAdIfEmpty) {
        DisplayBlock block = getContentFragmentDisplayBlock();
        boolean isListingScreen = isListingScreen();
        boolean isStaticLinkScreen = contentFragment instanceof StaticLinkFragment;
        boolean isSubmitStoryScreen = contentFragment instanceof SubmitStoryFragment;
		String xmlUrl = block.getXmlUrl();
	    // Only the URL is lower-cased, so the suffix resource has to be lower case to match.
	    boolean isFixedStaticLinkScreen = isStaticLinkScreen && !TextUtils.isEmpty(xmlUrl) && xmlUrl.toLowerCase().endsWith(getString(R.string.static_link_url_display_suffix));

        if ((isStaticLinkScreen && !isFixedStaticLinkScreen) || isSubmitStoryScreen
                || ((isListingScreen && !getResources().getBoolean(R.bool.allowLandscapeAds)) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            bottomAdView.clear(true);
            bottomAdView.setVisibility(View.GONE);
	    } else {
            bottomAdView.setVisibility(View.VISIBLE);

            View touchTargetView = null;
            if (contentFragment != null) {
                if (contentFragment instanceof NewsFragment) {
                    touchTargetView = ((NewsFragment) contentFragment).getViewForTouchInteraction();
                } else if (contentFragment instanceof VerveWeatherFragment) {
                    touchTargetView = ((VerveWeatherFragment)contentFragment).getViewForTouchInteraction();
                }
            }

            bottomAdView.loadBannerAd(block, null, isListingScreen, showOldAdIfEmpty, touchTargetView);
        }
	}

    /**
     * Hides the bar on saved articles, saved photos, saved videos, submit story and live
     * streaming; on every other screen the bar is requested and shown.
     */
    public void refreshBreakingNewsBar(boolean isLiveStreamingItem) {
		DisplayBlock block = getContentFragmentDisplayBlock();

	    boolean isSubmitStoryScreen = contentFragment instanceof SubmitStoryFragment;
        boolean isSavedArticlesScreen = block.getType().contains("savedNews");
        boolean isSavedPhotosScreen = block.getType().contains("savedPhotos");
        boolean isSavedVideosScreen = block.getType().contains("savedVideos");

        if (!isSavedArticlesScreen && !isSubmitStoryScreen && !isSavedPhotosScreen && !isSavedVideosScreen && !isLiveStreamingItem) {
            breakingNewsHandler.requestBreakingNewsAndShowBar();
	    } else {
            breakingNewsHandler.hideBar();
        }
    }

    /**
     * Used everywhere except the live streaming screen, which passes true.
     */
    public void refreshBreakingNewsBar() {
        refreshBreakingNewsBar(false);
    }

    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock(){
        return breakingNewsHandler.getVisibleBreakingNewsBarDisplayBlock();
    }

    // breaking news refresh
    private void startBreakingNewsRefresh() {
        // The guard keeps two self-rescheduling chains from running at once.
        if (breakingNewsRefreshTask == null)
            scheduleBreakingNewsRefresh();
    }

    /**
     * Removes the latest posted runnable; because each run replaces the field, this stops the
     * whole chain.
     */
    private void stopBreakingNewsRefresh() {
        if (breakingNewsRefreshTask != null) {
            handler.removeCallbacks(breakingNewsRefreshTask);
            breakingNewsRefreshTask = null;
        }
    }

    /**
     * Reads the period on each cycle, so a changed preference applies from the next one. A missing
     * or non-positive value gives 300 s, that is 300000 ms, while 120 gives 120000 ms. The
     * runnable refreshes the bar and then schedules a new runnable, replacing
     * breakingNewsRefreshTask each time.
     */
    private void scheduleBreakingNewsRefresh() {
        long secs = VerveApplication.getInstance().getCAPI().getUserPreferences().getLong("breaking_news_autorefresh_secs", 0L);
        if (secs <= 0) {
            secs = DEFAULT_BREAKING_NEWS_REFRESH_SECS;
        }
        final long msecs = secs * 1000L;

        breakingNewsRefreshTask = new Runnable() {
            @Override
            public void run() {
                // Whole minutes by integer division, so a 90 second period logs 1 minute.
                Logger.logDebug("automatically refresh breaking news bar! (every " + (msecs / (60 * 1000L)) + " minutes)");
                refreshBreakingNewsBar();
                scheduleBreakingNewsRefresh();
            }
        };
        handler.postDelayed(breakingNewsRefreshTask, msecs);
    }

    @Override
    public void reregistrationRequired() {
        // The current locale is remembered for re-registration before the app restarts through the
        // splash screen.
        Locale locale = VerveApplication.getInstance().getCAPI().getLocale();
        VerveApplication.getInstance().getCAPI().setReRegisterLocale(locale);
        showSplashScreenAndReRegister(null);
    }

    /**
     * A newer version of the app is available for download.
     */
    @Override
    public void updateAvailable() {
        // The message is a format string filled with the app name; the dialog has an empty title.
        VerveUtils.showDialogOK("",
                String.format(getResources().getString(R.string.update_available),
                        getResources().getString(R.string.app_name)),
                this);
    }

    /**
     * While paused the update is only recorded and replayed from onVResume, and an update during
     * an ongoing refresh is ignored. Otherwise the cached hierarchy is cleared and fetched again
     * behind a locked progress dialog; success reloads this screen through createReloadIntent,
     * while failure restarts through the splash screen.
     */
    @Override
    public void hiearachyUpdated() {
	    if (paused) {
		    Logger.logDebug("update hierarchy ignored - refresh will be done when NavigationActivity is resumed");
		    hierarchyUpdatePending = true;
	    } else if (refreshingHierarchy) {
		    Logger.logDebug("update hierarchy ignored - already refreshing!");
	    } else {
            refreshingHierarchy = true;
            hierarchyUpdatePending = false;

		    eventLogger.logDebugContent("NavigationActivity-hiearachyUpdated", "update hierarchy");
		    VerveUtils.showLockedProgressDialog(getString(R.string.refreshing_, getString(R.string.menu_header).toLowerCase()), "", this);
		    VerveApplication.getInstance().getCAPI().clearHierarchy();
            VerveApplication.getInstance().getCAPI().ensureHierarchy(new HierarchyListener() {
                @Override
                public void onHierarchyRecieved(DisplayBlock displayBlock) {
                    VerveUtils.closeProgressDialog();
                    refreshingHierarchy = false;

                    // Only ids from the old tree travel in the intent; the reloaded screen looks
                    // them up in the hierarchy it reads from the CAPI.
                    Intent reloadIntent = createReloadIntent();

                    RateApp.onAppHierarchyUpdate();

                    startActivity(reloadIntent);
                }

                @Override
                public void onHierarchyFailed(VerveError error) {
                    VerveUtils.closeProgressDialog();
                    refreshingHierarchy = false;
                    showSplashScreenAndReRegister(null);
                }
            });
        }
    }

	/* PanelSlideListener methods */
	@Override
	public void onPanelSlide(View view, float v) {
		// Do nothing
	}

	@Override
	public void onPanelOpened(View view) {
		// Do nothing
	}

	@Override
	public void onPanelClosed(View view) {
		// If the contentFragment was replaced while the slide menu was shown, we have to do it now
		if (!isFinishing() && !paused && contentInvalidated) {
			replaceContentFragment();
			contentInvalidated = false;
		}
	}

	/**
	 * The replacement waits until the slide menu closes; onPanelClosed consumes the flag only
	 * while the activity is visible, otherwise it stays set for the next close.
	 */
	public void invalidateContentFragment() {
		contentInvalidated = true;
	}

	/**
	 * Every transaction built through here uses the fullscreen fade in and fade out animations.
	 */
	private FragmentTransaction beginFragmentTransaction() {
		FragmentTransaction result = getSupportFragmentManager().beginTransaction();
		result.setCustomAnimations(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);
		return result;
	}


    /**
     * A null URL is only logged; exceptions from the player go to handleVideoError.
     */
    private void playVideo(String videoUrl) {

        if (videoUrl == null) {
            eventLogger.logDebugContent("NavigationActivity-startPlayingVideo", "Cannot play video - url, it is null");
        } else {
            eventLogger.logDebugContent("NavigationActivity-startPlayingVideo", "Video trying to play: " + videoUrl);

            try {
                VerveUtils.playVideo(new VideoPlayerParams("Video",videoUrl,"",null), this);
            } catch (Exception e) {
                handleVideoError(e, videoUrl);
            }
        }
    }


    /**
     * Offers an external player when URLUtil accepts the URL as valid, otherwise shows an
     * invalid-URL error.
     */
    private void handleVideoError(Exception e, String videoUrl) {
        eventLogger.logErrorContent("NavigationActivity-handleVideoPlayerError", "Video player error: " + e.getMessage());
        if (URLUtil.isValidUrl(videoUrl)) {
            VerveUtils.showExternalPlayerDialog(videoUrl, this);
        } else {
            VerveUtils.showDialogOK(getString(R.string.video_error), getString(R.string.video_error_not_valid_url), this);
        }
    }

	/**
	 * Bypasses createContentFragment: it sets liveStreamingShown so the live streaming block
	 * becomes the displayed block, commits under the generic tag so the next
	 * replaceContentFragment swaps it, and sets the title and header views directly instead of
	 * through refreshTitle. contentFragmentTag is left unchanged.
	 */
	public void showLiveStreamingStaticLink(String url) {
		liveStreamingShown = true;

		contentFragment = StaticLinkFragment.createLiveStreamingFragment(this, url);

		beginFragmentTransaction()
				.replace(R.id.news_placeholder, contentFragment, TAG_CONTENT_FRAGMENT)
				.commit();

		DisplayBlock highlightDisplayBlock = VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock().getDisplayBlock();
		titleView.setText(highlightDisplayBlock.getName());

		weatherIconView.setVisibility(View.GONE);
		linkButtonsContainer.setVisibility(View.VISIBLE);

        // Passing true hides the breaking news bar on the live streaming screen.
        refreshBreakingNewsBar(true);
        refreshAd(false);

        VerveApplication.getInstance().getCAPI().reportContentChanged(highlightDisplayBlock, this);
	}

	/**
	 * Shows a static link block chosen outside the menu, then makes it the menu selection and
	 * walks the menu to it. The fragment is committed under the generic tag whatever its class, so
	 * the next replaceContentFragment swaps it.
	 */
	public void showHighlightedStaticLink(DisplayBlock highlightDisplayBlock) {
		contentFragment = createFragmentForBlock(highlightDisplayBlock);

		if (null == contentFragment) {
			contentFragmentTag = TAG_CONTENT_FRAGMENT;
			contentFragment = new VerveFragment();
		}

		beginFragmentTransaction()
				.replace(R.id.news_placeholder, contentFragment, TAG_CONTENT_FRAGMENT)
				.commit();

		// If the id is not in the tree, the previous selection and stack are kept.
		setMenuSelectedBlock(highlightDisplayBlock.getId(), rootBlock);
		navigateToMenuItem(highlightDisplayBlock);
		refreshTitle();
		refreshBreakingNewsBar();
        refreshAd(false);

        VerveApplication.getInstance().getCAPI().reportContentChanged(highlightDisplayBlock, this);
    }

	/**
	 * Walks up through parent ids via the CAPI until it reaches the root or a parent that cannot
	 * be found, collecting the chain root-first without the root; football 9 under sports 5 under
	 * the root gives [sports, football]. Each block is pushed onto the selected stack and clicked
	 * in the menu in that order before the menu lists refresh.
	 */
	public void navigateToMenuItem(DisplayBlock highlightDisplayBlock) {
		List<DisplayBlock> blocksFromParent = new ArrayList<DisplayBlock>();
		DisplayBlock currentBlock = highlightDisplayBlock;
		while ((currentBlock != null) && (currentBlock.getId() != rootBlock.getId())) {
			blocksFromParent.add(0, currentBlock);
			currentBlock = VerveApplication.getInstance().getCAPI().findBlockById(currentBlock.getParentId());
		}
		for(DisplayBlock dataBlock : blocksFromParent){
			getMenuSelectedParentBlockStack().push(dataBlock);
			menuFragment.handleItemClick(dataBlock);
		}
		menuFragment.refreshMenuLists();
	}

    @Override
    protected boolean isHandlingLiveStreamingItem() {
	// Tells the base activity that this screen handles live streaming items.
	return true;
    }

    /**
     * Called from the menu's search entry: opens the search bar and toggles the slide menu, then
     * focuses the text box and shows the keyboard in a posted runnable that runs after the current
     * UI pass.
     */
    private MenuFragment.SearchCallback searchCallback = new MenuFragment.SearchCallback() {
        @Override
        public void onSearch() {
            openSearch();
            slideMenuHelper.toggle();

            if (searchEditText != null) {
                searchEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        searchEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }
    };

	/**
	 * Replaces the content right away when visible, otherwise defers the swap to onResumeFragments
	 * through pendingContentReplace.
	 */
	public void logout() {
		if (!isFinishing() && !paused) {
			replaceContentFragment();
		} else {
			pendingContentReplace = true;
		}
	}

    /**
     * Receives ACTION_REFRESH_BREAKING_NEWS_BAR broadcasts while registered between onVResume and
     * onVPause.
     */
    private class BreakingNewsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
	        Logger.logDebug("Broadcast received - refresh breaking news bar!");
	        refreshBreakingNewsBar();
        }
    }

    /**
     * One shared listener, created on the first PatternNewsFragment attach and handed to each
     * later one.
     */
    private ChangeNavAdVisibilityListener navAdVisibilityListener;

    /**
     * The visibility change is posted through a Handler on the calling thread's looper, so it runs
     * after the fragment's callback returns rather than inside it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof PatternNewsFragment) {
            if (navAdVisibilityListener == null) {
                navAdVisibilityListener = new ChangeNavAdVisibilityListener() {
                    @Override
                    public void onVisibilityChanged(final boolean visibility) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (bottomAdView != null)
                                    bottomAdView.setVisibility(visibility ? View.VISIBLE : View.GONE);
                            }
                        });
                    }
                };
            }
            ((PatternNewsFragment)fragment).setNavAdVisibilityListener(navAdVisibilityListener);
        }
        super.onAttachFragment(fragment);
    }
}
