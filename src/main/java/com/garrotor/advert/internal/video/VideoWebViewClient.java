/*
 * Empty WebViewClient subtype; VideoWebView rejects other clients outside Moat packages.
 */
package com.garrotor.advert.internal.video;

import android.webkit.WebViewClient;

public class VideoWebViewClient extends WebViewClient {
}
