package com.garrotor.advert.internal.click;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * One link of the {@link ClickRouter} chain: handles the urls it knows, e.g. by starting the app
 * that opens them, and tells its listener that the user leaves the application.
 */
public abstract class ClickHandler {

    /**
     * Told when a click takes the user out of the application.
     */
    public static class ClickListener {

        public void onLeave() {
            onClick();
        }

        public void onClick() {
        }
    }

    protected final Context context;
    private final ClickListener listener;

    protected ClickHandler(Context context, ClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected ClickHandler(ClickListener listener) {
        this(null, listener);
    }

    /**
     * @return true when the url was handled and must not be loaded
     */
    public abstract boolean handle(String url);

    /**
     * Starts an activity for the intent and tells the listener.
     *
     * @return false when no app takes the intent
     */
    protected boolean open(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        if (listener != null) {
            listener.onLeave();
        }
        return true;
    }

    protected boolean openView(String url) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected static boolean hasScheme(String url, String... schemes) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        for (String scheme : schemes) {
            if (lower.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }
}
