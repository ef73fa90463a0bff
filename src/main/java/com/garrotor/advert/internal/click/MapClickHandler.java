package com.garrotor.advert.internal.click;

import android.content.Context;
import android.net.Uri;

/**
 * Opens geo: urls and map links (maps.google.* and /maps paths) in the maps app.
 */
public class MapClickHandler extends ClickHandler {

    public MapClickHandler(Context context, ClickListener listener) {
        super(context, listener);
    }

    @Override
    public boolean handle(String url) {
        if (hasScheme(url, "geo:")) {
            return openView(url);
        }
        if (hasScheme(url, "http://", "https://")) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost() != null ? uri.getHost() : "";
            String path = uri.getPath() != null ? uri.getPath() : "";
            if (host.startsWith("maps.") || path.startsWith("/maps")) {
                return openView(url);
            }
        }
        return false;
    }
}
