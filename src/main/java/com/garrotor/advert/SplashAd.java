package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.garrotor.advert.internal.AdUtils;

import java.lang.ref.WeakReference;

/**
 * Splash Ad
 *
 * Requests an ad and shows it in {@link SplashAdActivity}.
 */
public final class SplashAd extends BaseAd<SplashAdView> {

    /**
     * Shared by all SplashAd instances and weak, so the view can be collected once nothing shows
     * it. If it is still alive, the next request reuses it.
     */
    static WeakReference<SplashAdView> lastAdView = new WeakReference<>(null);

    /**
     * A value of 0, the default, or any negative value is not passed to the intent builder.
     */
    private int timeout, duration;
    private SplashAdListener splashAdListener;
    private boolean showSplashImage;
    private boolean extendedListener;

    public SplashAd(Activity activity) {
        super(activity, null);
    }

    public SplashAd(Context context, VerveAdApi verveAdApi) {
        super(context, verveAdApi);
    }

    /**
     * Set the Ad keyword used for the next ad request.
     *
     * @param keyword Ad keyword
     */
    public void setAdKeyword(String keyword) {
        this.contentId = keyword;
    }

    /**
     * Set observer for Splash Ad lifecycle events
     * See {@link SplashAdListener}
     */
    public void setSplashAdListener(SplashAdListener splashAdListener) {
        this.splashAdListener = splashAdListener;
        // Decided when the listener is set. Extended listeners get separate error and no-ad
        // callbacks; plain ones get onAdFailed for both.
        this.extendedListener = splashAdListener instanceof ExtendedSplashAdListener;
    }

    /**
     * Set the Ad timeout. Only values greater than 0 are passed on.
     * @param timeout ad timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Set how long the Ad should remain on the screen. Only values greater than 0 are passed on.
     * @param duration Ad duration on screen
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Toggle whether a splash screen image should be shown behind the ad.
     * @param showSplashImage set to true to show the splash image
     */
    public void setShowSplashImage(boolean showSplashImage) {
        this.showSplashImage = showSplashImage;
    }

    /**
     * Request a new SplashAd and start the activity that shows it.
     */
    public void requestAd() {
        // With a null request, no AdRequest is put into the intent.
        requestAd(null, false, false);
    }

    /**
     * Request a new SplashAd and start the activity that shows it.
     *
     * @param adRequest the potential ad request
     */
    @Override
    public void requestAd(final AdRequest adRequest) {
        requestAd(adRequest, false, false);
    }

    /**
     * <p>Request a new SplashAd, optionally with the feedback button shown and in admin mode.</p>
     */
    @Override
    void requestAd(final AdRequest adRequest, final boolean showFeedbackButton, final boolean isAdminMode) {
        if (!isCurrentActivity(context)) {
            return;
        }

        // Size, scheme, query and click listener are applied only to a newly created view. A
        // reused view keeps the ones it was given earlier.
        payload = lastAdView.get();
        if (payload == null) {
            payload = api != null ? new SplashAdView(context, api) : new SplashAdView(context);
            payload.setId(R.id.splash_ad_view);
            payload.setSplashAdSize(getSplashAdSize());
            payload.setScheme(scheme);
            payload.setCustomQuery(customQuery);

            payload.setAdClickedListener(new AdClickedListener() {
                @Override
                public boolean onAdClicked(Ad ad, Uri uri) {
                    //report the click as handled
                    return true;
                }
            });
        }
        // A new callbacks object is attached each time, because onAdPageFinished detaches it.
        payload.setAdListener(new SplashAdCallbacks());
        payload.setAdKeyword(contentId);
        lastAdView = new WeakReference<>(payload);

        // A view that is already attached gets no second activity. The listener, keyword and
        // lastAdView above are still updated.
        if (payload.getParent() != null) {
            return;
        }

        SplashAdActivity.SplashAdIntentBuilder intent = new SplashAdActivity.SplashAdIntentBuilder(context);
        if (timeout > 0) {
            intent.setTimeout(timeout);
        }

        if (duration > 0) {
            intent.setDuration(duration);
        }

        if (adRequest != null) {
            intent.setAdRequest(adRequest);
        }

        intent.setShowSplashImage(showSplashImage);

        context.startActivity(intent.setFeedbackButton(showFeedbackButton).setAdminMode(isAdminMode)
                .build());
    }

    public Context getContext() {
        return context;
    }

    public FullscreenAdSize getSplashAdSize() {
        // Tablets get TABLET and every other device gets PHONE.
        return AdUtils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
    }


    private class SplashAdCallbacks implements AdListener {
        @Override
        public void onAdLoaded(AdResponse response) {
            VerveLog.logInfo("SplashAd loaded");
        }

        @Override
        public void onAdError(AdError error) {
            VerveLog.logError("SplashAd error: " +  error.getCause().getMessage());
            if (splashAdListener != null) {
                if (extendedListener) {
                    ((ExtendedSplashAdListener) splashAdListener).onAdError(error);
                } else {
                    splashAdListener.onAdFailed();
                }
            }
        }

        @Override
        public void onNoAdReturned(AdResponse response) {
            VerveLog.logInfo("SplashAd no ad");

            if (splashAdListener != null) {
                if (extendedListener) {
                    ((ExtendedSplashAdListener) splashAdListener).onNoAdReturned(response);
                } else {
                    splashAdListener.onAdFailed();
                }
            }
        }

        @Override
        public void onAdPageFinished() {
            VerveLog.logInfo("SplashAd is ready");

            // Detaching here means onAdReady fires once per request and later events are ignored.
            if (payload != null) {
                payload.setAdListener(null);
            }

            if (splashAdListener != null) {
                splashAdListener.onAdReady();
            }
        }
    }
}
