package com.garrotor.advert;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garrotor.advert.internal.ClassNames;
import com.garrotor.advert.internal.MraidController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * <p>The <code>InterstitialAd</code> class shows full-screen ads in {@link AdActivity}.</p>
 *
 * <p>Create a new <code>InterstitialAd</code>, optionally choose a <code>FullscreenAdSize</code>
 * (<code>FullscreenAdSize.PHONE</code> is used when none is given), set an
 * <code>InterstitialAdListener</code> and call <code>requestAd(AdRequest)</code>. Once the listener
 * reports that the ad is ready, call <code>display()</code>. Call <code>cleanUp()</code> when the
 * ad is no longer needed.</p>
 */
@SuppressWarnings("WeakerAccess")
public final class InterstitialAd extends BaseAd<AdView> {

    /**
     * Static and weak, so the last requested AdView can be found from elsewhere without keeping it
     * alive. It is null until the first request.
     */
    static WeakReference<AdView> currentAdRef;
    // Told by InterstitialAdActivity when the ad shown from currentAdRef is closed
    static WeakReference<AdClosedListener> closedListenerRef = new WeakReference<>(null);

    /**
     * Remembered from the last request so display() can pass it to AdActivity as an intent extra.
     */
    private boolean adminMode;

    private FullscreenAdSize adSize = FullscreenAdSize.PHONE;
    private InterstitialAdCallbacks adCallbacks;

    private MRAIDListener mraidListener;
    private OnLeaveApplicationListener leaveAppListener;
    private InterstitialAdListener interstitialAdListener;

    /**
     * Create an <code>InterstitialAd</code> object for the specified Context.
     *
     * @param context the Context that will be used to show this Ad in the future
     */
    public InterstitialAd(Context context) {
        super(context, null);
    }

    /**
     * Create an <code>InterstitialAd</code> object for the specified Context
     *
     * @param context           the Context that will be used to show this Ad in the future
     * @param interstitialAdSize fullscreen Ad size to request
     */
    public InterstitialAd(Context context, FullscreenAdSize interstitialAdSize) {
        super(context, null);

        this.adSize = interstitialAdSize;
    }

    public InterstitialAd(Context context, VerveAdApi verveAdApi) {
        super(context, verveAdApi);
    }

    public InterstitialAd(Context context, VerveAdApi verveAdApi, FullscreenAdSize interstitialAdSize) {
        super(context, verveAdApi);

        this.adSize = interstitialAdSize;
    }

    /**
     * Set a {@link MRAIDListener} instance so you can get callbacks for MRAID custom events.
     * @param mraidListener the callback instance
     */
    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
        // The payload exists only after the first request; until then the listener is stored and
        // applied when the view is created.
        if (payload != null) {
            payload.setMraidListener(mraidListener);
        }
    }

    /**
     * Set a {@link OnLeaveApplicationListener} instance so you can get callbacks when the user leaves your app
     * @param leaveAppListener the callback instance
     */
    public void setOnLeaveAppListener(OnLeaveApplicationListener leaveAppListener) {
        this.leaveAppListener = leaveAppListener;
        if (payload != null) {
            payload.setOnLeaveAppListener(leaveAppListener);
        }
    }

    /**
     * Set the Ad keyword used for the next ad request.
     *
     * @param keyword ad keyword
     */
    public void setAdKeyword(String keyword) {
        // Applied to the view only at the next requestAd.
        this.contentId = keyword;
    }

    /**
     * Set Ad size for the interstitial Ad object. For a list of sizes, see
     * <code>FullscreenAdSize</code> enumeration
     *
     * @param interstitialAdSize Ad size constant
     */
    public void setInterstitialAdSize(FullscreenAdSize interstitialAdSize) {
        // Takes effect at the next requestAd.
        this.adSize = interstitialAdSize;
    }

    /**
     * Set observer for Interstitial Ad lifecycle events.
     *
     * @param listener  the interstitial listener instance
     */
    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.interstitialAdListener = listener;
    }
    
    /**
     * <p>Request a new Interstitial Ad.</p>
     *
     */
    @Override
    public void requestAd(final AdRequest adRequest) {
        requestAd(adRequest, false, false);
    }

    /**
     * <p>Request a new Interstitial Ad, optionally with the feedback button shown and in
     * admin mode.</p>
     *
     */
    @Override
    void requestAd(final AdRequest adRequest, final boolean showFeedbackButton, final boolean isAdminMode) {

        // Requests are made only when the context is the current activity; otherwise nothing
        // happens and no listener is called.
        if (isCurrentActivity(context)) {
            // The AdView is created once and reused by later requests. The listeners set so far
            // are copied onto it here.
            if (payload == null) {

                payload = api == null
                        ? new FullScreenAdView(context)
                        : new FullScreenAdView(context, api);

                payload.setId(R.id.interstitial_ad_view);

                if(mraidListener != null) {
                    payload.setMraidListener(mraidListener);
                }

                if(leaveAppListener != null) {
                    payload.setOnLeaveAppListener(leaveAppListener);
                }
            }

            // Keyword, scheme, query and size are reapplied on every request, so setter calls made
            // since the last request take effect.
            payload.setAdKeyword(contentId);
            payload.setScheme(scheme);
            payload.setCustomQuery(customQuery);
            payload.setFullscreenSize(adSize);

            adminMode = isAdminMode;
            // A fresh callbacks object is attached on each request, because onAdPageFinished
            // detaches the listener from the view.
            adCallbacks = new InterstitialAdCallbacks();
            payload.setAdListener(adCallbacks);

            payload.checkCanLoad(adCallbacks);

            // The feedback and admin path calls the non-public three-argument requestAd instead of
            // the public one. If the lookup or the call throws, nothing is requested and
            // currentAdRef keeps its previous value.
            if (showFeedbackButton || isAdminMode) {
                try {
                    // The three-argument requestAd is not public, so it is looked up by reflection
                    Method requestAd = findRequestAdMethod(payload.getClass(), "requestAd");
                    requestAd.setAccessible(true);
                    requestAd.invoke(payload, adRequest, showFeedbackButton, isAdminMode);
                    currentAdRef = new WeakReference<>(payload);
                    closedListenerRef = new WeakReference<AdClosedListener>(adCallbacks);
                } catch (Exception e) {}
                // Returning here keeps the public requestAd below from issuing a second request.
                return;
            }
            
            currentAdRef = new WeakReference<>(payload);
            closedListenerRef = new WeakReference<AdClosedListener>(adCallbacks);
            payload.requestAd(adRequest);
        }
    }

    /**
     * getDeclaredMethod only sees methods declared on the given class, so the search climbs to
     * superclasses. For example, if AdView inherits the method, the lookup on AdView fails and the
     * lookup on its superclass succeeds. Reaching Object ends the search with
     * NoSuchMethodException.
     */
    private static Method findRequestAdMethod(final Class<?> me, final String methodName) throws NoSuchMethodException {
        try {
            return me.getDeclaredMethod(methodName, AdRequest.class, boolean.class, boolean.class);
        } catch (NoSuchMethodException e) {
            if (me == Object.class) {
                throw new NoSuchMethodException();
            }
            return findRequestAdMethod(me.getSuperclass(), methodName);
        }
    }

    /**
     * Whether the Interstitial Ad is ready
     */
    public boolean isAdReady() {
        if (payload != null) {
            return payload.isAdReady();
        } else {
            VerveLog.logWarning("Invalid API usage. The \"isAdReady\" method should only be called after requesting an Interstitial Ad and prior to it being displayed. This method is used to check whether an Ad has been received and is ready to be shown.");
            return false;
        }
    }
    
    /**
     * <p>Show the current ad in {@link AdActivity} and mark it as visible.</p>
     *
     * <p>This method should only be called when the Ad is ready.</p>
     *
     * @throws IllegalStateException if there is no ad to show
     */
    public void display() {
        if (payload == null) {
            throw new IllegalStateException("Ad was already displayed. Make a new request");
        }

        // AdActivity is started only while the view has no parent, so an already attached view
        // does not get a second activity.
        if (payload.getParent() == null) {
            Intent intent = AdActivity.createIntent(context, ClassNames.primaryClassName, null, false);
            intent.putExtra("InterstitialAdminMode", adminMode);
            context.startActivity(intent);
        }

        // The MRAID bridge is told the ad is visible whether or not an activity was started above.
        MraidController mraidBridge = payload.getMraidBridge();
        if (mraidBridge != null) {
            mraidBridge.onVisibilityChanged(View.VISIBLE);
        }
    }
    
    /**
     * <p>Cancel a pending ad request and reset the ad.</p>
     */
    public void cleanUp() {
        // The payload is kept, so a later request reuses the same view.
        if (payload != null) {
            payload.cancelAdRequest();
            payload.resetAd();
        }

        // Replaced by a reference to null rather than set to null, so readers can call get()
        // without a null check.
        currentAdRef = new WeakReference<>(null);
    }

    private class InterstitialAdCallbacks implements AdListener, AdClosedListener {
        @Override
        public void onAdLoaded(AdResponse response) {
            VerveLog.logInfo("InterstitialAd loaded");
        }

        @Override
        public void onAdError(AdError error) {
            VerveLog.logError("InterstitialAd error: " + error.getCause().getMessage());

            if (interstitialAdListener != null) {
                interstitialAdListener.onAdFailed(error);
            }
        }

        @Override
        public void onNoAdReturned(AdResponse response) {
            VerveLog.logInfo("InterstitialAd no ad");

            if (interstitialAdListener != null) {
                interstitialAdListener.onNoAdReturned();
            }
        }

        @Override
        public void onAdPageFinished() {
            VerveLog.logInfo("InterstitialAd is ready");

            // After the page finishes, this callbacks object gets no more events from the view, so
            // onAdReady fires once per request.
            if(payload != null) {
                //stop receiving further ad events
                payload.setAdListener(null);
            }

            if (interstitialAdListener != null) {
                interstitialAdListener.onAdReady();
            }
        }

        @Override
        public void onAdClosed() {
            VerveLog.logInfo("InterstitialAd closed");
            if (interstitialAdListener != null) {
                interstitialAdListener.onAdClosed();
            }
        }
    }
}
