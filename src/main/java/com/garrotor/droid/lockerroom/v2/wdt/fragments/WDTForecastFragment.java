/*
 * Shows a weather forecast screen whose data comes from the CAPI cache, loaded either normally or
 * from a pseudo url (a static link carrying "select" and "dest" parameters). On resume, data is
 * fetched through refreshData or loadWDTWeatherData, and the onWeatherDataReady and
 * onWeatherDataFailed callbacks lead to refreshView. refreshView then rebuilds the whole forecast
 * view through createForecastView: the location header, the current-conditions panel, the tab
 * content fragment and, on large screens, a separate radar map fragment. A blurred background
 * bitmap comes back through a loader keyed by LOADER_ID. The fields selectedTab, viewType,
 * unitsMode and isLargeScreen carry state between these steps, and the tab and panel type survive
 * recreation through saved state.
 */
package com.garrotor.droid.lockerroom.v2.wdt.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;
import com.garrotor.droid.lockerroom.v2.wdt.WDTTabControl;
import com.garrotor.droid.lockerroom.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.lockerroom.v2.wdt.helpers.BlurBuilderLoader;
import com.garrotor.droid.lockerroom.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherDataCurrent;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherLocation;
import com.garrotor.droid.lockerroom.v2.weather.VerveWeatherFragment;
import com.garrotor.droid.lockerroom.v2.weather.WeatherActivity;

/**
 * WDT forecast container fragment
 */
public class WDTForecastFragment extends VerveWeatherFragment implements LoaderManager.LoaderCallbacks<Bitmap>, WDTRadarFragment.RadarFragmentInteractionListener {

    /**
     * Separator between a label and its value in the current-conditions texts, for example between
     * the feels-like label and the converted degrees, or between wind direction and speed.
     */
    private static final String SPACE = " ";

    /**
     * Bundle keys for the selected tab name and the ordinal of viewType. They are written in
     * onVSaveInstanceState and read back in onVCreateView.
     */
    private static final String KEY_SELECTED_TAB = "SAVED_STATE_SELECTED_TAB";
    private static final String KEY_VIEW_TYPE = "SAVED_STATE_VIEW_TYPE";

    /**
     * Query parameter of the pseudo url that names the starting tab.
     */
    private static final String QUERY_SELECT = "select";

    // WDTForecastLocationActivity results
    private final static int REQUEST_WDT_FORECAST_LOCATION = 0x0531;
    /**
     * onVActivityResult reloads only when both this result code and the request code above match.
     * Any other result from the location screen is ignored.
     */
    private final static int RESULT_WDT_FORECAST_LOCATION = 1330;

    /**
     * Args key that carries the background resource id, chosen by VerveUtils.getWDTWeatherBG, into
     * onCreateLoader.
     */
    private static final String KEY_ICON = "icon_key";

    /**
     * Single id for the background blur loader on the activity's loader manager. It is destroyed
     * in onVActivityCreated and restarted on each forecast build.
     */
    private static final int LOADER_ID = 0;

    /**
     * Which current-conditions panel is shown: PRIMARY holds temperature, sky and feels-like;
     * SECONDARY holds humidity, dew point, wind and pressure. The ordinal is what gets saved, so
     * reordering the constants changes how saved state is read.
     */
    private enum CurrentForecastViewType {
        PRIMARY,
        SECONDARY
    }

    /**
     * Reassigned on each createForecastView, cleared there, and filled when the blur loader
     * finishes.
     */
    private ImageView backgroundImage = null;

    private TextView emptyView;
    private View scrollContainer;
    private LinearLayout forecastContainer;
    /**
     * Last data taken from the CAPI cache in refreshView. It is handed to the daily and hourly
     * list fragments.
     */
    private WDTWeatherData weatherData;

    // inner fields
    private EventLogger eventLogger;
    /**
     * Tab name such as "radar", "daily" or "hourly", or whatever the CAPI block returns. When it
     * is empty, createForecastView fills it from the CAPI block.
     */
    private String selectedTab;
    /**
     * Units mode captured when the view is created. onVResume compares it with the stored setting
     * to decide whether a redraw is needed.
     */
    private int unitsMode;
    /**
     * Lower-cased "dest" value from the pseudo url. It is set only in onVResume when a pseudo url
     * is present and is read by the pseudo-url location button.
     */
    private String locationType;
    /**
     * Root of the layout built by createForecastView. It is null until the first build, which is
     * what showTabContent and addRadarMapFragment check for.
     */
    private View forecastView;
    /**
     * Tab control of the current forecastView. Its selected tab is saved to state and passed to
     * showTabContent.
     */
    private WDTTabControl tabControl;
    /**
     * Inner layout whose top margin setOffsets moves. It is separate from the local rootView
     * inflated in onVCreateView.
     */
    private RelativeLayout rootView = null;
    private CurrentForecastViewType viewType = CurrentForecastViewType.PRIMARY;
    /**
     * One listener instance shared by every tab control this fragment creates. It is released in
     * onVDestroy.
     */
    private WDTControlListener controlListener = new WDTControlListener();
    /**
     * Large screens show both current panels at once, host a separate radar map, and default to
     * "daily" where phones default to "radar".
     */
    private boolean isLargeScreen = false;

    /**
     * Routes tab clicks from the tab control to showTabContent.
     */
    private class WDTControlListener implements WDTTabControl.WDTTabControlEvents {

        /**
         * Executes on tab click
         *
         * @param tab selected tab
         */
        @Override
        public void onTabEvent(String tab) {
            // Clicks that arrive while paused or while the activity finishes are dropped, so no
            // fragment transaction is committed then.
            if (!isPaused && !getActivity().isFinishing()) {
                showTabContent(tab);
            }
        }
    }

    /**
     * Any blur loader left under LOADER_ID is destroyed here, so the next createForecastView finds
     * no loader and calls initLoader rather than restartLoader.
     */
    @Override
    public void onVActivityCreated(Bundle savedInstanceState) {
        super.onVActivityCreated(savedInstanceState);
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
    }

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        eventLogger = VerveApplication.getInstance().getEventLogger();
        // Sizes are compared by enum ordinal, so any size declared at or after LARGE counts as
        // large.
        isLargeScreen = VerveUtils.getScreenSize(getContext()).ordinal() >= VerveUtils.ScreenSize.LARGE.ordinal();
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured here so onVResume can detect a units change made in settings while the fragment
        // was away.
        unitsMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();

        View rootView = inflater.inflate(R.layout.wdt_forecast_fragment, null);

        contentContainer = rootView.findViewById(R.id.contentContainer);
        scrollContainer = rootView.findViewById(R.id.contentScrollContainer);
        forecastContainer = (LinearLayout) rootView.findViewById(R.id.forecastContainer);
        emptyView = (TextView) rootView.findViewById(R.id.forecastEmpty);
        this.rootView = (RelativeLayout) rootView.findViewById(R.id.rootView);

        // Restores the tab and panel type after recreation. The tab goes through
        // resolveSelectedTab, so an unknown saved name falls back to the CAPI tab.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_SELECTED_TAB)) {
                resolveSelectedTab(savedInstanceState.getString(KEY_SELECTED_TAB));
            }

            if (savedInstanceState.containsKey(KEY_VIEW_TYPE)) {
                // Reverses the ordinal saved in onVSaveInstanceState; for example, 1 maps back to
                // SECONDARY.
                viewType = CurrentForecastViewType.values()[savedInstanceState.getInt(KEY_VIEW_TYPE)];
            }
        }

        return rootView;
    }

    /**
     * Resolves the given tab value; if it is empty or unknown, the tab selected in CAPI is used.
     *
     * @param selectedTabFromSavedState selected tab from saved state
     */
    private void resolveSelectedTab(String selectedTabFromSavedState) {
        // Known names are kept as they are. An empty value or any other name, for example
        // "weekly", takes the tab from the CAPI forecast block.
        if (!TextUtils.isEmpty(selectedTabFromSavedState)) {
            switch (selectedTabFromSavedState) {
                case "radar":
                    selectedTab = "radar";
                    break;
                case "daily":
                    selectedTab = "daily";
                    break;
                case "hourly":
                    selectedTab = "hourly";
                    break;
                default:
                    selectedTab = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getSelectedTab();
            }
        } else {
            selectedTab = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getSelectedTab();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Executes when user goes into App or comes back from other activity
     */
    @Override
    public void onVResume() {
        super.onVResume();

        // read current units mode
        int unitsModeBeforeResume = SettingsManager.getInstance().getWDTWeatherUnitsMode();

        // wasPaused tells a return from onVPause apart from a first resume. isPaused is cleared
        // before loading so the data callbacks are not skipped.
        boolean wasPaused = isPaused;
        isPaused = false;

        // when a pseudo url is set, parse it and load weather data for it
        if (!TextUtils.isEmpty(pseudoUrl)) {
            // Content stays hidden until the pseudo-url load calls back into onWeatherDataReady or
            // onWeatherDataFailed.
            setContentShown(false);

            // reading selected tab and location type
            selectedTab = readSelectedTabFromUrl(pseudoUrl);
            // readSelectedTabFromUrl returns null when "select" is missing, leaving selectedTab
            // empty so createForecastView falls back to the CAPI tab. readLocationType falls back
            // to "current".
            locationType = readLocationType(pseudoUrl);

            // A locked location without latitude and longitude only gets a warning toast; the load
            // below still runs.
            if (!hasLocationAttributes(pseudoUrl)) {
                Toast.makeText(getContext(), getString(R.string.wdt_toast_location_attributes_missing), Toast.LENGTH_SHORT).show();
            }
            // loading weather data from parsed location using pseudo url
            VerveApplication.getInstance().getCAPI().loadWDTWeatherData(true, this, pseudoUrl);
        } else {
            // Without a pseudo url there are three cases. An empty cache means a reload with the
            // cache cleared. After a pause with content already built, the view is redrawn only if
            // the units setting changed. Otherwise the view is built from the cache.
            if (VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData() == null) {
                refreshData(true);
            } else if (wasPaused && forecastContainer.getChildCount() != 0) {
                // refresh view only when units mode was changed
                if (unitsMode != unitsModeBeforeResume) {
                    unitsMode = unitsModeBeforeResume;
                    refreshView();
                }
            } else {
                refreshView();
            }
        }

        // The visible breaking news bar is passed along when the static link is reported, if the
        // host is one of the two known activities; for any other host it stays null.
        DisplayBlock breakingNewsBar = null;
        if (getActivity() instanceof NavigationActivity) {
            breakingNewsBar = ((NavigationActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
        } else if (getActivity() instanceof WeatherActivity) {
            breakingNewsBar = ((WeatherActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
        }
        final DisplayBlock displayBlock = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getDisplayBlock();
        final String xmlUrl = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlURLString();
        // Reporting runs on every resume, whichever load branch was taken above.
        VerveApplication.getInstance().getCAPI().reportStaticLinking(displayBlock, null, xmlUrl, breakingNewsBar);
    }

    @Override
    public void onVPause() {
        super.onVPause();
        // Tab clicks and data callbacks that arrive while this flag is set skip their UI work.
        isPaused = true;
    }

    @Override
    public void onVActivityResult(int requestCode, int resultCode, Intent data) {
        super.onVActivityResult(requestCode, resultCode, data);
        // A location chosen in the picker triggers a reload with the cache cleared, so data for
        // the new location is fetched.
        if (requestCode == REQUEST_WDT_FORECAST_LOCATION && resultCode == RESULT_WDT_FORECAST_LOCATION) {
            refreshData(true);
        }
    }

    @Override
    protected void refreshData(boolean clearCache) {
        // Content is hidden until the CAPI callback arrives. pseudoUrl is passed through, so an
        // active static link reloads its own location.
        setContentShown(false);

        VerveApplication.getInstance().getCAPI().loadWDTWeatherData(clearCache, this, pseudoUrl);
    }

    /**
     * Executes if loading WDT data failed by some reason
     *
     * @param cause failure cause
     */
    @Override
    public void onWeatherDataFailed(Exception cause) {
        // A failed load still goes through refreshView, which shows the empty view when the cache
        // holds nothing, or the last cached data otherwise.
        if (!isPaused && getActivity() != null && !getActivity().isFinishing()) {
            refreshView();
        }
    }

    /**
     * Executes when WDT weather data is loaded
     */
    @Override
    public void onWeatherDataReady() {
        // Same guard as the failure path: no UI work while paused or detached.
        if (!isPaused && getActivity() != null && !getActivity().isFinishing()) {
            refreshView();
        }
    }

    /**
     * This method executes when it needs to refresh forecast data view
     */
    @Override
    protected void refreshView() {

        // Each refresh discards the previous forecast view and builds a new one, so the tab
        // control, background and panels are all recreated.
        forecastContainer.removeAllViews();

        // The cache read here matches the kind of load that ran: pseudo-url data for a static
        // link, regular data otherwise.
        if (isPseudoUrl()) {
            weatherData = VerveApplication.getInstance().getCAPI().getCachedWDTPseudoWeatherData();
        } else {
            weatherData = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData();
        }

        if (weatherData != null) {
            forecastContainer.addView(createForecastView(weatherData));

            scrollContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            scrollContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // The host title is refreshed after the data changes. Any host other than
        // NavigationActivity is treated as WeatherActivity.
        if (getActivity() instanceof NavigationActivity) {
            ((NavigationActivity) getActivity()).refreshTitle();
        } else {
            ((WeatherActivity) getActivity()).refreshTitle();
        }

        // Content is shown even when the data is null, so that the empty view becomes visible.
        setContentShown(true);
        // scrollableOffset is applied again as the root top margin after each rebuild.
        setOffsets(scrollableOffset);
    }

    /**
     * Creates forecast view
     *
     * @param weatherData weather data
     * @return forecast view
     */
    private View createForecastView(final WDTWeatherData weatherData) {
        // Stays 0.0 when the location has no city or no offset. It feeds the background choice
        // below.
        double utcOffset = 0.0;

        forecastView = LayoutInflater.from(getActivity()).inflate(R.layout.wdt_forecast, null);

        tabControl = (WDTTabControl) forecastView.findViewById(R.id.wdtTabControl);

        // A tab restored from state or parsed from a pseudo url takes priority; otherwise the CAPI
        // block's tab is used.
        if (TextUtils.isEmpty(selectedTab)) {
            selectedTab = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getSelectedTab();
        }
        tabControl.setSelectedTab(selectedTab);
        tabControl.setEventListener(controlListener);

        LinearLayout locationButton = (LinearLayout) forecastView.findViewById(R.id.wdt_forecast_topRight);
        // The two click listeners differ only in where the lock flag comes from: the CAPI forecast
        // block's location type normally, or locationType parsed from the pseudo url.
        if (!isPseudoUrl()) {
            // checks if location contains attributes, if not display small popup
            if (!hasLocationAttributes(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlURLString())) {
                // Without a pseudo url, the attribute check runs on the CAPI block's xml url.
                Toast.makeText(getContext(), getString(R.string.wdt_toast_location_attributes_missing), Toast.LENGTH_SHORT).show();
            }
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // checks if location which is currently used is locked, if it is - blocks user from choosing new location
                    if (VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getLocationType().toLowerCase().equals("lock")) {
                        // The type is lower-cased before comparison, so "Lock" or "LOCK" also
                        // blocks the location picker.
                        Toast.makeText(getContext(), getString(R.string.wdt_toast_location_locked), Toast.LENGTH_LONG).show();
                    } else {
                        // The request code lets onVActivityResult recognise this screen's result
                        // and reload.
                        getActivity().startActivityForResult(
                                WDTForecastLocationActivity.createIntent(getActivity(),
                                        WDTForecastLocationActivity.StartType.FROM_FORECAST, pseudoUrl), REQUEST_WDT_FORECAST_LOCATION
                        );
                    }
                }
            });
        } else {
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // checks if location which will be set by static link is locked, if it is - block user from manually changing it
                    if (locationType.toLowerCase().equals("lock")) {
                        // Here, for example, dest=Lock in the static link gives "lock" and blocks
                        // the picker.
                        Toast.makeText(getContext(), getString(R.string.wdt_toast_location_locked), Toast.LENGTH_LONG).show();
                    } else {
                        getActivity().startActivityForResult(
                                WDTForecastLocationActivity.createIntent(getActivity(),
                                        WDTForecastLocationActivity.StartType.FROM_FORECAST, pseudoUrl), REQUEST_WDT_FORECAST_LOCATION
                        );
                    }
                }
            });
        }

        backgroundImage = (ImageView) forecastView.findViewById(R.id.imageViewBackground);
        // Center crop fills the background area with the blurred image, trimming whatever does not
        // fit.
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        String location;
        final WDTWeatherLocation weatherLocation = weatherData.getLocation();
        final StringBuilder stringBuilder = new StringBuilder();

        // The label is "City, Region" for US locations with a region, "City, Country" otherwise,
        // or just the city; for example, Boston, MA, US gives "Boston, MA". Without a city, the
        // select-location prompt is shown.
        if (weatherLocation != null && !WDTWeatherData.isEmpty(weatherLocation.getCity())) {
            stringBuilder.append(weatherLocation.getCity());
            String region = weatherLocation.getRegion();
            String country = weatherLocation.getCountry();
            // Offset is kept for the background choice; it is read only when a city exists.
            utcOffset = !WDTWeatherData.isEmpty(weatherLocation.getUtc_offset()) ? weatherLocation.getUtc_offset() : 0.0;

            if (!WDTWeatherData.isEmpty(region) && "US".equals(country)) {
                stringBuilder.append(", ").append(region);
            } else if (!WDTWeatherData.isEmpty(country)) {
                stringBuilder.append(", ").append(country);
            }

        } else {
            stringBuilder.append(getResources().getString(R.string.wdt_select_location));
        }

        location = stringBuilder.toString();

        TextView textViewLocation = (TextView) forecastView.findViewById(R.id.wdt_forecast_tvLocation);
        textViewLocation.setText(location);

        // Color arrow image white
        ImageView imageViewArrow = (ImageView) forecastView.findViewById(R.id.wdt_forecast_ivLocation);
        imageViewArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // -1 marks an unknown icon. It stays -1 when there is no current forecast, no icon code,
        // or a non-numeric one such as "n/a".
        int iconCode = -1;
        String sunrise = "";
        String sunset = "";
        final WDTWeatherDataCurrent wdtCurrentForecast = weatherData.getWdtCurrentForecast();

        // check forecast data existence
        if (wdtCurrentForecast != null) {
            String icon = wdtCurrentForecast.getIcon_code();

            if (!WDTWeatherData.isEmpty(icon)) {
                try {
                    iconCode = Integer.parseInt(icon);
                } catch (NumberFormatException e) {
                    eventLogger.logDebugWeather("WDTForecastFragment-createForecastScreen", "Cannot parse forecast icon code!");
                    iconCode = -1;
                }
            }

            // Sunrise and sunset are used only as a pair; if either is missing, both stay empty.
            if (!WDTWeatherData.isEmpty(wdtCurrentForecast.getSunrise())
                    && !WDTWeatherData.isEmpty(wdtCurrentForecast.getSunset())) {

                sunrise = wdtCurrentForecast.getSunrise();
                sunset = wdtCurrentForecast.getSunset();
            }

            // Uses the field viewType, which may have been restored from saved state or changed by
            // an earlier tap.
            addCurrentForecast(wdtCurrentForecast, iconCode, viewType);
        }

        // The chosen background id is not set directly; it travels to the blur loader in args
        // under KEY_ICON.
        int imgBG = VerveUtils.getWDTWeatherBG(iconCode, sunrise, sunset, utcOffset);

        Bundle extras = new Bundle();
        extras.putInt(KEY_ICON, imgBG);
        LoaderManager lm = getActivity().getSupportLoaderManager();
        Loader loader = lm.getLoader(LOADER_ID);

        // restartLoader is used when a loader exists because initLoader would reuse the existing
        // loader and ignore the new args, keeping the old background.
        if (loader != null) {
            lm.restartLoader(LOADER_ID, extras, this);
        } else {
            lm.initLoader(LOADER_ID, extras, this);
        }

        // remove image on tab showing
        if (backgroundImage != null) {
            // The previous bitmap is removed; onLoadFinished sets the new blurred one.
            backgroundImage.setImageDrawable(null);
        }

        // Shows tab content
        showTabContent(tabControl.getSelectedTab());
        // Runs after forecastView has been assigned, which the guard in addRadarMapFragment needs.
        addRadarMapFragment();

        return forecastView;
    }

    /**
     * Add current forecast view
     *
     * @param currentForecastData weather current data
     * @param icon                icon for current view
     * @param viewType            current weather view type
     */
    private void addCurrentForecast(final WDTWeatherDataCurrent currentForecastData, final int icon, final CurrentForecastViewType viewType) {
        // The holder is emptied first, so a toggle tap replaces the panel rather than stacking a
        // second one.
        FrameLayout currentForecastHolder = (FrameLayout) forecastView.findViewById(R.id.currentForecastHolder);
        if (currentForecastHolder.getChildCount() > 0) {
            currentForecastHolder.removeAllViews();
        }

        // Large screens show both panels side by side and get no tap toggle; the viewType argument
        // is not used there.
        if (isLargeScreen) {
            FrameLayout currentForecastHolderSecondary = (FrameLayout) forecastView.findViewById(R.id.currentForecastHolderSecondary);
            if (currentForecastHolder.getChildCount() > 0) {
                currentForecastHolder.removeAllViews();
            }

            currentForecastHolder.addView(createCurrentView(CurrentForecastViewType.PRIMARY, icon, currentForecastData));
            currentForecastHolderSecondary.addView(createCurrentView(CurrentForecastViewType.SECONDARY, icon, currentForecastData));
        } else {
            currentForecastHolder.addView(createCurrentView(viewType, icon, currentForecastData));

            // On small screens a tap flips the field viewType and rebuilds the panel with the same
            // data and icon; for example, PRIMARY becomes SECONDARY. The new value is saved in
            // onVSaveInstanceState.
            currentForecastHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WDTForecastFragment.this.viewType == CurrentForecastViewType.PRIMARY) {
                        WDTForecastFragment.this.viewType = CurrentForecastViewType.SECONDARY;
                    } else {
                        WDTForecastFragment.this.viewType = CurrentForecastViewType.PRIMARY;
                    }

                    addCurrentForecast(currentForecastData, icon, WDTForecastFragment.this.viewType);
                }
            });
        }
    }

    /**
     * Creates current view
     *
     * @param viewType            view type
     * @param icon                WDT icon index
     * @param currentForecastData current forecast data
     * @return current view
     */
    private View createCurrentView(final CurrentForecastViewType viewType, final int icon, final WDTWeatherDataCurrent currentForecastData) {
        View contentView = null;
        TextView textView1 = null;
        TextView textView2 = null;
        TextView textView3 = null;
        TextView textView4 = null;
        ImageView iconView = null;
        switch (viewType) {
            case PRIMARY:
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.wdt_current_primary, null);

                textView1 = (TextView) contentView.findViewById(R.id.wdt_forecast_tvTemperature);
                textView2 = (TextView) contentView.findViewById(R.id.wdt_forecast_tvSky);
                textView3 = (TextView) contentView.findViewById(R.id.wdt_forecast_tvFeelsLike);
                iconView = (ImageView) contentView.findViewById(R.id.wdt_forecast_ivNow);

                // The icon is set even for -1; VerveUtils decides what an unknown code shows.
                iconView.setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(icon, getActivity()));

                // Missing primary values leave the layout's default text, whereas the secondary
                // panel writes the no-data string instead.
                if (!WDTWeatherData.isEmpty(currentForecastData.getTemp())) {
                    textView1.setText(WDTUnitConvertBuilder.toDegrees(getContext(), currentForecastData.getTemp(), unitsMode));
                }
                if (!WDTWeatherData.isEmpty(currentForecastData.getApparent_temp())) {
                    // Text is the feels-like label, a space, then the apparent temperature
                    // converted for unitsMode.
                    textView3.setText(new StringBuilder(getResources().getString(R.string.wdt_feels_like))
                            .append(SPACE)
                            .append(WDTUnitConvertBuilder.toDegrees(getContext(), currentForecastData.getApparent_temp(), unitsMode)).toString()
                    );
                }
                if (!WDTWeatherData.isEmpty(currentForecastData.getWx())) {
                    textView2.setText(currentForecastData.getWx());
                }
                break;
            case SECONDARY:
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.wdt_current_secondary, null);

                textView1 = (TextView) contentView.findViewById(R.id.textViewWDTHumidity);
                textView2 = (TextView) contentView.findViewById(R.id.textViewWDTDew);
                textView3 = (TextView) contentView.findViewById(R.id.textViewWDTWind);
                textView4 = (TextView) contentView.findViewById(R.id.textViewWDTPressure);

                if (!WDTWeatherData.isEmpty(currentForecastData.getRh())) {
                    // Humidity is shown as the raw value followed by the percent string.
                    textView1.setText(new StringBuilder().append(currentForecastData.getRh())
                            .append(getResources().getString(R.string.wdt_percent)).toString()
                    );
                } else {
                    textView1.setText(getResources().getString(R.string.wdt_no_data));
                }

                if (!WDTWeatherData.isEmpty(currentForecastData.getDewp())) {
                    textView2.setText(WDTUnitConvertBuilder.toDegrees(getContext(), currentForecastData.getDewp(), unitsMode));
                } else {
                    textView2.setText(getResources().getString(R.string.wdt_no_data));
                }

                // Wind needs both direction and speed. Direction is upper-cased, so "nw" with a
                // speed gives "NW " followed by the converted speed.
                if (!WDTWeatherData.isEmpty(currentForecastData.getWnd_dir()) && !WDTWeatherData.isEmpty(currentForecastData.getWnd_spd())) {
                    textView3.setText(new StringBuilder().append(currentForecastData.getWnd_dir().toUpperCase())
                            .append(SPACE)
                            .append(WDTUnitConvertBuilder.toSpeed(getContext(), currentForecastData.getWnd_spd(), unitsMode)).toString()
                    );
                } else {
                    textView3.setText(getResources().getString(R.string.wdt_no_data));
                }

                if (!WDTWeatherData.isEmpty(currentForecastData.getSfc_press())) {
                    textView4.setText(WDTUnitConvertBuilder.toPressure(getContext(), currentForecastData.getSfc_press(), unitsMode));
                } else {
                    textView4.setText(getResources().getString(R.string.wdt_no_data));
                }
                break;
        }

        return contentView;
    }

    @Override
    public void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);
        if (tabControl != null) {
            outState.putString(KEY_SELECTED_TAB, tabControl.getSelectedTab());
        }
        // The tab is saved only once a tab control exists; the view type is always saved as its
        // ordinal.
        outState.putInt(KEY_VIEW_TYPE, viewType.ordinal());
    }

    @Override
    public void onNetworkStatusChanged(boolean isConnected) {
        // Reconnecting triggers a load only when the cache for the current mode is empty. The
        // cache is not cleared, so data already present is not refetched.
        if (isConnected && (isPseudoUrl() ? VerveApplication.getInstance().getCAPI().getCachedWDTPseudoWeatherData() : VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData()) == null) {
            eventLogger.logDebugWeather("WDTForecastFragment-onNetworkStatusChanged", "Network status changed - refresh data.");
            refreshData(false);
        }
    }

    /**
     * Shows content for selected tab.
     *
     * @param selectedTab selected tab
     */
    private void showTabContent(final String selectedTab) {
        // Called from tab clicks and from createForecastView; before the first build there is
        // nothing to fill.
        if (forecastContainer == null || forecastView == null) {
            return;
        }

        // On small screens an expanded radar map may have hidden the top panels, and switching
        // tabs shows them again.
        if (!isLargeScreen) {
            setTopViewsVisible(true);
        }

        // if container was created - add content
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);
        // The previous tab fragment is replaced, not stacked, in the content slot, fading between
        // the two.
        fragmentTransaction.replace(R.id.layoutWDTContent, createTabFragment(selectedTab));
        fragmentTransaction.commit();
    }

    /**
     * Adds the radar map fragment on large screens.
     */
    private void addRadarMapFragment() {
        // Only large screens have the separate map slot. This radar also gets the pseudo url,
        // unlike the radar tab built in createTabFragment.
        if (isLargeScreen) {
            if (forecastContainer == null || forecastView == null) {
                return;
            }

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);
            WDTRadarFragment radarFragment = new WDTRadarFragment();
            radarFragment.setRadarFragmentInteractionListener(this);
            radarFragment.setPseudoUrl(pseudoUrl);
            fragmentTransaction.replace(R.id.layoutWDTMap, radarFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Creates fragment for selected tab.
     *
     * @param selectedTab selected tab
     * @return fragment for selected tab
     */
    private Fragment createTabFragment(final String selectedTab) {
        VerveFragment tabFragment = null;
        // Daily and hourly share one list fragment, which receives the tab name and the current
        // weatherData.
        switch (selectedTab) {
            case "radar":
                WDTRadarFragment radarFragment = new WDTRadarFragment();
                radarFragment.setRadarFragmentInteractionListener(this);
                tabFragment = radarFragment;
                break;
            case "daily":
            case "hourly":
                WDTForecastListFragment forecastListFragment = new WDTForecastListFragment();
                forecastListFragment.setInstance(selectedTab, weatherData);
                tabFragment = forecastListFragment;
                break;
        }
        // Stays null for any tab name other than the three handled above.
        return tabFragment;
    }

    public String getSelectedTab() {
        // Returns an empty string before the first forecast view is built.
        return tabControl != null ? tabControl.getSelectedTab() : "";
    }

    public void setSelectedTab(final String tab) {
        // Sets only the field; the shown tab changes on the next createForecastView.
        resolveSelectedTab(tab);
    }

    /**
     * Shows or hides location and current forecast view panels.
     *
     * @param visible show if true, otherwise - hide
     */
    private void setTopViewsVisible(final boolean visible) {
        if (forecastView == null) {
            eventLogger.logDebugWeather("WDTForecastFragment-setTopViewsState", "Cannot set top views state - contentView is null!");
        }

        // Large screens hide the top, the panel and the tab content, leaving the map. Small
        // screens hide only the current panel and the location button.
        if (isLargeScreen) {
            if (visible) {
                forecastView.findViewById(R.id.wdt_forecast_top).setVisibility(View.VISIBLE);
                forecastView.findViewById(R.id.wdt_forecast_panel).setVisibility(View.VISIBLE);
                forecastView.findViewById(R.id.layoutWDTContent).setVisibility(View.VISIBLE);
            } else {
                forecastView.findViewById(R.id.wdt_forecast_top).setVisibility(View.GONE);
                forecastView.findViewById(R.id.wdt_forecast_panel).setVisibility(View.GONE);
                forecastView.findViewById(R.id.layoutWDTContent).setVisibility(View.GONE);
            }
        } else {
            if (visible) {
                forecastView.findViewById(R.id.currentForecastHolder).setVisibility(View.VISIBLE);
                forecastView.findViewById(R.id.wdt_forecast_topRight).setVisibility(View.VISIBLE);
            } else {
                forecastView.findViewById(R.id.currentForecastHolder).setVisibility(View.GONE);
                forecastView.findViewById(R.id.wdt_forecast_topRight).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void refreshWeatherData() {
        // stub to override inherited method
    }

    /**
     * An expanded map hides the top views, and a collapsed one restores them.
     */
    @Override
    public void onMapResize(final boolean isExpanded) {
        // if map changed panel state we need to set missing part for top views
        setTopViewsVisible(!isExpanded);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Reads the background id that createForecastView put under KEY_ICON.
        return new BlurBuilderLoader(getContext(), args.getInt(KEY_ICON));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // The bitmap goes to whichever backgroundImage the latest rebuild created.
        if (backgroundImage != null) {
            backgroundImage.setImageBitmap(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
        // ignore
    }

    @Override
    protected void setOffsets(int offset) {
        // The offset becomes the top margin of the inner root; before onVCreateView there is
        // nothing to move.
        if (rootView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
            params.setMargins(0, offset, 0, 0);
            rootView.setLayoutParams(params);
            rootView.requestLayout();
        }
    }

    /**
     * Reading selected tab parameter ("select=radar" or something else) from pseudo url
     *
     * @param uri pseudo-url type
     */
    private String readSelectedTabFromUrl(String uri) {
        String readSelectedTab = null;
        try {
            // The url text is passed through VerveUtils.fromHtml before Uri parsing, the same way
            // in each reader here.
            Uri pseudoUri = Uri.parse(VerveUtils.fromHtml(uri).toString());
            // A missing "select" parameter yields null, and determineSelectedTab then throws
            // NullPointerException, caught below, so the method returns null.
            String selectParam = pseudoUri.getQueryParameter(QUERY_SELECT);
            // because tablet UI is different, we need to display specific default tab based on screen size
            readSelectedTab = determineSelectedTab(selectParam);
        } catch (NullPointerException e) {
            // when link can't be parsed or crashed with null - leave selected tab unset
            eventLogger.logDebugWeather("WDTForecastFragment-readSelectedTabForPseudoUrl", "Cannot parse \"select\" from WDT static link! Setting default.");
        }
        return readSelectedTab;
    }

    /**
     * Method that reads location type that was sent by stat link.
     * If type can't be read, put default type ( - current).
     *
     * @return location type
     */
    private String readLocationType(String uri) {
        // Default used when "dest" is missing or unrecognised.
        String readType = "current";
        try {
            Uri pseudoUri = Uri.parse(VerveUtils.fromHtml(uri).toString());
            // A missing "dest" gives null, so toLowerCase throws and the catch keeps "current". An
            // unknown value such as "home" is logged and also keeps "current".
            String destParam = pseudoUri.getQueryParameter("dest").toLowerCase();
            switch (destParam) {
                case "priority":
                    readType = "priority";
                    break;
                case "lock":
                    readType = "lock";
                    break;
                case "current":
                    readType = "current";
                    break;
                default:
                    eventLogger.logDebugWeather("WDTLocationTypeHandler-readLocationType", "Invalid value for \"dest\" in WDT static link! Setting default.");
            }
        } catch (NullPointerException e) {
            // when link can't be parsed or crashed with null - fall back to default type
            eventLogger.logDebugWeather("WDTLocationTypeHandler-readLocationType", "Cannot parse \"dest\" from WDT static link! Setting default.");
        }

        return readType;
    }

    /**
     * Determines what is needed ot be added to "select" parameter of pseudo url,
     * because tablet UI for weather DT is different from cellular phones.
     *
     * @param selectParam selectParam parameter.
     * @return determinated value for selectParam
     */
    private String determineSelectedTab(String selectParam) {
        String parsedParam;
        // Matching ignores case; for example, "RADAR" gives "daily" on a large screen, where the
        // map is already shown beside the content, and "radar" on a phone. Unknown values get the
        // same screen-based default.
        switch (selectParam.toLowerCase()) {
            case "radar":
                parsedParam = isLargeScreen ? "daily" : "radar";
                break;
            case "hourly":
                parsedParam = "hourly";
                break;
            case "daily":
                parsedParam = "daily";
                break;
            default:
                eventLogger.logDebugWeather("WDTForecastFragment-determinateSelectedTab", "Invalid value for \"select\" in WDT static link! Setting default.");
                parsedParam = isLargeScreen ? "daily" : "radar";
                break;
        }
        return parsedParam;
    }

    /**
     * Check if location in static link has attributes on this device
     *
     * @param stringPseudoUrl string pseudo url
     * @return true if it has attributes, otherwise false
     */
    private boolean hasLocationAttributes(final String stringPseudoUrl) {
        // Only locked locations need coordinates; any other dest, including a missing one, passes.
        // For example, dest=lock&latitude=1 with no longitude returns false.
        if (readLocationType(stringPseudoUrl).equals("lock")) {
            Uri uri = Uri.parse(VerveUtils.fromHtml(stringPseudoUrl).toString());
            // a locked location needs both coordinates in the static link
            if (uri.getQueryParameter("latitude") == null || uri.getQueryParameter("longitude") == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();
        // Releases the shared controlListener from the last tab control that was built.
        if (tabControl != null) {
            tabControl.recycleEventListener();
        }
    }
}
