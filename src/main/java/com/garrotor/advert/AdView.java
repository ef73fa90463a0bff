/*
 * Shows ads inside a FrameLayout: requestAd passes an AdRequest through startAdRequest to a
 * VerveAdApi, and the results come back through AdListenerProxy to handleAdLoaded, showIfAttached
 * and showAd. showAd tears down the previous ad and loads the new one into a fresh VerveWebView
 * built from a raw, tracking or banner HTML template. Each web view is wired to an MraidController
 * and an AdViewJsBridge. The shared paused flag is set by initLifecycle, resumeAd and pauseAd. It
 * gates requests, the visibility poll and screenshot capture. Scroll containers registered through
 * setViewInteraction report positions to the bridge, and expand or resizeWebView move the ad out
 * of its inline slot until collapseExpanded puts the web view back.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.AdReceiver;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.AdViewJsBridge;
import com.garrotor.advert.internal.BridgeWebViewClient;
import com.garrotor.advert.internal.ClassNames;
import com.garrotor.advert.internal.CloseControl;
import com.garrotor.advert.internal.JsonResponses;
import com.garrotor.advert.internal.LayoutListener;
import com.garrotor.advert.internal.MraidController;
import com.garrotor.advert.internal.ScreenshotTask;
import com.garrotor.advert.internal.ScrollObserver;
import com.garrotor.advert.internal.ScrollRegion;
import com.garrotor.advert.internal.UrlOpenListener;
import com.garrotor.advert.internal.VerveWebView;
import com.garrotor.advert.internal.ViewLayoutListener;
import com.garrotor.advert.internal.ViewRemover;
import com.garrotor.advert.internal.ViewScrollListener;
import com.garrotor.advert.internal.ZipUtils;
import com.garrotor.advert.internal.click.ClickHandler;
import com.garrotor.advert.internal.click.ClickRouter;
import com.garrotor.advert.internal.click.DeepLinkClickHandler;
import com.garrotor.advert.internal.click.EmailClickHandler;
import com.garrotor.advert.internal.click.MapClickHandler;
import com.garrotor.advert.internal.click.StoreClickHandler;
import com.garrotor.advert.internal.click.TelephoneClickHandler;
import com.garrotor.advert.internal.model.ResizeArea;
import com.garrotor.advert.internal.model.ResizeOffset;
import com.garrotor.advert.internal.model.ResizeProperties;
import com.garrotor.advert.internal.video.VideoWebChromeClient;
import com.garrotor.advert.internal.video.VideoWebView;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the ad container, serves as the CloseExpandedListener (closeExpandedAd), the
 * CustomOptions target (setScheme, setCustomQuery) and the provider of friendly views for the
 * video web view (onRequireFriendlyViews).
 */
public class AdView extends FrameLayout implements CloseExpandedListener, CustomOptions, VideoWebView.FriendlyViewProvider {

	/**
	 * Overlay created by resizeWebView and added to the root view; it holds the web view and the
	 * close control while resized. Non-null means the resized overlay exists, and collapseExpanded
	 * resets it to null.
	 */
	private FrameLayout expandedContainer;
	private boolean attached;
	/**
	 * Layout params the web view had before resizeWebView moved it into the overlay;
	 * collapseExpanded uses them to put it back at child index 1.
	 */
	private ViewGroup.LayoutParams savedLayoutParams;
	/**
	 * Callback handed to mraidBridge for the current resize so that a close from the creative
	 * collapses the overlay; cleared by collapseExpanded.
	 */
	private MraidController.ViewCallback closeListener;
    private OnLeaveApplicationListener leaveAppListener;
    /**
     * Copy of the background present when initState ran, used by setBackgroundTransparency(false)
     * to undo transparency; stays null when there was no background or it had no constant state.
     */
    private Drawable originalBackgroundDrawable = null;

    /**
     * Copy of the background taken by saveBackground while the ad is expanded or resized. While
     * non-null, saveBackground does not overwrite it, so repeated saves keep the first original
     * until restoreBackground clears it.
     */
    private Drawable savedBackground;
    private Handler screenshotHandler;
    private Runnable screenshotRunnable;
    private ScreenshotTask screenshotTask;
    private ScreenshotTask.CaptureListener screenshotCallback;

    /**
     * Passed into the page's environment script as "scheme", empty when unset.
     */
    private String scheme;
    /**
     * Sent with each request, but marked as enabled on the request only in admin mode when
     * non-empty.
     */
    private String customQuery;

    /**
     * Read once in initState from an AdUtils boolean setting; scheduleScreenshot does nothing
     * unless it is true.
     */
    private boolean loggingEnabled;

    /**
     * Tracks whether setBackgroundTransparent has cleared the background, so showAd knows to
     * restore it before the next ad.
     */
    private boolean transparent = false;

    /**
     * Set by setViewInteraction through isDescendantOf. It decides whether getAdViewSize reports a
     * size, and it is forwarded with every scroll update to the JS bridge.
     */
    boolean insideScrollable = false;
    protected MraidController mraidBridge;
    /**
     * Polls checkVisibility while there are visibility subscribers or an active resize; pauseAd
     * drops it so resumeAd starts a fresh one.
     */
    private RepeatingLooper visibilityLooper;
    private String activityName;
    /**
     * Last visibility value sent to adController.notifyVisibilityChanged; updateVisibleState
     * notifies only when the new value differs from it.
     */
    private boolean visibleState;
    protected Button feedbackButton;
    /**
     * Performs the layout change requested by applyResize, posted to the main thread.
     */
    private AdResizer boundsResizer;

    /**
     * Runs checkVisibility on each repetition; scheduling and stopping are done by
     * ensureVisibilityLooper, stopVisibilityLooper, resetAd and pauseAd.
     */
    private class RepeatingLooper extends VerveHandler {

        @Override
        public void execute() {
            checkVisibility();
        }
    }

    /**
     * Measures what share of the view is on screen per axis, using getLocalVisibleRect, and acts
     * on it. While resized or expanded, dropping below 90 percent on either axis closes the MRAID
     * ad. Otherwise, when JS has visibility subscribers, the state becomes visible above 50
     * percent on both axes (and only if the view is VISIBLE), and invisible at 50 or below.
     * Nothing is measured while paused.
     */
    private synchronized void checkVisibility() {
        if (!paused) {
            Rect r = new Rect();
            getLocalVisibleRect(r);
            int topOff = r.top;
            int botOff = r.bottom;
            int rightOff = r.right;
            int leftOff = r.left;
            int width = getWidth();
            int height = getHeight();
            // The visible share is 100 minus the hidden share. For example, with height 200 and a
            // visible rect from top 0 to bottom 100, the hidden part is 100/200, so topPercent is
            // 50; a fully visible view gives 100.
            int topPercent = (int) (100 - (double) (height - (botOff - topOff)) / height * 100);
            int leftPercent = (int) (100 - (double) (width - (rightOff - leftOff)) / width * 100);
            // A rect edge beyond the view's own size means the view is scrolled fully out on that
            // axis, so that axis counts as 0 percent visible.
            if (topOff > height || botOff > height) {
                topPercent = 0;
            }
            if (rightOff > width || leftOff > width) {
                leftPercent = 0;
            }
            if (isMraidActive()) {
                // For example, 85 percent vertically and 100 percent horizontally is enough to
                // close; after closing, the poll is stopped unless stopVisibilityLooper finds a
                // reason to keep it.
                if (leftPercent < 90 || topPercent < 90) {
                    mraidBridge.closeAd();
                    stopVisibilityLooper();
                }
            } else if (adController != null && adController.getVisibilitySubscriberCount() > 0) {
                boolean isVisible = getVisibility() == View.VISIBLE;
                if (leftPercent > 50 && topPercent > 50) {
                    // When both axes pass but the view itself is not VISIBLE, the stored state is
                    // left unchanged rather than set to false.
                    if (isVisible) updateVisibleState(true);
                } else {
                    updateVisibleState(false);
                }
            }
        }
    }

    /**
     * Passes false, so the poll starts only if the JS bridge has visibility subscribers.
     */
    public void startVisibilityLooper() {
        ensureVisibilityLooper(false);
    }

    /**
     * With mraidActive true (as called from resizeWebView), the poll also runs for placements
     * other than FullScreenAdView and SplashAdView. An existing looper is restarted only if it has
     * stopped, so the same looper is never scheduled twice.
     */
    private void ensureVisibilityLooper(boolean mraidActive) {
		boolean enableOtherPlaccements = (!(this instanceof FullScreenAdView || this instanceof SplashAdView)) && mraidActive;
		if(enableOtherPlaccements || (adController != null && adController.getVisibilitySubscriberCount() > 0)) {
			if (visibilityLooper == null) {
            	visibilityLooper = new RepeatingLooper();
            	visibilityLooper.repeatDelayed(1000);
        	} else if (!visibilityLooper.isRunning()){
            	visibilityLooper.repeatDelayed(1000);
        	}
		}
    }

    /**
     * Keeps polling while the ad is resized or expanded or while JS still subscribes to
     * visibility; only when none of these holds is the looper stopped.
     */
    public void stopVisibilityLooper() {
        if (!isMraidActive() && (adController == null || adController.getVisibilitySubscriberCount() < 1) && visibilityLooper != null) {
            visibilityLooper.stopRepeat();
        }
    }

    /**
     * Reports the view's current visibility value to the MRAID controller; a no-op before the web
     * view exists.
     */
    private void syncVisibility() {
        notifyVisibility(getVisibility());
    }

    private void notifyVisibility(int v) {
        if (mraidBridge != null) {
            mraidBridge.onVisibilityChanged(v);
        }
    }

    /**
     * When true, the view turns VISIBLE when a page finishes loading and GONE on an error or empty
     * result.
     */
    protected boolean autoHide = false;
	/**
	 * Splash and interstitial flags choose the placement type given to the MRAID controller, make
	 * the view full screen for layout and templates, and let requestAd run while paused.
	 */
	protected volatile boolean splashMode = false;
	protected volatile boolean interstitialMode = false;

	/**
	 * Chooses between the two click-routing setups in shouldBlockLoad and sets WebSettings
	 * multiple-window support.
	 */
	protected boolean multiWindowEnabled = true;
	private AdListener adListener;
	private AdClickedListener adClickedListener;

	/**
	 * Starts true and is set by initLifecycle, resumeAd, pauseAd and destroy; inline requests are
	 * silently dropped while it is true.
	 */
	private volatile boolean paused = true;

	/**
	 * Weak references, so observers are not kept alive by this view; cleared entries are pruned in
	 * notifyObservers.
	 */
	private final List<WeakReference<ScrollObserver>> observers = new ArrayList<>();
	/**
	 * Views reported as friendly to the web view's tracking; weakly held and pruned in getWebView
	 * and registerFriendlyView.
	 */
	private final List<WeakReference<View>> friendlyViews = new ArrayList<>();


	/**
	 * The ad most recently delivered. Kept even while detached so onAttachedHandled can show it
	 * later; also used for click routing and the feedback body.
	 */
	private Ad currentAd;

    private AdViewJsBridge adController;

    /**
     * Base URL for the loaded templates; initState replaces this default with the value stored in
     * the "Configuration.AdView" preferences.
     */
    String templateBaseUrl = "http://app.sdk.example/";

	private MRAIDListener mraidListener;
	/**
	 * Percentage scale for the inline web view; values of 100 or more enlarge both the frame and
	 * the initial zoom, values below 100 leave them at their normal size.
	 */
	private int initialScaleUp = 100;
	/**
	 * Request currently in flight. Cleared by every result callback and by cancelAdRequest, so a
	 * finished request is never cancelled.
	 */
	private AdRequest pendingRequest;
	protected AdSize adSize = AdSize.BANNER;
	protected FullscreenAdSize fullscreenSize = FullscreenAdSize.PHONE;
	protected VerveWebView webView;

	/**
	 * Kept after the request completes, for the feedback body, the environment script and the
	 * location JSON given to the JS bridge.
	 */
	private AdRequest lastRequest;

	/**
	 * When true, activity callbacks drive pause and resume, and the public pause and resume calls
	 * only log a warning.
	 */
	private boolean autoLifecycle = true;

	private AdRequestNewBoundsCallback resizeCallback;

	/**
	 * In listing mode, only the first attach re-registers listeners and re-shows the ad.
	 */
	private boolean attachHandled;

	private boolean listingMode;

	/**
	 * True only when the keyword equals one fixed sample value; it is passed on to each new web
	 * view.
	 */
	private boolean sampleKeyword = false;

    /**
     * Programmatic constructor using the default banner endpoint, with the partner keyword, if
     * any, added as the brand parameter. The context must be an Activity, and the view tries to
     * resume at once if its activity is the one the SDK reports as current.
     */
    public AdView(Context context) {
		super(context);

		validateContext(context);

		verveAdApi = createApi(context, "http://ads.sdk.example/banner");

		initState();
		addDebugLabel(context);
		resumeIfMainActivity(context);
	}

	/**
	 * XML constructor. The keyword comes from the ad_keyword attribute if present, otherwise from
	 * the partner keyword. The base URL and ad size come from attributes, looked up in three
	 * namespaces in turn. In the layout editor it only adds a white 50dp placeholder.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);

		validateContext(context);
		if (!isInEditMode()) {
			String keyword = SupportServiceUtils.getPartnerKeyword(context);
			if (TextUtils.isEmpty(keyword)) {
				keyword = null;
			}
			String baseUrl = readAttribute(attrs, "base_url");
			String adKeyword = readAttribute(attrs, "ad_keyword");
			if (!TextUtils.isEmpty(adKeyword)) keyword = adKeyword;

			// Index 0 is both the default and the first enum name, so a missing attribute and an
			// explicit first size look the same and both fall through to the next namespace.
			int sizeIdx = attrs.getAttributeListValue("http://schemas.android.com/apk/res-auto", "ad_size",
					AdSize.getEnumNames(), 0);
			if (sizeIdx == 0) {
				sizeIdx = attrs.getAttributeListValue("http://schemas.android.com/apk/lib/com.garrotor.advert",
						"ad_size", AdSize.getEnumNames(), 0);
				if (sizeIdx == 0) {
					sizeIdx = attrs.getAttributeListValue("com.garrotor.advert", "ad_size",
							AdSize.getEnumNames(), 0);
				}
			}

			// verveAdApi is still null here, so getOrCreateApi shares or creates a cached API
			// keyed by the final branded URL.
			verveAdApi = getOrCreateApi(appendBrandParam(baseUrl, keyword));
			// Relies on getEnumNames listing names in the same order as AdSize.values().
			adSize = AdSize.values()[sizeIdx];
			sampleKeyword = "adsdkexample".equals(keyword);
		} else {
			View v = new View(context);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, AdUtils.dpToPx(getContext(), 50.0F));
			setBackgroundColor(Color.WHITE);
			addView(v, params);
			registerFriendlyView(v);
		}

		initState();

		addDebugLabel(context);
		resumeIfMainActivity(context);
	}

	/**
	 * Returns the attribute from the first namespace that has it, in the order res-auto, the
	 * library schema, then the bare package; null if none has it.
	 */
	private String readAttribute(AttributeSet attrs, String name) {
		String val = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", name);
		if (val == null) {
			val = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", name);
			if (val == null) {
				val = attrs.getAttributeValue("com.garrotor.advert", name);
			}
		}

		return val;
	}

	/**
	 * Adds the partner keyword as the brand parameter when one is set and records whether it is
	 * the sample keyword; otherwise the base URL is used unchanged.
	 */
	private VerveAdApi createApi(Context context, String baseUrl) {
		VerveAdApi api;
		String keyword = SupportServiceUtils.getPartnerKeyword(context);
		if (!TextUtils.isEmpty(keyword)) {
			sampleKeyword = "adsdkexample".equals(keyword);

			api = getOrCreateApi(appendBrandParam(baseUrl, keyword));
		} else {
			api = getOrCreateApi(baseUrl);
		}
		return api;
	}

	/**
	 * Sets the b query parameter to the keyword. For example, base ".../banner" with keyword k
	 * gives ".../banner?b=k", base ".../banner?x=1" gives "...?x=1&b=k", and an existing
	 * "?b=old&x=1" becomes "?b=k&x=1". A null base falls back to the default endpoint, and an
	 * empty keyword leaves the URL as it is.
	 */
	private String appendBrandParam(String baseUrl, String keyword) {
		if (baseUrl == null) {
			baseUrl = "http://ads.sdk.example/banner";
		}

		if (!TextUtils.isEmpty(keyword)) {
			if (!baseUrl.contains("?b=") && !baseUrl.contains("&b=")) {
				baseUrl += baseUrl.contains("?") ? "&" : "?";
				baseUrl += "b=" + keyword;
			} else {
				baseUrl = baseUrl.replaceAll("([?&]b=)[^?&]*", "$1" + keyword);
			}
		}

		return baseUrl;
	}

    /**
     * Makes the AdView background transparent
     */
    public void setBackgroundTransparent(){
        // Has no effect until the web view exists, and it runs only once until showAd resets the
        // flag.
        if (webView != null && !transparent) {
            webView.init();
            setBackgroundTransparency(true);
            transparent = true;
        }
    }

    /**
     * Turning transparency off restores the background captured in initState, if any; otherwise
     * the transparent color stays. setBackground is used from API 16 and setBackgroundDrawable
     * before it.
     */
    private void setBackgroundTransparency(boolean isTransparent){
        if (isTransparent) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            if (originalBackgroundDrawable != null){
                if(android.os.Build.VERSION.SDK_INT >= 16) {
                    setBackground(originalBackgroundDrawable);
                } else {
                    setBackgroundDrawable(originalBackgroundDrawable);
                }
            }
        }
        transparent = isTransparent;
    }

    /**
     * Also registers the view with the SDK lifecycle; the layout editor is exempt from the
     * Activity requirement.
     */
    private void validateContext(Context context) {
        if (!(context instanceof Activity) && !isInEditMode()) {
            throw new IllegalArgumentException("Context must be Activity!");
        }

        initLifecycle(context);
    }

	@Override
	public List<WeakReference<View>> onRequireFriendlyViews() {
		// Returns the live list rather than a copy, so later registrations are visible to the
		// caller.
		return friendlyViews;
	}

	/**
	 * Delegates to AdUtils.isHardwareAccelerated, casting the context to Activity.
	 */
	protected boolean isActivityInForeground(Context context) {
		return AdUtils.isHardwareAccelerated((Activity) context);
	}

	private boolean hardwareAccelerated = false;

	/**
	 * Stores the result and turns inline video in the MRAID features on or off to match; called on
	 * every resume.
	 */
	private void updateHardwareFlag(Context context) {
		hardwareAccelerated = isActivityInForeground(context);
		if (mraidBridge != null) {
			mraidBridge.getFeatures().setInlineVideoEnabled(hardwareAccelerated);
		}
	}

	/**
	 * The background is copied before anything in the view changes it. The layout dispatcher is
	 * registered here and again on each attach. The logging flag and the template base URL are
	 * read from settings.
	 */
	private void initState() {
        if (this.getBackground() != null && this.getBackground().getConstantState() != null){
            originalBackgroundDrawable = this.getBackground().getConstantState().newDrawable();
        }
		getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		loggingEnabled = AdUtils.getBooleanSetting(getContext(), "internal_ad_logging", false);

        boundsResizer = new AdResizer();

        stylingManager = new StylingMetadataParser();
		templateBaseUrl = getConfiguredTemplateBaseUrl();
	}

	/**
	 * Reads the stored template base URL, falling back to the built-in default when none is
	 * stored.
	 */
	private String getConfiguredTemplateBaseUrl() {
		SharedPreferences pref = getContext().getSharedPreferences("Configuration.AdView", Context.MODE_PRIVATE);
		return pref.getString("BaseUrl", "http://app.sdk.example/");
	}

	void setFullscreenSize(FullscreenAdSize fullscreenSize) {
		this.fullscreenSize = fullscreenSize;
	}

	/**
	 * Whether a full-screen ad's page is loaded and may be shown; false for banners.
	 */
	boolean isAdReady() {
		// The base view is never ready in this sense; the method is package-visible so other views
		// can answer differently.
		return false;
	}

	/**
	 * Value that resetAd restores into visibleState.
	 */
	boolean getDefaultVisibility() {
		return true;
	}

	/**
	 * visibleState is set first from getLastVisibleState, which also requires !paused. The ad is
	 * resumed only when this view's activity class matches the SDK's current activity name; any
	 * exception, such as a missing SDK instance, is ignored.
	 */
	private void resumeIfMainActivity(Context context) {
		visibleState = getLastVisibleState();
		try {
			final VerveAdSDK sdk = VerveAdSDK.instance();

			Class activityClass = ((Activity) context).getClass();
			if (activityClass.getName().equalsIgnoreCase(sdk.getCurrentActivityName())) {
				resumeAd();
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Collapses a resize overlay if present, then stops the visibility poll unless something still
	 * needs it.
	 */
	void releaseExpanded() {
		if (expandedContainer != null) {
			collapseExpanded();
		}

        stopVisibilityLooper();
    }

	/**
	 * Requires the web view to exist; below API 17 it always reports true.
	 */
	public boolean getMediaPlaybackRequiresUserAction() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return webView.getSettings().getMediaPlaybackRequiresUserGesture();
		} else {
			return true;
		}
	}

	/**
	 * Guards registerScrollListener so the scroll listener is added once; removeListeners resets
	 * it.
	 */
	private boolean scrollListening = false;

	/**
	 * Adds the shared scroll listener at most once per registration cycle.
	 */
	private void registerScrollListener() {
        if (!scrollListening) {
            getViewTreeObserver().addOnScrollChangedListener(viewScrollListener);
            scrollListening = true;
        }
    }

	/**
	 * On each global layout, the scroll listener is attached lazily and the event is passed to
	 * both listeners in globalLayoutListeners.
	 */
	private class GlobalLayoutDispatcher implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			registerScrollListener();
			for (ViewTreeObserver.OnGlobalLayoutListener listener : globalLayoutListeners) {
				listener.onGlobalLayout();
			}
		}
	}

	@SuppressLint("NewApi")
	void collapseExpanded() {
		if (expandedContainer != null) {
			expandedContainer.removeAllViews();

			final ViewParent expandParent = expandedContainer.getParent();
			if (expandParent instanceof ViewGroup) {
                ((ViewGroup) expandParent).post(new ViewRemover(expandedContainer));
			}
			if(webView != null) {
				// Index 1 keeps the web view above the transparent placeholder that setupWebView
				// added at index 0.
				addView(webView, 1, savedLayoutParams);
			}
		}
		savedLayoutParams = null;
		expandedContainer = null;
		closeListener = null;
		restoreBackground();
	}

	/**
	 * Uses the given API as is. A partner keyword, if set, is written into that API's base URL
	 * through setAdKeywordInternal.
	 */
	public AdView(Context context, VerveAdApi verveAdApi) {
        super(context);
		validateContext(context);

		this.verveAdApi = verveAdApi;

		String keyword = SupportServiceUtils.getPartnerKeyword(context);
		if (!TextUtils.isEmpty(keyword)) {
			setAdKeywordInternal(keyword);
		}

		initState();
		addDebugLabel(context);
		resumeIfMainActivity(context);
    }

	@Deprecated
	public AdView(Context context, String base_url) {
        super(context);
		validateContext(context);

		verveAdApi = createApi(context, base_url);

		initState();
		addDebugLabel(context);
		resumeIfMainActivity(context);
    }

	/**
	 * Single instance so that registerScrollListener and removeListeners add and remove the same
	 * object.
	 */
	private final ViewTreeObserver.OnScrollChangedListener viewScrollListener = new ViewScrollListener(this);

	@SuppressLint("NewApi")
	private void saveBackground() {
		Drawable drawable = getBackground();
		if (drawable != null) {
			if (drawable.getConstantState() != null && savedBackground == null) {
				savedBackground = drawable.getConstantState().newDrawable();
				if (Build.VERSION.SDK_INT < 16) {
					setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
				} else {
					setBackground(new ColorDrawable(Color.argb(0, 0, 0, 0)));
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void restoreBackground() {
		if (savedBackground != null) {
			if (Build.VERSION.SDK_INT < 16) {
				setBackgroundDrawable(savedBackground);
			} else {
				setBackground(savedBackground);
			}
			savedBackground = null;
		}
	}

	/**
	 * Static cache shared by all AdView instances, keyed by base URL; values are weak, so an API
	 * that no view holds can be collected and is then pruned.
	 */
	private static final HashMap<String, WeakReference<VerveAdApi>> apiCache = new HashMap<>();
	private VerveAdApi verveAdApi;

	/**
	 * If this view already has an API, it is returned as it is and base_url is ignored. Otherwise
	 * a live cached API for the URL is reused or a new one is created and cached. Cleared entries
	 * are pruned, and the API's base URL is set. Two views built with the same URL share one API.
	 */
	private VerveAdApi getOrCreateApi(String base_url) {
		VerveAdApi api;

		if (verveAdApi != null) {
			api = verveAdApi;
		} else {
			WeakReference<VerveAdApi> apiRef = apiCache.get(base_url);

			if (apiRef == null || apiRef.get() == null) {
				// Built with the application context because the instance is shared through a
				// static cache across views and activities.
				api = new VerveAdApi(getContext().getApplicationContext());
				apiCache.put(base_url, new WeakReference<>(api));
			} else {
				api = apiRef.get();
			}

			Iterator<Map.Entry<String, WeakReference<VerveAdApi>>> iterator = apiCache.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, WeakReference<VerveAdApi>> entry = iterator.next();
				if (entry.getValue().get() == null) {
					iterator.remove();
				}
			}

			if (api != null) {
				api.setBaseAdUrl(base_url);
			}
		}
		return api;
	}

	/**
	 * Creates the web view lazily, and refreshes its environment script on every call. Creation
	 * wires the chrome client, the placement type, the MRAID controller and its injected bridge,
	 * then the JS bridge with the last request's location, and finally setupWebView adds it to
	 * this view. Any call here, including registerFriendlyView, creates the web view if it is
	 * missing.
	 */
	VerveWebView getWebView() {
		pruneFriendlyViews();
        VerveWebView webView = this.webView;

		if (webView != null) {
			webView.setEnvironmentInfo(buildEnvironmentScript());
			return webView;
		}

		webView = this.webView = new VerveWebView((Activity) getContext());

		webView.setAvidListener(this);
		webView.setEnvironmentInfo(buildEnvironmentScript());

		VideoWebChromeClient webChromeClient = new VideoWebChromeClient(webView);

		webView.setWebChromeClient(webChromeClient);
		webView.setIsSampleKeyword(sampleKeyword);

		MraidController.PlacementType state;
		// Interstitial is checked before splash, so a view with both flags is treated as an
		// interstitial.
		if (interstitialMode) {
			webView.attach();
			state = MraidController.PlacementType.INTERSTITIAL;
		} else if (splashMode) {
			webView.attach();
			state = MraidController.PlacementType.SPLASH_AD;
		} else {
			state = MraidController.PlacementType.INLINE;
		}

		mraidBridge = new MraidController(state, this, webView);
		webView.setMraidBridge(mraidBridge);
		mraidBridge.setListener(new MraidListenerProxy());
		mraidBridge.injectBridge(webView);

		// The location is captured when the web view is created; since showAd resets and recreates
		// the web view for every ad, each ad gets the location of the latest request.
		adController = new AdViewJsBridge(this, webView, JsonResponses.locationToJson(lastRequest));
		adController.registerJsInterface(webView);
		setupWebView();

		return webView;
	}

	/**
	 * Looks up mraidListener at call time, so a listener set after the web view was created still
	 * receives the events.
	 */
	private class MraidListenerProxy implements MRAIDListener {
		@Override
		public void onStateChange(MRAIDState currMraidState) {
            if (mraidListener != null) {
                mraidListener.onStateChange(currMraidState);
			}
		}

		@Override
		public void onClose(MRAIDState lastState) {
			if (mraidListener != null) {
				mraidListener.onClose(lastState);
			}
		}
	}

	/**
	 * Sizes the placeholder and the web view. Full-screen and listing views fill the parent, while
	 * banners take the ad size scaled by initialScaleUp. For example, a 320px wide banner at scale
	 * 150 becomes 480px. The placeholder goes in at index 0 and the web view at index 1, and the
	 * web view gets JavaScript, no cache and a client that routes clicks.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		LayoutParams params;
		boolean fullscreen = isFullscreen() || listingMode;

		int width = LayoutParams.MATCH_PARENT;
		int height = LayoutParams.MATCH_PARENT;

        if (!fullscreen) {
            width = adSize.getWidthInPixels(getContext());
            height = adSize.getHeightInPixels(getContext());

            if (initialScaleUp >= 100) {
                // MATCH_PARENT is a negative sentinel and must not be scaled.
                if (width != ViewGroup.LayoutParams.MATCH_PARENT) {
                    width = width * initialScaleUp / 100;
                }
                if (height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    height = height * initialScaleUp / 100;
                }
            }
        }

        float density = getContext().getResources().getDisplayMetrics().density;
        // The initial scale is a percentage of density. With density 2.0 and a scale of 150 this
        // gives 300; any scale under 100 uses 200, so there is no zoom-out.
        webView.setInitialScale((int) (initialScaleUp < 100 ? (density * 100) : (density * initialScaleUp)));

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // collapseExpanded depends on this placeholder occupying index 0.
        View dummyView = new View(getContext());
        dummyView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        params = new LayoutParams(width, height, Gravity.CENTER);
        addView(dummyView, 0, params);
		registerFriendlyView(dummyView);

        params = new LayoutParams(width, height, Gravity.CENTER);

        addView(webView, 1, params);
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(false);

		settings.setJavaScriptEnabled(true);

		// Plugin support is set only up to API 18.
		if (Build.VERSION.SDK_INT <= 18) {
			settings.setPluginState(WebSettings.PluginState.ON);
		}

		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		settings.setSupportMultipleWindows(supportsMultipleWindows());

		webView.setWebViewClient(new BridgeWebViewClient(mraidBridge) {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				onPageLoaded();
			}

			@RequiresApi(api = 21)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;

				if (handleUrl(view, url)) {
					return true;
				}

				return super.shouldOverrideUrlLoading(view, request);
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if (handleUrl(view, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            // Click routing comes first; if it does not consume the URL, an interstitial may still
            // open it in an external app.
            private boolean handleUrl(WebView view, String url) {
                if (shouldBlockLoad(view, url))
                    return true;

                return handleIntentUrl(url);
            }

			@Override
			public boolean shouldBlockLoad(WebView view, final String url) {
				ClickRouter clickRouter = new ClickRouter();
				ClickHandler.ClickListener clickListener = new ClickHandler.ClickListener() {
					@Override
					public void onLeave() {
						AdView.this.onLeaveApplication();
					}
				};

				String targetUrl = url;
				if (!supportsMultipleWindows()) {
					clickRouter.addHandler(new TelephoneClickHandler(getContext(), clickListener));
					clickRouter.addHandler(new EmailClickHandler(getContext(), clickListener));
					clickRouter.addHandler(new MapClickHandler(getContext(), clickListener));
					clickRouter.addHandler(new StoreClickHandler(getContext(), clickListener));
				} else {
					if (currentAd != null) {
						if (!currentAd.useRawResponse()) {
							targetUrl = currentAd.getClickthroughUrl() != null ?
									currentAd.getClickthroughUrl().toString() : null;
						}
					} else {
						targetUrl = null;
					}

					if (targetUrl == null) {
						return true;
					}

					// Claims a click only when a listener is set and returns true; it takes no
					// leave-application callback.
					class AdClickHandler extends ClickHandler {

						public AdClickHandler() {
							super(null);
						}

						@Override
						public boolean handle(String s) {
							return adClickedListener != null && s != null && adClickedListener.onAdClicked(currentAd, Uri.parse(s));
						}
					}

					clickRouter.addHandler(new AdClickHandler());
					clickRouter.addHandler(new TelephoneClickHandler(getContext(), clickListener));
					clickRouter.addHandler(new EmailClickHandler(getContext(), clickListener));
					clickRouter.addHandler(new DeepLinkClickHandler(getContext(), clickListener));
				}

				return clickRouter.route(targetUrl);
			}

			@Override
			public MraidController.ViewState getState() {
				return MraidController.ViewState.DEFAULT;
			}
		});
	}

    private boolean handleIntentUrl(String url) {
        if (interstitialMode) {
            // Strip the template base URL that some creatives prepend to links
            url = url.replace("http://app.sdk.example/", "").replace(templateBaseUrl, "");
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                url = "http://" + url;
            }

            if (url.toLowerCase().contains("#vrvextbrowser=yes")) {


                String trimmedUrl = url.replace("#vrvextbrowser=yes", "");

                Intent i = new Intent();
                i.setData(Uri.parse(trimmedUrl));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    getContext().startActivity(i);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        }
        return false;
    }

	/**
	 * Shows an auto-hidden view once content has loaded, tells the listener, and in admin mode
	 * schedules a screenshot of an inline ad 2500 ms later.
	 */
	protected void onPageLoaded() {
		if (isAutoHide()) {
			setVisibility(VISIBLE);
			notifyVisibility(VISIBLE);
		}
		if (adListener != null) {
			adListener.onAdPageFinished();
		}
		if (!isFullscreen() && adminMode) {
			scheduleScreenshot((Activity) getContext(), 2500);
		}
	}

	/**
	 * Created hidden and added only once; updateFeedbackButton shows it per request. On click,
	 * saved screenshots are zipped into a timestamped file under an external-storage folder and
	 * attached through the app's FileProvider. If nothing was zipped, the text body is sent
	 * instead. The email goes through a chooser in a new task.
	 */
	private void addFeedbackButton(Context context) {
		if (feedbackButton == null) {
			feedbackButton = new Button(context);
			feedbackButton.setVisibility(GONE);
			feedbackButton.setText(getFeedbackButtonText());
			feedbackButton.setTextSize(10);
			int padding = AdUtils.dpToPx(getContext(), 10.0F);
			feedbackButton.setPadding(padding, 0, padding, 0);
			feedbackButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String to = getFeedbackTo();
					String subject = getFeedbackSubject();
					String body = getFeedbackBody();

					Intent email = new Intent(Intent.ACTION_SEND);
					email.setType("message/rfc822")
						.putExtra(Intent.EXTRA_EMAIL, new String[] { to })
						.putExtra(Intent.EXTRA_SUBJECT, subject);

					String historyDir = ScreenshotTask.getHistoryDir(getContext());
					String feedbackFile;

					String imageFolder = AdUtils.joinPath(Environment.getExternalStorageDirectory().getPath(),
							"AdFeedbackFolder");
					File f = new File(imageFolder);
					AdUtils.ensureDirectory(f);
					// The file name is the yyyyMMdd_HHmmss timestamp in Locale.US followed by
					// "_ad_feedback.zip", so files from different clicks do not collide.
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
					feedbackFile = AdUtils.joinPath(imageFolder, timeStamp + "_ad_feedback" + ".zip");
					List<File> screenshotHistory = null;
					// A missing history directory leaves the list null, which falls back to the
					// text body.
					try {
						screenshotHistory = AdUtils.listFiles(new File(historyDir));
					} catch (FileNotFoundException e) {
					}

					boolean resourcesZipped = false;
					if (screenshotHistory != null && screenshotHistory.size() > 0) {
						File[] screenshotFiles = new File[screenshotHistory.size()];
						for (int i = 0; i < screenshotFiles.length; ++i) {
							screenshotFiles[i] = screenshotHistory.get(i);
						}

						String[] paths = new String[screenshotFiles.length];
						for (int i = 0; i < paths.length; ++i) {
							paths[i] = screenshotFiles[i].getPath();
						}

						// True only when the archive was written; otherwise the email carries the
						// text body.
						resourcesZipped = ZipUtils.zipFiles(paths, feedbackFile);
					}

					if (resourcesZipped) {
						email.putExtra(Intent.EXTRA_TEXT, "The attached file contains Ad Feedback information.");
						// Shared through the app's FileProvider: a file:// URI leaving the app throws from API 24.
						email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(),
								getContext().getPackageName() + ".adfeedback", new File(feedbackFile)));
						email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						email.putExtra(Intent.EXTRA_TEXT, body);
					}

					Intent intentActivity = Intent.createChooser(email, getFeedbackButtonText());
					intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intentActivity);
				}
			});

			addView(feedbackButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(getContext(), 30.0F),
					Gravity.CENTER_HORIZONTAL));
			registerFriendlyView(feedbackButton);
			invalidate();
		}
	}

	/**
	 * getIdentifier returns 0 for a missing resource and getString(0) throws, so the catch
	 * supplies the built-in label; the same pattern applies to the next two methods.
	 */
	private String getFeedbackButtonText() {
		String text;
		try {
			text = getContext().getResources().getString(
					getContext().getResources().getIdentifier("ad_feedback_button", "string", getContext().getPackageName()));
		} catch (Exception e) {
			text = "Ad Feedback";
		}

		return text;
	}

	private String getFeedbackTo() {
		String result;
		try {
			result = getContext().getResources().getString(
					getContext().getResources().getIdentifier("ad_feedback_to", "string", getContext().getPackageName()));
		} catch (Exception e) {
			result = "appsupport@sdk.example";
		}

		return result;
	}

	private String getFeedbackSubject() {
		String result;
		try {
			result = getContext().getResources().getString(
					getContext().getResources().getIdentifier("ad_feedback_subject", "string", getContext().getPackageName()));
		} catch (Exception e) {
			result = "Ad Feedback";
		}

		return result;
	}

	/**
	 * Returns null without a previous request. Location text uses GPS coordinates if present,
	 * otherwise the postal code, otherwise "unknown", each from an app string resource with a
	 * built-in fallback. Six values are formatted in order: app name, package, GMT time, location,
	 * request URL and the ad's raw XML response. Any formatting failure, such as no current ad,
	 * yields an empty string.
	 */
	private String getFeedbackBody() {
		if (lastRequest == null) {
			return null;
		}

		Resources res = getContext().getResources();
		String packageName = getContext().getPackageName();

		String appName;
		try {
			appName = res.getString(res.getIdentifier("app_name", "string", packageName));
		} catch (Exception e) {
			appName = "unknown application";
		}

		String location;
		if (lastRequest.getLocation() != null) {
			try {
				location = String.format(
						res.getString(res.getIdentifier("ad_feedback_location_gps", "string", packageName)),
						lastRequest.getLocation().getLatitude(), lastRequest.getLocation().getLongitude());
			} catch (Exception e) {
				// The fallback uses Locale.US so that the decimal separator is always a dot, and
				// %n for the platform line break.
				location = String.format(Locale.US, "lat: %f%nlong: %f", lastRequest.getLocation().getLatitude(),
						lastRequest.getLocation().getLongitude());
			}
		} else if (lastRequest.getPostal() != null) {
			try {
				location = String.format(
						res.getString(res.getIdentifier("ad_feedback_location_postal_code", "string", packageName)),
						lastRequest.getPostal());
			} catch (Exception e) {
				location = String.format("postal code: %s", lastRequest.getPostal());
			}
		} else {
			try {
				location = res.getString(res.getIdentifier("ad_feedback_location_unknown", "string", packageName));
			} catch (Exception e) {
				location = "unknown";
			}
		}

		String formatString;
		try {
			formatString = "\r\n\r\n-----\r\n\r\nApp Name:\r\n%s\r\n\r\nApp Package:\r\n%s\r\n\r\n"
					+ "User's current time:\r\n%s\r\n\r\nUser's current location:\r\n%s\r\n\r\n"
					+ "AdCell query:\r\n%s\r\n\r\n" + "Raw AdCell XML response:\r\n%s\r\n";
			// An app string resource replaces the built-in format, and it must accept the same six
			// string arguments in the same order.
			formatString = res.getString(res.getIdentifier("ad_feedback_body", "string", packageName));
		} catch (Exception e) {
			formatString = "\r\n\r\n-----\r\n\r\nApp Name:\r\n%s\r\n\r\nApp Package:\r\n%s\r\n\r\n"
					+ "User's current time:\r\n%s\r\n\r\nUser's current location:\r\n%s\r\n\r\n"
					+ "AdCell query:\r\n%s\r\n\r\n" + "Raw AdCell XML response:\r\n%s\r\n";
		}

		String result = "";
		try {
			result = String.format(formatString, appName, packageName, getGmtTimestamp(), location,
					lastRequest.getRequestUrl(), currentAd.getAdcellXmlResponse());
		} catch (Exception e) {
		}

		return result;
	}

	@SuppressLint("SimpleDateFormat")
	private String getGmtTimestamp() {
		DateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date()) + " GMT";
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w != 0 || h != 0 || oldw != 0 || oldh != 0) {
			if (mraidBridge != null) {
				if (mraidBridge.getState() != MraidController.ViewState.EXPANDED) {
					if (mraidBridge.getPlacementType() != MraidController.PlacementType.INTERSTITIAL || oldw != 0 || oldh != 0) {
						mraidBridge.updateSize(w, h);
					}
				}
			}
		}
	}

	/**
	 * Compares by identity, so the same observer is stored only once.
	 */
	void addObserver(ScrollObserver observor) {
		for (WeakReference<ScrollObserver> scrollObserverRef : observers) {
			if (scrollObserverRef.get() == observor) {
				return;
			}
		}
		observers.add(new WeakReference<>(observor));
	}

	/**
	 * Removes cleared references in place; decrementing i keeps the element that shifted into slot
	 * i from being skipped.
	 */
	private void notifyObservers() {
		for (int i = 0; i < observers.size(); i++) {
			final ScrollObserver scrollObserver = observers.get(i).get();
			if (scrollObserver != null) {
				scrollObserver.onAdClickedListenerChanged(adClickedListener);
			} else {
				observers.remove(i);
				i--;
			}
		}
	}

	/**
	 * The global LoadBlocker wins first. Before a web view exists, loading is allowed. After that,
	 * it is refused while the ad is EXPANDED, and for an interstitial while it is attached.
	 */
	private boolean canLoadAd() {
		if(com.garrotor.advert.internal.LoadBlocker.isBlocked()) {
			return false;
		}
		return mraidBridge == null || (mraidBridge.getState() != MraidController.ViewState.EXPANDED && (!attached || !interstitialMode));
	}

	/**
	 * When loading is refused, the listener is told with a CANCELED error so the caller is not
	 * left waiting.
	 */
	boolean checkCanLoad(AdListener listener) {
		boolean val = canLoadAd();
		if (listener != null && !val) {
			listener.onAdError(new AdError(AdError.Error.CANCELED, new IllegalStateException(
					"Cannot load new ads during the expand state (so that user can complete any desired interactions with the ad without interruption).")));
		}

		return val;
	}

	private boolean isFullscreen() {
		return interstitialMode || splashMode;
	}

	private boolean supportsMultipleWindows() {
		return multiWindowEnabled;
	}

	/**
	 * The order matters. Transparency is undone first, then resetAd destroys the old web view and
	 * its tracking. Scroll tracking is then re-attached to the remembered target, and the view is
	 * re-registered with the lifecycle. Only then is the new ad loaded. A null ad just leaves the
	 * view reset.
	 */
	protected void showAd(final Ad ad) {
        if (transparent) {
            setBackgroundTransparency(false);
        }

        resetAd();

		setupScrollTracking();

		initLifecycle(getContext());

        if (ad != null) {
            currentAd = ad;
            // A raw response takes priority, then an ad with a tracking URL, then a plain banner.
            if (ad.useRawResponse()) {
                loadRawAd(ad);
            } else if (ad.getTrackingUrl() != null) {
                loadTrackingAd(ad);
            } else {
                loadBannerAd(ad);
            }
            updateFeedbackButton();

		}
	}

	/**
	 * A response containing "</html>" is taken as a full document. Otherwise it is inserted
	 * unescaped at the ###RAW### placeholder of a template chosen by full-screen size or banner
	 * size; unknown sizes use the small template.
	 */
	private void loadRawAd(Ad ad) {
		String rawData;
		if (ad.getRawResponse().contains("</html>")) {
			rawData = ad.getRawResponse();
		} else {
			String html;
			if (isFullscreen()) {
				switch (fullscreenSize) {
					case PHONE:
					default:
						html = AdTemplates.getFullscreenRawTemplate(getContext());
						break;
					case TABLET:
						html = AdTemplates.getLargeFullscreenTemplate(getContext());
						break;
				}
			} else {
				switch (adSize) {
					case TABLET_BANNER:
						html = AdTemplates.getLargeRawTemplate(getContext(), listingMode);
						break;
					case BANNER:
						html = AdTemplates.getSmallRawTemplate(getContext(), listingMode);
						break;
					case MEDIUM_RECTANGLE:
						html = AdTemplates.getRectangleRawTemplate(getContext(), listingMode);
						break;
					default:
						html = AdTemplates.getSmallRawTemplate(getContext(), listingMode);
						break;
				}
			}
			rawData = html.replace("###RAW###", ad.getRawResponse());
		}

		// getWebView builds a fresh web view here because showAd has just reset the old one; the
		// template base URL serves as both base and history URL.
		getWebView().loadDataWithBaseURL(templateBaseUrl, rawData, "text/html", "UTF-8", templateBaseUrl);
	}

	/**
	 * Fills the image, alt text and tracking placeholders with HTML-escaped values; missing alt
	 * text becomes empty, while the image and tracking URLs must be non-null.
	 */
	private void loadTrackingAd(Ad ad) {
		String template;
		switch (adSize) {
			case TABLET_BANNER:
				template = AdTemplates.getLargeTrackingTemplate(getContext(), listingMode);
				break;
			case BANNER:
				template = AdTemplates.getSmallTrackingTemplate(getContext(), listingMode);
				break;
			case MEDIUM_RECTANGLE:
				template = AdTemplates.getRectangleTrackingTemplate(getContext(), listingMode);
				break;
			default:
				template = AdTemplates.getSmallTrackingTemplate(getContext(), listingMode);
				break;
		}

		String html = template.replace("###PHOTO###", TextUtils.htmlEncode(ad.getBannerImageUrl().toString()))
				.replace("###TEXT###", TextUtils.htmlEncode(nullToEmpty(ad.getAlternateText())))
				.replace("###TRACKING###", TextUtils.htmlEncode(ad.getTrackingUrl().toString()));

		getWebView().loadDataWithBaseURL(templateBaseUrl, html, "text/html", "UTF-8", templateBaseUrl);
	}

	/**
	 * Same as the tracking variant, without the tracking placeholder.
	 */
	private void loadBannerAd(Ad ad) {
		String template;
		switch (adSize) {
			case TABLET_BANNER:
				template = AdTemplates.getLargeRegularTemplate(getContext(), listingMode);
				break;
			case BANNER:
				template = AdTemplates.getSmallRegularTemplate(getContext(), listingMode);
				break;
			case MEDIUM_RECTANGLE:
				template = AdTemplates.getRectangleRegularTemplate(getContext(), listingMode);
				break;
			default:
				template = AdTemplates.getSmallRegularTemplate(getContext(), listingMode);
				break;
		}
		String html = template.replace("###PHOTO###", TextUtils.htmlEncode(ad.getBannerImageUrl().toString()))
				.replace("###TEXT###", TextUtils.htmlEncode(nullToEmpty(ad.getAlternateText())));

		getWebView().loadDataWithBaseURL(templateBaseUrl, html, "text/html", "UTF-8", templateBaseUrl);
	}

	/**
	 * The flag comes from the latest request, so a request without feedback hides a button that an
	 * earlier request created.
	 */
	private void updateFeedbackButton() {
		if (feedbackButton != null) {
			if (showFeedbackButton) {
				feedbackButton.setVisibility(View.VISIBLE);
			} else {
				feedbackButton.setVisibility(View.GONE);
			}
		}
	}

	private String nullToEmpty(String html) {
		return html == null ? "" : html;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		onAttachedHandled();
	}

	/**
	 * Outside listing mode, every attach removes and re-adds the layout listener, so it is never
	 * registered twice. In listing mode, only the first attach does this. A stored inline ad is
	 * shown once attached; full-screen ads are shown by showIfAttached without waiting for
	 * attachment.
	 */
	private void onAttachedHandled() {
		initLifecycle(getContext());
		if (!listingMode || !attachHandled) {
			removeListeners();
			getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
			attached = true;
			if (currentAd != null && !isFullscreen()) {
				showIfAttached(currentAd);
			}
			attachHandled = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Runs before super so the listeners are removed from the window's tree observer while the
		// view is still attached to it.
		onDetachedHandled();
		super.onDetachedFromWindow();
	}

	/**
	 * In listing mode, detaching keeps the ad and its listeners, and destroyOnListingMode performs
	 * that cleanup instead.
	 */
	private void onDetachedHandled() {
		if (!listingMode) {
			if (mraidBridge != null) {
				mraidBridge.markNotViewable();
			}

			if (adController != null) {
				adController.dismissProgress();
			}
			attached = false;
			releaseExpanded();
			removeListeners();
		}
	}

	public void destroyOnListingMode() {
		if (listingMode) {
			if (mraidBridge != null) {
				mraidBridge.markNotViewable();
			}

			if (adController != null) {
				adController.dismissProgress();
			}

			removeListeners();

			resetAd();
		}
	}

	/**
	 * Unregisters from the SDK, cancels any pending request, marks the view paused so no new
	 * inline request starts, then tears down the ad.
	 */
	public void destroy() {
		unregisterActivity();

		cancelAdRequest();

		paused = true;

		resetAd();
	}

	/**
	 * Stops polling and screenshots, collapses any resize, and shuts down both bridges.
	 * releaseExpanded runs before the destroy check so a web view moved into the overlay is back
	 * under this view and gets destroyed. The web view reference is always dropped, so the next
	 * getWebView builds a new one.
	 */
	void resetAd() {
		if (visibilityLooper != null) {
			visibilityLooper.stopRepeat();
		}

		clearScreenshotTask();

		releaseExpanded();
		if (mraidBridge != null) {
			mraidBridge.markDestroyed();
		}

		if (adController != null) {
			adController.stopSensors();
			adController.dismissProgress();
		}

		if (webView != null) {
			if (webView.getParent() == this) {
				webView.destroy();
			}
			webView = null;
		}

		visibleState = getDefaultVisibility();
        teardownScrollTracking();
    }

    @SuppressLint("NewApi")
	private void removeListeners() {
		ViewTreeObserver treeObserver = getViewTreeObserver();

		if (Build.VERSION.SDK_INT < 16) {
			//noinspection deprecation
			treeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
		} else {
			treeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
		}

		treeObserver.removeOnScrollChangedListener(viewScrollListener);
		scrollListening = false;
	}

	/**
	 * Also reported to the web view when its tracking is active. The view is added to
	 * friendlyViews in every case, and getWebView creates the web view if none exists.
	 */
	public void registerFriendlyView(View view) {
		pruneFriendlyViews();
		if (getWebView().isTracking()) {
			getWebView().registerFriendlyView(view);
		}
		friendlyViews.add(new WeakReference<>(view));
	}

	private void pruneFriendlyViews() {
		for (Iterator<WeakReference<View>> i = friendlyViews.iterator(); i.hasNext(); ) {
			WeakReference<View> ref = i.next();
			if (ref == null || ref.get() == null) {
				i.remove();
			}
		}
	}

	/**
	 * Routes API callbacks into this view; page-finished is ignored here because onPageLoaded
	 * reports it from the web view client.
	 */
	private class AdListenerProxy implements AdListener {

		@Override
		public void onAdLoaded(AdResponse ad) {
			handleAdLoaded(ad);
		}

		@Override
		public void onAdError(AdError error) {
			onAdFailed(error);
		}

		@Override
		public void onNoAdReturned(AdResponse response) {
			onNoAdLoaded(response);
		}

		@Override
		public void onAdPageFinished() {
		}
	}

	private void clearPendingRequest() {
		pendingRequest = null;
	}

	/**
	 * The pending request is cleared first so a later cancel does not target a finished request.
	 * The ad is stored and shown, and the listener then hears about it, unless loading is
	 * currently refused, in which case the listener gets CANCELED instead.
	 */
	protected void handleAdLoaded(AdResponse ad) {
		clearPendingRequest();

		if (checkCanLoad(adListener)) {
			showIfAttached(ad.getAd());
			if (adListener != null) {
				adListener.onAdLoaded(ad);
			}
		}
	}

	/**
	 * Hides an auto-hidden view before passing the error on; skipped entirely while loading is
	 * refused.
	 */
	protected void onAdFailed(AdError errorCode) {
		clearPendingRequest();

		if (checkCanLoad(adListener)) {
			if (isAutoHide()) {
				setVisibility(View.GONE);
				notifyVisibility(View.GONE);
			}

			if (adListener != null) {
				adListener.onAdError(errorCode);
			}
		}
	}

	/**
	 * Same handling as an error, for a response that carried no ad.
	 */
	protected void onNoAdLoaded(AdResponse response) {
		clearPendingRequest();

		if (checkCanLoad(adListener)) {
			if (isAutoHide()) {
				setVisibility(View.GONE);
				notifyVisibility(View.GONE);
			}

			if (adListener != null) {
				adListener.onNoAdReturned(response);
			}
		}
	}

	/**
	 * Single instance so that every add and remove on the tree observer refers to the same
	 * listener.
	 */
	private final GlobalLayoutDispatcher globalLayoutListener = new GlobalLayoutDispatcher();
	/**
	 * Set by each request; it enables screenshots and custom queries and appears in the
	 * environment script.
	 */
	private boolean adminMode = false;
	/**
	 * Used as the partner keyword for auto-initialization when no global one is set.
	 */
	private String adKeyword;

	private final ViewTreeObserver.OnGlobalLayoutListener[] globalLayoutListeners = { new LayoutListener(this),
			new ViewLayoutListener(this) };

	@SuppressLint("NewApi")
	void scheduleScreenshot(final Activity context, final int delay) {
		if (loggingEnabled) {
			final boolean validator = SupportServiceUtils.isAdLoggingEnabled(getContext());

			if (adminMode) {
				if (screenshotHandler != null) {
					screenshotHandler.removeCallbacks(screenshotRunnable);
				}
				screenshotHandler = new Handler(Looper.getMainLooper());
				if (screenshotRunnable == null) {
					screenshotRunnable = new Runnable() {
						int attemptCount = doingScreenshot ? 20 : 10;

						final Rect rect = new Rect(); // Create this object here and reuse it

						@Override
						public void run() {
							try {
								if (!paused && getVisibility() != View.GONE && getLocalVisibleRect(rect)) {
									if (getIsDoingScreenshot() || webView.getContentHeight() <= 0) {
										--attemptCount;
										if (attemptCount <= 0) {
											clearScreenshotTask();
										} else {
											if (getIsDoingScreenshot()) {
											}

											postDelayed(this, 50);
										}
									} else if (screenshotTask == null || screenshotTask.getStatus() == AsyncTask.Status.FINISHED) {
										screenshotCallback = new ScreenshotTask.CaptureListener() {
											@Override
											public void onCaptureStart() {
												setDoingScreenshot(true);
											}

											@Override
											public void onCaptureDone(boolean result) {
												setDoingScreenshot(false);
											}
										};
										screenshotTask = new ScreenshotTask(context, validator, screenshotCallback,
												feedbackButton, getFeedbackBody(), adSize, fullscreenSize,
												isFullscreen());
										// Runs on the shared thread pool so the capture does not
										// wait behind other serial AsyncTasks.
										screenshotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
									}
								} else {
									clearScreenshotTask();
								}
							} catch (Exception ex) {
								clearScreenshotTask();
							}
						}
					};
				}
				screenshotHandler.postDelayed(screenshotRunnable, delay);
			}
		}
	}

	/**
	 * Cancels the queued run and drops the handler, the runnable, the callback and the task
	 * reference, so the next scheduleScreenshot starts fresh.
	 */
	private void clearScreenshotTask() {
		if (screenshotHandler != null) {
			screenshotHandler.removeCallbacks(screenshotRunnable);
			screenshotHandler = null;
			screenshotRunnable = null;
		}
		screenshotCallback = null;
		screenshotTask = null;
	}

	/**
	 * The flag is static, so a capture in any AdView delays captures in all of them; access is
	 * synchronized on the class.
	 */
	private synchronized static void setDoingScreenshot(boolean bool) {
		doingScreenshot = bool;
	}

	private synchronized static boolean getIsDoingScreenshot() {
		return doingScreenshot;
	}

	private static boolean doingScreenshot = false;

	/**
	 * Builds "var vrvenv={...};" for the page. It holds the app name, admin flag, scheme and SDK
	 * version, plus "loc" when the last request has a location and "adview.position" when there is
	 * a request. Accuracy is -1.0 when unknown, and "overridden" is 1 for a cacheable request.
	 * Position is listing first, then inline, then the request's own position, and "unknown" when
	 * empty. A JSON error yields an empty script.
	 */
	private String buildEnvironmentScript() {
		String result = "";

		JSONObject environment = new JSONObject();

		String appName;
		try {
			appName = getContext().getResources().getString(
					getContext().getResources().getIdentifier("app_name", "string", getContext().getPackageName()));
		} catch (Exception e) {
			appName = "unknown";
		}

		try {
			environment.put("appname", appName);
			environment.put("admin", adminMode);
			environment.put("scheme", nullToEmpty(scheme));
			environment.put("alv", VerveAdSDK.sdkVersion());

			Location location = lastRequest != null ? lastRequest.getLocation() : null;
			if (location != null) {
				JSONObject locationJson = new JSONObject();

				locationJson.put("timestamp", location.getTime());
				locationJson.put("acc", location.hasAccuracy() ? location.getAccuracy() : -1.0);
				locationJson.put("lat", location.getLatitude());
				locationJson.put("lon", location.getLongitude());

				locationJson.put("overridden", lastRequest.isCacheable() ? 1 : 0);
				environment.put("loc", locationJson);
			}

			if (lastRequest != null) {
				JSONObject adViewInfoJson = new JSONObject();

				String position = lastRequest.getPosition().getName();
				if (lastRequest.isListing()) {
					position = AdPosition.LISTING.getName();
				} else if (lastRequest.isInline()) {
					position = AdPosition.INLINE.getName();
				}

				adViewInfoJson.put("position", TextUtils.isEmpty(position) ? "unknown" : position);

				environment.put("adview", adViewInfoJson);
			}

			// Locale.ENGLISH keeps the formatting independent of the device locale.
			result = String.format(Locale.ENGLISH, "var vrvenv=%s;", environment.toString());
		} catch (JSONException e) {
		}

		return result;
	}

	@Override
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	/**
	 * Sets the URL exactly as given; a brand parameter is only re-added by a later setAdKeyword.
	 */
	public void setBaseUrl(String base_url) {
		verveAdApi.setBaseAdUrl(base_url);
	}

	@Override
	public void setCustomQuery(String URL) {
		customQuery = URL;
	}

	/**
	 * The keyword is registered as the global partner keyword when none exists, then written into
	 * this view's base URL.
	 */
	public void setAdKeyword(String adKeyword) {
		registerPartnerKeyword(adKeyword);
		setAdKeywordInternal(adKeyword);
	}

	@VisibleForTesting
	void setAdKeywordInternal(String adKeyword) {
		this.adKeyword = adKeyword;

		String baseAdUrl = verveAdApi.getBaseAdUrl();
		baseAdUrl = appendBrandParam(baseAdUrl, adKeyword);

		verveAdApi.setBaseAdUrl(baseAdUrl);

		sampleKeyword = "adsdkexample".equals(adKeyword);
	}

	/**
	 * Only when no partner keyword is set, the keyword is handed to the SDK through a reflected
	 * internal setter with false as its second argument; any failure, including a missing SDK, is
	 * ignored.
	 */
	private void registerPartnerKeyword(String adKeyword) {
		String partnerKeyword = SupportServiceUtils.getPartnerKeyword(getContext());
		if (TextUtils.isEmpty(partnerKeyword)) {
			VerveLog.logWarning("Partner keyword is not set, using partner keyword: " + adKeyword + " from AdView as the global Partner keyword.");

			try {
				VerveAdSDK sdk = VerveAdSDK.instance();
				if (sdk != null) {
					Method method = sdk.getClass().getDeclaredMethod("setPartnerKeywordInternal", String.class, boolean.class);
					method.setAccessible(true);
					method.invoke(sdk, adKeyword, false);
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Returns the content size in dp. Scroll views use their first child and a WebView its content
	 * height. List, grid and recycler views sum only the heights of children currently laid out,
	 * not the whole adapter. A null or unknown container, or an empty scroll view, gives 0x0.
	 */
	private Size getContentSize(ViewGroup scrollTarget) {
		if (scrollTarget == null) {
			return new Size(0, 0);
		}
		if (scrollTarget instanceof ScrollView) {
			ScrollView usv = (ScrollView) scrollTarget;
			if (usv.getChildCount() > 0) {
				View child = usv.getChildAt(0);
				return new Size(AdUtils.pxToDp(getContext(), child.getWidth()), AdUtils.pxToDp(getContext(), child.getHeight()));
			}
		} else if (scrollTarget instanceof WebView) {
			WebView usv = (WebView) scrollTarget;
			return new Size(AdUtils.pxToDp(getContext(), usv.getWidth()), AdUtils.pxToDp(getContext(), usv.getContentHeight()));
		} else if (scrollTarget instanceof HorizontalScrollView) {
			HorizontalScrollView usv = (HorizontalScrollView) scrollTarget;
			if (usv.getChildCount() > 0) {
				View child = usv.getChildAt(0);
				return new Size(AdUtils.pxToDp(getContext(), child.getWidth()), AdUtils.pxToDp(getContext(), child.getHeight()));
			}
		} else if (scrollTarget instanceof ListView) {
			ListView lv = (ListView) scrollTarget;
			return new Size(AdUtils.pxToDp(getContext(), lv.getWidth()), AdUtils.pxToDp(getContext(), sumChildHeights(lv)));
		} else if (scrollTarget instanceof GridView) {
			GridView gv = (GridView) scrollTarget;
			return new Size(AdUtils.pxToDp(getContext(), gv.getWidth()), AdUtils.pxToDp(getContext(), sumChildHeights(gv)));
		} else if (scrollTarget instanceof RecyclerView) {
			RecyclerView rv = (RecyclerView) scrollTarget;
			return new Size(AdUtils.pxToDp(getContext(), rv.getWidth()), AdUtils.pxToDp(getContext(), sumChildHeights(rv)));
		}

		return new Size(0, 0);
	}

	/**
	 * Adds the heights of attached children, skipping null slots; rows that are not laid out
	 * contribute nothing.
	 */
	private int sumChildHeights(ViewGroup viewGroup) {
		int height = 0;
		for (int i = 0, cnt = viewGroup.getChildCount(); i < cnt; i++) {
			View child = viewGroup.getChildAt(i);

			if (child != null) {
				height += child.getHeight();
			}
		}
		return height;
	}

	/**
	 * Does nothing before the JS bridge exists, so the stored value is not updated then either.
	 */
	private void updateVisibleState(boolean newVisibleState) {
		if (adController != null) {
			if (visibleState != newVisibleState) {
				adController.notifyVisibilityChanged(newVisibleState);
				visibleState = newVisibleState;
			}
		}
	}

    /**
     * True only if the last reported state was visible, the view is VISIBLE, some part of it is on
     * screen and the view is not paused.
     */
    public boolean getLastVisibleState() {
        Rect r = new Rect();
        return (visibleState && getVisibility() == View.VISIBLE && getLocalVisibleRect(r) && !paused);
    }

    public boolean getDefaultVisibilityState() {
        return visibleState;
    }

	public void setVerveAdApi(VerveAdApi verveAdApi) {
		this.verveAdApi = verveAdApi;
	}

	void onActivityStart() {
	}

	void onActivityStop() {
	}

	/**
	 * Measures list scrolling by following one reference child. The middle child is captured with
	 * its top and adapter position. On each scroll, if that child is still attached at the same
	 * position, the upward movement of its top is added to the offset, which is reported in dp,
	 * and a new reference is captured. For example, a top moving from 300 to 260 adds 40. If the
	 * child was recycled, the reference is dropped and the next event captures a new one without
	 * adding any distance.
	 */
	public class ListScrollListener implements AbsListView.OnScrollListener {

		private int scrollOffset = 0;
		private int childPosition;
		private int childTop;
		private View childView;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Captures a reference child as soon as the user starts dragging or flinging, if none
			// is held.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
				if (childView == null) {
					captureChild(view);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (childView == null) {
				captureChild(view);
			} else {
				boolean childOnScreen = childView.getParent() == view && view.getPositionForView(childView) == childPosition;
				if (childOnScreen) {
					scrollOffset += (childView.getTop() - childTop) * -1;
					Point contentOrigin = new Point(0, AdUtils.pxToDp(getContext(), scrollOffset));
					dispatchScrollPosition(new Point(AdUtils.pxToDp(getContext(), (int) view.getX()), AdUtils.pxToDp(getContext(), (int) view.getY())), new Size(
							AdUtils.pxToDp(getContext(), view.getWidth()), AdUtils.pxToDp(getContext(), view.getHeight())), getContentSize(view), contentOrigin,
							getAdViewOrigin(), getAdViewSize());
					captureChild(view);
				} else {
					childView = null;
				}
			}
		}

		/**
		 * An empty list captures nothing, so the next event tries again.
		 */
		private void captureChild(AbsListView view) {
			if (view.getChildCount() > 0) {
				childView = pickMiddleChild(view);
				childTop = childView.getTop();
				childPosition = view.getPositionForView(childView);
			}
		}

		/**
		 * Picks index childCount / 2, for example index 2 for both 4 and 5 children.
		 */
		private View pickMiddleChild(AbsListView view) {
			final int upperChildIndex = view.getChildCount() / 2;
			return view.getChildAt(upperChildIndex);
		}
	}

	/**
	 * Reports the scroll offset of a scroll view or web view, which must be a ViewGroup for
	 * getContentSize. In absolute mode, the current scrollX and scrollY are sent. In relative
	 * mode, the change since the previous event is sent, for example scrollY 100 then 160 gives
	 * 60. The target is weakly held and events stop once it is collected.
	 */
	public class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {

        int lastScrollX = 0;
        int lastScrollY = 0;
        boolean relativeScroll = false;
		private final WeakReference<View> viewRef;

		public ScrollChangedListener(View target, boolean relative) {
			this.relativeScroll = relative;
			this.viewRef = new WeakReference<>(target);
			lastScrollX = target.getScrollX();
			lastScrollY = target.getScrollY();
		}

		@Override
		public void onScrollChanged() {
			if (viewRef != null && viewRef.get() != null) {
				View view = viewRef.get();
				if (view != null) {
					int dx = view.getScrollX();
					int dy = view.getScrollY();

					Size contentSize = getContentSize((ViewGroup) view);
					Point contentOrigin;

					if (relativeScroll) {
						dx = dx - lastScrollX;
						dy = dy - lastScrollY;
						lastScrollX = view.getScrollX();
						lastScrollY = view.getScrollY();
						contentOrigin = new Point(AdUtils.pxToDp(getContext(), dx), AdUtils.pxToDp(getContext(), dy));
					} else {
						contentOrigin = new Point(AdUtils.pxToDp(getContext(), dx), AdUtils.pxToDp(getContext(), dy));
					}
					dispatchScrollPosition(new Point(AdUtils.pxToDp(getContext(), (int) view.getX()), AdUtils.pxToDp(getContext(), (int) view.getY())), new Size(
							AdUtils.pxToDp(getContext(), view.getWidth()), AdUtils.pxToDp(getContext(), view.getHeight())), contentSize, contentOrigin,
							getAdViewOrigin(), getAdViewSize());
				}
			}
		}
	}

	/**
	 * Totals the dx and dy deltas and clamps the totals at zero; for example, a total of 30
	 * followed by dy -50 reports 0 rather than -20.
	 */
	private class RecyclerScrollListener extends RecyclerView.OnScrollListener {

		private int totalDx = 0;
		private int totalDy = 0;

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			totalDx += dx;
			totalDy += dy;

			if(totalDx < 0) {
				totalDx = 0;
			}
			if(totalDy < 0) {
				totalDy = 0;
			}

			Point contentOrigin = new Point(AdUtils.pxToDp(getContext(), totalDx), AdUtils.pxToDp(getContext(), totalDy));
			dispatchScrollPosition(new Point(AdUtils.pxToDp(getContext(), (int) recyclerView.getX()), AdUtils.pxToDp(getContext(), (int) recyclerView.getY())), new Size(AdUtils.pxToDp(getContext(), recyclerView.getWidth()),
					AdUtils.pxToDp(getContext(), recyclerView.getHeight())), getContentSize(recyclerView), contentOrigin, getAdViewOrigin(), getAdViewSize());
		}
	}

	/*
	 * Forwards scroll events to several list scroll listeners.
	 */
	private static class ScrollListenerChain implements AbsListView.OnScrollListener {

		/**
		 * Only onScroll is forwarded to the chained listeners; scroll-state changes are not passed
		 * on.
		 */
		private final List<AbsListView.OnScrollListener> listeners = new ArrayList<>();

		public void addListener(AbsListView.OnScrollListener listener) {
			listeners.add(listener);
		}

		public void removeListener(AbsListView.OnScrollListener listener) {
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			for (AbsListView.OnScrollListener listener : listeners) {
				listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	}

    /**
     * Listeners currently attached to scrollTarget; teardownScrollTracking detaches them and
     * setupScrollTracking recreates them for the same target.
     */
    private ListScrollListener listScrollListener;
    private ScrollChangedListener scrollChangedListener;
    private RecyclerScrollListener recyclerScrollListener;

    /**
     * Weakly held so setupScrollTracking can rebuild the chain with the app's own listener after a
     * reset.
     */
    private WeakReference<AbsListView.OnScrollListener> userScrollListener;

    private ScrollListenerChain scrollListenerChain;
    /**
     * The container given to setViewInteraction; kept across resets so tracking can be re-attached
     * for each new ad.
     */
    private WeakReference<View> scrollTarget;
    /**
     * True while a native listener reports scrolling; setScrollableSize forwards manual positions
     * only when it is false.
     */
    private boolean scrollTracking = false;


    public boolean isHardwareAccelerationEnabled() {
		return hardwareAccelerated;
	}

	public void onLeaveApplication() {
		if (leaveAppListener != null) {
       		leaveAppListener.onLeaveApplication();
        }
    }

	public void setOnLeaveAppListener(OnLeaveApplicationListener listener) {
		leaveAppListener = listener;
	}

	public MraidController getMraidBridge() {
		return mraidBridge;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * Also pushes the new listener to registered observers, such as the one created by expand, so
	 * they use it.
	 */
	public void setAdClickedListener(AdClickedListener listener) {
		adClickedListener = listener;
		notifyObservers();
	}

	private boolean showFeedbackButton = false;

	/**
	 * Public requests run with feedback and admin mode off.
	 */
	public void requestAd(AdRequest adRequest) {
		requestAd(adRequest, false, false);
	}

    /**
     * An inline request is dropped silently while paused, as is any request when the SDK is
     * initialized but switched off. If the SDK instance cannot be obtained, the SDK is initialized
     * with the partner keyword or this view's keyword, and the request starts in the
     * initialization callback. With no keyword at all, a warning is logged and the request starts
     * directly.
     */
    private void requestAd(final AdRequest adRequest, final boolean showFeedback, final boolean adminMode) {
		if (paused && !interstitialMode && !splashMode) {
			return;
		}
		Context context = getContext();
		boolean initialized = VerveAdSDK.isInitialized(context);
		if (!VerveAdSDK.isOn(context) && initialized) {
			return;
		}

        boolean autoInitialized = false;
        try {
            VerveAdSDK.instance();
        } catch (Exception ex) {
            String key = SupportServiceUtils.getPartnerKeyword(getContext());
            if (TextUtils.isEmpty(key)) {
                key = adKeyword;
            }

            if (!TextUtils.isEmpty(key)) {
                Log.w("VerveAdSDK", "AdView - performing auto initialization...");
                autoInitialized = true;
                VerveAdSDK.initialize(((Activity) getContext()).getApplication(), key, VerveAdSDK.MODE_ON, new VerveAdSDK.InitializationListener() {
                    @Override
                    public void onInitialized(VerveAdSDK sdk) {
                        startAdRequest(adRequest, showFeedback, adminMode);
                    }
                });
            } else {
                Log.w("VerveAdSDK", "AdView - cannot perform auto initialization, no partner keyword is provided!");
            }
        }

        if (!autoInitialized) {
            startAdRequest(adRequest, showFeedback, adminMode);
        }
    }

    /**
     * Does nothing, apart from a CANCELED callback, while loading is refused. It requires a base
     * URL and cancels the previous request. It then records the new request and copies this view's
     * size, modes and debug flag into it. The custom query is marked enabled only in admin mode
     * with a non-empty query. Finally it loads, and starts the support service if it is not
     * running.
     */
    private void startAdRequest(AdRequest adRequest, boolean showFeedback, boolean adminMode) {
        if (checkCanLoad(adListener)) {
            if (showFeedback && (feedbackButton == null)) {
                addFeedbackButton(getContext());
            }

            if (verveAdApi.getBaseAdUrl() == null)
                throw new IllegalStateException("The base URL needs to be set first");

            cancelAdRequest();

            pendingRequest = adRequest;
            lastRequest = adRequest;

            this.showFeedbackButton = showFeedback;
            this.adminMode = adminMode;

            adRequest.setAdSize(adSize);
            adRequest.setFullscreenSize(fullscreenSize);
            adRequest.setSplash(splashMode);
            adRequest.setInterstitial(interstitialMode);
            adRequest.setListing(listingMode);
            adRequest.setDebug(showFeedback);
            adRequest.setCustomQueryEnabled(this.adminMode && !TextUtils.isEmpty(customQuery));

            adRequest.setCustomQuery(customQuery);

            verveAdApi.loadAd(adRequest, new AdListenerProxy());

            if (!VerveSupportService.isRunning()) {
                SupportServiceUtils.startSupportService(getContext(), this.getClass().getCanonicalName());
            }
        }
    }

    /**
     * Cancels only a request still in flight, and clears the pending reference.
     */
    public void cancelAdRequest() {
        if (pendingRequest != null) {
            verveAdApi.cancelRequest(pendingRequest);
            pendingRequest = null;
        }
    }

    /**
     * Stores the ad even when detached, so onAttachedHandled can show it later; full-screen ads
     * are shown whether or not attached.
     */
    private void showIfAttached(Ad ad) {
        currentAd = ad;
        if (attached || isFullscreen()) {
            releaseExpanded();
            showAd(ad);
        }
    }

    public boolean isAutoHide() {
        return autoHide;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public void setInitialScaleUp(int scale) {
        this.initialScaleUp = scale;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setMraidListener(MRAIDListener listener) {
        this.mraidListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Takes focus on touch down; the event still goes to the normal handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            requestFocus();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns false before the web view exists. Any resize overlay is collapsed first. With a URL,
	 * an observer is registered that gets click-listener updates, and the inline web view is
	 * hidden until onMraidClose. Without one, the current web view itself goes into the expand
	 * request. expandPending makes the pause from the activity switch skip the GONE notice.
	 */
	public boolean expand(String url) {
		if (mraidBridge == null) {
        	return false;
		}

        if (expandedContainer != null) {
            collapseExpanded();
        }

        Context context = getContext();
        UrlOpenListener listener = null;

        if (url != null) {
            listener = new UrlOpenListener(adClickedListener);
            addObserver(listener);
        }

        Intent intent = AdActivity.createIntent(getContext(), ClassNames.receiverClassName, new AdReceiver.ExpandRequest(
        		mraidBridge, adController, url, url == null ? getWebView() : null, listener), true);

        expandPending = true;
        context.startActivity(intent);

		saveBackground();

        if (url != null && webView != null) {
            webView.setVisibility(INVISIBLE);
        }
        return true;
    }

    private boolean expandPending = false;

	    public void onMraidClose() {
		    // Collapses any overlay, restores the saved background, and makes a web view hidden by
		    // expand visible again.
		    releaseExpanded();
		    restoreBackground();

		    if (webView != null && webView.getVisibility() != VISIBLE) {
			    webView.setVisibility(VISIBLE);
		    }
	    }

    /**
     * Returns false when the MRAID state lacks resize properties, a default position, a root rect
     * or a max size, or when the close control would not fit or be visible. The close position is
     * the resize offset plus the default position, in dp; for example, offset 10 and position 20
     * give 30. Unless offscreen is allowed, it is fitted inside the max size. On success the
     * overlay is placed and sized in px, the bridge is told the new size, and visibility polling
     * starts in MRAID mode.
     */
    public boolean resizeWebView() {
		if (mraidBridge == null) {
			return false;
		}

		final ResizeProperties currentResizeProperties = mraidBridge.getResizeProperties();

		final ResizeOffset currentOffset = mraidBridge.getDefaultPosition();
		if (currentResizeProperties == null || currentOffset == null) {
			return false;
		}

		final Rect rootRect = mraidBridge.getRootRect();
		final ResizeArea maxSize = mraidBridge.getMaxSize();
		if (rootRect == null || maxSize == null) {
			return false;
		}

		final WebView targetWebView = getWebView();

		Context context = getContext();

		final CloseControl closeControl = new CloseControl(context, currentResizeProperties.getCustomClosePosition(), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mraidBridge.closeAd();
			}
		}, false);

		// The tag lets a later resize find and replace this close control.
		closeControl.setTag("closeControl");

		// calculate close ad position
		int[] closePos = new int[2];
		closePos[0] = currentResizeProperties.getOffsetX() + currentOffset.getX();
		closePos[1] = currentResizeProperties.getOffsetY() + currentOffset.getY();

		int reqWidth = currentResizeProperties.getWidth();
		int reqHeight = currentResizeProperties.getHeight();

		if (!currentResizeProperties.isOffscreenAllowed()) {
			AdUtils.fitClosePosition(closePos, new ResizeArea(reqWidth, reqHeight), maxSize);
		}

		Point controlRepositioning = closeControl.getCloseOffset(reqWidth, reqHeight);
		// A requested area smaller than the close control cannot show the whole control, so the
		// resize is refused.
		if (reqWidth < closeControl.getControlWidthDP() || reqHeight < closeControl.getControlHeightDP()) {
			//resize failed, too small
			mraidBridge.notifyError("entire close region is not visible", "resize");
			return false;
		}
		if (!AdUtils.isCloseRegionVisible(maxSize.getWidth(), maxSize.getHeight(), closePos[0], closePos[1], controlRepositioning.x,
				controlRepositioning.y, closeControl.getControlWidthDP(), closeControl.getControlHeightDP())) {
			mraidBridge.notifyError("entire close region is not visible", "resize");
			return false;
		}

		// First resize: the web view leaves its current parent for a new overlay in the root view,
		// with its old params saved. The close control is added after the web view so it draws
		// above it. Later resizes only swap the close control.
		if (expandedContainer == null) {
			final ViewGroup rootView = (ViewGroup) getRootView();

			ViewParent parent = targetWebView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(targetWebView);
			}
			savedLayoutParams = targetWebView.getLayoutParams();
			targetWebView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			expandedContainer = new FrameLayout(context);
			expandedContainer.addView(targetWebView);

			rootView.addView(expandedContainer);
			registerFriendlyView(expandedContainer);

			expandedContainer.bringToFront();
			expandedContainer.addView(closeControl);
			registerFriendlyView(closeControl);

			saveBackground();
		} else {
			final View old = expandedContainer.findViewWithTag("closeControl");

			expandedContainer.removeView(old);
			expandedContainer.addView(closeControl);
			registerFriendlyView(closeControl);
		}

		// dp values are converted to px and offset by the root rect. For example, 30dp at density
		// 2 with root left 0 gives a left margin of 60px.
		final int x = AdUtils.dpToPx(context, (float) closePos[0]) + rootRect.left;
		final int y = AdUtils.dpToPx(context, (float) closePos[1]) + rootRect.top;
		final int w = AdUtils.dpToPx(context, (float) reqWidth);
		final int h = AdUtils.dpToPx(context, (float) reqHeight);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.TOP);
		layoutParams.topMargin = y;
		layoutParams.leftMargin = x;

		expandedContainer.setLayoutParams(layoutParams);
		expandedContainer.requestLayout();

		registerFriendlyView(expandedContainer);

		// A close from the creative collapses the overlay, and a custom-close change hides the
		// default close indicator when the creative draws its own.
		closeListener = new MraidController.ViewCallback() {
			@Override
			public void onClose() {
				collapseExpanded();
			}

			@Override
			public void onCustomCloseChanged(boolean v) {
				closeControl.setShowDefaultIndicator(!v);
			}

            @Override
            public Context getViewContext() {
                return null;
            }
        };
        mraidBridge.setViewCallback(closeListener);

        mraidBridge.notifySizeChange(w, h);

		ensureVisibilityLooper(true);

		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (isInEditMode()) {
			final String text = "Ad will appear here";

			Paint p = new Paint();
			p.setColor(Color.BLACK);
			p.setStyle(Paint.Style.FILL);
			p.setAntiAlias(true);

			p.setTextSize(40);
			float x = (getMeasuredWidth() - p.measureText(text)) / 2f;
			float y = getMeasuredHeight() / 2f + (Math.abs(p.descent() + p.ascent()) / 2f);

			canvas.drawText(text, x, y, p);
		}
	}

	@SuppressLint("SetTextI18n")
	private void addDebugLabel(Context context) {
		TextView label = new TextView(context);
		label.setVisibility(GONE);
		label.setTextSize(14);
		label.setText("v.child-view");
		label.setTextColor(ContextCompat.getColor(context, android.R.color.white));
		label.setBackgroundColor(0x60000000);
		label.setGravity(Gravity.CENTER);
		label.setPadding(8, 8, 8, 8);
		addView(label, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(getContext(), 30.0F),
				Gravity.CENTER));
	}

	/**
	 * Only works with automatic lifecycle off; otherwise it just logs a warning.
	 */
	public void pause() {
		if (autoLifecycle) {
			VerveLog.logWarning("The pause call will not have any effect because auto lifecycle handling is enabled.");
		} else {
			pauseAd();
		}
	}

	public void resume() {
		if (autoLifecycle) {
			VerveLog.logWarning("The resume call will not have any effect because auto lifecycle handling is enabled.");
		} else {
			resumeAd();
		}
	}

	/**
	 * Ignored if already paused. It reports invisibility, drops the poll so resume builds a new
	 * one, and sets paused before pausing the web view. A pending request is cancelled only when
	 * the activity is finishing. The page gets GONE unless an expand is pending. Screenshots are
	 * cleared.
	 */
	private void pauseAd() {
		if (paused) {
			VerveLog.logWarning("The AdView is already in pause state.");
			return;
		}

        updateVisibleState(false);
		if (visibilityLooper != null) {
			visibilityLooper.stopRepeat();
			visibilityLooper = null;
		}
		paused = true;

        if (webView != null) {
            webView.pauseWebView();
        }

        if (((Activity) getContext()).isFinishing()) {
            cancelAdRequest();
        }

        if (!expandPending) {
            notifyVisibility(View.GONE);
        }

        clearScreenshotTask();
    }

    /**
     * Ignored unless paused. It reports visibility, clears paused and the expand flag, and
     * refreshes the hardware flag. It then resumes the web view, restarts polling if needed and
     * sends the page the view's actual visibility.
     */
    private void resumeAd() {
        if (!paused) {
            VerveLog.logWarning("The AdView was not paused before calling resume.");
            return;
        }
        updateVisibleState(true);
        paused = false;
        expandPending = false;

        updateHardwareFlag(getContext());

        if (webView != null) {
            webView.resumeIfPaused();
        }

        startVisibilityLooper();
        syncVisibility();
    }

	/**
	 * Acts only with automatic lifecycle on and when AdUtils does not ask to ignore this
	 * activity's lifecycle; onActivityPause follows the same rule.
	 */
	void onActivityResume() {
		if (!AdUtils.shouldIgnoreLifecycle((Activity) getContext())) {
			if (autoLifecycle) {
				resumeAd();
			}
		}
	}

	void onActivityPause() {
		if (!AdUtils.shouldIgnoreLifecycle((Activity) getContext())) {
			if (autoLifecycle) {
				pauseAd();
			}
		}
	}

	@Override
	public void closeExpandedAd() {
        if (isMraidActive()) {
            mraidBridge.closeAd();
        }
    }

	/**
	 * Re-attaches tracking to the target remembered by setViewInteraction after resetAd removed
	 * it. List and grid views get a chain when the app's own listener is still alive. For
	 * RecyclerView, addOnScrollListener is preferred and setOnScrollListener is the fallback, both
	 * detected by reflection.
	 */
	private void setupScrollTracking() {
		checkScrollState();
		if (scrollTarget != null && scrollTarget.get() != null) {
			if (scrollTarget.get() instanceof ScrollView) {
				scrollTracking = true;
				scrollChangedListener = new ScrollChangedListener(scrollTarget.get(), false);
				scrollTarget.get().getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
			} else if (scrollTarget.get() instanceof WebView) {
				scrollTracking = true;
				scrollChangedListener = new ScrollChangedListener(scrollTarget.get(), false);
				scrollTarget.get().getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
			} else if (scrollTarget.get() instanceof HorizontalScrollView) {
				scrollTracking = true;
				scrollChangedListener = new ScrollChangedListener(scrollTarget.get(), false);
				scrollTarget.get().getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
			} else if (scrollTarget.get() instanceof ListView) {
				scrollTracking = true;
				listScrollListener = new ListScrollListener();
				if (userScrollListener != null && userScrollListener.get() != null) {
					scrollListenerChain = new ScrollListenerChain();
					scrollListenerChain.addListener(userScrollListener.get());
					scrollListenerChain.addListener(listScrollListener);
					((ListView) scrollTarget.get()).setOnScrollListener(scrollListenerChain);
				} else {
					((ListView) scrollTarget.get()).setOnScrollListener(listScrollListener);
				}
			} else if (scrollTarget.get() instanceof GridView) {
				scrollTracking = true;
				listScrollListener = new ListScrollListener();
				if (userScrollListener != null && userScrollListener.get() != null) {
					scrollListenerChain = new ScrollListenerChain();
					scrollListenerChain.addListener(userScrollListener.get());
					scrollListenerChain.addListener(listScrollListener);
					((GridView) scrollTarget.get()).setOnScrollListener(scrollListenerChain);
				} else {
					((GridView) scrollTarget.get()).setOnScrollListener(listScrollListener);
				}
			} else if (scrollTarget.get() instanceof RecyclerView) {
				scrollTracking = true;
				recyclerScrollListener = new RecyclerScrollListener();
				if (hasMethod(scrollTarget.get(), "addOnScrollListener", RecyclerView.OnScrollListener.class)) {
					((RecyclerView) scrollTarget.get()).addOnScrollListener(recyclerScrollListener);
				} else if (hasMethod(scrollTarget.get(), "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
					((RecyclerView) scrollTarget.get()).setOnScrollListener(recyclerScrollListener);
				}
			}
		}
	}

	/**
	 * Looks up public methods, including inherited ones; a missing method yields false.
	 */
	private boolean hasMethod(Object target, String methodName, Class<?>... parameterTypes) {
		try {
			Method m = target.getClass().getMethod(methodName, parameterTypes);
			if (m != null) {
				return true;
			} else {
				return false;
			}
		} catch (NoSuchMethodException ex) {
			return false;
		}
	}

	/**
	 * Tells whether targetView is this view or one of its ancestors, and always true for
	 * InlineAdView. Matching is by view id rather than identity, so any ancestor with the same id
	 * as targetView counts.
	 */
	private boolean isDescendantOf(final View targetView) {

		if (this instanceof InlineAdView) return true;

		if (targetView == null) return false;

		View currentView = AdView.this;
		while (currentView != null) {
			if (targetView.getId() == currentView.getId()) {
				return true;
			}

			if (currentView.getParent() instanceof View) {
				currentView = (View) currentView.getParent();
			} else {
				currentView = null;
			}
		}
		return false;
	}

	/**
	 * A null view only resets insideScrollable to false; otherwise the view becomes the scroll
	 * target and reports absolute offsets.
	 */
	public void setViewInteraction(WebView view) {
		checkScrollState();
		insideScrollable = isDescendantOf(view);

        if (view != null) {
            scrollTarget = new WeakReference<View>(view);
            scrollTracking = true;
            scrollChangedListener = new ScrollChangedListener(view, false);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }
    }

    public void setViewInteraction(ScrollView view) {
        checkScrollState();

        insideScrollable = isDescendantOf(view);

        if (view != null) {
            scrollTarget = new WeakReference<View>(view);
            scrollTracking = true;
            scrollChangedListener = new ScrollChangedListener(view, false);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }
    }

    public void setViewInteraction(HorizontalScrollView view) {
        checkScrollState();
        insideScrollable = isDescendantOf(view);

        if (view != null) {
            scrollTarget = new WeakReference<View>(view);
            scrollTracking = true;
            scrollChangedListener = new ScrollChangedListener(view, false);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }
    }

    public void setViewInteraction(ListView view) {
        setViewInteraction(view, null);
    }

    /**
     * An app listener is kept weakly and chained ahead of the tracking listener, so both receive
     * scroll events through the list's single scroll-listener slot.
     */
    public void setViewInteraction(ListView view, AbsListView.OnScrollListener listener) {
        insideScrollable = isDescendantOf(view);
        checkScrollState();
        if (view != null) {
            scrollTarget = new WeakReference<View>(view);
            scrollTracking = true;
            listScrollListener = new ListScrollListener();
            if (listener != null) {
                userScrollListener = new WeakReference<AbsListView.OnScrollListener>(listener);
                scrollListenerChain = new ScrollListenerChain();
                scrollListenerChain.addListener(listener);
                scrollListenerChain.addListener(listScrollListener);
                view.setOnScrollListener(scrollListenerChain);
            } else {
                view.setOnScrollListener(listScrollListener);
            }
        }
    }

    public void setViewInteraction(GridView view) {
        setViewInteraction(view, null);
    }

    public void setViewInteraction(GridView view, AbsListView.OnScrollListener listener) {
        insideScrollable = isDescendantOf(view);
        checkScrollState();
        if (view != null) {
            scrollTarget = new WeakReference<View>(view);
            scrollTracking = true;
            listScrollListener = new ListScrollListener();
            if (listener != null) {
                userScrollListener = new WeakReference<AbsListView.OnScrollListener>(listener);
                scrollListenerChain = new ScrollListenerChain();
                scrollListenerChain.addListener(listener);
                scrollListenerChain.addListener(listScrollListener);
                view.setOnScrollListener(scrollListenerChain);
            } else {
                view.setOnScrollListener(listScrollListener);
            }
        }
    }

	/**
	 * Removes the previous tracking listener from this view before adding a new one, so events are
	 * not reported twice.
	 */
	public void setViewInteraction(RecyclerView view) {
		insideScrollable = isDescendantOf(view);
		checkScrollState();
		if (view != null) {
			scrollTarget = new WeakReference<>(view);
			scrollTracking = true;

			if (recyclerScrollListener != null) {
				view.removeOnScrollListener(recyclerScrollListener);
			}
			recyclerScrollListener = new RecyclerScrollListener();
			if (hasMethod(view, "addOnScrollListener", RecyclerView.OnScrollListener.class)) {
				view.addOnScrollListener(recyclerScrollListener);
			} else if (hasMethod(view, "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
				view.setOnScrollListener(recyclerScrollListener);
			}
		}
	}

	private void checkScrollState() {
		if (scrollTracking) {
		}
	}

    /**
     * Manual reporting for containers without native tracking; ignored while a native listener is
     * attached.
     */
    public void setScrollableSize(Point contentOrigin, Size scrollFrame, Size contentSize, Point scrollContentOffset) {
        if (!scrollTracking) {
            dispatchScrollPosition(contentOrigin, scrollFrame, contentSize, scrollContentOffset, getAdViewOrigin(), getAdViewSize());
        }
	}

	/**
	 * Sends the scroll geometry to the JS bridge, then asks the MRAID controller to re-evaluate
	 * layout.
	 */
	private void dispatchScrollPosition(Point contentOrigin, Size scrollFrame, Size contentSize, Point scrollContentOffset, Point adjustedAdViewOrigin, Size adViewSize) {
		if (adController != null) {
			adController.updateScrollState(contentOrigin, scrollFrame, contentSize, scrollContentOffset, adjustedAdViewOrigin, adViewSize, insideScrollable);
		}

		if (mraidBridge != null) {
			mraidBridge.onLayoutChanged();
		}
	}

    /**
     * Detaches only this view's listeners. With a chain, only the tracking listener is removed, so
     * the app's listener keeps receiving events. scrollTarget is kept so setupScrollTracking can
     * reattach.
     */
    private void teardownScrollTracking() {
        if (scrollTarget != null && scrollTarget.get() != null) {
            if (scrollTarget.get() instanceof WebView) {
                scrollTarget.get().getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                scrollChangedListener = null;
            } else if (scrollTarget.get() instanceof HorizontalScrollView) {
                scrollTarget.get().getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                scrollChangedListener = null;
            } else if (scrollTarget.get() instanceof ScrollView) {
                scrollTarget.get().getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
				scrollChangedListener = null;
			} else if (scrollTarget.get() instanceof ListView) {
				if (scrollListenerChain != null) {
					scrollListenerChain.removeListener(listScrollListener);
                    listScrollListener = null;
                } else {
					((ListView) scrollTarget.get()).setOnScrollListener(null);
					listScrollListener = null;
				}
			} else if (scrollTarget.get() instanceof GridView) {
				if (scrollListenerChain != null) {
					scrollListenerChain.removeListener(listScrollListener);
                    listScrollListener = null;
                } else {
					((GridView) scrollTarget.get()).setOnScrollListener(null);
					listScrollListener = null;
				}
			} else if (scrollTarget.get() instanceof RecyclerView) {
				if (hasMethod(scrollTarget.get(), "removeOnScrollListener", RecyclerView.OnScrollListener.class)) {
					((RecyclerView) scrollTarget.get()).removeOnScrollListener(recyclerScrollListener);
				} else if (hasMethod(scrollTarget.get(), "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
					((RecyclerView) scrollTarget.get()).setOnScrollListener(null);
				}
				recyclerScrollListener = null;
			}
        }
        scrollTracking = false;
    }

	/**
	 * Uses the layout params' width and height converted to dp, and returns null when the ad is
	 * not inside the scrollable.
	 */
	private Size getAdViewSize() {
		return (insideScrollable) ? new Size(AdUtils.pxToDp(getContext(), getLayoutParams().width), AdUtils.pxToDp(getContext(), getLayoutParams().height)) : null;
	}

	/**
	 * Sums getX and getY from this view up to the scroll target. For example, an ad at y 40 inside
	 * a child at y 500 gives 540px before dp conversion. If the target is not an ancestor, the sum
	 * stops at the top of the hierarchy. Returns 0,0 when not tracking.
	 */
	private Point getAdViewOrigin() {

		float adParentX = 0f;
		float adParentY = 0f;

		if (scrollTracking && scrollTarget != null && scrollTarget.get() != null) {

			final View scroller = scrollTarget.get();
			View view = this;
			float x = 0f;
			float y = 0f;
			while (view != scroller) {
				x += view.getX();
				y += view.getY();
				if (view.getParent() instanceof View) {
					view = (View) view.getParent();
					if (view == null) {
						break;
					}
				} else {
					break;
				}
			}

			adParentX = x;
			adParentY = y;
		}

		return new Point(AdUtils.pxToDp(getContext(), (int) adParentX), AdUtils.pxToDp(getContext(), (int) adParentY));
	}

	/**
	 * True while the MRAID state is RESIZED or EXPANDED; false before the web view exists.
	 */
	private boolean isMraidActive() {
		return mraidBridge != null && (mraidBridge.getState().equals(MraidController.ViewState.RESIZED)
				|| mraidBridge.getState().equals(MraidController.ViewState.EXPANDED));
	}

	/**
	 * Has no effect before a web view exists.
	 */
	public void setTouchIgnoreZones(List<ScrollRegion> touchIgnoreZones) {
		if (webView != null) {
			webView.setTouchIgnoreZones(touchIgnoreZones);
		}
	}

	private StylingMetadataParser stylingManager;

	/**
	 * Sets the styling metadata from the layout of the collapsed banner.
	 *
	 * @param unexpanded layout id of the collapsed banner
	 */
	public boolean setStylingMetadata(@LayoutRes int unexpanded) {
		// Inflates with the application context and no parent, so root layout params from the XML
		// are not applied.
		LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return setStylingMetadata(inflater.inflate(unexpanded, null), null);
	}

	/**
	 * Sets the styling metadata from the layouts of the collapsed and expanded banner.
	 *
	 * @param unexpanded layout id of the collapsed banner
	 * @param expanded   layout id of the expanded banner
	 */
	public boolean setStylingMetadata(@LayoutRes int unexpanded, @LayoutRes int expanded) {
		LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return setStylingMetadata(inflater.inflate(unexpanded, null), inflater.inflate(expanded, null));
	}

	/**
	 * Sets the styling metadata from the views of the collapsed and expanded banner.
	 *
	 * @param unexpanded view of the collapsed banner
	 * @param expanded   view of the expanded banner, may be null
	 */
	public boolean setStylingMetadata(@NonNull View unexpanded, @Nullable View expanded) {
		// The view must already have layout params, since their width and height are passed as the
		// banner size.
		return stylingManager.measureViews(unexpanded, expanded, new Point(getLayoutParams().width, getLayoutParams().height));
	}

	/**
	 * This API returns true if a valid styling metadata object is associated with this banner.
	 */
	public boolean isStylingMetadataSet() {
		return stylingManager.hasUnexpandedStyle();
	}

	/**
	 * This API returns a reference to the styling metadata.
	 */
	public JSONObject getStylingMetadata() {
		return stylingManager.buildMetadata();
	}

	/**
	 * This API may be used to specify an AdRequestNewBoundsCallback callback to request new bounds.
	 */
	public void setAdResizeCallback(AdRequestNewBoundsCallback callback) {
		resizeCallback = callback;
	}

	public boolean isAdResizeCallbackSet(){
		return resizeCallback != null;
	}

	/**
	 * Does nothing without a callback. The handler carries the web view's callback id and the
	 * bounds so the answer can be matched to this request.
	 */
	public void invokeAdResizeCallback(ResizeBounds currentResizeBounds, boolean defaultResizeBoundsAvailable, String webviewCallback){
		if (resizeCallback != null){
			CompletionHandler handler = new CompletionHandler(webviewCallback, this, currentResizeBounds, defaultResizeBoundsAvailable);
			resizeCallback.onAdRequestNewBounds(currentResizeBounds, defaultResizeBoundsAvailable, handler );
		}
	}

	/**
	 * On success, the resize is posted to the main thread. The JS bridge is answered at once with
	 * "Not enough space." on failure, so its callback can run before the posted resize.
	 */
	void applyResize(String webViewCallback, final boolean success, @Nullable ResizeBounds existingResizeBounds,
					 final ResizeBounds newResizeBounds, final boolean defaultResizeBounds){

		if (success){
			postOnMainThread(new Runnable() {
				@Override
				public void run() {
					boundsResizer.resize(getContext(), AdView.this, newResizeBounds, defaultResizeBounds);
				}
			});
		}

		if (adController != null){
			String errorMsg = success ? null : "Not enough space.";

			adController.executeResizeCallback(success, errorMsg, existingResizeBounds, webViewCallback);
		}

	}

	/**
	 * Forwarded to the JS bridge; ignored before it exists.
	 */
	public void fitToBounds(@Nullable Size bounds){
		if (adController != null){
			adController.fitToBounds(bounds);
		}
	}


	/**
	 * Posts to the main looper even when already on the main thread, so the runnable always runs
	 * later.
	 */
	private void postOnMainThread(Runnable runnable) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}


	String getActivityName() {
		return activityName;
	}

	/**
	 * Skipped for splash and full-screen views, which keep their own paused state. With automatic
	 * lifecycle on, the view counts as paused unless its activity is the SDK's current one. The
	 * activity name is recorded for unregistering, and the view is registered with the SDK if an
	 * instance exists.
	 */
	private void initLifecycle(Context context) {
		if (isAdViewTypeExcluded()) return;

		if (autoLifecycle) {
			try {
				VerveAdSDK sdk = VerveAdSDK.instance();

				Class activityClass = ((Activity) context).getClass();
				paused = !activityClass.getName().equalsIgnoreCase(sdk.getCurrentActivityName());
			} catch (Exception ignore) {
				// No SDK yet: requestAd initializes it, so the view is not held paused
				paused = false;
			}

			activityName = context.getClass().getName();
			try {
				VerveAdSDK.instance().registerAdView(this);
			} catch (Exception ignore) {
			}
		}
	}

	private boolean isAdViewTypeExcluded() {
		return this instanceof SplashAdView || this instanceof FullScreenAdView;
	}

	public boolean isAutoLifecycleHandling() {
		return autoLifecycle;
	}

	/**
	 * Turning automatic handling off unregisters this view from the SDK; the new value is stored
	 * after the transition is handled.
	 */
	public void setAutoLifecycleHandling(boolean autoLifecycle) {
		if (this.autoLifecycle && !autoLifecycle) {
			unregisterActivity();
		} else if (!this.autoLifecycle && autoLifecycle) {
			initLifecycle(getContext());
		}

		this.autoLifecycle = autoLifecycle;
	}

	/**
	 * Does nothing until initLifecycle has recorded an activity name; SDK failures are ignored.
	 */
	protected void unregisterActivity() {
		String className = getActivityName();
		if (!TextUtils.isEmpty(className)) {
			try {
				VerveAdSDK.instance().unregisterAdView(className);
			} catch (Exception ignore) {
			}
		}
	}

	public boolean isListingMode() {
		return listingMode;
	}

	/**
	 * Listing mode is always off for full-screen views; set it before requesting, since
	 * startAdRequest copies it into the request.
	 */
	public void setListingMode(boolean listingMode) {
		this.listingMode = listingMode && !isFullscreen();
	}
}
