/*
 * Manages the one fullscreen view that a WebChromeClient hands over for HTML5 video. It stores the
 * view and its callback, starts a separate activity to show the view, and later attaches the view
 * to that activity. While a callback is stored, further show requests are refused.
 * removeCustomView detaches the view and clears both fields, which lets the next request through.
 * hideCustomView goes through the chrome client so that the same teardown runs.
 */
package com.garrotor.advert.internal.video;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.ClassNames;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CustomViewHandler implements CustomViewDelegate {

    private final VideoWebChromeClient chromeClient;
    /**
     * Set together in showCustomView and cleared together in removeCustomView; a non-null callback
     * means a fullscreen session is in progress.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public CustomViewHandler(final VideoWebChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    /**
     * Call on {@link WebChromeClient#onShowCustomView(android.view.View, WebChromeClient.CustomViewCallback)}.
     */
    @Override
    public void showCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
        // Only FrameLayout views are handled; any other view is ignored and its callback is never
        // called.
        if (view instanceof FrameLayout) {
            if (customViewCallback != null) {
                // we are already in fullscreen mode
                callback.onCustomViewHidden();
            } else {
                // Both fields are stored before the activity starts, so attachCustomViewTo has a
                // view to hand over.
                customView = view;
                customViewCallback = callback;
                final VideoWebView videoWebView = chromeClient.getWebView();
                Intent activity = AdActivity.createIntent(videoWebView.getContext(), ClassNames.dependencyClassName,
                        new ExternalActivity.FullscreenActivityCallback(chromeClient), false);
                // Started from the web view's activity context rather than from the web view's own
                // context.
                videoWebView.getActivityContext().startActivity(activity);
            }
        }
    }


    /**
     * Call when {@link WebChromeClient#onHideCustomView()} is requested.
     */
    @Override
    public void removeCustomView() {
        if (customView != null) {
            final FrameLayout frame = (FrameLayout) customView;
            final View focusedChild = frame.getFocusedChild();  // need to get it before it's removed from the tree

            final ViewParent parent = customView.getParent();
            // Clears every child of the parent, the custom view included, so attachCustomViewTo
            // sees no parent afterwards.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeAllViews();
            }

            if (focusedChild != null) {
                // Uses the child captured before removal, because getFocusedChild no longer finds
                // it once the tree is cleared.
                ViewFocusHelper.clearFocus(focusedChild);
            }
        }

        if (customViewCallback != null) {
            if (!customViewCallback.getClass().getName().contains(".chromium.")) {
                // chromium callbacks are not notified
                customViewCallback.onCustomViewHidden();
            }
        }

        // Runs even when nothing was shown, so the next showCustomView always starts from a clean
        // state.
        customView = null;
        customViewCallback = null;
    }

    @Override
    public boolean attachCustomViewTo(final ExternalActivity activity) {
        // Returns false when no view is stored or the view already has a parent, for example on a
        // second attach before removal.
        if (customView != null && customView.getParent() == null) {
            // used to look up the window service while in fullscreen
            chromeClient.getWebView().setFullscreenActivityContext(activity.getActivity());
            activity.attachView(customView);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void hideCustomView() {
        // Routed through the chrome client so that its fullscreen flag and listeners change
        // together with removeCustomView.
        chromeClient.onHideCustomView();
    }

    @Override
    public void pauseVideo() {
        if (customView != null) {
            final FrameLayout frame = (FrameLayout) customView;
            final View focusedChild = frame.getFocusedChild();

            // Loads the named platform class by reflection, reads its this$0 field from the
            // focused child, and calls a public pause() found on the superclass of that field's
            // type; any exception, including a null focused child or a missing class, is ignored
            // and nothing happens.
            try {
                Class<?> klazz = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
                Field field = klazz.getDeclaredField("this$0");
                field.setAccessible(true);
                Method method = field.getType().getSuperclass().getMethod("pause");
                method.invoke(field.get(focusedChild));
            } catch (Exception ignored) {
            }
        }
    }

}
