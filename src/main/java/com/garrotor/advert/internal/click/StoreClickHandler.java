package com.garrotor.advert.internal.click;

import android.content.Context;
import android.net.Uri;

/**
 * Opens market: urls and Play store links in the store app.
 */
public class StoreClickHandler extends ClickHandler {

    public StoreClickHandler(Context context, ClickListener listener) {
        super(context, listener);
    }

    @Override
    public boolean handle(String url) {
        if (hasScheme(url, "market:")) {
            return openView(url);
        }
        if (hasScheme(url, "http://", "https://")) {
            Uri uri = Uri.parse(url);
            if ("play.google.com".equals(uri.getHost()) && uri.getPath() != null && uri.getPath().startsWith("/store/apps")) {
                String id = uri.getQueryParameter("id");
                return openView(id != null ? "market://details?id=" + id : url);
            }
        }
        return false;
    }
}
