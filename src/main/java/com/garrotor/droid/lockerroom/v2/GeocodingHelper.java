package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garrotor.droid.lockerroom.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Class that works as a wrapper over Geocoder and converts results to WDTLocation. It allows to execute
 * queries asynchronously on background thread.
 * <p>
 * Note that number of results has a limit of 20.
 */
public class GeocodingHelper {

    /**
     * Set only by the constructor, with an English locale so locality names come back in English
     * whatever the device language.
     */
    private Geocoder geocoder;

    /**
     * Upper bound on addresses asked of the Geocoder per call; fewer may survive the locality and
     * country filters.
     */
    private static final int MAX_RESULTS = 20;

    private static final String COUNTRY_CODE_US = "US";
    private static final String ADDRESS_SEPARATOR = ", ";

    /**
     * Source retention only: the annotation lets lint check the int codes and is gone at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        int NO_QUERY = 0;
        int NO_GEOCODER_INSTANCE = 1;
    }

    /**
     * Throws when the device has no Geocoder backend, so a constructed helper always holds a
     * Geocoder.
     */
    public GeocodingHelper(Context context) throws GeocoderHelperException {
        if (!Geocoder.isPresent()) {
            throw new GeocoderHelperException("No Geocoder", ErrorType.NO_GEOCODER_INSTANCE);
        }
        geocoder = new Geocoder(context, Locale.ENGLISH);
    }

    /**
     * Reverse geocodes to a short label such as "Paris, FR", or "Austin, TX" for US addresses,
     * taken from the first address that yields one. The callback runs only when a label was found;
     * on no match or error nothing is called.
     */
    void fetchLocationName(final double lat, final double lon, final LocationNameReceivedCallback locationNameCallback) throws GeocoderHelperException {

        if (geocoder == null) {
            throw new GeocoderHelperException("No Geocoder", ErrorType.NO_GEOCODER_INSTANCE);
        }

        new AsyncTask<Void, String, String>() {
            LocationNameReceivedCallback callback = locationNameCallback;

            @Override
            protected String doInBackground(Void... params) {
                List<Address> result;

                try {
                    // I/O failures and out-of-range coordinates become an empty list, so the task
                    // ends with no callback.
                    result = geocoder.getFromLocation(lat, lon, MAX_RESULTS);
                } catch (IOException | IllegalArgumentException e) {
                    result = new ArrayList<>();
                }

                if (result.size() > 0) {
                    for (Address addr : result) {

                        if (!TextUtils.isEmpty(addr.getLocality()) && !TextUtils.isEmpty(addr.getCountryCode())) {
                            String name = "" + addr.getLocality();

                            if (!addr.getCountryCode().equals(COUNTRY_CODE_US)) {
                                name += ADDRESS_SEPARATOR + addr.getCountryCode();
                                return name;
                            } else {
                                // A US address whose first line gives no state is skipped, and the
                                // loop moves on to the next address.
                                String stateAbbr = parseStateAbbr(addr.getAddressLine(0));

                                if (!TextUtils.isEmpty(stateAbbr)) {
                                    name += ADDRESS_SEPARATOR + stateAbbr;
                                    return name;
                                }
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String locationName) {
                super.onPostExecute(locationName);
                // A null or empty name suppresses the callback entirely, so callers get no failure
                // signal.
                if (callback != null && !TextUtils.isEmpty(locationName)) {
                    callback.onLocationNameReceived(locationName);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The callback for asynchronously executed geocoding tasks.
     */
    public interface LocationQueryCallback {
        /**
         * Called when a geocoding task completed. If there are no results,
         * empty list is passed as a parameter.
         *
         * @param locations results of converting each address to WDT location.
         */
        void onLocationsForQueryReceived(ArrayList<WDTLocation> locations);
    }

    /**
     * Asynchronously executes reverse geocoding task which is converting coordinates to WDTLocation.
     *
     * @param lat      latitude of the location.
     * @param lon      longitude of the location.
     * @param callback returns result for the query. If there are no results or error occurred,
     *                 empty list is returned and additional information will be printed to log.
     */
    public void getLocationsForCoordinatesAsync(double lat, double lon, LocationQueryCallback callback)
            throws GeocoderHelperException {
        if (geocoder == null) {
            throw new GeocoderHelperException("No Geocoder", ErrorType.NO_GEOCODER_INSTANCE);
        }

        // Runs on the thread pool, so several lookups can proceed in parallel rather than one
        // after another.
        AsyncTask<Void, List<WDTLocation>, List<WDTLocation>> task = createCoordinatesTask(lat, lon, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asynchronously executes forward geocoding task which is parsing address to WDTLocation.
     *
     * @param query    query for the task. Cannot be null or empty.
     * @param callback returns result for the query. If there are no results or error occurred,
     *                 empty list is returned and additional information will be printed to log.
     */
    public void getLocationsForQueryAsync(String query, LocationQueryCallback callback)
            throws GeocoderHelperException {
        if (geocoder == null) {
            throw new GeocoderHelperException("No Geocoder", ErrorType.NO_GEOCODER_INSTANCE);
        }

        // An empty query is not rejected here; if the Geocoder throws on it, geocodeQuery returns
        // null and the callback gets an empty list.
        AsyncTask<Void, List<WDTLocation>, List<WDTLocation>> task = createQueryTask(query, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Synchronously executes forward geocoding task which is parsing address to WDTLocation.
     *
     * @param query - query for the task. Cannot be null or empty.
     * @return list of parsed locations or null if error occurred.
     */
    @Nullable
    public ArrayList<WDTLocation> getLocationsForQueryBlocking(String query) throws GeocoderHelperException {
        if (geocoder == null) {
            throw new GeocoderHelperException("No Geocoder", ErrorType.NO_GEOCODER_INSTANCE);
        }

        if (TextUtils.isEmpty(query)) {
            throw new GeocoderHelperException("Empty query", ErrorType.NO_QUERY);
        }

        ArrayList<WDTLocation> locations = null;
        // No callback: the result is read only through get() below.
        AsyncTask<Void, List<WDTLocation>, List<WDTLocation>> task = createQueryTask(query, null);

        try {
            // get() blocks the calling thread for the whole geocoding round trip. The cast holds
            // because toWDTLocations always builds an ArrayList.
            locations = (ArrayList<WDTLocation>) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (InterruptedException | ExecutionException e) {
            //do nothing, null is returned
        }

        return locations;
    }

    /**
     * Synchronously execute address query and return result.
     *
     * @param query - query for the task. Cannot be null or empty.
     * @return list of found addresses or null if error occurred.
     */
    @Nullable
    private List<Address> geocodeQuery(String query) {
        // Stays null on error, unlike an empty list for no matches; toWDTLocations treats both as
        // no results.
        List<Address> result = null;

        try {
            result = geocoder.getFromLocationName(query, MAX_RESULTS);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Synchronously perform coordinates-query and return result.
     *
     * @param lat - latitude of the location.
     * @param lon - longitude of the location.
     * @return list of found addresses or null if error occurred.
     */
    @Nullable
    private List<Address> reverseGeocode(double lat, double lon) {
        List<Address> result = null;

        try {
            result = geocoder.getFromLocation(lat, lon, MAX_RESULTS);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Synchronously converts list of Address objects to list of WDTLocation.
     *
     * @param addressList - the list of Address objects. May be null.
     */
    private List<WDTLocation> toWDTLocations(@Nullable List<Address> addressList) {
        // Always a new ArrayList and never null; the ArrayList casts in the tasks depend on this.
        List<WDTLocation> wdtLocations = new ArrayList<>();

        if (addressList != null) {
            for (Address addr : addressList) {
                try {
                    // Addresses without a locality or country code are dropped.
                    if (!TextUtils.isEmpty(addr.getLocality()) && !TextUtils.isEmpty(addr.getCountryCode())) {
                        WDTForecastCity city = new WDTForecastCity();
                        city.setCityName(addr.getLocality());

                        if (addr.getCountryCode().equals(COUNTRY_CODE_US)) {
                            String stateAbbr = parseStateAbbr(addr.getAddressLine(0));

                            // Some geocoders put the street on the first line, so the second line
                            // is tried for the state.
                            if (TextUtils.isEmpty(stateAbbr)) {
                                stateAbbr = parseStateAbbr(addr.getAddressLine(1));
                            }

                            // A US address with no state found on either line is left out of the
                            // results.
                            if (!TextUtils.isEmpty(stateAbbr)) {
                                city.setStateAbbr(stateAbbr);
                                city.setLatLng(addr.getLatitude(), addr.getLongitude());

                                wdtLocations.add(new WDTLocation(city));
                            }
                        } else {
                            // Outside the US the country code fills the state slot, e.g. "DE".
                            city.setStateAbbr(addr.getCountryCode());
                            city.setLatLng(addr.getLatitude(), addr.getLongitude());

                            wdtLocations.add(new WDTLocation(city));
                        }
                    }
                } catch (NullPointerException e) {
                    // A null field in one address skips only that address; the rest are still
                    // converted.
                    e.printStackTrace();
                }
            }
        }

        return wdtLocations;
    }

    /**
     * Returns the two capital letters that open the first comma-separated part after the first one
     * that is a state code, alone or followed by a space, e.g. "Austin, TX 78701, USA" gives "TX".
     * Returns null for a null line or a line with no such part.
     */
    private String parseStateAbbr(String fullAddress) {
        String stateAbbr = null;

        if (fullAddress != null) {
            String[] addrParts = fullAddress.split(",");
            for (int i = 1; i < addrParts.length && stateAbbr == null; i++) {
                String part = addrParts[i].trim();
                if (part.matches("[A-Z]{2}(\\s.*)?")) {
                    stateAbbr = part.substring(0, 2);
                }
            }
        }

        return stateAbbr;
    }

    interface LocationNameReceivedCallback {
        void onLocationNameReceived(String locationName);
    }

    private AsyncTask<Void, List<WDTLocation>, List<WDTLocation>> createQueryTask(final String query, final LocationQueryCallback locationQueryCallback) {
        AsyncTask<Void, List<WDTLocation>, List<WDTLocation>> task = new AsyncTask<Void, List<WDTLocation>, List<WDTLocation>>() {
            private LocationQueryCallback callback;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The callback is taken in onPreExecute, on the thread that starts the task.
                callback = locationQueryCallback;
            }

            @Override
            protected List<WDTLocation> doInBackground(Void... params) {
                List<Address> addressList = geocodeQuery(query);

                return toWDTLocations(addressList);
            }

            @Override
            protected void onPostExecute(List<WDTLocation> wdtLocations) {
                super.onPostExecute(wdtLocations);

                if (callback != null) {
                    // The callback may be null when called from getLocationsForQueryBlocking.
                    callback.onLocationsForQueryReceived((ArrayList<WDTLocation>) wdtLocations);
                }
            }
        };
        return task;
    }

    private AsyncTask<Void, List<WDTLocation>, List<WDTLocation>> createCoordinatesTask(final double lat, final double lon, final LocationQueryCallback locationQueryCallback) {
        AsyncTask<Void, List<WDTLocation>, List<WDTLocation>> task = new AsyncTask<Void, List<WDTLocation>, List<WDTLocation>>() {
            LocationQueryCallback callback;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                callback = locationQueryCallback;
            }

            @Override
            protected ArrayList<WDTLocation> doInBackground(Void... params) {
                List<Address> addressList = reverseGeocode(lat, lon);

                // Raw cast to match the declared ArrayList return type; toWDTLocations always
                // returns an ArrayList.
                return (ArrayList) toWDTLocations(addressList);
            }

            @Override
            protected void onPostExecute(List<WDTLocation> wdtLocations) {
                super.onPostExecute(wdtLocations);
                if (callback != null) {
                    callback.onLocationsForQueryReceived((ArrayList<WDTLocation>) wdtLocations);
                }
            }
        };
        return task;
    }

    private class GeocoderHelperException extends Exception {

        /**
         * One of the ErrorType codes.
         */
        private @ErrorType int errorCode;

        GeocoderHelperException(String detailMessage, @ErrorType int error) {
            super(detailMessage);
            errorCode = error;
        }

        public int getErrorCode() {
            return errorCode;
        }

    }

}
