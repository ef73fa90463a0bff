/*
 * Runs app startup behind a splash image: it registers with the content API, loads the menu
 * hierarchy and weather data, may show a timed splash ad, and then opens NavigationActivity.
 * Control moves through callbacks. onCreate picks a registration path, and registration leads to
 * ensureHierarchy. The hierarchy callback loads weather, and either weather outcome calls
 * showSplashAd. That method navigates at once or waits on an ad with a timeout. The
 * waitingForSplashAd flag is shared by the ad listener and the timeout runnable. Each one clears
 * it, so only the first of ad ready, ad failed or timeout moves on. Callbacks check isFinishing so
 * that late responses after finish() do nothing.
 */
package com.garrotor.droid.lockerroom.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.SplashAdListener;
import com.garrotor.advert.SplashAdView;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.Locale;
import com.garrotor.capi.RegistrationInfo;
import com.garrotor.capi.RegistrationListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.VerveAdUtils;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.facebook.FacebookEventHelper;
import com.garrotor.droid.lockerroom.v2.weather.WeatherDataListener;

import java.util.List;

/**
 * Passes itself as the listener to the registration, hierarchy and weather loads, so those results
 * arrive through the callbacks below.
 */
public class SplashActivity extends Activity implements HierarchyListener, RegistrationListener, WeatherDataListener {

    private RelativeLayout containerLayout;
    private ImageView splashImageView;
    private SplashAdView splashAdView;
    /**
     * Set just before the splash ad request. Whichever of ad ready, ad failed or timeout runs
     * first sets it back to false, which turns the other two into no-ops.
     */
    private boolean waitingForSplashAd = false;

    /**
     * Request code used when NavigationActivity is started; onActivityResult finishes the splash
     * when that request returns.
     */
    private static final int REQUEST_NAVIGATION = 1234;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing SplashActivity in the task,
     * so startup runs again from the splash.
     */
    public static Intent createIntent(Context context) {
        Logger.logDebug("restart");
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Changes the splash image to match the new orientation on the existing views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        VerveUtils.setSplashImage(splashImageView, newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("onCreate - SplashActivity");

        if (!VerveUtils.hasSplashImage()) {
            // Without a splash image, lock the window to portrait orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.splash_activity);
        containerLayout = (RelativeLayout) findViewById(R.id.splashContainer);
        splashImageView = (ImageView)findViewById(R.id.splashView);

        VerveUtils.setSplashImage(splashImageView, getResources().getConfiguration().orientation);

        // There are three startup paths: a pending re-register locale, first registration with no
        // locale, or already registered. Only the last two increase the launch counter.
        Locale reRegisterLocale = VerveApplication.getInstance().getCAPI().getReRegisterLocale();
        if (reRegisterLocale != null) {
            // Re-register requested with a predefined locale
            VerveApplication.getInstance().getCAPI().setReRegisterLocale(null);
            // Remove old hierarchy before registering
            VerveApplication.getInstance().getCAPI().clearHierarchy();
            registerLocale(reRegisterLocale);
        } else if (!VerveApplication.getInstance().getCAPI().isRegistered()) {
            SettingsManager.getInstance().increaseAppLaunchCounter();
            VerveApplication.getInstance().getCAPI().clearHierarchy();
            // A null locale means no locale has been chosen yet; onRegistrationLocaleNeeded
            // handles the case where the API asks for one.
            registerLocale(null);
        } else {
            // Already registered: flush pageviews, then drop the whole hierarchy if it is
            // obsolete, or else only the cached data and blocks.
            VerveApplication.getInstance().getCAPI().flushPageviews();
            SettingsManager.getInstance().increaseAppLaunchCounter();
            if (VerveApplication.getInstance().getCAPI().isHierarchyObsolete()) {
                VerveApplication.getInstance().getCAPI().clearHierarchy();
            } else {
                VerveApplication.getInstance().getCAPI().clearCachedDataAndBlocks();
            }
            // Calls the registration callback directly, so this path continues the same way as a
            // finished asynchronous registration.
            onRegistrationFinished();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VerveApplication.getInstance().setLastActivityInForegroundHash(hashCode());
        FacebookEventHelper.sendActivateEvent(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FacebookEventHelper.sendDeactivateEvent(this);
    }

    private void registerLocale(Locale locale) {
        VerveApplication.getInstance().getCAPI().register(locale, this);
    }

    @Override
    public void onRegistrationFinished() {
        // The guard drops results that arrive after the activity has finished, for example after a
        // dialog was cancelled.
        if (!isFinishing()) {
            VerveApplication.getInstance().getCAPI().setPartnerKeywordForConfiguration();
            // ensureHierarchy reports back through onHierarchyRecieved or onHierarchyFailed. The
            // flexible UI handler is deinitialized before it is initialized again, so each launch
            // starts it fresh.
            VerveApplication.getInstance().getCAPI().ensureHierarchy(this);
            VerveApplication.getInstance().setListingAdConfig(VerveUtils.parseListingAdConfig());
            VerveApplication.getInstance().getFlexibleUiHandler().deinitialize();
            VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
        }
    }

    @Override
    public void onRegistrationFailed(VerveError error) {
        if (!isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.registration);
            alert.setMessage(VerveUtils.getErrorString(error, this));
            // Retry is offered only for network connection or unreachable server errors. Other
            // causes show just the message, and cancelling the dialog finishes the activity.
            if (error.getCause() == VerveError.Cause.NetworkConnectionError
                    || error.getCause() == VerveError.Cause.NetworkServerUnreachable) {
                alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        registerLocale(null);
                        dialog.dismiss();
                    }
                });
            }
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }

            });
            alert.show();
        }
    }

    @Override
    public void onRegistrationLocaleNeeded(final List<Locale> locales) {
        if (!isFinishing()) {
            Locale locale = pickDefaultLocale(locales);
            if (locale != null) {
                registerLocale(locale);
            } else {
                showLocaleChooser(locales);
            }
        }
    }

    /**
     * Returns the only locale when there is exactly one, whatever its key. Otherwise it returns
     * the locale whose key equals app_default_locale_key. It returns null for an empty key, for no
     * match, or for an empty list. Example: with locales [A, B] and key "b" set on B, it returns
     * B; with an empty key resource it returns null and the chooser is shown.
     */
    private Locale pickDefaultLocale(List<Locale> locales) {
        if (locales.size() == 1) {
            return locales.get(0);
        } else {
            String defaultKey = getString(R.string.app_default_locale_key);
            if (defaultKey != null && defaultKey.length() != 0) {
                for (Locale locale : locales) {
                    if (locale.getKey().equals(defaultKey)) {
                        return locale;
                    }
                }
                // Builds the list only when debug logging is on, in the form "Name[key],
                // Name2[key2]".
                if (Logger.isDebugEnabled()) {
                    StringBuilder builder = new StringBuilder();
                    for (Locale locale : locales) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(locale.getName()).append('[').append(locale.getKey()).append(']');
                    }
                    Logger.logWarning("Default locale key '"+defaultKey+"' not found in "+builder);
                }
            }
        }
        return null;
    }

    private void showLocaleChooser(final List<Locale> locales) {

        // An empty locale list cannot be registered. The dialog shows the registration key and
        // version and finishes the activity on OK or on cancel.
        if (locales.isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.select_locale);
            alert.setMessage(getString(R.string.error_empty_locale_list,
                    VerveAppConfig.getAppRegKey(), VerveAppConfig.getAppRegVersion()));
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }

            });
            alert.show();

        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.select_locale);
            // Cannot be cancelled, so the dialog stays until the user taps a locale.
            alert.setCancelable(false);
            // ArrayAdapter labels each row with Locale.toString().
            ArrayAdapter<Locale> adapter = new ArrayAdapter<Locale>(this, android.R.layout.select_dialog_item, locales);
            // A checked index of -1 means no row is preselected; the tapped index selects the
            // locale from the same list.
            alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Locale locale = locales.get(which);
                    registerLocale(locale);
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    @Override
    public void onHierarchyRecieved(DisplayBlock result) {
        if (!isFinishing()) {
            if (VerveApplication.getInstance().getCAPI().getAccuWeatherBlock().isCached()) {
                VerveApplication.getInstance().getCAPI().loadAccuWeatherData(true, this);
            } else if (VerveApplication.getInstance().getCAPI().getWsiForecastBlock().isCached()) {
                VerveApplication.getInstance().getCAPI().loadWsiWeatherData(true, this);
            } else {
                onWeatherDataFailed(new IllegalStateException("no weather"));
            }
        }
    }

    @Override
    public void onHierarchyFailed(VerveError error) {
        if (!isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(VerveUtils.getErrorString(error, this));
            // Retry restarts registration with a null locale rather than just asking for the
            // hierarchy again.
            alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    registerLocale(null);
                    dialog.dismiss();
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            alert.show();
        }
    }

    @Override
    public void onWeatherDataReady() {
        if (!isFinishing()) {
            showSplashAd();
        }
    }

    @Override
    public void onWeatherDataFailed(Exception ex) {
        if (!isFinishing()) {
            showSplashAd();
        }
    }

    private void showSplashAd() {
        // Milliseconds since the splash ad was last shown; this is compared directly with the
        // interval. Example: interval 3600000, last shown 10 minutes ago, gives 600000, which is
        // not greater, so the app navigates without an ad.
        final long splashAdLast = System.currentTimeMillis() - SettingsManager.getInstance().getSplashAdLast();
        if (VerveApplication.getInstance().getCAPI().isSplashAdActive() &&
                splashAdLast > VerveApplication.getInstance().getCAPI().getSplashAdInterval()) {
            // Fetch splash ad from the ad api directly
            splashAdView = new SplashAdView(this, VerveApplication.getInstance().getCAPI().getAdApi());
            splashAdView.setId(R.id.splash_ad_view);
            splashAdView.setSplashAdSize(VerveUtils.isTablet() ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE);
            splashAdView.setAdClickedListener(new AdClickedListener() {
                @Override
                public boolean onAdClicked(Ad ad, Uri uri) {
                    return true;
                }
            });
            splashAdView.setSplashAdListener(new SplashAdListener() {
                @Override
                public void onAdReady() {
                    if (!isFinishing()) {
                        if (waitingForSplashAd) {
                            waitingForSplashAd = false;
                            showLoadedSplashAd();
                            Logger.logDebug("Splash ad loaded and ready for display.");
                        } else {
                            Logger.logDebug("Splash ad loaded and ready for display - too late!");
                        }
                    }
                }
                @Override
                public void onAdFailed() {
                    if (!isFinishing()) {
                        if (waitingForSplashAd) {
                            waitingForSplashAd = false;
                            navigateToNextScreen();
                            Logger.logWarning("Loading splash ad failed.");
                        }
                    }
                }
            });
            // Set before the request, so a listener called during requestSplashAd already sees
            // that the app is waiting.
            waitingForSplashAd = true;
            VerveAdUtils.requestSplashAd(splashAdView, VerveApplication.getInstance().getCAPI().getMenuHierarchy());
            final long timeout = VerveApplication.getInstance().getCAPI().getSplashAdTimeout();
            // Fallback: if neither ad callback arrives within the timeout, the app moves on
            // without an ad.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && waitingForSplashAd) {
                        waitingForSplashAd = false;
                        navigateToNextScreen();
                        Logger.logDebug("App waited " + timeout + "ms for a splash ad response. Splash ad will not be shown.");
                    }
                }
            }, timeout);
        } else {
            // Show no ad
            navigateToNextScreen();
        }
    }

    private void showLoadedSplashAd() {
        // Records the show time that the interval check in showSplashAd reads. It then puts the
        // full-size ad view in place of the splash image and navigates after the configured ad
        // duration. If the ad is not ready, it navigates at once.
        if (splashAdView != null && splashAdView.isAdReady()) {
            SettingsManager.getInstance().setSplashAdLast(System.currentTimeMillis());
            containerLayout.removeView(splashImageView);
            containerLayout.addView(splashAdView, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        navigateToNextScreen();
                    }
                }
            }, VerveApplication.getInstance().getCAPI().getSplashAdDuration());
        } else {
            // Show no ad
            navigateToNextScreen();
        }
    }

    private void navigateToNextScreen() {
        Intent intent = null;
        // The target is chosen from the launch intent extras in this order: a push notification
        // video URL, a notification routing block name, or else the recovered block ids, which
        // default to 0.
        if (this.getIntent().hasExtra("NavigationActivity.playVideoFromPushNotification")) {
            String videoUrl = this.getIntent().getStringExtra("NavigationActivity.videoUrl");
            intent = NavigationActivity.createVideoPlayerIntent(videoUrl, this);
        }
        else if (this.getIntent().hasExtra("NotificationRoutingActivity.NavigationBlockName")) {
            String navigationBlockName = this.getIntent().getStringExtra("NotificationRoutingActivity.NavigationBlockName");
            String richPushMessageId = this.getIntent().getStringExtra("NotificationRoutingActivity.RichPushMessageId");
            intent = NavigationActivity.createIntent(navigationBlockName, richPushMessageId, this);
        } else {
            int activeBlockId = this.getIntent().getIntExtra("recoverActiveBlockId", 0);
            int selectedBlockId = this.getIntent().getIntExtra("recoverSelectedBlockId", 0);
            intent = NavigationActivity.createIntent(activeBlockId, selectedBlockId, this);
        }

        intent.putExtra("FragmentActivity.ApplayTransitionAnimation",
                VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
        // The splash is finished 1000 ms after the start. If NavigationActivity returns sooner,
        // onActivityResult finishes it first.
        startActivityForResult(intent, REQUEST_NAVIGATION);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseViews();
                finish();
            }
        }, 1000);
    }

    private void releaseViews() {
        Logger.logDebug("cleanUp - SplashActivity");

        // The null checks let this run from both the delayed finish and onDestroy without failing
        // the second time.
        if (containerLayout != null) {
            containerLayout.removeAllViews();
        }
        if (splashImageView != null) {
            splashImageView = null;
        }
        if (splashAdView != null) {
            splashAdView.removeAllViews();
            splashAdView = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishing here keeps the splash from appearing again when NavigationActivity returns.
        if (requestCode == REQUEST_NAVIGATION) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug("onDestroy - SplashActivity");

        releaseViews();
        // The application is told only when this finishing activity is the root of its task.
        if (isTaskRoot() && isFinishing()) {
            VerveApplication.getInstance().onFinishing();
        }
    }

    @Override
    public void setupRegistrationInfo(RegistrationInfo regInfo) {
        // Replaces the registration base URL on the ad API using the given registration info.
        VerveUtils.replaceRegistrationBaseUrl(VerveApplication.getInstance().getCAPI().getAdApi(), regInfo);
    }
}
