/*
 * Shows story HTML in a WebView and places a native inline ad inside it. loadDataWithBaseURL first
 * splices an HTML fragment from assets into the content at a point chosen by InsertionPointFinder,
 * adds a position script and an onLoad hook, and registers a JsBridge as a JavaScript interface.
 * When page progress reaches 100, the ad container is inflated and added to this view's parent.
 * From then on the bridge drives it: position reports move the container, load and resize events
 * pass between bridge and ad, and bridge requests trigger new AdRequests. destroy releases the
 * bridge and detaches the container.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.MraidJsBridge;

import java.lang.ref.WeakReference;

class InlineAdWebView extends WebView {

	private static final Category defaultCategory = Category.HOME_PAGE;

	/**
	 * Set whenever page progress reaches 100 and never reset to false.
	 */
	private boolean loaded = false;

	private AdClickedListener adClickedListener;
	private AdListener adListener;

	private InlineAdView inlineAdView;
	private JsBridge jsBridge;
	/**
	 * Held weakly so this view does not keep the VerveWebView alive; createInlineAd skips the
	 * interaction hookup if it has been collected.
	 */
	private WeakReference<VerveWebView> verveWebViewRef;
	/**
	 * Called once, right after the inline ad is first created.
	 */
	private LoadedListener internalListener;

	private FrameLayout adContainer;

	private SizeListener sizeListener;

	/**
	 * Passed unchanged to InsertionPointFinder.findInsertionIndex during loading, so a change only
	 * affects the next load.
	 */
	private int insertPosition = 50;
	/**
	 * Applied only when the inline ad is created, so a later setKeyword does not reach an ad that
	 * already exists.
	 */
	private String keyword = "adsdkexample";
	private boolean limitTracking = false;
	private Category category = defaultCategory;
	/**
	 * centerAd and visibleOnly are read only when the bridge is built inside loadDataWithBaseURL,
	 * so they must be set before loading.
	 */
	private boolean centerAd = false;
	private boolean visibleOnly = false;

	public InlineAdWebView(Context context) {
		super(context);

		initSettings();
	}

	public void setAdClickedListener(AdClickedListener adClickedListener) {
		this.adClickedListener = adClickedListener;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setInsertPosition(int insertPosition) {
		this.insertPosition = insertPosition;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setLimitTracking(boolean limitTracking) {
		this.limitTracking = limitTracking;
	}

	public void setCenterAd(boolean centerAd) {
		this.centerAd = centerAd;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setVisibleOnly(boolean visibleOnly) {
		this.visibleOnly = visibleOnly;
	}

	public InlineAdView getInlineAdView() {
		return inlineAdView;
	}

	public FrameLayout getAdContainer() {
		return adContainer;
	}

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimetype, String encode, String historyUrl) {
		// Injection runs before the chrome client is set and before the real load, so the bridge
		// is registered (when the fragment asset was found) before the page and its progress
		// reports arrive.
		data = injectAdMarkup(data);

		//add chrome client to see we finished loading and track progress
		setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// Progress can report 100 more than once; the null check on inlineAdView limits ad
				// creation and the internal listener call to the first time.
				if (newProgress >= 100) {
					loaded = true;

					if (inlineAdView == null) {
						createInlineAd();
						if (internalListener != null) {
							internalListener.onVerveWebViewInternalLoaded();
						}
					}
				}
			}
		});

		super.loadDataWithBaseURL(baseUrl, data, mimetype, encode, historyUrl);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings() {
		// JavaScript must be on for the injected position script, the onLoad hook and the bridge
		// interface to run.
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLoadWithOverviewMode(false);
	}

	@SuppressLint("AddJavascriptInterface")
	private void createBridge(boolean centerAd) {
		jsBridge = new JsBridge(this, centerAd, visibleOnly);
		// Page script reaches the bridge under this name, and releaseBridge removes it under the
		// same name.
		this.addJavascriptInterface(new MraidJsBridge(jsBridge), "MiddleAdAndroidBridge");

		// The bridge also receives this view's size changes through onSizeChanged.
		sizeListener = jsBridge;
	}

	private void createInlineAd() {
		// Inflated with a null root, so its layout params come from the RelativeLayout params set
		// below.
		adContainer = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.rectangle_adview_inline, null);
		inlineAdView = (InlineAdView) adContainer.findViewById(R.id.adview_rectangle);
		inlineAdView.setAdKeyword(keyword);

		inlineAdView.setVisibility(View.INVISIBLE);
		inlineAdView.setOnInlineAdLoadedListener(new InlineAdView.OnInlineAdLoadedListener() {
			@Override
			public void onInlineAdLoaded() {
				jsBridge.notifyInlineAdLoaded();
			}
		});

		inlineAdView.setAdResizeCallback(jsBridge);
		inlineAdView.setListeners(adClickedListener, adListener);
		if (verveWebViewRef != null && verveWebViewRef.get() != null) {
			inlineAdView.setViewInteraction(verveWebViewRef.get());
		}

		//Moves the ad container to the position reported by the bridge
		jsBridge.setPositionListener(new JsBridge.PositionListener() {
			@Override
			public void onPositionChanged(final int posX, final int posY, final boolean shouldAnimate) {
				// Posting to the container queues the move on its UI thread, whatever thread the
				// bridge reports from; animate() glides to the point while the else branch jumps
				// there.
				adContainer.post(new Runnable() {
					@Override
					public void run() {
						if (shouldAnimate) {
							adContainer.animate()
								.x(posX)
								.y(posY);
						} else {
							adContainer.setX(posX);
							adContainer.setY(posY);
						}
					}
				});
			}
		});

		//Layout the ad aligned to the parent's left edge
		RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The parent must be a RelativeLayout by the time progress reaches 100, or the cast below
		// fails; the container becomes a sibling of this view, not a child.
		bannerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		((RelativeLayout)this.getParent()).addView(adContainer, bannerParams);

		// Lets the page ask for a fresh ad later; each call builds a new AdRequest from the
		// current settings.
		jsBridge.setAdRequestListener(new JsBridge.AdRequestListener() {
			@Override
			public void onAdRequested() {
				requestAd();
			}
		});

		// The first request goes out only after all listeners above are wired.
		requestAd();
	}

	/**
	 * Category and tracking are read at each call, so changes apply to the next request; every
	 * request is marked inline and carries no keyword.
	 */
	private void requestAd() {
		AdRequest request = new AdRequest();
		request.setCategory(category);
		request.setLimitUserTrackingEnabled(limitTracking);
		request.setInline(true);

		inlineAdView.requestAd(request);
	}

	private String injectAdMarkup(String data) {
		// The fragment is read from assets on each load; the head, body and bridge changes below
		// only happen when it is non-empty.
		String injectedStr = AdUtils.readAsset(getContext(), "v2_story_inline_fragment_internal.html");
		if (!TextUtils.isEmpty(injectedStr)) {
			if (!TextUtils.isEmpty(data)) {
				// On phones held in portrait, the fragment's div style value is swapped for auto
				// left and right margins, which center a block horizontally.
				if (!AdUtils.isTablet(getContext()) && !AdUtils.isLandscape(getContext())) {
					injectedStr = injectedStr.replaceFirst("(<div.*style\\s*=\\s*)['\"].*['\"]", "$1" + "\"margin-left: auto; margin-right: auto;\"");
				}
			}
		}

		InsertionPointFinder finder = new InsertionPointFinder(data);
		// A result of -1 means no insertion point, so the content keeps no fragment, yet the
		// script and hook below are still added when the fragment exists.
		int index = finder.findInsertionIndex(insertPosition);

		if (index != -1) {
			StringBuilder dataSb = new StringBuilder(data);
			// Inserting at the index keeps the original content on both sides; a null fragment
			// inserts nothing.
			dataSb.insert(index, injectedStr != null ? injectedStr : "");

			data = dataSb.toString();
		}

		if (!TextUtils.isEmpty(injectedStr)) {
			// Only the exact tags <head> and <body> match, and every occurrence is replaced; a
			// body tag with attributes stays as it is. With the format below the body tag becomes
			// <body onLoad="bodyOnLoad(true)">.
			data = data.replace("<head>", "<head>\n" + "<script type=\"text/javascript\" src=\"file:///android_asset/v2_detect_ad_pos_script_internal.js\"></script>");
			data = data.replace("<body>", String.format("<body onLoad=\"bodyOnLoad(%s)\">", true));

			// The bridge exists only when the fragment was injected, and createInlineAd uses it.
			createBridge(centerAd);
		}

		return data;
	}


	/**
	 * Has an effect only once the inline ad exists, that is after the first full progress; earlier
	 * calls do nothing.
	 */
	public void attachScrollListener(VerveWebView webView) {
		if (inlineAdView != null) {
			webView.setScrollListener(jsBridge);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Null before a bridge is built and after it is released, in which case only the WebView
		// handles the size change.
		if (sizeListener != null) {
			sizeListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	public void destroy() {
		// The bridge is released and its interface removed before the WebView is destroyed; if an
		// ad was created, its container is then taken out of the parent it was added to.
		releaseBridge();
		if (inlineAdView != null) {
			ViewGroup vp = (ViewGroup) adContainer.getParent();
			vp.removeView(adContainer);
		}

		super.destroy();
	}

	private void releaseBridge() {
		if (jsBridge != null) {
			jsBridge.release();

			// The same name createBridge registered; sizeListener is cleared too because it points
			// to the same bridge.
			this.removeJavascriptInterface("MiddleAdAndroidBridge");

			sizeListener = null;
			jsBridge = null;
		}
	}

	public int getInsertPosition() {
		return insertPosition;
	}

	public String getKeyword() {
		return keyword;
	}

	public boolean isLimitTracking() {
		return limitTracking;
	}

	public Category getCategory() {
		return category;
	}

	public boolean isCenterAd() {
		return centerAd;
	}

	public boolean isVisibleOnly() {
		return visibleOnly;
	}

	public interface SizeListener {
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	void setVerveWebView(VerveWebView verveWebView) {
		verveWebViewRef = new WeakReference<VerveWebView>(verveWebView);
	}

	interface LoadedListener {
		public void onVerveWebViewInternalLoaded();
	}

	public void setInternalListener(LoadedListener listener) {
		this.internalListener = listener;
	}
}
