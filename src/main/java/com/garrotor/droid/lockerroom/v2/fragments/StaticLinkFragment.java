/*
 * Shows web content in a WebView inside one of four host activities, and the host decides what to
 * load: comments HTML, a browser URL, a display-block link with its location and device macros
 * filled in, or inline HTML passed as an argument. The fragment is retained, so its inflated view
 * and WebView survive recreation. onVStart loads content only after the first inflation, and the
 * page client reveals the content when a load finishes. Back and forward buttons owned by the host
 * are wired to one of two models: a hand-kept URL list for the comments host, or the WebView's own
 * history. A counter brings back the inline HTML once every followed link has been backed out of.
 * Links that are not web links go to the dialer, SMS or browser, and file-chooser requests from
 * pages return through an activity result.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.CustomWebView;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.ShareManager;
import com.garrotor.droid.lockerroom.v2.BrowserActivity;
import com.garrotor.droid.lockerroom.v2.CommentsActivity;
import com.garrotor.droid.lockerroom.v2.GetLimitedAdTrackingTask;
import com.garrotor.droid.lockerroom.v2.LiveStreamingActivity;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;

import java.util.ArrayList;

import si.garratia.inuit.android.ui.webvideo.FullscreenChromeClient;
import si.garratia.inuit.android.ui.webvideo.VideoWebView;
import si.garratia.inuit.android.ui.webvideo.VideoWebViewClient;

@SuppressWarnings("SpellCheckingInspection")
public class StaticLinkFragment extends VerveFragment {

    /**
     * Argument key under which the factory stores the inline HTML that onVCreate reads back into
     * content.
     */
    private static final String CONTENT_ARG_KEY = "StaticLinkFragment.LiveStreaming";

    /**
     * Base URL and history URL for the comments HTML. Inside the history list it also marks an
     * entry that must be rebuilt from commentsHtml with loadDataWithBaseURL rather than fetched.
     */
    private static final String LOCALHOST_URL = "http://localhost/index.html";

    /**
     * 8 MB cap for the application cache, also granted as the new quota whenever a page exceeds
     * its database quota.
     */
    private static final int MAX_APP_CACHE_SIZE = 8 * 1024 * 1024;
    /**
     * Request code that ties the chooser started by launchFileChooser to its result in
     * onVActivityResult.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1329;

    /**
     * True when onVCreateView built a fresh view. onVStart uses it to load content once and then
     * clears it, so a retained view attached again later is not reloaded.
     */
    private boolean needsInflate = true;
    /**
     * Starts true so the first setContentShown(false) in onVStart actually swaps to the progress
     * view.
     */
    private boolean contentVisible = true;

    /**
     * Pending file-chooser callbacks. Each is held until its result is delivered and then cleared,
     * so the next request can launch a chooser.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;

    /**
     * Inline HTML from the arguments. When it is non-empty it takes the place of display-block
     * loading for the navigation and live-streaming hosts.
     */
    private String content;

    private View rootView;
    private CustomWebView webView;
    private View progressContainer;
    private View contentContainer;
    private CssImageButton backButton;
    private CssImageButton forwardButton;
    private String commentsHtml = null;
    /**
     * Set only for the comments host. It switches back and forward from the WebView's history to
     * the history list and historyIndex.
     */
    private boolean historyEnabled = false;
    /**
     * URLs visited in the comments host, with historyIndex pointing at the current entry. An index
     * of -1 means the list is empty.
     */
    private ArrayList<String> history = new ArrayList<>();
    private int historyIndex = -1;
    /**
     * Counts links followed away from the inline HTML. A value of -1 means the inline page itself
     * is showing, which is why canGoBack refuses in that state.
     */
    private int staticLinkIndex = -1;
    private boolean hasStaticContent = false;

    /**
     * Packs the HTML into the arguments bundle so it survives recreation of the fragment.
     */
    public static StaticLinkFragment createLiveStreamingFragment(Context context, String content) {
        StaticLinkFragment f = new StaticLinkFragment();
        Bundle b = new Bundle();
        b.putString(CONTENT_ARG_KEY, content);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        // Gather the arguments
        Bundle args = getArguments();
        if (args != null) {
            content = args.getString(CONTENT_ARG_KEY);
        }

        // Retaining the instance keeps rootView, the WebView and the history across configuration
        // changes, which is what makes the rootView null check in onVCreateView meaningful.
        setRetainInstance(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Determine if the fragment has already been inflated
        needsInflate = (rootView == null);
        // Only the first creation builds the WebView. Later calls return the same rootView, which
        // onVDestroyView has already detached from its old parent.
        if (needsInflate) {
            rootView = inflater.inflate(R.layout.staticlink_screen, null);
            progressContainer = rootView.findViewById(R.id.progressContainer);
            contentContainer = rootView.findViewById(R.id.contentContainer);

            FrameLayout webViewPlaceholder = (FrameLayout) rootView.findViewById(R.id.webview_placeholder);
            // The WebView is created in code and added to a placeholder, so the same instance
            // stays with the retained rootView.
            webView = new CustomWebView(getActivity());
            webView.setWebViewClient(new BrowserWebViewClient());
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setBackgroundColor(0xFFFFFFFF);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowFileAccess(true);
            // These helpers read webView's settings, and configureWebStorage also installs the
            // chrome client, so both must run after the WebView is constructed above.
            configureWebSettings();
            configureWebStorage();
            webViewPlaceholder.addView(webView);

            // Make the scrollbars non-obtrusive, and allow content to scroll as soon as touched.
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.requestFocus(View.FOCUS_DOWN);
        }

        // The navigation buttons belong to the host activity, so they are looked up again on every
        // view creation. Any host that is not one of the first three is cast to
        // NavigationActivity, so the fragment must live in one of these four activity types.
        if (getActivity() instanceof CommentsActivity) {
            backButton = (CssImageButton) ((CommentsActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_back);
            forwardButton = (CssImageButton) ((CommentsActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_forward);
        } else if (getActivity() instanceof BrowserActivity) {
            backButton = (CssImageButton) ((BrowserActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_back);
            forwardButton = (CssImageButton) ((BrowserActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_forward);
        } else if (getActivity() instanceof LiveStreamingActivity) {
            backButton = (CssImageButton) ((LiveStreamingActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_back);
            forwardButton = (CssImageButton) ((LiveStreamingActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_forward);
        } else {
            backButton = (CssImageButton) ((NavigationActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_back);
            forwardButton = (CssImageButton) ((NavigationActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_forward);
        }
        // Either button may be absent from the host's container. A click that can no longer move
        // just re-syncs the buttons' enabled state.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canGoBack()) {
                        goBack();
                    } else {
                        updateNavigationButtons();
                    }
                }
            });
        }
        if (forwardButton != null) {
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canGoForward()) {
                        goForward();
                    } else {
                        updateNavigationButtons();
                    }
                }
            });
        }

        updateNavigationButtons();

        return rootView;
    }

    /**
     * Swaps the progress and content containers with fade animations. The guard skips calls that
     * would not change the state, so the animations do not replay.
     */
    private void setContentShown(boolean shown) {
        if (contentVisible != shown) {
            contentVisible = shown;
            if (shown) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
                progressContainer.setVisibility(View.GONE);
                contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
                contentContainer.setVisibility(View.VISIBLE);
            } else {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
                progressContainer.setVisibility(View.VISIBLE);
                contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
                contentContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onVStart() {
        super.onVStart();

        // Only the first start after inflation loads anything. The progress view stays up until
        // onPageFinished calls setContentShown(true).
        if (needsInflate) {
            needsInflate = false;
            setContentShown(false);

            // Branch order decides the source. The comments and browser hosts ignore content; the
            // navigation and live-streaming hosts fetch a display-block link only when content is
            // empty; any other host with non-empty content gets the inline HTML.
            if (getActivity() instanceof CommentsActivity) {
                commentsHtml = ((CommentsActivity) getActivity()).getCommentsHtml();
                historyEnabled = true;
                // The comments page is recorded as history entry 0 before it loads, so
                // historyIndex is 0 and canGoBack is false on the first page.
                addToHistory(LOCALHOST_URL);
                webView.loadDataWithBaseURL(LOCALHOST_URL, commentsHtml, "text/html", "utf-8", LOCALHOST_URL);
            } else if (getActivity() instanceof BrowserActivity) {
                String targetUrl = ((BrowserActivity) getActivity()).getUrl();
                webView.loadUrl(targetUrl);
            } else if (getActivity() instanceof NavigationActivity && TextUtils.isEmpty(content)) {
                final DisplayBlock displayBlock = ((NavigationActivity) getActivity()).getContentFragmentDisplayBlock();
                String surl = displayBlock.getXmlUrl();
                surl = removeStaticLinkDisplaySuffix(getActivity(), surl);

                final String staticUrl = surl;

                // The link's macros need the limited-ad-tracking flag, so the load waits for the
                // task, whose callback loads the expanded URL. It runs on the thread pool executor
                // rather than the default serial one.
                GetLimitedAdTrackingTask task = new GetLimitedAdTrackingTask(getActivity(), new GetLimitedAdTrackingTask.LimitedAdTrackingCallback() {
                    @Override
                    public void onSuccess(GetLimitedAdTrackingTask.LatInfo info) {
                        String targetUrl = replaceStaticLinkMacros(staticUrl, info.limitedAdTracking);
                        webView.loadUrl(targetUrl);
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (getActivity() instanceof LiveStreamingActivity && TextUtils.isEmpty(content)) {
                final DisplayBlock displayBlock = VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock().getDisplayBlock();
                // With no live-streaming display block nothing is loaded and the progress view
                // remains shown.
                if (displayBlock != null) {
                    String surl = displayBlock.getXmlUrl();
                    surl = removeStaticLinkDisplaySuffix(getActivity(), surl);
                    final String staticUrl = surl;

                    GetLimitedAdTrackingTask task = new GetLimitedAdTrackingTask(getActivity(), new GetLimitedAdTrackingTask.LimitedAdTrackingCallback() {
                        @Override
                        public void onSuccess(GetLimitedAdTrackingTask.LatInfo info) {
                            String targetUrl = replaceStaticLinkMacros(staticUrl, info.limitedAdTracking);
                            webView.loadUrl(targetUrl);
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (!TextUtils.isEmpty(content)) {
                // Turns on the inline-HTML mode that canGoBack, goBack and
                // shouldOverrideUrlLoading use when tracking staticLinkIndex. The base URL comes
                // from a string resource and no history URL is given.
                hasStaticContent = true;
                webView.loadDataWithBaseURL(getString(R.string.template_base_url), content, "text/html", "utf-8", null);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onVResume() {
        super.onVResume();

        // Reports the static link for the navigation host on every resume, not only the first,
        // using the same suffix-stripped URL that onVStart loads before macro expansion.
        if (getActivity() instanceof NavigationActivity && TextUtils.isEmpty(content)) {
            final DisplayBlock displayBlock = ((NavigationActivity) getActivity()).getContentFragmentDisplayBlock();
            String surl = displayBlock.getXmlUrl();
            surl = removeStaticLinkDisplaySuffix(getActivity(), surl);
            VerveApplication.getInstance().getCAPI().reportStaticLinking(displayBlock, null, surl, ((NavigationActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock());
        } else if (!TextUtils.isEmpty(content)) {
        }
        // The fragment's lifecycle is forwarded to the WebView's own resume, pause and destroy
        // hooks. webView is null only before the first onVCreateView.
        if (webView != null) {
            webView.onActivityResume();
        }
    }

    @Override
    public void onVPause() {
        super.onVPause();

        if (webView != null) {
            webView.onActivityPause(true);
        }
    }

    @Override
    public void onVDestroyView() {
        super.onVDestroyView();

        // The retained rootView is detached from its old container so the next onVCreateView can
        // return it without it already having a parent.
        if ((rootView != null) && (rootView.getParent() != null)) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        // The host's buttons outlive this view, so their listeners are cleared to stop them
        // calling into a fragment whose view is gone.
        if ((backButton != null) && (forwardButton != null)) {
            backButton.setOnClickListener(null);
            forwardButton.setOnClickListener(null);
        }
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();

        // Dropping rootView here means a fragment created again after destruction inflates a new
        // view and loads its content again.
        rootView = null;

        if (webView != null) {
            webView.onActivityDestroy();
        }
    }

    @Override
    public Object onGetSystemService(String name) {
        // Lets the WebView supply a system service by name. Null means the WebView did not provide
        // one.
        if (null != webView) {
            Object service = webView.onActivityGetSystemService(name);
            if (null != service) {
                return service;
            }
        }

        return null;
    }

    /**
     * The enabled state mirrors canGoBack and canGoForward, so this must be called after any
     * change to history, historyIndex or staticLinkIndex.
     */
    private void updateNavigationButtons() {
        if (backButton != null) {
            backButton.setEnabled(canGoBack());
        }
        if (forwardButton != null) {
            forwardButton.setEnabled(canGoForward());
        }
    }

    @SuppressLint("NewApi")
    private void configureWebSettings() {
        WebSettings webSettings = webView.getSettings();

        // A wide viewport with overview mode fits wide pages to the screen, and pinch zoom stays
        // on while the on-screen zoom buttons are hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    private void configureWebStorage() {
        Context context = VerveApplication.getInstance().getApplicationContext();
        String packageName = VerveApplication.getInstance().getPackageName();
        WebSettings webSettings = webView.getSettings();

        webSettings.setDatabaseEnabled(true);
        // The database path is built under the app's data directory from the package name.
        webSettings.setDatabasePath("/data/data/" + packageName + "/app_database");
        webSettings.setDomStorageEnabled(true);

        // Set the max app cache size to 8 MB and cache path to the app's cache dir w/ caching enabled
        webSettings.setAppCacheMaxSize(MAX_APP_CACHE_SIZE);
        webSettings.setAppCachePath(context.getCacheDir().getPath());
        webSettings.setAppCacheEnabled(true);

        // The chrome client is installed here, so geolocation prompts, quota growth and file
        // choosing only work once this method has run.
        webView.setWebChromeClient(new ExWebChromeClient(webView));
    }

    @Override
    public void onVActivityResult(int requestCode, int resultCode, Intent data) {
        // The single-Uri callback is served first and gets the picked Uri only for RESULT_OK, null
        // otherwise. The array callback gets a one-element array when a data string came back, or
        // null when none did. Each callback is cleared after delivery so the next chooser can
        // launch.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (uploadMessage != null) {
                Uri result = (data != null && resultCode == Activity.RESULT_OK) ? data.getData() : null;
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            } else if (uploadMessageArray != null) {
                String dataString = (data != null ? data.getDataString() : null);
                Uri[] result = ((dataString != null) ? new Uri[]{Uri.parse(dataString)} : null);
                uploadMessageArray.onReceiveValue(result);
                uploadMessageArray = null;
            }
        }
    }

    private void launchFileChooser(String acceptType) {
        // Starts a system chooser for openable content of the given MIME type; the result comes
        // back to onVActivityResult under FILE_CHOOSER_REQUEST_CODE.
        String fileAcceptType = (TextUtils.isEmpty(acceptType) ? "file/*" : acceptType);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(fileAcceptType);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_file)), FILE_CHOOSER_REQUEST_CODE);
    }

    private void addToHistory(String url) {
        // Drops forward entries before adding, as a browser does. With history [A,B,C] and
        // historyIndex 0, adding D raises the index to 1, removes positions 2 and then 1, and
        // leaves [A,D] with index 1. From an empty list at -1, the first add lands at position 0
        // and removes nothing.
        if (historyEnabled) {
            historyIndex++;
            int lastPos = history.size();
            if (historyIndex != lastPos) {
                for (int i = lastPos - 1; i >= historyIndex; i--) {
                    Logger.logDebug("remove item from history list - pos:" + i);
                    history.remove(i);
                }
            }
            Logger.logDebug("add the new item to history list - pos:" + historyIndex + " url:" + url);
            history.add(url);
            updateNavigationButtons();
        }
    }

    private void resetHistory() {
        // Clears the list only in comments mode, but always clears the WebView's own history so
        // webView.canGoBack starts fresh. Callers in comments mode add LOCALHOST_URL again
        // afterwards.
        if (historyEnabled) {
            history.clear();
            historyIndex = -1;
            staticLinkIndex = -1;
        }
        webView.clearHistory();
        updateNavigationButtons();
    }

    private boolean canGoBack() {
        // In inline-HTML mode, a staticLinkIndex of -1 means the inline page is showing, which has
        // nothing to go back to whatever the WebView reports.
        if (hasStaticContent && staticLinkIndex <= -1) {
            return false;
        } else if (historyEnabled) {
            return historyIndex > 0;
        } else {
            return webView.canGoBack();
        }
    }

    private boolean canGoForward() {
        if (historyEnabled) {
            // Forward exists while an entry lies past historyIndex. For example, index 0 in [A,D]
            // allows forward.
            return historyIndex + 1 < history.size();
        } else {
            return webView.canGoForward();
        }
    }

    /**
     * Callers check canGoBack first. In comments mode that guarantees historyIndex is at least 1,
     * so the decremented index is valid.
     */
    private void goBack() {
        if (hasStaticContent) {
            staticLinkIndex--;
        }
        if (historyEnabled) {
            historyIndex--;
            String url = history.get(historyIndex);
            // The LOCALHOST_URL entry is rebuilt from commentsHtml because it has no address that
            // can be fetched.
            if (url.equals(LOCALHOST_URL)) {
                // show localhost html
                Logger.logDebug("goBack to pos:" + historyIndex + " - show localhost html");
                webView.loadDataWithBaseURL(LOCALHOST_URL, commentsHtml, "text/html", "utf-8", LOCALHOST_URL);
            } else {
                Logger.logDebug("goBack to pos:" + historyIndex + " url:" + url);
                webView.loadUrl(url);
            }
        } else {
            // Backing out of the first followed link returns staticLinkIndex to -1. Instead of
            // using WebView history, the history is cleared and the inline HTML loaded again, so
            // the next back press finds nothing to go back to. For example, following one link
            // makes the index 0, and back makes it -1 and reloads the inline page.
            if (hasStaticContent && staticLinkIndex == -1) {
                resetHistory();
                webView.loadDataWithBaseURL(getString(R.string.template_base_url), content, "text/html", "utf-8", null);
            } else {
                webView.goBack();
            }
        }
    }

    private void goForward() {
        // Mirrors goBack. Callers check canGoForward first, so in comments mode the raised index
        // stays inside the list.
        if (hasStaticContent) {
            staticLinkIndex++;
        }
        if (historyEnabled) {
            historyIndex++;
            String url = history.get(historyIndex);
            if (url.equals(LOCALHOST_URL)) {
                // show localhost html
                Logger.logDebug("goBack to pos:" + historyIndex + " - show localhost html");
                webView.loadDataWithBaseURL(LOCALHOST_URL, commentsHtml, "text/html", "utf-8", LOCALHOST_URL);
            } else {
                Logger.logDebug("goForward to pos:" + historyIndex + " url:" + url);
                webView.loadUrl(url);
            }
        } else {
            webView.goForward();
        }
    }

    /**
     * Returns true when the press was used for in-page navigation, and false so the host can
     * handle it.
     */
    public boolean onBackKeyPressed() {
        if (canGoBack()) {
            goBack();
            return true;
        } else {
            return false;
        }
    }

    /*
        Removes the static link display suffix from the end of the link if present;
        returns an empty string for an empty link.
     */
    public String removeStaticLinkDisplaySuffix(Context context, @Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        final String suffix = context.getString(R.string.static_link_url_display_suffix);

        // Only the URL is lowercased for the comparison, so the URL's case is ignored while the
        // suffix is compared as stored; VerveUtils does the actual removal.
        if (url.toLowerCase().endsWith(suffix)) {
            url = VerveUtils.removeStaticLinkSuffix(url, suffix);
        }

        return url;
    }

    /**
     * Replaces the location placeholders with the app's last known latitude, longitude and
     * accuracy, or with empty strings when no location is known, then expands device-info macros.
     * For example, "&lat=_LAT_" becomes "&lat=46.05" with a fix at latitude 46.05, or "&lat="
     * without one. surl must be non-null, and an empty string is returned unchanged.
     */
    public String replaceStaticLinkMacros(String surl, boolean limitedAdTracking) {
        if (!surl.isEmpty()) {
            String location_latitude = "";
            String location_longitude = "";
            String location_accuracy = "";

            Location lastLocation = VerveApplication.getInstance().getLastLocation();
            if (lastLocation != null) {
                location_latitude = String.valueOf(lastLocation.getLatitude());
                location_longitude = String.valueOf(lastLocation.getLongitude());
                location_accuracy = String.valueOf(lastLocation.getAccuracy());
            }
            surl = surl.replace("_LAT_", location_latitude);
            surl = surl.replace("_LON_", location_longitude);
            surl = surl.replace("_ACC_", location_accuracy);

            // Expand any device info macros
            surl = VerveUtils.expandDeviceInfoMacros(surl, limitedAdTracking);
        }
        return surl;
    }

    // WebView client to handle events and redirects inside the WebView.
    private class BrowserWebViewClient extends VideoWebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Page callbacks can arrive after the fragment is detached, so both methods return
            // early when there is no activity.
            if (getActivity() == null) {
                return;
            }
            // In the comments host, the comments page starting again while historyIndex is above 0
            // collapses history to one entry: the load is stopped, history reset, and the page
            // rebuilt from commentsHtml at index 0.
            if (getActivity() instanceof CommentsActivity && url.equals(LOCALHOST_URL) && (historyIndex > 0)) {
                // reset history when LOCALHOST_URL is loaded again
                webView.stopLoading();
                resetHistory();
                addToHistory(LOCALHOST_URL);
                webView.loadDataWithBaseURL(LOCALHOST_URL, commentsHtml, "text/html", "utf-8", LOCALHOST_URL);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (getActivity() == null) {
                return;
            }
            // In the comments host, when one of the listed login-success or popup-close pages
            // finishes, history is reset and the comments page reloaded so the user returns to it.
            // Showing the content is left to that reload's own finish.
            if (getActivity() instanceof CommentsActivity &&
                (url.startsWith("https://m.facebook.com/plugins/login_success.php?") ||
                    url.startsWith("https://m.facebook.com/plugins/close_popup.php?") ||
                    url.startsWith("http://disqus.com/next/login-success/") ||
                    (url.startsWith("http://disqus.com/_ax/") && url.contains("/complete/")))) {
                // reset history when one of the above URLs was loaded
                resetHistory();
                addToHistory(LOCALHOST_URL);
                webView.loadDataWithBaseURL(LOCALHOST_URL, commentsHtml, "text/html", "utf-8", LOCALHOST_URL);
            } else {
                setContentShown(true);
                updateNavigationButtons();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself; true means the link was handed
            // to another app.
            boolean ret = false;

            // staticLinkIndex is raised up front and lowered again when the link is handed off, so
            // only links that load inside the WebView count. An unparseable URL keeps the
            // increment.
            if (hasStaticContent) {
                staticLinkIndex++;
            }

            // This scheme is rewritten to http so the link loads as a web page.
            if (!TextUtils.isEmpty(url) && url.startsWith("pinterest://")) {
                url = url.replace("pinterest://", "http://");
            }

            Uri uri = null;
            try {
                uri = Uri.parse(url);
            } catch (IllegalArgumentException e) {
                // The URL could not be parsed but is about to be loaded,
                // so add it to the history list here
                addToHistory(url);
                return ret;
            }

            // Relative URIs and schemes starting with "http", which includes https, load in place
            // and are recorded. tel and sms schemes go to the dialer and SMS app, and anything
            // else opens an external browser.
            if (uri.isRelative() || uri.getScheme().startsWith("http")) {
                // The url to load is a web url.
                addToHistory(url);
            } else if (uri.getScheme().startsWith("tel")) {
                // Try to open the dialer with this tel: link
                ShareManager.getInstance().openDialer(url, getActivity());
                ret = true;
            } else if (uri.getScheme().startsWith("sms") || uri.getScheme().startsWith("smsto")) {
                // Try to open the SMS app with this sms:/smsto:/etc link
                ShareManager.getInstance().openSMSApp(url, getActivity());
                ret = true;
            } else {
                // Some other link with a different scheme.
                // Bring up a web browser with this link
                ShareManager.getInstance().openBrowser(url, getActivity());
                ret = true;
            }

            if (ret && hasStaticContent) {
                staticLinkIndex--;
            }

            return ret;
        }
    }

    private class ExWebChromeClient extends FullscreenChromeClient {
        public ExWebChromeClient(VideoWebView webView) {
            super(webView);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The page gets the location only when the user allows it, and only for this request.
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.web_location_request, origin)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog cannot be cancelled, so the callback is answered by one of the
                    // two buttons.
                    callback.invoke(origin, true, false);
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, false, false);
                }
            }).setCancelable(false).show();
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants a flat quota of MAX_APP_CACHE_SIZE whatever the estimated size.
            quotaUpdater.updateQuota(MAX_APP_CACHE_SIZE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            // Forwards with an empty capture value to the three-argument form.
            openFileChooser(uploadMsg, acceptType, "");
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // While a single-Uri request is pending, a new one does not launch a chooser.
            if (uploadMessage == null) {
                uploadMessage = uploadMsg;
                launchFileChooser(acceptType);
            }
        }

        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true tells the WebView the app will answer filePathCallback. Only the
            // first accept type is passed on, so a page offering several types is filtered by the
            // first.
            if (uploadMessageArray == null) {
                uploadMessageArray = filePathCallback;
                launchFileChooser(fileChooserParams.getAcceptTypes()[0]);
            }
            return true;
        }
    }

}
