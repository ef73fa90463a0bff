/*
 * Hosts one weather-provider fragment, chosen from the provider extra on the launching intent,
 * together with a title, back button, breaking-news bar and bottom banner ad. onVCreate restores
 * the fragment tag and custom location, lets the intent extra take precedence, then calls
 * selectFragmentForProvider. That method sets currentFragment, selectedFragmentTag and
 * displayBlock, and displayBlock supplies the title and ad context. The fragment is placed under
 * its tag so a recreated activity finds and reuses it. onVResume finishes the activity when no
 * fragment or display block was chosen. Results with request code 1329 re-select the WDT fragment
 * if needed and forward the result to it.
 */
package com.garrotor.droid.lockerroom.v2.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.MediationAdView;
import com.garrotor.droid.lockerroom.common.BreakingNewsHandler;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherFragment;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTForecastFragment;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecastFragment;

public class WeatherActivity extends VerveFragmentActivity {

    /**
     * One tag per provider. The active tag is saved under KEY_SELECTED_FRAGMENT so the existing
     * fragment can be found after recreation.
     */
    private static final String FRAGMENT_TAG_ACCU = "weathercontent_accu";
    private static final String FRAGMENT_TAG_WSI = "weathercontent_wsi";
    private static final String FRAGMENT_TAG_WDT = "weathercontent_wdt";

    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_SELECTED_FRAGMENT = "selected_fragment";
    /**
     * Used as the intent extra name in createIntent and read back in onVCreate.
     */
    private static final String KEY_SAVED_PSEUDO_URL = "saved_pseudo_url";

    private VerveWeatherFragment currentFragment;
    private DisplayBlock displayBlock;
    /**
     * Empty while no provider fragment has been chosen.
     */
    private String selectedFragmentTag = "";
    /**
     * Custom location, handed only to a newly created WDT fragment.
     */
    private String pseudoUrl;

    private BreakingNewsHandler breakingNewsHandler;
    private MediationAdView mediationAdView;
    private WeatherIconView weatherIconView;

    /**
     * Builds the launch intent. The custom location is added only when non-empty, so null or ""
     * leaves the extra out.
     */
    public static Intent createIntent(@WeatherIconView.WeatherProvider int weatherProvider,
            String customLocationUrl, Context context) {
        Intent intent = new Intent(context, WeatherActivity.class);
        intent.putExtra(KEY_PROVIDER, weatherProvider);
        if (!TextUtils.isEmpty(customLocationUrl)) {
            intent.putExtra(KEY_SAVED_PSEUDO_URL, customLocationUrl);
        }
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.weather_activity);

        // The tag must be restored before selectFragmentForProvider looks the fragment up by it.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_SELECTED_FRAGMENT)) {
                selectedFragmentTag = savedInstanceState.getString(KEY_SELECTED_FRAGMENT);
            }
            if (savedInstanceState.containsKey(KEY_SAVED_PSEUDO_URL)) {
                pseudoUrl = savedInstanceState.getString(KEY_SAVED_PSEUDO_URL);
            }
        }

        // A missing provider extra gives UNKNOWN, which selects no fragment, so onVResume finishes
        // the activity.
        int weatherProvider = getIntent().getIntExtra(KEY_PROVIDER, WeatherIconView.WeatherProvider.UNKNOWN);
        Bundle args = getIntent().getExtras();
        // Read after the saved state, so the intent's custom location wins when both are present.
        if (args != null) {
            if (args.containsKey(KEY_SAVED_PSEUDO_URL)) {
                pseudoUrl = args.getString(KEY_SAVED_PSEUDO_URL);
            }
        }

        TextView title = (TextView) findViewById(R.id.textLeft);
        CssImageButton buttonBack = (CssImageButton) findViewById(R.id.button_back);

        View contentRootView = findViewById(R.id.weatherActivityRootView);
        breakingNewsHandler = new BreakingNewsHandler(this, contentRootView, R.id.recyclerViewBreakingNews, null);

        mediationAdView = (MediationAdView) findViewById(R.id.adview_bottom);

        weatherIconView = (WeatherIconView) findViewById(R.id.weatherIcon);
        weatherIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when a custom location is set and the icon's provider is WDT. It
                // relaunches this screen for WDT with no custom location and closes the current
                // one.
                if (!TextUtils.isEmpty(pseudoUrl) && weatherIconView.getWeatherProvider() == WeatherIconView.WeatherProvider.WDT) {
                    // The relaunch needs the WDT forecast block to exist.
                    if (VerveApplication.getInstance().getCAPI().getWDTForecastBlock() != null) {
                        Intent intent = createIntent(WeatherIconView.WeatherProvider.WDT, null, WeatherActivity.this);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sets currentFragment, displayBlock and selectedFragmentTag.
        selectFragmentForProvider(weatherProvider);

        // Both are needed. If either is null nothing is added, and onVResume finishes the
        // activity.
        if (currentFragment != null && displayBlock != null) {
            // Adds the fragment under selectedFragmentTag so findFragmentByTag can locate it after
            // recreation.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_placeholder, currentFragment, selectedFragmentTag)
                    .commit();

            // A fragment reused through its tag may be detached, so a second transaction attaches
            // it.
            if (currentFragment.isDetached()) {
                getSupportFragmentManager().beginTransaction()
                        .attach(currentFragment)
                        .commit();
            }
            title.setText(displayBlock.getName());
        }
    }

    private void selectFragmentForProvider(@WeatherIconView.WeatherProvider int weatherProvider) {
        // Null on first launch, when the tag is "".
        currentFragment = (VerveWeatherFragment) getSupportFragmentManager().findFragmentByTag(selectedFragmentTag);

        switch (weatherProvider) {
            case WeatherIconView.WeatherProvider.ACCUWEATHER:
                displayBlock = VerveApplication.getInstance().getCAPI().getAccuWeatherBlock().getDisplayBlock();
                // Reuses the found fragment only if it belongs to this provider; otherwise it
                // makes a new one and switches the tag.
                if (currentFragment == null || !(currentFragment instanceof AccuWeatherFragment)) {
                    currentFragment = new AccuWeatherFragment();
                    selectedFragmentTag = FRAGMENT_TAG_ACCU;
                }
                break;
            case WeatherIconView.WeatherProvider.WSI:
                displayBlock = VerveApplication.getInstance().getCAPI().getWsiForecastBlock().getDisplayBlock();
                if (currentFragment == null || !(currentFragment instanceof WsiForecastFragment)) {
                    currentFragment = new WsiForecastFragment();
                    selectedFragmentTag = FRAGMENT_TAG_WSI;
                }
                break;
            case WeatherIconView.WeatherProvider.WDT:
                // Without a WDT endpoint it shows an error dialog and clears the fragment and tag.
                // With currentFragment null, onVCreate adds nothing and onVResume finishes the
                // activity.
                if (!VerveUtils.isWDTEndpoint(getApplicationContext())) {
                    if (!VerveUtils.isWDTEndpoint(getApplicationContext())) {
                        VerveUtils.showDialogOK(
                                getString(R.string.wdt_endpoint_error_title),
                                getString(R.string.wdt_endpoint_error_message),
                                this
                        );
                        currentFragment = null;
                        selectedFragmentTag = "";
                    }
                } else {
                    displayBlock = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getDisplayBlock();
                    if (currentFragment == null || !(currentFragment instanceof WDTForecastFragment)) {
                        currentFragment = new WDTForecastFragment();
                        // Only a new WDT fragment receives pseudoUrl. A reused one keeps the value
                        // restored from its own saved state.
                        currentFragment.setPseudoUrl(pseudoUrl);
                        selectedFragmentTag = FRAGMENT_TAG_WDT;
                    }
                }
                break;
            // displayBlock is not set here, so onVCreate adds no fragment and onVResume finishes
            // the activity.
            case WeatherIconView.WeatherProvider.UNKNOWN:
                break;
            default:
                break;
        }

    }

    @Override
    protected void onVResume(boolean resumedAfterFullscreenAd) {
        super.onVResume(resumedAfterFullscreenAd);
        if (mediationAdView != null) {
            mediationAdView.onResume();
        }

        // finish() does not return, so the rest of this method still runs. The ad load below is
        // skipped by its displayBlock check.
        if (currentFragment == null || displayBlock == null) {
            finish();
        }

        // The handler built in onVCreate requests the bar here. If it is missing, it is recreated,
        // but nothing is requested until the next resume.
        if (breakingNewsHandler != null) {
            breakingNewsHandler.requestBreakingNewsAndShowBar();
        } else {
            View contentRootView = findViewById(R.id.weatherActivityRootView);
            breakingNewsHandler = new BreakingNewsHandler(this, contentRootView, R.id.recyclerViewBreakingNews, null);
        }

        // Skips reloading the banner after a fullscreen ad. The fragment's scroll view, possibly
        // null, is passed as the touch-interaction view.
        if (!resumedAfterFullscreenAd && displayBlock != null) {

            View touchedView = null;
            if (currentFragment != null) {
                touchedView = currentFragment.getViewForTouchInteraction();
            }

            if (null != mediationAdView) {
                mediationAdView.loadBannerAd(displayBlock, null, touchedView);
            }
        }
    }

    @Override
    protected void onVPause() {
        super.onVPause();
        // Ad view lifecycle follows the activity's pause and destroy.
        if (mediationAdView != null) {
            mediationAdView.onPause();
        }
    }

    @Override
    protected void onVDestroy() {
        super.onVDestroy();
        if (breakingNewsHandler != null) {
            breakingNewsHandler.destroyHandler();
        }
        if (mediationAdView != null) {
            mediationAdView.onDestroy();
        }
    }

    /**
     * breakingNewsHandler is set in onVCreate, so this call needs onVCreate to have run first.
     */
    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
        return breakingNewsHandler.getVisibleBreakingNewsBarDisplayBlock();
    }

    /**
     * Starts a network reload of the weather icon rather than changing the title text.
     */
    public void refreshTitle() {
        weatherIconView.refreshWeatherIcon();
    }

    @Override
    public void onNetworkStatusChanged(boolean isAbleToConnect) {
        // Forwards connectivity changes to the active provider fragment, if any.
        if (currentFragment != null) {
            currentFragment.onNetworkStatusChanged(isAbleToConnect);
        }
    }

    @Override
    protected boolean isHandlingLiveStreamingItem() {
        return true;
    }

    @Override
    protected void onVActivityResult(int requestCode, int resultCode, Intent data) {
        super.onVActivityResult(requestCode, resultCode, data);
        // Only request code 1329 is handled. With a WDT display block available, it re-selects a
        // fragment if none exists (for example after the endpoint check cleared it), then forwards
        // the result to a WDT fragment and redraws the icon from cache. Otherwise the activity
        // finishes.
        if (requestCode == 1329) {
            {
                if (VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getDisplayBlock()!=null) {
                    if(currentFragment==null) {
                        selectFragmentForProvider(getIntent().getIntExtra(KEY_PROVIDER, WeatherIconView.WeatherProvider.UNKNOWN));
                    }
                    if ((currentFragment instanceof WDTForecastFragment)) {
                        currentFragment.onVActivityResult(requestCode,resultCode,data);
                        weatherIconView.refreshWeatherIconFromCache();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);
        // Only the tag is saved; pseudoUrl is read again from the intent on recreation.
        outState.putString(KEY_SELECTED_FRAGMENT, selectedFragmentTag);
    }

    @Override
    protected void onVActivityResultBeforeRestart(int requestCode, int resultCode, Intent data) {
        super.onVActivityResultBeforeRestart(requestCode, resultCode, data);
    }

    /**
     * Custom location currently held by this activity, or null.
     */
    public String getPseudoUrl() {
        return pseudoUrl;
    }
}
