package com.garrotor.droid.lockerroom.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.MiddleMediationAdView;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.detailshandling.MiddleAdDetailsHandler;

import si.garratia.inuit.android.ui.webvideo.VideoWebView;

public class DetailsWebView extends VideoWebView {
	private boolean webItemWithAd;
	private boolean webItem;

	private DetailsWebViewSizeChangedForJS sizeChangeListener;

    private static final String JS_INTERFACE_NAME = "MiddleAdAndroidBridge";
    private MiddleAdDetailsHandler middleAdHandler;

    private FrameLayout middleAdContainer;
    private MiddleMediationAdView middleMraidAd;

	public DetailsWebView(Activity activity) {
		super(activity);
		VerveUtils.handleLollipopWebViewChanges(this);
	}

	/**
	 * Creates a new instance of a web view for the Details screen.
	 * 
	 * This is needed even if unused so that the web view can be inflated.
	 * 
	 * @param context
	 *            The parent context.
	 * @param attrs
	 *            The attribute set.
	 */
	public DetailsWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		VerveUtils.handleLollipopWebViewChanges(this);
	}

	/**
	 * Creates a new instance of a web view for the Details screen.
	 * 
	 * This is needed even if unused so that the web view can be inflated.
	 * 
	 * @param context
	 *            The parent context.
	 * @param attrs
	 *            The attribute set.
	 * @param defStyle
	 *            The view's style.
	 */
	public DetailsWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		VerveUtils.handleLollipopWebViewChanges(this);
	}

	public void setSizeChangeListenerForJS(
			DetailsWebViewSizeChangedForJS listener) {
		sizeChangeListener = listener;
	}

	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
		super.onScrollChanged(left, top, oldLeft, oldTop);
	}

	@Override
	public void destroy() {
        // The middle-ad bridge and its callbacks are detached before the web view itself is
        // destroyed. super.destroy runs last.
        removeMiddleAdHandler();

        // middleAdContainer is set together with middleMraidAd, so a non-null ad implies the
        // container. The container must still have a parent here.
        if(middleMraidAd != null) {
            ((ViewGroup) middleAdContainer.getParent()).removeView(middleAdContainer);
            middleMraidAd.onDestroy();
        }

		super.destroy();
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {

		super.onSizeChanged(w, h, ow, oh);
		// Forwarded after super. initMiddleAdHandler makes the handler this listener.
		if (sizeChangeListener != null) {
			sizeChangeListener.onDetailsWebViewSizeChanged(w, h, ow, oh);
		}

	}

	public interface DetailsWebViewSizeChangedForJS {
		void onDetailsWebViewSizeChanged(int w, int h, int ow, int oh);
	}

	public boolean isWebItemWithAd() {
		return webItemWithAd;
	}

	public void setWebItemWithAd(boolean webItemWithAd) {
		this.webItemWithAd = webItemWithAd;
	}

	public boolean isWebItem() {
		return webItem;
	}

	public void setIsWebItem(boolean WebItem) {
		this.webItem = WebItem;
	}

    /**
	 * Creates the middle ad handler and registers it as a JavaScript interface
	 * and as the size change listener of this web view.
	 */
    @SuppressLint("AddJavascriptInterface")
    public void initMiddleAdHandler(int webViewOffset, int scrollViewOffset) {
	    // The handler is exposed to page scripts as MiddleAdAndroidBridge and also receives size
	    // changes.
	    middleAdHandler = new MiddleAdDetailsHandler(this, webViewOffset, scrollViewOffset);

        addJavascriptInterface(middleAdHandler, JS_INTERFACE_NAME);
        setSizeChangeListenerForJS(middleAdHandler);
	}

    public void setAdditionalHeaderAboveOffset(int headerAboveOffset) {
        // Ignored until initMiddleAdHandler has run.
        if(middleAdHandler != null) {
            middleAdHandler.setAdditionalHeaderAboveOffset(headerAboveOffset);
        }
    }

    public void setMiddleAdHandlerScrollListener(DetailsScrollView scrollView) {
        if(middleAdHandler != null) {
            // Ignored until initMiddleAdHandler has run.
            scrollView.setScrollListener(middleAdHandler);
        }
    }

    /**
     * Clears the middle ad handler's callbacks and removes its Javascript interface.
     */
    private void removeMiddleAdHandler() {
        if(middleAdHandler != null) {
            middleAdHandler.clearCallbacks();

            removeJavascriptInterface(JS_INTERFACE_NAME);
            // The size listener is cleared too, even if it was set independently through
            // setSizeChangeListenerForJS.
            sizeChangeListener = null;

            middleAdHandler = null;
        }
    }

    public MiddleAdDetailsHandler getMiddleAdHandler() {
        return middleAdHandler;
    }

    public MiddleMediationAdView getMiddleMraidAd() {
        return middleMraidAd;
    }

    public void addMiddleMraidAd(Context context, final ViewGroup addToView,
                                 MiddleAdDetailsHandler.RefreshMiddleMraidAdCallback refreshMiddleMraidAdCallback) {
        // Built only once per view; later calls are ignored. Requires initMiddleAdHandler first,
        // because middleAdHandler is used here without a null check.
        if(middleAdContainer == null) {
            middleAdContainer = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.rectangle_mediation_adview_middle,
                    null);
            middleMraidAd = (MiddleMediationAdView) middleAdContainer.findViewById(R.id.adview_rectangle);

            // set the visibility to invisible
            middleMraidAd.setVisibility(INVISIBLE);

            // add position listener on the ad handler
            middleAdHandler.setPositionChangeListener(new MiddleAdDetailsHandler.WebObjectPosChangedCallback() {
                @Override
                public void onWebObjectPositionChanged(final int x, final int y, final boolean animate) {
                    // Position updates are posted to the container's queue, so they are applied on
                    // the UI thread whichever thread reports them.
                    middleAdContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (animate) {
                                middleAdContainer.animate().x(x).y(y);
                            } else {
                                middleAdContainer.setX(x);
                                middleAdContainer.setY(y);
                            }
                        }
                    });
                }
            });

            // A fixed 300 by 250 dip ad slot pinned to the top-left of addToView. The position
            // callback then moves it with setX and setY.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(VerveUtils.pixFromDip(300, context), VerveUtils.pixFromDip(250, context));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            addToView.addView(middleAdContainer, params);

            middleAdHandler.setRefreshMiddleMraidAdListener(refreshMiddleMraidAdCallback);
        }
    }

    public void shouldRefreshMiddleAd() {
        // A refresh is only flagged when both the ad and its handler exist.
        if(middleMraidAd != null && middleAdHandler != null)
            middleAdHandler.setShouldRefreshMiddleAd();
    }
}
