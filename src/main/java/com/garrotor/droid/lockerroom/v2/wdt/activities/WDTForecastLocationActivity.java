/*
 * Shows one of two fragments in a single content container, either the location manager or the
 * add-location screen, and draws a blurred weather-icon background delivered by a Bitmap loader.
 * The public switch methods and the back button route through showFragment, which reuses a
 * fragment found by its tag or creates one. The active fragment tag, the background icon code and
 * pseudoURL are written in onVSaveInstanceState and read back in onVCreate, where saved values
 * override the intent extras. Both the back button on the manager screen and a weather-icon tap
 * finish the activity with result code 1330.
 */
package com.garrotor.droid.lockerroom.v2.wdt.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;
import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTAddLocationFragment;
import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTLocationManagerFragment;
import com.garrotor.droid.lockerroom.v2.wdt.helpers.BlurBuilderLoader;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;

/**
 * This activity routes wdt navigation actions with fragment switches between the location manager and add location fragments.
 *
 */
public class WDTForecastLocationActivity extends VerveFragmentActivity implements LoaderManager.LoaderCallbacks<Bitmap> {

    private static final String SAVED_STATE_BG_IMAGE_ID_KEY = "WDT_SAVED_STATE_BG_IMAGE_ID";
    private static final String SAVED_STATE_PSEUDO_KEY = "WDT_SAVED_STATE_PSEUDO";
    /**
     * Bundle key shared by startLoader, which writes the icon code, and onCreateLoader, which
     * reads it back.
     */
    public static final String LOADER_ICON_VALUE_KEY = "icon_key";
    public static final int LOADER_ID = 0;

    /**
     * Carried in the intent as its ordinal and decoded with values()[ordinal], so reordering the
     * constants changes how an already built intent is read.
     */
    public enum StartType {
        FROM_SETTINGS,
        FROM_FORECAST
    }

    private static final String START_TYPE_EXTRA_KEY = "START_TYPE_KEY";

    /**
     * Each tag is used both as the fragment manager tag and as the value saved under
     * SAVED_STATE_FRAGMENT_KEY, and createFragment switches on it.
     */
    private static final String LOCATION_MANAGER_TAG= "TAG_WDT_LOCATION_MANAGER_FRAGMENT";
    private static final String ADD_LOCATION_TAG= "TAG_WDT_ADD_LOCATION_FRAGMENT";
    private static final String SAVED_STATE_FRAGMENT_KEY= "WDT_SAVED_STATE_FRAGMENT";

    private String pseudoURL;
    private WeatherIconView weatherIconView;

    /**
     * Currently active fragment tag. So far we have WDTLocationManagerFragment and WDTAddLocationFragment
     */
    private String currentFragmentTag = LOCATION_MANAGER_TAG;
    /**
     * We draw weather forecast icon as background if user moves between fragments. This variable holds information which icon to be drawn.
     */
    private int backgroundIconCode = -1;

    /**
     * Decided once from the intent; FROM_SETTINGS lets a weather-icon tap open the weather screen
     * even without a pseudoURL.
     */
    private StartType startType;
    /**
     * ImageView where images will be drawn as background.
     */
    private ImageView backgroundImageView = null;

    /**
     * The pseudoURL goes under the same key used for saved state, so onVCreate can read it from
     * the extras and then let a saved copy replace it.
     */
    public static Intent createIntent(final Context context, StartType aStartType, final String aPseudoURL)
    {
        final Intent intent = new Intent(context, WDTForecastLocationActivity.class);

        intent.putExtra(START_TYPE_EXTRA_KEY, aStartType.ordinal());
        intent.putExtra(SAVED_STATE_PSEUDO_KEY, aPseudoURL);

        return intent;
    }

    @Override
    protected void onVCreate(Bundle aSavedInstanceState) {
        super.onVCreate(aSavedInstanceState);

        setContentView(R.layout.wdt_location_manager_activity);

        // A missing start-type extra reads as 0, which maps to FROM_SETTINGS.
        startType = StartType.values()[getIntent().getExtras().getInt(START_TYPE_EXTRA_KEY)];

        if (getIntent().getExtras() != null){
            pseudoURL = getIntent().getExtras().getString(SAVED_STATE_PSEUDO_KEY);
        }

        // After recreation the saved tag, icon code and pseudoURL replace the defaults and the
        // intent value, so the same fragment and background come back.
        if (aSavedInstanceState != null)
        {
            if (aSavedInstanceState.containsKey(SAVED_STATE_FRAGMENT_KEY))
            {
                currentFragmentTag = aSavedInstanceState.getString(SAVED_STATE_FRAGMENT_KEY);
            }
            if (aSavedInstanceState.containsKey(SAVED_STATE_BG_IMAGE_ID_KEY))
            {
                backgroundIconCode = aSavedInstanceState.getInt(SAVED_STATE_BG_IMAGE_ID_KEY);
            }
            if (aSavedInstanceState.containsKey(SAVED_STATE_PSEUDO_KEY))
            {
                pseudoURL = aSavedInstanceState.getString(SAVED_STATE_PSEUDO_KEY);
            }
        }
        // The fragment manager may already hold the restored fragment under this tag, and
        // showFragment then reuses it rather than adding a second one.
        switchFragment(currentFragmentTag);
        backgroundImageView = (ImageView) findViewById(R.id.imageViewBackground);
        CssImageButton backButton = (CssImageButton) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if we are in add location fragment we have to navigate back to location manager
                if (currentFragmentTag.equals(ADD_LOCATION_TAG)){
                    switchFragment(LOCATION_MANAGER_TAG);
                }else { // if we are in location manager then close this activity
                    // Leaving from the manager screen reports the same result code as the
                    // weather-icon path below.
                    WDTForecastLocationActivity.this.setResult(1330);
                    finish();
                }
            }
        });

        ((TextView) findViewById(R.id.textLeft)).setText(getResources().getString(R.string.wdt_location_title));

        weatherIconView = (WeatherIconView) findViewById(R.id.weatherIcon);
        weatherIconView.setIntentMode(0);
        weatherIconView.setWeatherProviderListener(new WeatherIconView.OnWeatherIconViewClick() {
            @Override
            public void onClick(final int aWeatherProvider) {
                VerveApplication.getInstance().getCAPI().reportWeatherIconTapped();
                // The weather screen opens only from settings or when a pseudoURL is set, but the
                // activity finishes in every case.
                if (startType == StartType.FROM_SETTINGS || !TextUtils.isEmpty(pseudoURL))
                {
                    weatherIconView.showWeatherScreen(WDTForecastLocationActivity.this);
                }
                WDTForecastLocationActivity.this.setResult(1330);
                finish();
            }
        });

        // initiate icon loading if add location fragment is currently active and no background is drawn yet
        if (currentFragmentTag.equals(ADD_LOCATION_TAG) && backgroundImageView.getDrawable() == null){
            // Passes the restored code, which is still -1 if no code was ever saved.
            startLoader(backgroundIconCode);
        }
    }


    /**
     * Looks the fragment up by tag and creates it only when absent. A detached fragment is
     * re-attached, and any other fragment replaces whatever sits in contentView. Nothing happens
     * once the activity is finishing, and the current tag is left unchanged in that case.
     */
    private void showFragment(final String aTag, final WDTLocation aNewLocation)
    {
        if (!isFinishing())
        {
            final FragmentManager supportFragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = supportFragmentManager.beginTransaction();

            transaction.setCustomAnimations(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);

            android.support.v4.app.Fragment targetFragment = supportFragmentManager.findFragmentByTag(aTag);
            if (targetFragment == null)
            {
                targetFragment = createFragment(aTag);

                if (targetFragment == null) {
                    return;
                }
            }

            // The new location is handed over before the transaction commits, so the manager
            // fragment already has it when it is shown.
            if (aNewLocation != null && targetFragment instanceof WDTLocationManagerFragment){
                ((WDTLocationManagerFragment) targetFragment).setNewlyAddedLocation(aNewLocation);
            }

            if (targetFragment.isDetached())
                transaction.attach(targetFragment);
            else
                transaction.replace(R.id.contentView, targetFragment, aTag);
            transaction.commit();

            // Updated only after a commit, so the back button and saved state always follow the
            // fragment actually requested.
            this.currentFragmentTag = aTag;
        }
    }

    private void switchFragment(final String aTag)
    {
        showFragment(aTag, null);
    }

    /**
     * An unknown tag falls back to the location manager, so a non-null fragment is always
     * returned.
     */
    private android.support.v4.app.Fragment createFragment(String aTag)
    {
        VerveFragment fragment;
        switch (aTag)
        {
            case LOCATION_MANAGER_TAG:
                fragment = new WDTLocationManagerFragment();
                break;

            case ADD_LOCATION_TAG:
                fragment = new WDTAddLocationFragment();
                break;

            default:
                fragment = new WDTLocationManagerFragment();
                break;
        }
        return fragment;
    }

    @Override
    protected boolean isHandlingLiveStreamingItem() {
        return true;
    }

    /**
     * Refresh weather icon view.
     */
    public void refreshTitle()
    {
        // Refreshes from the cache only when no pseudoURL was given.
        if (TextUtils.isEmpty(pseudoURL)) {
            weatherIconView.refreshWeatherIconFromCache();
        }
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // The id is not checked because only LOADER_ID is ever started. The args always come from
        // startLoader and always carry the icon code.
        return new BlurBuilderLoader(getApplicationContext(),
                args.getInt(LOADER_ICON_VALUE_KEY));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        if (backgroundImageView != null){
            backgroundImageView.setImageBitmap(data);
        }
        // Resetting after delivery marks the loader reset, so the next startLoader takes the
        // restartLoader branch with its new icon code instead of reusing this result.
        loader.reset();
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
        loader.abandon();
    }

    @Override
    protected void onVSaveInstanceState(Bundle aOutState) {
        // Stores the three values that onVCreate reads back, so a recreated activity shows the
        // same fragment and background.
        super.onVSaveInstanceState(aOutState);
        aOutState.putString(SAVED_STATE_FRAGMENT_KEY, currentFragmentTag);
        aOutState.putInt(SAVED_STATE_BG_IMAGE_ID_KEY, backgroundIconCode);
        aOutState.putString(SAVED_STATE_PSEUDO_KEY, pseudoURL);
    }

    public void switchToWDTAddLocation()
    {
        switchFragment(ADD_LOCATION_TAG);
    }

    public void switchToWDTLocationManager(final WDTLocation aNewLocation)
    {
        showFragment(LOCATION_MANAGER_TAG, aNewLocation);
    }

    /**
     * Will start the loader to draw specific image with radius blur.
     * The requested image id is passed as argument inside a Bundle object.
     * @param icon_code weather icon
     */
    public void startLoader(int icon_code){
        // The code is stored so it survives a save, and onVCreate can restart loading with it.
        backgroundIconCode = icon_code;
        Bundle bundle = new Bundle();
        bundle.putInt(WDTForecastLocationActivity.LOADER_ICON_VALUE_KEY, icon_code);

        // A loader that was already reset has to be restarted; otherwise it is initialized
        // (or the existing one is reused).
        LoaderManager supportLoaderManager = getSupportLoaderManager();
        Loader<Bitmap> loader = supportLoaderManager.getLoader(LOADER_ID);
        // initLoader on an existing loader keeps that loader and ignores the new bundle, so a
        // loader already reset by onLoadFinished must be restarted to pick up the new icon code.
        if (loader != null && loader.isReset()) {
            supportLoaderManager.restartLoader(LOADER_ID, bundle, this);
        } else{
            supportLoaderManager.initLoader(LOADER_ID, bundle, this);
        }

        if (backgroundImageView != null){
            // Clearing the image leaves the background empty until onLoadFinished sets the new
            // bitmap. This also lets onVCreate see a null drawable and reload after recreation.
            backgroundImageView.setImageDrawable(null);
        }
    }

    public String getPseudoURL() {
        return pseudoURL;
    }

}
