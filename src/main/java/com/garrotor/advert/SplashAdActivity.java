/*
 * Runs a full-screen splash ad screen around the ad view last stored in SplashAd.lastAdView,
 * reading its timeout, display time, request and image options from intent extras. It shows a
 * progress frame or an app splash image, then requests an ad. The first of ad-ready, ad-failed or
 * the timeout handler to run clears awaitingAd, so only that one acts. Ready shows the ad for
 * durationMs, then fades it out and finishes; failure or timeout fades the splash and finishes.
 * Lifecycle callbacks are passed on to the ad view, and onDestroy detaches it and clears the
 * shared weak reference.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.ActivityDelegate;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.ClassNames;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class SplashAdActivity extends ActivityDelegate implements AdListener {

    /**
     * Key of a boolean in the default shared preferences; onStart writes true under it each time
     * the activity starts.
     */
    public static final String PAUSED_FOR_SPLASH_AD = "SplashAdActivity.PausedForSplashAd";

    /**
     * Default wait in milliseconds for an ad before the splash fades out; the
     * "SplashAdActivity.timeout" extra overrides it.
     */
    public static final int SPLASH_AD_TIMEOUT_MS = 1500;
    /**
     * Default time in milliseconds that a ready ad stays on screen before it fades out; the
     * "SplashAdActivity.duration" extra overrides it.
     */
    public static final int SPLASH_AD_DURATION_MS = 4000;

    private RelativeLayout splashContainer;
    private SplashAdView splashAdView;
    private ImageView splashImageView;

    /**
     * Set true just before the request and cleared by whichever of onAdReady, onAdFailed or the
     * timeout runnable gets there first, so later callbacks do nothing.
     */
    private boolean awaitingAd = false;
    private int timeoutMs = SPLASH_AD_TIMEOUT_MS;
    private int durationMs = SPLASH_AD_DURATION_MS;

    private View progressFrame;
    private View splashImageFrame;
    /**
     * Drawable ids from getIdentifier, where 0 means the app has no such drawable.
     */
    private int portraitImageRes = 0;
    private int landscapeImageRes = 0;

    /**
     * Comes only from the intent extra; an image is shown only if one of the looked-up drawables
     * also exists.
     */
    private boolean showSplashImage;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean feedbackButton = false;
        boolean adminMode = false;
        AdRequest adRequest = null;

        final Activity activity = this.getActivity();

        // cache the SplashAdView so that we can use it for later.
        splashAdView = (SplashAd.lastAdView != null) ? SplashAd.lastAdView.get() : null;

        // Note: don't request the Ad before calling super.onCreate()
        super.onCreate(savedInstanceState);

        // Set before setupViews calls setContentView, so views inflated there use this theme.
        activity.setTheme(R.style.SplashAdActivity);

        // no splash ad view to show
        if (splashAdView == null) {
            // Returning here skips setupViews, the request and the timeout; the lifecycle methods'
            // null checks then skip the ad view.
            activity.finish();
            return;
        }

        // parse the intent extras and get all the necessary data
        final Intent intent = activity.getIntent();
        // Each field changes only when its key is present, so a missing key keeps the default
        // rather than the 0 or false that getInt or getBoolean would give.
        final Bundle extras = (intent != null) ? intent.getExtras(): null;
        if (extras != null) {
            if (extras.containsKey("SplashAdActivity.timeout")) {
                this.timeoutMs = extras.getInt("SplashAdActivity.timeout");
            }
            if (extras.containsKey("SplashAdActivity.duration")) {
                this.durationMs = extras.getInt("SplashAdActivity.duration");
            }
            if (extras.containsKey("SplashAdActivity.feedbackButton")) {
                feedbackButton = extras.getBoolean("SplashAdActivity.feedbackButton");
            }
            if (extras.containsKey("SplashAdActivity.adminMode")) {
                adminMode = extras.getBoolean("SplashAdActivity.adminMode");
            }
            if (extras.containsKey("SplashAdActivity.AdRequest")) {
                adRequest = extras.getParcelable("SplashAdActivity.AdRequest");
            }
            if (extras.containsKey("SplashAdActivity.ShowSplashImage")) {
                showSplashImage = extras.getBoolean("SplashAdActivity.ShowSplashImage");
            }
        }

        if (adRequest == null) {
            adRequest = new AdRequest();
        }

        // Must run before any callback or timeout can fire, because fadeOutSplash animates
        // progressFrame or splashImageFrame.
        this.setupViews();

        // Both callbacks do nothing once the activity is finishing or another path has already
        // cleared awaitingAd.
        this.splashAdView.setSplashAdListener(new SplashAdListener() {
            @Override public void onAdReady() {
                if (!activity.isFinishing() && awaitingAd) {
                    awaitingAd = false;
                    SplashAdActivity.this.showSplashAd();
                }
            }
            @Override public void onAdFailed() {
                if (!activity.isFinishing() && awaitingAd) {
                    awaitingAd = false;
                    SplashAdActivity.this.fadeOutSplash(activity, true);
                }
            }
        });

        // request a new Ad
        this.awaitingAd = true;
        // The plain request is used unless either flag is set; the flags are passed only through
        // the three-argument reflective call.
        if (!feedbackButton && !adminMode) {
            this.splashAdView.requestAd(adRequest);
        } else {
            // request through reflection with the feedback button and admin mode parameters
            requestAdReflectively(adRequest, feedbackButton, adminMode);
        }

        // start the timeout for this request
        new Handler().postDelayed(new Runnable() {
            // The runnable runs timeoutMs after onCreate, e.g. at 1500 ms; if the ad became ready
            // at 900 ms, only cancelAdRequest runs here because awaitingAd is already false.
            @Override public void run() {
                // Null once onDestroy has released the view before the delay expires.
                if (splashAdView != null) {
                    splashAdView.cancelAdRequest();
                }
                if (!activity.isFinishing() && awaitingAd) {
                    awaitingAd = false;
                    SplashAdActivity.this.fadeOutSplash(activity, true);
                }
            }
        }, this.timeoutMs);

        // set the activity context
        this.splashAdView.getWebView().setActivityContext(this.getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        final Activity activity = this.getActivity();
        if (activity != null) {
            // Zero animation ids turn off the enter transition of this activity.
            activity.overridePendingTransition(0, 0);
            setPausedForSplashAd(activity, true);
        }

        // Null when onCreate finished early or after releaseAdView.
        if (splashAdView != null) {
            splashAdView.onActivityStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (splashAdView != null) {
            splashAdView.onActivityResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (splashAdView != null) {
            splashAdView.onActivityPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (splashAdView != null) {
            splashAdView.onActivityStop();
        }
    }

    @Override
    public void finish() {
        // The transition override has to follow the finish call to stop the exit animation.
        super.finish();

        // turn off the activity transition
        final Activity activity = this.getActivity();
        if (activity != null) {
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Picks tablet drawables first and falls back to the generic names; if either id is found, it
     * inflates the image stub and hides the progress frame, so later fades act on the image frame
     * instead.
     */
    void setupViews() {
        final Activity activity = this.getActivity();
        activity.setContentView(R.layout.splash_ad_activity);

        this.splashContainer = (RelativeLayout) activity.findViewById(R.id.splashContainer);
        this.progressFrame = activity.findViewById(R.id.progressFrameLay);

        if (showSplashImage) {
            final String pkg = activity.getPackageName();
            if (AdUtils.isTablet(activity)) {
                this.portraitImageRes = activity.getResources().getIdentifier("verve_tablet_splash", "drawable", pkg);
                this.landscapeImageRes = activity.getResources().getIdentifier("verve_tablet_splash_land", "drawable", pkg);
            }

            // The fallback is used only when both tablet ids are 0; a tablet with only a landscape
            // tablet image keeps it and leaves portraitImageRes at 0.
            if (this.portraitImageRes == 0 && this.landscapeImageRes == 0) {
                this.portraitImageRes = activity.getResources().getIdentifier("verve_splash", "drawable", pkg);
                this.landscapeImageRes = activity.getResources().getIdentifier("verve_splash_land", "drawable", pkg);
            }

            // When neither id is found, splashImageFrame stays null and fadeOutSplash animates
            // progressFrame instead.
            if (this.portraitImageRes > 0 || this.landscapeImageRes > 0) {
                final ViewStub viewStub = (ViewStub) activity.findViewById(R.id.splashImageStub);
                this.splashImageFrame = viewStub.inflate();
                this.splashImageView = (ImageView) this.splashImageFrame.findViewById(R.id.splashImageView);

                this.progressFrame.setVisibility(View.GONE);

                applySplashImage(this.getActivity().getResources().getConfiguration().orientation);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (splashAdView != null) {
            splashAdView.resetAd();
        }
        // releaseAdView resets the ad again and also drops the listeners and the view reference.
        this.releaseAdView();
    }

    private void releaseAdView() {
        // remove any previous Ad instances
        if (splashAdView != null) {
            splashAdView.setAdListener(null);
            splashAdView.removeAllViews();
            splashContainer.removeView(this.splashAdView);

            final SplashAdView lastAdView = SplashAd.lastAdView.get();
            // Identity check, so a newer view stored in SplashAd.lastAdView by a later splash is
            // left in place.
            if (lastAdView == splashAdView) {
                SplashAd.lastAdView = new WeakReference<SplashAdView>(null);
            }

            splashAdView.cancelAdRequest();
            splashAdView.resetAd();
            splashAdView.setSplashAdListener(null);

            // Nulling the field makes every later lifecycle call and pending runnable skip the
            // view.
            splashAdView = null;
        }
    }

    /**
     * Show the splash Ad by adding the Ad View to the container, and start the show timeout.
     */
    private void showSplashAd() {
        // adReady is set by SplashAdView.onPageLoaded and cleared on failure, so a failure after
        // onAdReady ends up in the else branch.
        if (splashAdView != null && splashAdView.isAdReady()) {

            // The timestamp is written only when an ad is actually shown; getSplashAdLast reads it
            // back.
            this.saveSplashAdLast(this.splashAdView.getContext());

            // add the view and set the context
            splashContainer.addView(this.splashAdView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            this.splashAdView.getWebView().setActivityContext(this.getActivity());

            // fade out the splash image or the progress bar
            fadeOutSplash(splashContainer.getContext(), false);

            // fade in the splash image or the Ad
            final View viewToAnimate = (this.showSplashImage && this.splashImageView != null) ? this.splashImageView : this.splashAdView;
            // With a splash image shown, the fade-in goes on the image view; otherwise it goes on
            // the newly added ad view.
            viewToAnimate.startAnimation(AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.splash_ad_fullscreen_fade_in));

            // set the delay handler which fades out the Ad & closes the activity
            new Handler().postDelayed(new Runnable() {
                // Runs durationMs after the ad is added, e.g. 4000 ms, and checks the activity and
                // the view again because either may be gone by then.
                @Override public void run() {
                    final Activity activity = SplashAdActivity.this.getActivity();
                    if (activity != null && !activity.isFinishing() && SplashAdActivity.this.splashAdView != null) {
                        final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.splash_ad_fullscreen_fade_out);
                        splashAdView.startAnimation(animation);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {}
                            @Override public void onAnimationRepeat(Animation animation) {}

                            @Override public void onAnimationEnd(Animation animation) {
                                // The fade-out listener is set after startAnimation; the activity
                                // finishes only if nothing else has finished it during the fade.
                                if (!activity.isFinishing()) {
                                    if (SplashAdActivity.this.splashAdView != null) {
                                        SplashAdActivity.this.splashAdView.setVisibility(View.GONE);
                                    }
                                    activity.finish();
                                }
                            }
                        });
                    }
                }
            }, durationMs);
        }
        else {
            // Not ready means the ad failed after onAdReady fired, so the splash fades out and the
            // activity finishes.
            final Activity activity = this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                fadeOutSplash(activity, true);
            }
        }
    }

    /**
     * Fades the image frame if it was inflated, otherwise the progress frame, and hides it at the
     * end. finishActivity is false when an ad takes over the screen and true on failure or
     * timeout.
     */
    private void fadeOutSplash(Context context, final boolean finishActivity) {
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.splash_ad_fullscreen_fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override public void onAnimationEnd(Animation animation) {
                final Activity activity = SplashAdActivity.this.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    if (splashImageFrame != null) {
                        splashImageFrame.setVisibility(View.GONE);
                    }
                    else {
                        progressFrame.setVisibility(View.GONE);
                    }
                    if (finishActivity) {
                        activity.finish();
                    }
                }
            }
        });
        if (splashImageFrame != null) {
            splashImageFrame.startAnimation(animation);
        }
        else {
            progressFrame.startAnimation(animation);
        }
    }

    @Override
    public void onAdLoaded(AdResponse response) { /* not used by the splash activity */ }

    @Override
    public void onAdPageFinished() { /* not used by the splash activity */ }

    @Override
    public void onNoAdReturned(AdResponse response) { /* not used by the splash activity */ }

    @Override
    public void onAdError(AdError code) { /* not used by the splash activity */ }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // drop the BACK key on the splash activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming BACK means the screen ends only through the ad, failure or timeout paths.
            return true; // consume the BACK press
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Consume all touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true marks every touch as handled.
        return true;
    }

    /**
     * Save the fact that a Splash Ad was launched and displayed.
     * @param context needed, to get shared preferences.
     */
    private void saveSplashAdLast(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk in the background; the in-memory value is visible to
        // getSplashAdLast at once.
        preferences.edit().putLong("splashad_last", System.currentTimeMillis()).apply();
    }

    /**
     * Get the last time a Splash Ad was launched and displayed.
     * @param context needed, to get shared preferences.
     * @return the time in milliseconds, or 0 if none was shown
     */
    public static long getSplashAdLast(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no ad was ever shown, so in SplashAdManager the elapsed time since then
        // always exceeds a non-negative interval.
        return preferences.getLong("splashad_last", 0);
    }

    private void setPausedForSplashAd(Context context, boolean isPaused) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(SplashAdActivity.PAUSED_FOR_SPLASH_AD, isPaused).apply();
    }

    /**
     * Invoke requestAd(AdRequest, boolean, boolean) on the ad view through reflection; failures are ignored.
     */
    private void requestAdReflectively(AdRequest request, boolean feedbackButton, boolean adminMode) {
        // Any failure, including a missing method, is swallowed; no request is then made and the
        // timeout runnable fades out after timeoutMs.
        try {
            final Method m = this.findRequestAdMethod(splashAdView.getClass(), "requestAd");
            m.setAccessible(true);
            m.invoke(splashAdView, request, feedbackButton, adminMode);
        }
        catch (Exception ignore) {}
    }

    /**
     * getDeclaredMethod sees only methods declared by that exact class (private ones included), so
     * the search climbs superclasses, e.g. SplashAdView then AdView, until it reaches Object and
     * throws.
     */
    private Method findRequestAdMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
        Method method;
        try {
            method = clazz.getDeclaredMethod(methodName, AdRequest.class, boolean.class, boolean.class);
        }
        catch (NoSuchMethodException e) {
            if (clazz == Object.class) {
                throw new NoSuchMethodException();
            }
            method = this.findRequestAdMethod(clazz.getSuperclass(), methodName);
        }
        return method;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The image is swapped in place on rotation.
        applySplashImage(newConfig.orientation);
    }

    private void applySplashImage(int orientation) {
        if (showSplashImage && splashImageView != null && splashAdView != null) {
            // Uses the landscape image only in landscape and only if that drawable exists;
            // otherwise it uses the portrait id.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeImageRes > 0) {
                splashImageView.setImageResource(landscapeImageRes);
            }
            else {
                splashImageView.setImageResource(portraitImageRes);
            }
        }
    }

    /**
     * Its extra keys must match the strings onCreate reads, or the values are ignored.
     */
    static class SplashAdIntentBuilder {

        private final Intent intent;

        public SplashAdIntentBuilder(Context context) {
            // The base intent comes from AdActivity.createIntent with
            // ClassNames.splashAdClassName.
            this.intent = AdActivity.createIntent(context, ClassNames.splashAdClassName, null, true);
        }

        public SplashAdIntentBuilder setTimeout(int ms) {
            intent.putExtra("SplashAdActivity.timeout", ms);
            return this;
        }

        public SplashAdIntentBuilder setDuration(int ms) {
            intent.putExtra("SplashAdActivity.duration", ms);
            return this;
        }

        public SplashAdIntentBuilder setFeedbackButton(boolean feedbackButton) {
            intent.putExtra("SplashAdActivity.feedbackButton", feedbackButton);
            return this;
        }

        public SplashAdIntentBuilder setAdminMode(boolean showAdminMode) {
            intent.putExtra("SplashAdActivity.adminMode", showAdminMode);
            return this;
        }

        public SplashAdIntentBuilder setAdRequest(AdRequest adRequest) {
            intent.putExtra("SplashAdActivity.AdRequest", adRequest);
            return this;
        }

        /**
         * Whether to show the app's splash image instead of the progress indicator while the Ad loads.
         *
         * @param showSplashImage
         *            true to show the splash image
         */
        public SplashAdIntentBuilder setShowSplashImage(boolean showSplashImage) {
            intent.putExtra("SplashAdActivity.ShowSplashImage", showSplashImage);
            return this;
        }

        public Intent build() {
            // Returns the builder's own intent, so setter calls after build still change it.
            return this.intent;
        }
    }
}
