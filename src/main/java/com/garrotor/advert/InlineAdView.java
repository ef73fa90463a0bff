package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The medium-rectangle AdView that an {@link InlineAdWebView} places inside a story page.
 */
public class InlineAdView extends AdView {

    /**
     * Told when the inline ad's page has loaded.
     */
    public interface OnInlineAdLoadedListener {
        void onInlineAdLoaded();
    }

    private OnInlineAdLoadedListener onInlineAdLoadedListener;

    public InlineAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdSize(AdSize.MEDIUM_RECTANGLE);
    }

    public void setListeners(AdClickedListener adClickedListener, AdListener adListener) {
        setAdClickedListener(adClickedListener);
        setAdListener(adListener);
    }

    public void setOnInlineAdLoadedListener(OnInlineAdLoadedListener listener) {
        onInlineAdLoadedListener = listener;
    }

    @Override
    protected void onPageLoaded() {
        super.onPageLoaded();
        if (onInlineAdLoadedListener != null) {
            onInlineAdLoadedListener.onInlineAdLoaded();
        }
    }
}
