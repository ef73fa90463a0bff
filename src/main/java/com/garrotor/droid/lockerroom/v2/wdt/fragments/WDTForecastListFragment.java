/*
 * Shows either the daily or the hourly forecast for one location in a WDTHeaderListView, or an
 * error message when the data is missing. The caller supplies the forecast type and WDTWeatherData
 * through setInstance before the view is created. onViewCreated then checks that the daily, hourly
 * and location data are all present and configures the list with the location's UTC offset; hourly
 * mode also receives the daily items. Error text goes into a ViewStub inflated on demand, and
 * onVResume asks the list to refresh its degrees mode.
 */
package com.garrotor.droid.lockerroom.v2.wdt.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;
import com.garrotor.droid.lockerroom.v2.wdt.WDTHeaderListView;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherDataDaily;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherDataHourly;

import java.util.List;

public class WDTForecastListFragment extends VerveFragment {

    private String forecastType;
    private WDTHeaderListView headerListView;
    private WDTWeatherData weatherData;

    private EventLogger eventLogger;

    /**
     * Must be called before onViewCreated. The values live only in fields, so a fragment recreated
     * by the system has a null type and null data and shows the error_999 message.
     */
    public void setInstance(String forecastType, WDTWeatherData weatherData) {
        this.forecastType = forecastType;
        this.weatherData = weatherData;
    }

    @Override
    public void setInitialSavedState(Fragment.SavedState state) {
        // Saved state is intentionally ignored.
    }

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        eventLogger = VerveApplication.getInstance().getEventLogger();

    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root parameters are not applied; the fragment
        // manager adds the view to the container.
        return inflater.inflate(R.layout.wdt_listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All four checks must pass even in daily mode, so daily data with a null hourly forecast
        // still shows the daily no-data message.
        if (weatherData != null &&
                weatherData.getDailyForecast() != null &&
                weatherData.getHourlyForecast() != null &&
                weatherData.getLocation() != null) {
            headerListView = (WDTHeaderListView) view.findViewById(R.id.wdtHeaderListView);

            try {

                // Only "daily" and "hourly" are recognised; any other string falls to default and
                // shows error_999.
                switch (forecastType) {
                    case "daily":

                        List<WDTWeatherDataDaily> dailyForecast = weatherData.getDailyForecast();

                        // Before the error stub has been inflated the container is not in the
                        // tree, so this finds nothing and does nothing.
                        hideErrorContainer(view);

                        // The boolean selects daily (false) or hourly (true) rows; the UTC offset
                        // comes from the location checked above.
                        headerListView.setAdapter(false, weatherData.getLocation().getUtc_offset());
                        headerListView.setDailyItems(dailyForecast);

                        break;

                    case "hourly":

                        List<WDTWeatherDataHourly> hourlyForecast = weatherData.getHourlyForecast();
                        List<WDTWeatherDataDaily> dailyForecastItems = weatherData.getDailyForecast();

                        hideErrorContainer(view);

                        headerListView.setAdapter(true, weatherData.getLocation().getUtc_offset());
                        headerListView.setHourlyItems(hourlyForecast, dailyForecastItems);

                        break;

                    default:
                        showNoDataMessage(view, forecastType);
                        break;
                }
            } catch (ClassCastException ex) {
                eventLogger.logDebugWeather("WDTForecastListFragment-onViewCreated", "Cannot cast weather data: " + ex.getMessage());

                showNoDataMessage(view, forecastType);
            }
        } else {
            showNoDataMessage(view, forecastType);
        }
    }

    @Override
    public void onVResume() {
        super.onVResume();

        // headerListView stays null when the data check failed, in which case there is no list to
        // refresh.
        if (headerListView != null) {
            headerListView.refreshDegreesMode();
        }
    }

    @Override
    public void onVPause() {
        super.onVPause();
    }

    /**
     * Maps the forecast type to its string resource, with error_999 for null or unknown types.
     */
    private void showNoDataMessage(View view, String forecastType) {

        if (forecastType == null) {
            showErrorMessage(view, getString(R.string.error_999));
            return;
        }

        switch (forecastType) {
            case "daily":
                showErrorMessage(view, getString(R.string.wdt_no_data_daily));
                break;
            case "hourly":
                showErrorMessage(view, getString(R.string.wdt_no_data_hourly));
                break;
            default:
                showErrorMessage(view, getString(R.string.error_999));
                break;
        }
    }

    private void showErrorMessage(View view, String errorText) {

        if (view != null) {

            ViewStub noDataMessageStub = (ViewStub) view.findViewById(R.id.stub_error);

            if (noDataMessageStub != null) {
                // ViewStub.inflate replaces the stub in the view tree, so later lookups of
                // stub_error return null and a second error message is not shown; only the first
                // text set stays.
                View errorContainer = noDataMessageStub.inflate();
                errorContainer = errorContainer.findViewById(R.id.wdt_error_container);
                errorContainer.setVisibility(View.VISIBLE);
                TextView textError = (TextView) errorContainer.findViewById(R.id.wdt_text_error);
                textError.setText(errorText);
            }


        }
    }


    /**
     * The container id belongs to the stub's layout and exists only after showErrorMessage has
     * inflated it.
     */
    private void hideErrorContainer(View view) {

        if (view != null) {
            View errorContainer = view.findViewById(R.id.wdt_error_container);
            if (errorContainer != null) {
                errorContainer.setVisibility(View.GONE);
            }
        }
    }

}
