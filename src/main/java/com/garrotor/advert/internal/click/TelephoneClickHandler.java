package com.garrotor.advert.internal.click;

import android.content.Context;

/**
 * Opens tel: and sms: urls in the dialer or messaging app.
 */
public class TelephoneClickHandler extends ClickHandler {

    public TelephoneClickHandler(Context context, ClickListener listener) {
        super(context, listener);
    }

    @Override
    public boolean handle(String url) {
        return hasScheme(url, "tel:", "sms:", "smsto:") && openView(url);
    }
}
