/*
 * Client type that VideoWebView.setWebViewClient requires; it adds no behavior of its own.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.webkit.WebViewClient;

public class VideoWebViewClient extends WebViewClient {
}
