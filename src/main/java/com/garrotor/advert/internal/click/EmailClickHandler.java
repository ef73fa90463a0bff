package com.garrotor.advert.internal.click;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens mailto: urls in the mail app.
 */
public class EmailClickHandler extends ClickHandler {

    public EmailClickHandler(Context context, ClickListener listener) {
        super(context, listener);
    }

    @Override
    public boolean handle(String url) {
        return hasScheme(url, "mailto:") && open(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }
}
