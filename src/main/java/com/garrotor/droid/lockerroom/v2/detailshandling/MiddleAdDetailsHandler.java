package com.garrotor.droid.lockerroom.v2.detailshandling;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.DetailsScrollView;
import com.garrotor.droid.lockerroom.common.DetailsWebView;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the position and visibility of the middle ad placeholder inside a details web view
 */
public class MiddleAdDetailsHandler implements DetailsScrollView.OnDetailsScrollViewListener, DetailsWebView.DetailsWebViewSizeChangedForJS, JSWebInterface {
    /**
     * Callback for when the visibility of the "web" object (the graphic in it's webview) changes
     */
    public interface WebObjectVisibilityChangeCallback {
        /**
         * Called when the visibility of the "web" object changes
         *
         * @param visibility   1 if the object is visible, 0 otherwise
         * @param forPageIndex the page index for which this notification applies
         */
        void onWebObjectVisibilityChanged(int visibility, int forPageIndex);
    }

    /**
     * Callback for position changes of the "web" object (the graphic in it's webview)
     */
    public interface WebObjectPosChangedCallback {
        /**
         * Called when the "web" object should be moved to the specific location
         *
         * @param left    Left (margin left) "web" object position, in pixels
         * @param top     Top (margin top) "web" object position, in pixels
         * @param animate a hint if the repositioning should be animated or not
         */
        void onWebObjectPositionChanged(int left, int top, boolean animate);
    }

    /**
     * Callback for refreshing the middle MRAID ad
     */
    public interface RefreshMiddleMraidAdCallback {
        /**
         * pageIndex is the pagePosition given to setWebObjectVisibilityListener.
         */
        void refreshMiddleMraidAd(int pageIndex);
    }

    // the web view which is loading the document
    private DetailsWebView webView;
    // the offset from the top of the container (scroll view) to the container (web view)
    private int webViewOffset;
    // the offset from the top of the screen to the scroll view
    private int scrollViewOffset;
    // the visible height (screen height inside the scroll view, essentially)
    private int visibleHeight;
    // the current scroll within the scroll view
    private int scrollY;
    // the last reported visibility of the web object (1 visible, 0 not visible, -1 unknown)
    private int visibilityState = -1;
    // the callback to receive visibility change events
    private WebObjectVisibilityChangeCallback callback;
    // the system's screen density
    private float density;
    // the rect of the middle ad image (relative, not scrollable)
    private Rect imageRect;
    // check if image height is known
    private boolean hasImageHeight = false;
    /**
     * Receives the object's position on every visibility update and on updateCoordinates.
     */
    private WebObjectPosChangedCallback positionCallback;
    // check if the video is playing in the "web" object
    private boolean videoPlaying;
    // the height of the Indicator view, taken into account while the video is playing
    private int indicatorHeight;
    // page index in ViewPager
    private int pagePosition;
    // used to check if the ad should be refreshed once it becomes visible
    private boolean shouldRefresh = true;
    // is ad visible
    private boolean wasShown;
    // used as callback for refreshing ad
    private RefreshMiddleMraidAdCallback refreshCallback;
    // used to check if additional header offset has been applied yet
    private boolean additionalOffsetApplied;

    /**
     * While false, ad refreshes are not sent, though a pending refresh is still used up in
     * notifyVisibility.
     */
    private boolean isScrollable = true;

    /**
     * Both offsets must be positive, or updateVisibility never reports anything.
     */
    public MiddleAdDetailsHandler(DetailsWebView webView, int webViewOffset, int scrollViewOffset) {
        this.webView = webView;
        this.webViewOffset = webViewOffset;
        this.scrollViewOffset = scrollViewOffset;
        // Converts the CSS pixel rect sent by the page into device pixels. At density 2.0, a top
        // of 100 becomes 200.
        density = webView.getContext().getResources().getDisplayMetrics().density;
        indicatorHeight = webView.getContext().getResources().getDimensionPixelSize(R.dimen.details_media_items_indicator_height);
    }

    /**
     * Send to the positionCallback listener the latest position of this web object.
     * See {@link MiddleAdDetailsHandler.WebObjectPosChangedCallback}
     */
    public void updateCoordinates() {
        // Top is the image top moved into scroll view coordinates. With webViewOffset 300,
        // scrollViewOffset 80 and image top 200, it is 420, or 380 while a video plays with a 40px
        // indicator.
        if (imageRect != null && positionCallback != null) {
            positionCallback.onWebObjectPositionChanged(
                imageRect.left,
                (webViewOffset - scrollViewOffset + imageRect.top) - (videoPlaying ? indicatorHeight : 0),
                false);
        }
    }

    /**
     * Let the handler know that size of the webView changed and request the image offset again
     *
     * @param w    the new width
     * @param h    the new height
     * @param oldw the width before this change
     * @param oldh the height before this change
     */
    @Override
    public void onDetailsWebViewSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero size means layout is not finished, so asking the page for the offset would give
        // nothing useful.
        if (w > 0 && h > 0) {
            requestInlineFragmentOffset();
        }
    }

    /**
     * Callback from the details web view javascript with the image rect in JSON
     */
    @Override
    @JavascriptInterface
    public void onImageSizeKnown(final String imgRectInJson) {
        // JavaScript interface methods run on a WebView background thread. The state changes and
        // listener calls are posted to the main looper instead.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject rect = new JSONObject(imgRectInJson);
                    // getInt truncates fractional values, so 10.7 becomes 10 before scaling.
                    float top = rect.getInt("top");
                    float bottom = rect.getInt("bottom");
                    float left = rect.getInt("left");
                    float right = rect.getInt("right");

                    // Only a positive height counts. Until then, each scroll asks the page again.
                    hasImageHeight = (bottom - top) > 0;
                    imageRect = new Rect((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
                    updateVisibility();
                } catch (JSONException e) {
                    // On malformed JSON, imageRect and hasImageHeight keep their previous values.
                    VerveApplication.getInstance().getEventLogger().logErrorContent("MiddleAdDetailsHandler-onImageSizeKnown", e.getMessage());
                }
            }
        });
    }

    /**
     * Only the vertical offset t is used.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        scrollY = t;
        // Without a known image height, visibility cannot be computed, so the offset is requested
        // again.
        if (!hasImageHeight) {
            requestInlineFragmentOffset();
        } else {
            updateVisibility();
        }
    }

    private void requestInlineFragmentOffset() {
        if(webView != null && !webView.isDestroyed()) {
            // Skipped once the web view is destroyed. No result comes back through this call.
            webView.loadUrl("javascript: getInlineFragmentOffset();");
        }
    }

    /**
     * @param scrollView the {@link DetailsScrollView} that calls this method
     * @param w          the new width
     * @param h          the new height
     * @param oldw       the width before this change
     * @param oldh       the height before this change
     */
    @Override
    public void onScrollViewSizeChanged(DetailsScrollView scrollView, int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            Rect scrollViewRect = new Rect();
            scrollView.getLocalVisibleRect(scrollViewRect);
            // If the visible rect has no height, its top is used as the visible height.
            visibleHeight = (scrollViewRect.bottom - scrollViewRect.top) > 0
                ? (scrollViewRect.bottom - scrollViewRect.top)
                : scrollViewRect.top;
            updateVisibility();
        }
    }

    private void updateVisibility() {
        // Zero or negative offsets and heights are treated as not yet known, so nothing is
        // reported until all of them are set.
        if (imageRect == null || scrollViewOffset <= 0 || webViewOffset <= 0 || visibleHeight <= 0) {
            return;
        }
        // the scroll position translated into the web view content coordinates
        int positionInScroll = (scrollY + scrollViewOffset - webViewOffset) + (videoPlaying ? indicatorHeight : 0);
        // The object counts as visible once scrolled within one screen of its top and before
        // passing its bottom. With top 1000, bottom 1300 and visibleHeight 800, that is a
        // positionInScroll from 200 up to 1299.
        boolean visibleFromStart = positionInScroll >= (imageRect.top - visibleHeight);

        // The position is pushed on every update, not only when visibility changes.
        if (positionCallback != null) {
            positionCallback.onWebObjectPositionChanged(
                imageRect.left,
                (webViewOffset - scrollViewOffset + imageRect.top) - (videoPlaying ? indicatorHeight : 0),
                false);
        }
        boolean visibleUntilEnd = positionInScroll < imageRect.bottom;
        int newState = visibleFromStart && visibleUntilEnd ? 1 : 0;
        // The listener fires only on a change. Because the initial state is -1, the first
        // computation always fires.
        if (newState != visibilityState) {
            notifyVisibility(visibilityState, newState);
            visibilityState = newState;
        }
    }

    private void notifyVisibility(int oldState, int newState) {
        if (callback != null) {
            callback.onWebObjectVisibilityChanged(newState, pagePosition);
        }
        if (newState == 1) {
            // wasShown is never reset here, so later calls to setShouldRefreshMiddleAd refresh
            // immediately.
            wasShown = true;
            // Refreshes at most once per pending request, and only if the ad view is at least
            // partly on screen.
            if (shouldRefresh && webView.getMiddleMraidAd() != null && webView.getMiddleMraidAd().getLocalVisibleRect(new Rect())) {
                // The pending flag is cleared even when no refresh is sent because there is no
                // callback or the view is not scrollable.
                shouldRefresh = false;
                if(refreshCallback != null && isScrollable) {
                    refreshCallback.refreshMiddleMraidAd(pagePosition);
                }
            }
        }
    }

    /** Let the handler know what should be the actions when the object's visibility changes
     * 	@param listener The listener to be called when this object's visibility changes
     * 	@param pagePosition the page index passed to the listener
     */
    public void setWebObjectVisibilityListener(WebObjectVisibilityChangeCallback listener, int pagePosition) {
        callback = listener;
        this.pagePosition = pagePosition;
    }

    /** Let the handler know what should be the actions when the object's location changes. See also
     * 	{@link MiddleAdDetailsHandler#updateCoordinates()}.
     * 	@param listener The listener to be called. */
    public void setPositionChangeListener(WebObjectPosChangedCallback listener) {
        positionCallback = listener;
    }

    /**
     * Sets a listener on RefreshMiddleMraidAd
     */
    public void setRefreshMiddleMraidAdListener(RefreshMiddleMraidAdCallback callback) {
        this.refreshCallback = callback;
    }

    /** Removes all the references to the visibility, position and refresh callbacks, so this object can be correctly
     * garbage-collected. Generally, call this method if you no longer expect any more events */
    public void clearCallbacks() {
        // The web view reference is kept.
        callback = null;
        refreshCallback = null;
        positionCallback = null;
    }

    /**
     * Refreshes the middle ad right away if it was already shown, otherwise marks it to be refreshed
     * once it becomes visible
     */
    public void setShouldRefreshMiddleAd() {
        // After the ad has been visible once, a refresh is sent now instead of waiting for the
        // next visibility change.
        if(wasShown) {
            if(refreshCallback != null && isScrollable) {
                refreshCallback.refreshMiddleMraidAd(pagePosition);
            }
        } else {
            shouldRefresh = true;
        }
    }

    /** Let the handler know that the "web" object is playing a video, so the indicator height is taken into account */
    public void setVideoPlaying(boolean playing) {
        // Takes effect on the next position or visibility update. Nothing is recomputed here.
        videoPlaying = playing;
    }

    /**
     * Adds the additional header height to the web view offset, only once
     * @param height the height of the additional header
     */
    public void setAdditionalHeaderAboveOffset(int height) {
        // Only the first call changes the offset. Later heights are ignored, even if they differ.
        if(!additionalOffsetApplied) {
            webViewOffset += height;
            additionalOffsetApplied = true;
        }
    }

    /**
     * Sets whether the web view is scrollable; refreshes of the ad are only triggered while it is.
     * When scrollable, the web view is asked whether the ad can be shown.
     * @param isScrollable whether the web view is scrollable
     */
    public void setIsScrollable(boolean isScrollable)  {
        this.isScrollable = isScrollable;

        if(isScrollable && webView != null && !webView.isDestroyed()) {
            // Sent only when becoming scrollable. The page's answer is not handled here.
            webView.loadUrl("javascript: canShowAd();");
        }
    }

    private void runOnMainThread(Runnable runnable) {
        // Always posts, so the runnable runs later even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
