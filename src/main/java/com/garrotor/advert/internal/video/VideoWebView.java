/*
 * WebView subclass for video ads that ties viewability tracking, Moat tracking, fullscreen
 * handling and lifecycle forwarding to a host Activity. It accepts only a VideoWebChromeClient
 * and, outside Moat packages, a VideoWebViewClient. It reads that chrome client's fullscreen flag
 * to decide on pausing and on which context serves the window service. Tracking depends on the IAS
 * and Moat preference flags and on attach/detach state: detach() suspends all tracking calls. Moat
 * starts on a content load before any attach/detach, or on an activity change while attached.
 */
package com.garrotor.advert.internal.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.moat.analytics.mobile.vrv.MoatFactory;
import com.garrotor.advert.internal.AdUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class VideoWebView extends WebView {
    public interface FriendlyViewProvider {
        List<WeakReference<View>> onRequireFriendlyViews();
    }

	private VideoWebChromeClient chromeClient;
	/**
	 * Weak, so a fullscreen activity is not kept alive by this view; starts empty.
	 */
	private WeakReference<Context> fullscreenContext = new WeakReference<>(null);

	/**
	 * True only after pauseWebView, until resumeIfPaused.
	 */
	private boolean paused = false;
	private boolean destroyed = false;
	private LifecycleHandler lifecycle;

    /**
     * Replaced on each initViewability and cleared in destroy; isTracking reports whether it
     * exists.
     */
    private com.d.a.a.a.f.d_2 viewabilityTracker;
    private com.d.a.a.a.f.h partner;
    private FrameLayout overlayLayout;
    private TextView keywordView;
    /**
     * Host activity; replaced by setActivityContext and null after destroy.
     */
    protected Activity activity;

    private FriendlyViewProvider friendlyViewsListener;

    /**
     * Both flags start false; attach() and detach() each set one and clear the other.
     */
    private boolean attached = false;
    private boolean detached = false;
    private boolean sampleKeyword = false;
    private boolean iasEnabled = false;
    private boolean moatEnabled = false;

    /**
     * The web view runs on a wrapped application context. The activity must be assigned before
     * init, because getAppContext reads it.
     */
    public VideoWebView(final Activity activity) {
		super(VideoHelper.wrapContext(activity.getApplicationContext()));
        this.activity = activity;
		init();
		configureSettings();
	}

    public void setAvidListener(final FriendlyViewProvider listener) {
        this.friendlyViewsListener = listener;
    }

    public void startTracking(final Activity activity) {
        if (iasEnabled && !detached && viewabilityTracker != null) {
            viewabilityTracker.a(this, activity);
        }
    }

    public void restartTracking() {
        if (iasEnabled && !detached && viewabilityTracker != null) {
            viewabilityTracker.a(this, activity);
        }
    }

    private void init() {
        Context context = getContext();
        // Hands this web view to the wrapping VideoWebViewContext, when the context is one.
        if (context instanceof VideoWebViewContext) {
            ((VideoWebViewContext) context).attachWebView(this);
        }
        // Must run before anything reads iasEnabled or moatEnabled.
        readViewabilityConfig();
        lifecycle = VideoHelper.createLifecycleHandler(getAppContext(), this);
        if (Build.VERSION.SDK_INT >= 17) {
            // API 17 and later: media may start without a user gesture.
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        partner = new com.d.a.a.a.f.h("3.5.2", false);

        // sampleKeyword is still false here, so this returns at once; the overlay only appears
        // through setIsSampleKeyword(true).
        showSampleKeyword();
    }

    private void readViewabilityConfig() {
        SharedPreferences config = getContext().getSharedPreferences("Configuration.Viewability", Context.MODE_PRIVATE);
        // Both flags default to true when unset; Moat also needs API 15 or later.
        iasEnabled = config.getBoolean("Viewability.IAS", true);
        moatEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && config.getBoolean("Viewability.Moat", true);
    }

    /**
     * Does nothing when IAS is off or the view is detached. Otherwise any old tracker gets b()
     * before a new one comes from c_2.a. Then a(this, activity) runs, and each live friendly view,
     * the overlay and the keyword view go to b(View).
     */
    public void initViewability(final Activity activity) {
        if (iasEnabled && !detached) {
            if (viewabilityTracker != null) {
                viewabilityTracker.b();
            }
            viewabilityTracker = com.d.a.a.a.f.c_2.a(getContext(), partner);
            viewabilityTracker.a(this, activity);

            if (friendlyViewsListener != null) {
                for (WeakReference<View> view : friendlyViewsListener.onRequireFriendlyViews()) {
                    // Cleared weak references are skipped.
                    if (view != null && view.get() != null) {
                        viewabilityTracker.b(view.get());
                    }
                }
            }

            if (overlayLayout != null) {
                viewabilityTracker.b(overlayLayout);
            }

            if (keywordView != null) {
                viewabilityTracker.b(keywordView);
            }
        }
    }

    /**
     * Builds a new factory and tracker on each call; skipped when Moat is off or the view is
     * detached.
     */
    public void startMoatTracking(final Activity activity) {
        if (moatEnabled && !detached) {
            MoatFactory factory = MoatFactory.create(activity);
            factory.createWebAdTracker(this).track();
        }
    }

	/**
	 * Tracking is refreshed for the new activity. Moat starts only once attach() or detach() has
	 * been called, and startMoatTracking returns when detached, so in effect only while attached.
	 */
	public void setActivityContext(final Activity activity) {
	    this.activity = activity;
        refreshTracking();
        if (attached || detached) {
            startMoatTracking(activity);
        }
    }

    public void attach() {
        attached = true;
        detached = false;
    }

    public void detach() {
        detached = true;
        attached = false;
    }

    /**
     * Passing false only clears the flag; an overlay already shown stays.
     */
    public void setIsSampleKeyword(boolean isSample) {
        this.sampleKeyword = isSample;
        if (sampleKeyword) {
            showSampleKeyword();
        }
    }

    /**
     * Ignored until a tracker exists, and while IAS is off or the view is detached.
     */
    public void registerFriendlyView(View view) {
        if (iasEnabled && !detached && viewabilityTracker != null) {
            viewabilityTracker.b(view);
        }
    }

    public boolean isTracking() {
        return viewabilityTracker != null;
    }

    public Context getActivityContext() {
        return activity;
    }

    public Context getOriginalContext() {
        return activity;
    }

    /**
     * Needs a non-null activity, so this cannot be used after destroy().
     */
    public Context getAppContext() {
		return activity.getApplicationContext();
	}
	
	public void setFullscreenActivityContext(Context context) {
		fullscreenContext = new WeakReference<>(context);
	}

	public void stopLifecycle() {
	    lifecycle.stop();
	}

    public void onActivityDestroyed() {
        // needToDestroy is false here, and pause is true when the activity is finishing.
        handleLifecycle(false, activity.isFinishing(), activity.getChangingConfigurations());
    }

	public void handleLifecycle(final boolean pause, final int changingConfigurations) {
	    handleLifecycle(false, pause, changingConfigurations);
    }

    public void handleLifecycle(final boolean needToDestroy, final boolean pause, final int changingConfigurations) {
        lifecycle.handle(needToDestroy, pause, changingConfigurations);
    }

	public void resumeLifecycle() {
        lifecycle.resume();
    }

	/**
	 * "audio" comes from the application context whenever an activity is set. "window" comes from
	 * the fullscreen activity only while the chrome client is fullscreen and that activity is
	 * still reachable. Any other name, or either case failing, returns null.
	 */
	public Object getSystemServiceByName(String name) {
		if(name.equals("audio") && activity != null)
			return activity.getApplicationContext().getSystemService(name);
		if(chromeClient != null && chromeClient.isFullscreen()) {
			Context fullscreenCtx = fullscreenContext.get();
			if(fullscreenCtx  != null && name.equals("window"))
				return fullscreenCtx.getSystemService(name);
		}
		return null;
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
        // MOAT
		if( !client.getClass().getPackage().getName().contains("moat") ) {
			if(!(client instanceof VideoWebViewClient ))
				throw new IllegalStateException("client is not instance of VideoWebViewClient");
		}
		if (client instanceof VideoWebViewClient) {
			// The hook runs before super, so subclasses see the client before WebView starts using
			// it.
			onClientAttached(client);
		}
		super.setWebViewClient(client);
	}

    protected void onClientAttached(final WebViewClient client) {
    }
	
	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// The reference is kept for fullscreen checks; any other client type is rejected.
		if (!(client instanceof VideoWebChromeClient))
			throw new IllegalStateException("client is not instance of VideoWebChromeClient");
		this.chromeClient = (VideoWebChromeClient) client;
		super.setWebChromeClient(client);
	}

    public void resumeIfPaused() {
        // Only undoes pauses made through pauseWebView.
        if (paused) {
            onResume();
            paused = false;
        }
    }

    public void pauseUnlessFullscreen() {
        // Fullscreen video keeps playing; with no chrome client set, the view is paused.
        if (chromeClient == null || !chromeClient.isFullscreen()) {
            pauseWebView();
        }
    }

    public void pauseWebView() {
        onPause();
        paused = true;
    }

    @Override
    public void destroy() {
        // The tracker and chrome client are released before super.destroy(), and the activity is
        // cleared last.
        if(viewabilityTracker != null) {
            viewabilityTracker.b();
            viewabilityTracker = null;
        }

        if (chromeClient != null) {
            chromeClient.release();
            chromeClient = null;
        }

        super.destroy();
        destroyed = true;
        activity = null;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @SuppressLint("NewApi")
	private void configureSettings() {
        if (Build.VERSION.SDK_INT >= 21) {
            // A process-wide setting, not limited to this view.
            WebView.enableSlowWholeDocumentDraw();

            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl) {
        // Moat starts on loads only while neither attach() nor detach() has been called.
        if (!attached && ! detached) {
            startMoatTracking(activity);
        }

        // IAS tracking is refreshed before the content starts loading.
        refreshTracking();

        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }

    private void refreshTracking() {
        // Reuses the tracker if there is one, otherwise builds one through initViewability.
        if (iasEnabled && !detached) {
            if (viewabilityTracker != null) {
                viewabilityTracker.a(this, activity);
            } else {
                initViewability(activity);
            }
        }
    }

    private void showSampleKeyword() {
        if (!sampleKeyword) {
            return;
        }

        // Built once: a transparent full-size frame with a red stroke 2 dp wide and a centered
        // label. Later calls only make it visible again.
        if (overlayLayout == null) {
            GradientDrawable fillDrawable = new GradientDrawable();
            fillDrawable.setColor(Color.TRANSPARENT);
            fillDrawable.setCornerRadius(0.0f);
            final int stroke = AdUtils.dpToPx(getContext(), 2.0f);
            fillDrawable.setStroke(stroke, Color.RED);

            overlayLayout = new FrameLayout(getContext());
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            frameLayoutParams.gravity = Gravity.CENTER;
            overlayLayout.setLayoutParams(frameLayoutParams);
            // setBackground needs API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                overlayLayout.setBackground(fillDrawable);
            } else {
                overlayLayout.setBackgroundDrawable(fillDrawable);
            }

            keywordView = new TextView(getContext());
            frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameLayoutParams.gravity = Gravity.CENTER;
            keywordView.setLayoutParams(frameLayoutParams);
            keywordView.setText("TEST KEYWORD");
            keywordView.setTextColor(Color.RED);
            overlayLayout.addView(keywordView);

            frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            frameLayoutParams.gravity = Gravity.TOP;
            // Added as a child of this web view so that it covers the whole view.
            addView(overlayLayout, frameLayoutParams);

            registerFriendlyView(overlayLayout);

            invalidate();
        } else {
            overlayLayout.setVisibility(VISIBLE);
        }

        // Both views are passed on, which only takes effect once a tracker exists.
        registerFriendlyView(overlayLayout);
        registerFriendlyView(keywordView);
    }
}
