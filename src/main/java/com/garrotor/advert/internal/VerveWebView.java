/*
 * Web view for ad content that injects the SDK's script block into each HTML document it loads and
 * fetches remote pages itself through a PayMeterListener task, then loads the fetched markup as
 * data. Because pages arrive as data, it keeps its own back/forward list: onClientAttached
 * registers this view as the client's PageLoadListener, and onPageLoaded appends each finished URL
 * unless the load came from goBack or goForward. Touches can be swallowed inside ignore zones
 * placed relative to the MraidController's current position, and size changes go to a weakly held
 * listener.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.R;
import com.garrotor.advert.internal.model.ResizeOffset;
import com.garrotor.advert.internal.video.VideoWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VerveWebView extends VideoWebView implements BridgeWebViewClient.PageLoadListener {

    /**
     * URLs of finished page loads; historyIndex points at the current entry and is -1 before the
     * first load.
     */
    private final ArrayList<String> history = new ArrayList<>();
    private int historyIndex = -1;
    /**
     * Set just before a history load so the following onPageLoaded skips pushHistory, then cleared
     * there.
     */
    private boolean navigatingHistory = false;

    private String environmentInfo;
    /**
     * First non-null base URL seen; later loads never change it, and history navigation to entry 0
     * reloads lastData against it.
     */
    private String baseUrl = null;

    private PayMeterListener loadTask = null;
    /**
     * Most recent markup passed to loadDataWithBaseURL or fetched by the task, before script
     * injection; reloaded when history reaches entry 0.
     */
    private String lastData;

    private WeakReference<WebViewClient> webViewClient = new WeakReference<>(null);
    private List<ScrollRegion> touchIgnoreZones;
    private WeakReference<SizeChangeListener> sizeChangeListener = new WeakReference<>(null);
    private WeakReference<MraidController> mraidBridge = new WeakReference<>(null);

    public void setMraidBridge(MraidController mraidBridge) {
        this.mraidBridge = new WeakReference<>(mraidBridge);
    }

    public void setEnvironmentInfo(String environmentInfo) {
        this.environmentInfo = environmentInfo;
    }

    public VerveWebView(Activity activity) {
        super(activity);
    }

    public void setTouchIgnoreZones(List<ScrollRegion> touchIgnoreZones) {
        this.touchIgnoreZones = touchIgnoreZones;
    }

    @Override
    public void destroy() {
        // The visibility event goes to the page before the fetch is cancelled and the view
        // destroyed, while script can still run.
        loadUrl(String.format("javascript:vrvsdk.executeVisibilityChangeListeners('%s');", JsonResponses.visibilityStateJson(false)));
        readViewabilityConfig();
        super.destroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (touchIgnoreZones == null || touchIgnoreZones.isEmpty()) {
            return super.dispatchTouchEvent(motionEvent);
        }

        MraidController bridge = null;
        if (mraidBridge != null && mraidBridge.get() != null) {
            bridge = mraidBridge.get();
        }
        if (bridge == null) {
            return super.dispatchTouchEvent(motionEvent);
        }

        // Areas are described in dips, but motion event coordinates are in pixels
        // so convert them to dips first
        float x = AdUtils.pxToDp(getContext(), (int) motionEvent.getRawX());
        float y = AdUtils.pxToDp(getContext(), (int) motionEvent.getRawY());

        ResizeOffset defaultPosition = bridge.getDefaultPosition();
        int defaultX = defaultPosition.getX();
        int defaultY = defaultPosition.getY();
        int defaultWidth = defaultPosition.getWidth();
        int defaultHeight = defaultPosition.getHeight();
        // Touches inside the default ad rectangle are always dispatched; ignore zones are checked
        // only outside it, with all comparisons in dp.
        if (x >= defaultX && x < defaultX + defaultWidth && y >= defaultY && y < defaultY + defaultHeight) {
            return super.dispatchTouchEvent(motionEvent);
        }

        // Ignore zones are relative to the current position, which may differ from the default position.
        ResizeOffset currentPosition = bridge.getCurrentPosition();
        int currentX = currentPosition.getX();
        int currentY = currentPosition.getY();

        for (int i = 0; i < touchIgnoreZones.size(); i++) {
            ScrollRegion ignoreZone = touchIgnoreZones.get(i);
            int x0 = ignoreZone.getPosition().x;
            int y0 = ignoreZone.getPosition().y;
            int width = ignoreZone.getView().getWidth();
            int height = ignoreZone.getView().getHeight();
            // Example: with current position (100, 200), a zone at (10, 20) whose view is 50 wide
            // and 30 high swallows touches with x in [110, 160) and y in [220, 250); returning
            // false means the event is neither dispatched nor consumed.
            if (x >= x0 + currentX && x < x0 + currentX + width && y >= y0 + currentY && y < y0 + currentY + height) {
                return false;
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    private void readViewabilityConfig() {
        // Cancels and drops the pending fetch task, if any; runs before each new load and on
        // destroy.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @SuppressLint ("NewApi")
    private void fetchAndLoad(String url) {
        readViewabilityConfig();
        loadTask = new PayMeterListener(new TaskCallback(), url);
        try {
            // The thread-pool executor lets fetches run alongside other AsyncTasks instead of
            // queuing on the serial default executor. If starting the task throws, the failure is
            // reported through the task with a null URL.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            loadTask.notifyFailure((String) null);
        }
    }

    private void setBaseUrlIfUnset(String url) {
        if (baseUrl == null && url != null) {
            baseUrl = url;
        }
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
        readViewabilityConfig();
        lastData = data;
        loadWithSdkScripts(baseUrl, data, mimeType, encoding, historyUrl);
    }

    private void loadWithSdkScripts(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        setBaseUrlIfUnset(baseUrl);

        StringBuilder scriptBuilder = new StringBuilder();
        scriptBuilder.append("<script type=\"text/javascript\">");
        if (!TextUtils.isEmpty(environmentInfo)) {
            scriptBuilder.append(environmentInfo);
        }
        scriptBuilder.append(AdUtils.readRawResource(getContext(), R.raw.vrvsdk_controller));
        scriptBuilder.append(AdUtils.readRawResource(getContext(), R.raw.mraid_controller));
        scriptBuilder.append("</script>");

        // If the markup contains the exact text "<html>", the scripts are inserted after every
        // "<head>", and nothing is injected when there is no "<head>". Otherwise the markup is
        // wrapped, so "<div>ad</div>" becomes "<!DOCTYPE html><html><head><script
        // ...>…</script></head><body><div>ad</div></body></html>". A document starting "<html
        // lang=\"en\">" does not match and is wrapped too.
        String wrappedData = data.contains("<html>") ? data.replace("<head>", "<head>" + scriptBuilder.toString()) : "<!DOCTYPE html><html><head>" + scriptBuilder.toString() + "</head><body>" + data + "</body></html>";

        super.loadDataWithBaseURL(baseUrl, wrappedData, mimeType, encoding, historyUrl);
    }

    /**
     * Loads markup unchanged, without the SDK scripts; used for the error page.
     */
    private void loadRaw(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        setBaseUrlIfUnset(baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void loadPage(String url) {
        if (url != null) {
            // about:blank is loaded as an empty document through loadDataWithBaseURL, so it still
            // gets the scripts and becomes lastData; a null url is ignored.
            if (url.equals("about:blank")) {
                loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
            } else {
                setBaseUrlIfUnset(url);
                fetchAndLoad(url);
            }
        }
    }

    private void pushHistory(String url) {
        int s = history.size();
        // Skip a repeat of the current last entry
        if (s > 0 && historyIndex == s - 1 && url.equals(history.get(s - 1))) {
            return;
        }
        // Advances past the current entry and truncates any forward entries. Example: history [A,
        // B, C] at index 0 after two goBack calls; pushing D sets index 1, removes C then B, and
        // leaves [A, D].
        historyIndex++;
        if (history.size() != historyIndex) {
            for (int i = history.size() - 1; i >= historyIndex; i--) {
                history.remove(i);
            }
        }
        history.add(url);
    }

    @Override
    public boolean canGoBack() {
        return historyIndex > 0;
    }

    @Override
    public boolean canGoForward() {
        return historyIndex + 1 < history.size();
    }

    @Override
    public void goBack() {
        // Callers must check canGoBack first, because at index 0 this would read index -1 and
        // throw. Entry 0 is reloaded from lastData and baseUrl, while other entries are loaded by
        // URL.
        historyIndex--;
        String u = history.get(historyIndex);
        navigatingHistory = true;
        if (historyIndex == 0) {
            loadDataWithBaseURL(baseUrl, lastData, "text/html", "utf-8", baseUrl);
        } else {
            loadUrl(u);
        }
    }

    @Override
    public void goForward() {
        // Mirrors goBack; callers check canGoForward first.
        historyIndex++;
        String u = history.get(historyIndex);
        navigatingHistory = true;
        if (historyIndex == 0) {
            loadDataWithBaseURL(baseUrl, lastData, "text/html", "utf-8", baseUrl);
        } else {
            loadUrl(u);
        }
    }

    public WebViewClient getVerveWebViewClient() {
        return webViewClient.get();
    }

    @Override
    protected void onClientAttached(WebViewClient client) {
        // Keep a reference, but ensure client can get collected.
        super.onClientAttached(client);
        // The client is held weakly. Every client attached here must be a BridgeWebViewClient,
        // because it is cast to register this view as its page-load listener.
        webViewClient = new WeakReference<WebViewClient>(client);

        ((BridgeWebViewClient) client).setListener(new WeakReference<BridgeWebViewClient.PageLoadListener>(this));
    }

    @Override
    public void onPageLoaded(WebView view, String url) {
        // The first load after goBack or goForward only clears the flag, so revisited pages are
        // not pushed again.
        if (!navigatingHistory) {
            pushHistory(url);
        } else {
            navigatingHistory = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        SizeChangeListener listener = sizeChangeListener.get();
        if (listener != null) {
            listener.onSizeChanged(w, h, ow, oh);
        }
    }

    /**
     * Held weakly, so the caller must keep the listener reachable elsewhere.
     */
    public void setOnSizeChangeListener(WeakReference<SizeChangeListener> listener) {
        sizeChangeListener = listener;
    }

    private class TaskCallback implements PayMeterListener.Callback {
        @Override
        public void onError(String destUrl) {
            String error = AdUtils.readRawResource(getContext(), R.raw.template_error_page);
            // Replaces the ###URL### placeholder with the encoded destination URL, then loads the
            // page without scripts or base URL.
            error = error.replace("###URL###", AdUtils.encodeUrl(destUrl).toString());
            loadRaw(null, error, "text/html", "UTF-8", null);
        }

        @Override
        public void onResult(String destUrl, String data) {
            // The fetched URL becomes both the base URL and the history URL for the load.
            lastData = data;
            loadWithSdkScripts(destUrl, data, "text/html", "UTF-8", destUrl);
        }
    }

    public interface SizeChangeListener {
        void onSizeChanged(int w, int h, int ow, int oh);
    }

    public void init() {
        // Fully transparent background, so whatever is behind the view shows through until the
        // page draws.
        setBackgroundColor(0x00000000);
    }
}
