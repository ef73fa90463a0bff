package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * WebView with inlined ad insertion capabilities
 */

@SuppressWarnings("unused")
public class VerveWebView extends ScrollView implements InlineAdWebView.LoadedListener {

    /**
     * The one inner web view. It is replaced by a fresh instance when content is loaded into a
     * view that has already loaded.
     */
    private InlineAdWebView webView;
    private OnVerveWebViewScrollListener scrollListener;

    private AdListener adListener;
    private AdClickedListener adClickedListener;

    /**
     * Updated on every size change. When a listener exists, onSizeChanged also forwards the size
     * to it.
     */
    private int savedWidth;
    private int savedHeight;
    

    public VerveWebView(Context context) {
        super(context);
        webView = new InlineAdWebView(context);
        setupWebView();
    }

    public VerveWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new InlineAdWebView(context);
        setupWebView();
    }

    public VerveWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        webView = new InlineAdWebView(context);
        setupWebView();
    }

    /**
     * Wraps the web view in a RelativeLayout and makes that wrapper this ScrollView's single
     * direct child. ScrollView rejects a second direct child, so the old wrapper must be removed
     * before this runs again.
     */
    private void setupWebView() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout layout = new RelativeLayout(getContext());
        layout.addView(webView, layoutParams);
        addView(layout, layoutParams);
        webView.setVerveWebView(this);
    }

    /**
     * Carries the six ad settings and the ad listeners over to a new InlineAdWebView, so a reload
     * keeps the keyword, category, position, flags and listeners.
     */
    private void recreateWebView() {
        final InlineAdWebView newWebView = new InlineAdWebView(getContext());

        newWebView.setKeyword(webView.getKeyword());
        newWebView.setCenterAd(webView.isCenterAd());
        newWebView.setLimitTracking(webView.isLimitTracking());
        newWebView.setCategory(webView.getCategory());
        newWebView.setInsertPosition(webView.getInsertPosition());
        newWebView.setVisibleOnly(webView.isVisibleOnly());
        if (adListener != null) {
            newWebView.setAdListener(adListener);
        }
        if (adClickedListener != null) {
            newWebView.setAdClickedListener(adClickedListener);
        }

        // Clears the old wrapper so that the following setupWebView call can add the new one as
        // the only child.
        this.removeAllViews();

        webView = newWebView;
    }

    /**
     * Sets Scroll Listener that implements a callback for handling scroll in WebView
     * Immediately provides the last known size of this view to the new listener
     *
     * @param listener
     */
    public void setScrollListener(OnVerveWebViewScrollListener listener) {
        // The size callback runs immediately, so a null listener throws here. The old width and
        // height are always reported as 0.
        scrollListener = listener;
        // send WebView dimensions update to new listener
        scrollListener.onVerveWebViewSizeChanged(this, savedWidth, savedHeight, 0, 0);
    }

    /**
     * Notification that the scroll position has changed. Forwarded to the
     * OnVerveWebViewScrollListener, if one is set
     *
     * @param l    current horizontal scroll origin
     * @param t    current vertical scroll origin
     * @param oldl previous horizontal scroll origin
     * @param oldt previous vertical scroll origin
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Called whenever this view grows or shrinks, target for OnVerveWebViewScrollListener
     *
     * @param w    current width of WebView
     * @param h    current height of WebView
     * @param oldw previous width of WebView
     * @param oldh previous height of WebView
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The saved size is always updated, and forwarded when a listener is present.
        savedWidth = w;
        savedHeight = h;
        if (scrollListener != null) {
            scrollListener.onVerveWebViewSizeChanged(this, w, h, oldw, oldh);
        }
    }

    /**
     * Sets if the inlined ad should push away the original content or animate down into position.
     *
     * @param doAnimate if true, ad position will be animated
     */
    public void setDoAnimate(boolean doAnimate) {
        // The animate flag is stored as the inner view's center-ad setting.
        webView.setCenterAd(doAnimate);
    }

    /**
     * Displays the provided url content with the inlined ad inserted at the desired point.
     * Intended to function similar to the WebView method of the same name, displaying url content
     * can be accomplished via the following example:
     * <br><br>
     * <code>
     * try{
     * <br>
     * <t>VerveWebView vwv = (VerveWebView) findViewById(R.id.verve_webview);</t><br>
     * <t>vwv.loadDataWithBaseURL(URL, URLEncoder.encode(rawhtml, "utf-8").replaceAll("\\+", "%20"), "text/html", "UTF-8", null);</t>
     * <br>
     * } catch (UnsupportedEncodingException e) {<br>
     * <t>e.printStackTrace();</t><br>
     * }
     * </code>
     */
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

        // A web view that has finished loading is not reused. It is rebuilt first and then
        // attached, in that order, and setupWebView also links the new view back to this one.
        if (webView.isLoaded()) {
            recreateWebView();
            setupWebView();
        }

        // Registered before loading so that onVerveWebViewInternalLoaded fires for this load.
        webView.setInternalListener(this);
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Dictates where on the page the inlined ad will be placed. Values
     * outside of 0-100 will be ignored
     *
     * @param percentage 0-100 indicating where in the page to show your ad
     */
    public void setAdViewLocationPercentage(int percentage) {
        // Out-of-range values leave the previous insert position in place.
        if (percentage >= 0 && percentage <= 100) {
            webView.setInsertPosition(percentage);
        }
    }

    /**
     * Sets keyword to increase ad targeting specificity
     *
     * @param keyword keyword used for ad targeting
     */
    public void setAdKeyword(String keyword) {
        webView.setKeyword(keyword);
    }


    /**
     * Sets this Ad's category
     *
     * @param category see Category enumeration for full list
     */
    public void setAdCategory(Category category) {
        webView.setCategory(category);
    }

    /**
     * This call is used to limit tracking for this ad.
     *
     * @param limitUserTrackingEnabled true to limit tracking on this device
     */
    public void setLimitUserTrackingEnabled(boolean limitUserTrackingEnabled) {
        webView.setLimitTracking(limitUserTrackingEnabled);
    }

    /**
     * Setter for this WebView's viewport waiting behavior
     *
     * @param waitForUserViewPort if set to true, ads will be fetched once this view intersects with the viewport
     */

    public void setWaitForUserViewPort(boolean waitForUserViewPort) {
        webView.setVisibleOnly(waitForUserViewPort);
    }
    
    /**
     * Provides access to the contained WebView
     *
     * @return the contained WebView
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Callback for when our internal InlineWebView is loaded
     * Simply attaches the internal InlineAdWebView's scroll listener to 'this' as the delegate
     */
    @Override
    public void onVerveWebViewInternalLoaded() {
        // The scroll listener is attached only after the inner view reports that it has loaded.
        webView.attachScrollListener(this);
    }
    
    /**
     * Sets the listener for ad clicked events
     */
    public void setAdClickedListener(AdClickedListener adClickedListener) {
        this.adClickedListener = adClickedListener;
        webView.setAdClickedListener(adClickedListener);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
        webView.setAdListener(listener);
    }

    /**
     * Interface defining callback methods for VerveWebView Scroll
     */
    public interface OnVerveWebViewScrollListener {
        public void onVerveWebViewSizeChanged(VerveWebView vWv, int w, int h, int oldw, int oldh);

        public void onScrollChanged(VerveWebView vWv, int l, int t, int oldl, int oldt);
    }
}
