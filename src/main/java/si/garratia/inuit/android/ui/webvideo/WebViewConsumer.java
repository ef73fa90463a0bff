package si.garratia.inuit.android.ui.webvideo;

/**
 * A video view (or WebView) consumer that performs additional operations on a video web view.
 */
public interface WebViewConsumer {

    /**
     * Gives a video web view to the consumer to consume.
     */
    public void accept(VideoWebView webView);
}
