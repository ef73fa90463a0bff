package com.garrotor.advert.internal.video;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.ActivityDelegate;

/**
 * Shows the full-screen view of an HTML5 video in {@link com.garrotor.advert.AdActivity}. Back or
 * finishing the activity leaves full screen.
 */
public class ExternalActivity extends ActivityDelegate {

    /**
     * The chrome client whose custom view goes full screen.
     */
    public static class FullscreenActivityCallback {
        final VideoWebChromeClient chromeClient;

        public FullscreenActivityCallback(VideoWebChromeClient chromeClient) {
            this.chromeClient = chromeClient;
        }
    }

    private FrameLayout container;
    private VideoWebChromeClient chromeClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        FullscreenActivityCallback callback = (FullscreenActivityCallback) getIntentData();
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.BLACK);
        activity.setContentView(container);
        chromeClient = callback != null ? callback.chromeClient : null;
        if (chromeClient == null || !chromeClient.attachCustomViewTo(this)) {
            activity.finish();
        }
    }

    public void attachView(View view) {
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getActivity().finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (chromeClient != null) {
            chromeClient.hideCustomView();
            chromeClient = null;
        }
        super.onDestroy();
    }
}
