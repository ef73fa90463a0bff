/*
 * Wraps a base context so that, once paired with a VideoWebView, system service lookups are first
 * offered to the web view and activity starts go through the web view's activity context. Until
 * setWebView is called, every lookup falls back to the base context. When no activity context is
 * available, activity starts are dropped without an exception.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * Delegates system service lookups and activity starts
 * to the activity context of a {@link VideoWebView}.
 */
public class ActivityContextWrapper extends ContextWrapper {

    /**
     * Null until setWebView is called; each override checks it, directly or through
     * getActivityContext, before delegating.
     */
    private VideoWebView webView;

    public ActivityContextWrapper(Context base) {
        super(base);
    }

    /**
     * Pairs the wrapper with a VideoWebView.
     */
    public void setWebView(VideoWebView webView) {
        this.webView = webView;
    }

    @Override
    public Object getSystemService(String name) {
        if (webView == null) {
            return super.getSystemService(name);
        } else {
            Object service = webView.onActivityGetSystemService(name);
            if (service == null) {
                // Only the window service is fetched from the activity when the web view supplies
                // nothing; every other name, and the window service without an activity, falls
                // through to the base context.
                if (name.equals(WINDOW_SERVICE)) {
                    Context activity = getActivityContext();
                    if (activity != null) {
                        return activity.getSystemService(name);
                    }
                }
                return super.getSystemService(name);
            }
            return service;
        }
    }

    /**
     * Returns the web view's activity context, or null when there is no paired web view or it has
     * no activity; all four start methods rely on this null to skip the start.
     */
    private Context getActivityContext() {
        if (webView != null) {
            Context activity = webView.getActivityContext();
            if (activity != null) {
                return activity;
            }
        }
        return null;
    }

    @Override
    public void startActivity(Intent intent) {
        // With no activity context the intent is silently ignored, so callers get no error and no
        // activity.
        Context activity = getActivityContext();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivity(Intent intent, Bundle options) {
        Context activity = getActivityContext();
        if (activity != null) {
            activity.startActivity(intent, options);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivities(Intent[] intents) {
        Context activity = getActivityContext();
        if (activity != null) {
            activity.startActivities(intents);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        Context activity = getActivityContext();
        if (activity != null) {
            activity.startActivities(intents, options);
        }
    }
}
