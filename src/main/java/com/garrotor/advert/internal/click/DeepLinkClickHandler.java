package com.garrotor.advert.internal.click;

import android.content.Context;
import android.content.Intent;

import java.net.URISyntaxException;

/**
 * Opens any other url with the app that takes it: intent: urls as their intent, web urls in the
 * browser, other schemes in the app that registered them.
 */
public class DeepLinkClickHandler extends ClickHandler {

    public DeepLinkClickHandler(Context context, ClickListener listener) {
        super(context, listener);
    }

    @Override
    public boolean handle(String url) {
        if (url == null || url.startsWith("javascript:") || url.startsWith("about:")) {
            return false;
        }
        if (hasScheme(url, "intent:")) {
            try {
                return open(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
            } catch (URISyntaxException e) {
                return false;
            }
        }
        return openView(url);
    }
}
