package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.ActivityDelegate;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.CompletionCallback;
import com.garrotor.advert.internal.MraidController;
import com.garrotor.advert.internal.OrientationController;

/**
 * Shows the ad view of the last {@link InterstitialAd} request full screen in {@link AdActivity},
 * with a close button unless the MRAID ad draws its own. Closing the ad, the button or back
 * finishes the activity and tells the interstitial's listener.
 */
public class InterstitialAdActivity extends ActivityDelegate {

    private AdView adView;
    private View closeButton;
    private OrientationController orientationController;
    // The controller keeps its view callback weakly
    private MraidController.ViewCallback viewCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        adView = InterstitialAd.currentAdRef != null ? InterstitialAd.currentAdRef.get() : null;
        if (adView == null) {
            activity.finish();
            return;
        }
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        root.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(activity);
        close.setText("\u2715");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
        int size = AdUtils.dpToPx(activity, 50);
        root.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        closeButton = close;
        activity.setContentView(root);

        MraidController mraid = adView.getMraidBridge();
        if (mraid != null) {
            orientationController = new OrientationController(activity, mraid);
            closeButton.setVisibility(mraid.isCustomClose() ? View.INVISIBLE : View.VISIBLE);
            viewCallback = new MraidController.ViewCallback() {
                @Override
                public void onClose() {
                    finishActivity();
                }

                @Override
                public void onCustomCloseChanged(boolean customClose) {
                    closeButton.setVisibility(customClose ? View.INVISIBLE : View.VISIBLE);
                }

                @Override
                public Context getViewContext() {
                    return getActivity();
                }
            };
            mraid.setViewCallback(viewCallback);
            orientationController.onComplete();
        }
    }

    private void closeAd() {
        MraidController mraid = adView.getMraidBridge();
        if (mraid != null) {
            mraid.closeAd();
        }
        finishActivity();
    }

    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public CompletionCallback getOrientationHandler() {
        return orientationController != null ? orientationController : super.getOrientationHandler();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && adView != null) {
            closeAd();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.onActivityResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.onActivityPause();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            MraidController mraid = adView.getMraidBridge();
            if (mraid != null) {
                mraid.setViewCallback(null);
            }
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            AdClosedListener listener = InterstitialAd.closedListenerRef.get();
            if (listener != null) {
                listener.onAdClosed();
            }
            adView = null;
        }
        super.onDestroy();
    }
}
