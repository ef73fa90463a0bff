package com.garrotor.droid.lockerroom.v2.accuweather;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;

import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.CachedAccuWeatherBlock;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Runs each download on a new thread and reports back through a Handler made in the constructor.
 * Construct it on a thread with a Looper, normally the main thread, since new Handler() binds to
 * the current thread's Looper.
 */
public class AccuWeatherDownloader {

    private static final String weatherDataByCoordinatesUrl = "http://vervemobileweb.accu-weather.com/widget/vervemobileweb/weather-data.asp?slat=%f&slon=%f&metric=%d";
    private static final String weatherDataByLocationUrl = "http://vervemobileweb.accu-weather.com/widget/vervemobileweb/weather-data.asp?location=%s&metric=%d";
    private static final String cityFindUrl = "http://vervemobileweb.accu-weather.com/widget/vervemobileweb/city-find.asp?location=%s";

    private final ConnectivityManager connectivityManager;
    private Handler handler;
    private AccuWeatherParser parser;


    public AccuWeatherDownloader() {
        handler = new Handler();
        parser = new AccuWeatherParser();

        // The application context is used for the service lookup, so no Activity is held.
        connectivityManager = (ConnectivityManager) VerveApplication.getInstance()
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Utility method for executing a Runnable on the Main Thread.
     * @param runnable Runnable to be executed
     */
    protected void excuteOnUi(Runnable runnable) {
        // Posted rather than run directly, so listeners never run on the download thread.
        handler.post(runnable);
    }

    /**
     * Checks if the network connection is available.
     *
     * @return true if there is a valid network available, false otherwise
     */
    private boolean isNetworkAvailable() {

        // Stays true when the connectivity service is missing, so a download is still tried
        // instead of failing up front.
        boolean result = true;

        if(connectivityManager != null) {
           NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
           result = (networkInfo != null && networkInfo.isAvailable());
        }

        return result;
    }

    /**
     * Generates the weather download String for a given coordinates
     *
     * @param location Coordinates of the desired location for weather data
     * @return Desired String link for download
     */
    private String weatherUrlForCoordinates(Location location) {
        // Locale.ENGLISH keeps a dot as the decimal mark: %f turns 47.5 into 47.500000, where a
        // comma locale would give 47,500000 and the query would not parse.
        return String.format(Locale.ENGLISH, weatherDataByCoordinatesUrl,
                location.getLatitude(), location.getLongitude(),
                SettingsManager.getInstance().getAccuWeatherUnitsMode());
    }

    /**
     * Generates the weather download String for a given location query.
     *
     * @param location The desired location for weather data
     * @return Desired String link for download
     */
    private String weatherUrlForLocationQuery(String location) {

        // Encodes spaces and reserved characters, so "New York" becomes New%20York and an & in the
        // query cannot start a new parameter.
        location = Uri.encode(location);

        return String.format(Locale.US, weatherDataByLocationUrl, location,
                SettingsManager.getInstance().getAccuWeatherUnitsMode());
    }


    /**
     * Starts an asynchronous operation for Weather Data download from network.
     * If no explicit location is required by the caller the default system location
     * will be used. If that is not set then the first city that matched the given zipCode will be used.
     *
     * @param zipCode   The cached weather block holding the postal code of location which needs weather data.
     * @param listener  The listener to be informed when data download succeeded or failed.
     */
    public void loadWeatherData(CachedAccuWeatherBlock zipCode, AccuWeatherDataListener listener) {

        String url;

        // Order of preference: an explicit location, then the last GPS fix (mode 0), then a stored
        // postal code (mode 1), then the zip from the given block.
        if(SettingsManager.getInstance().getAccuWeatherLocation() != null) {
            //We have an explicitly set location. Query by CityId.
            url = weatherUrlForLocationQuery(SettingsManager.getInstance().getAccuWeatherLocation().getLocationId());
        }
        else {
            // No fix yet in mode 0 falls through to the zip without waiting. In mode 1, an empty
            // postal code or "0" counts as none, and getLastPostal() must not return null.
            if(SettingsManager.getInstance().getLocationMode() == 0
                    && VerveApplication.getInstance().getLastLocation() != null) {
                //GPS mode and we already have values for location. Query by latitude and longitude.
                url = weatherUrlForCoordinates(VerveApplication.getInstance().getLastLocation());
            }
            else if(SettingsManager.getInstance().getLocationMode() == 1
                    && SettingsManager.getInstance().getLastPostal().length() > 0
                    && !SettingsManager.getInstance().getLastPostal().equals("0")){
                //Manual mode and we already have a postal code somewhere. Query by postal.
                url = weatherUrlForLocationQuery(SettingsManager.getInstance().getLastPostal());
            }
            else{
                //No more details on the location return the data for the first city that matched the current zip code
                url = weatherUrlForLocationQuery(zipCode.getZip());
            }
        }

        Logger.logDebug("Loading weather data from: " + url);

        // A final copy is needed because url is assigned in several branches and the anonymous
        // thread can only capture a final value.
        final String finUrl = url;

        //Start background download
        new Thread() {
            @Override
            public void run() {

                try {
                    // Any exception, including a runtime error from the parser, becomes an
                    // onWeatherDataFailed call on the handler thread instead of ending the thread.
                    fetchWeatherData(finUrl, listener);
                } catch (Exception e) {
                    excuteOnUi(ListnerRunnable.createFailure(listener, e));
                }
            }
        }.start();
    }


    /**
     * Starts an asynchronous operation for Weather Cities search from network.
     *
     * @param location Search query, postal code, city etc that matches desired Weather city.
     * @param listener The listener to be informed when @{AccuWeatherCity} download succeeded or failed.
     */
    public void loadWeatherCities(String location, AccuWeatherCityListener listener) {

        String url = String.format(cityFindUrl, Uri.encode(location));

        Logger.logDebug("Loading weather cities from: " + url);

        final String finUrl = url;

        //Start background download
        new Thread() {
            @Override
            public void run() {
                try {
                    // Same routing as for weather data: every exception ends in
                    // onWeatherCityFailed.
                    fetchWeatherCities(finUrl, listener);
                } catch (Exception e) {
                    excuteOnUi(ListnerRunnable.createFailure(listener, e));
                }
            }
        }.start();
    }

    /**
     * Fetches weather data from give url.
     *
     * @param url URL of weather xml to be parsed
     * @param listener The listener to be informed with the parsed @{AccuWeatherData}
     * @throws IOException Throws IOException when network operation is not successful
     */
    private void fetchWeatherData(String url, AccuWeatherDataListener listener) throws IOException {

        HttpURLConnection connection = null;
        AccuWeatherData result = null;

        try {
            // Checked before connecting, so an offline device fails at once with an IOException.
            if(!isNetworkAvailable()){
                throw new IOException("Network connection not available.");
            }

            URL dataUrl = new URL(url);
            connection = (HttpURLConnection) dataUrl.openConnection();

            InputStream is = null;

            try {
                int status = connection.getResponseCode();

                // Only 2xx replies are read; a reply such as 404 becomes an IOException carrying
                // that status.
                if(status >= 200 && status < 300) {
                    is = connection.getInputStream();
                }
                else {
                    throw new IOException("Invalid reponse from server. Status:" + status);
                }

                if (is != null) {
                    result = parser.parseWeatherData(is);
                }
            } finally {
                // Runs whether parsing succeeds or throws, so the stream is closed and the
                // connection released either way.
                if(is != null) {
                    is.close();
                }
                connection.disconnect();
            }
        } catch (IOException e) {
            // Logged and rethrown; the catch in loadWeatherData turns it into the failure
            // callback.
            Logger.logWarning("Could not retrieve weather data from network.", e);
            throw e;
        }

        // Reached only after the stream is closed. If the parser returned null, ListnerRunnable
        // reports a failure with a null cause.
        excuteOnUi(ListnerRunnable.createSucces(result, listener));
    }

    /**
      * Fetches weather cities list from give url.
     *
     * @param url URL of weather cities xml to be parsed
     * @param listener The listener to be informed with the parsed list of @{AccuWeatherCity}
     * @throws IOException Throws IOException when network operation is not successful
     */
    private void fetchWeatherCities(String url, AccuWeatherCityListener listener) throws IOException {

        HttpURLConnection connection = null;
        List<AccuWeatherCity> result = null;

        try {
            if(!isNetworkAvailable()){
                throw new IOException("Network connection not available.");
            }

            URL dataUrl = new URL(url);
            connection = (HttpURLConnection) dataUrl.openConnection();

            InputStream is = null;

            try {
                int status = connection.getResponseCode();

                if(status >= 200 && status < 300) {
                    is = connection.getInputStream();
                }
                else {
                    throw new IOException("Invalid reponse from server. Status:" + status);
                }

                if (is != null) {
                    result = parser.parseWeatherCity(is);
                }
            } finally {
                if(is != null) {
                    is.close();
                }
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.logWarning("Could not retrieve weather cities from network.", e);
            throw e;
        }

        // As with weather data, a null list from the parser is reported through
        // onWeatherCityFailed with a null cause.
        excuteOnUi(ListnerRunnable.createSucces(result, listener));
    }

    /**
     * Utility class for posting a callback runnable on the Main Thread
     *
     */
    private static class ListnerRunnable implements Runnable {

        /**
         * Holds either a data listener or a city listener; each constructor nulls the other pair,
         * and run() dispatches on whichever listener is set.
         */
        private AccuWeatherData data;
        private AccuWeatherDataListener dataListener;

        private List<AccuWeatherCity> cities;
        private AccuWeatherCityListener cityListener;

        private Exception error;

        public ListnerRunnable(AccuWeatherData data, AccuWeatherDataListener listener, Exception error) {
            this.data = data;
            this.dataListener = listener;

            this.cities = null;
            this.cityListener = null;

            this.error = error;
        }

        public ListnerRunnable(List<AccuWeatherCity> cities, AccuWeatherCityListener listener, Exception error) {
            this.data = null;
            this.dataListener = null;

            this.cities = cities;
            this.cityListener = listener;

            this.error = error;
        }


        public static Runnable createSucces(AccuWeatherData data, AccuWeatherDataListener listener) {
            return new ListnerRunnable(data, listener, null);
        }

        public static Runnable createSucces(List<AccuWeatherCity> cities, AccuWeatherCityListener listener) {
            return new ListnerRunnable(cities, listener, null);
        }

        public static Runnable createFailure(AccuWeatherDataListener listener, Exception error) {
            return new ListnerRunnable(null, listener, error);
        }

        public static Runnable createFailure(AccuWeatherCityListener listener, Exception error) {
            // The null first argument still selects the city constructor, because the listener's
            // type decides the overload.
            return new ListnerRunnable(null, listener, error);
        }


        @Override
        public void run() {
            if(dataListener != null) {
                // A missing result counts as failure, so onWeatherDataFailed may receive a null
                // cause.
                if(error != null || data == null) {
                    dataListener.onWeatherDataFailed(error);
                }
                else {
                    dataListener.onWeatherDataReceieved(data);
                }
            }
            else if(cityListener != null) {
                if(error != null || cities == null) {
                    cityListener.onWeatherCityFailed(error);
                }
                else {
                    cityListener.onWeatherCityReceived(cities);
                }
            }
        }
    }
}
