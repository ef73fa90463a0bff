/*
 * Turns coordinates into one address string off the main thread. reverseGeocode starts a
 * GeocodeTask on the AsyncTask thread pool, which asks the platform Geocoder for a single
 * English-locale result and joins its address lines with ", ". The outcome goes to the
 * GeocodeCallback when the task finishes. The context, listener and LocationPayload are held
 * weakly, so if any of them is collected, the lookup or the delivery is skipped silently.
 */
package com.garrotor.advert.payload;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

class ReverseGeocoder {

    interface GeocodeCallback {
        void onGeocodeResult(boolean success, String address);
    }

    static void reverseGeocode(
            Context context,
            double latitude,
            double longitude,
            GeocodeCallback listener,
            LocationPayload callback) {
        // When no Geocoder backend is present, nothing starts and the listener is never called.
        if (Geocoder.isPresent()) {

            try {
                new GeocodeTask(context, latitude, longitude, listener, callback)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Throwable t) {
                // Only a failure to start the task reports failure synchronously.
                listener.onGeocodeResult(false, null);
            }
        }
    }

    private static class GeocodeTask extends AsyncTask<Void, Void, String> {

        private final double latitude, longitude;
        private final WeakReference<GeocodeCallback> listenerRef;
        /**
         * The LocationPayload is never called. It only has to still exist for the lookup and the
         * result delivery to go ahead.
         */
        private final WeakReference<LocationPayload> callbackRef;
        private final WeakReference<Context> contextRef;

        GeocodeTask(Context context, double latitude, double longitude, GeocodeCallback listener, LocationPayload callback) {
            contextRef = new WeakReference<Context>(context);
            this.latitude = latitude;
            this.longitude = longitude;
            listenerRef = new WeakReference<GeocodeCallback>(listener);
            callbackRef = new WeakReference<LocationPayload>(callback);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            Context context = contextRef.get();
            LocationPayload callback = callbackRef.get();

            try {
                if (context != null && callback != null) {
                    Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);

                    List<Address> response = geocoder.getFromLocation(
                            latitude, longitude, 1);

                    if (response != null && !response.isEmpty()) {

                        // getMaxAddressLineIndex returns the last index, so the loop runs
                        // inclusively. A value of -1 (no lines) skips the loop, and the result
                        // becomes "".
                        int count = response.get(0).getMaxAddressLineIndex();
                        StringBuilder sb = null;

                        for (int i = 0; i <= count; i++) {
                            if (sb == null) {
                                // For example, the lines "1 Main St" and "Springfield" become "1
                                // Main St, Springfield".
                                sb = new StringBuilder(response.get(0).getAddressLine(i));
                            } else {
                                sb.append(", ").append(response.get(0).getAddressLine(i));
                            }
                        }

                        result = (sb != null ? sb.toString() : "");
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
            return result;
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);

            GeocodeCallback listener = listenerRef.get();
            LocationPayload callback = callbackRef.get();

            // If either weak reference has been cleared, no result is delivered.
            if (listener != null && callback != null) {

                // A null or empty address is reported as a failure, and the value is passed
                // through unchanged.
                if (!TextUtils.isEmpty(address)) {
                    listener.onGeocodeResult(true, address);
                } else {
                    listener.onGeocodeResult(false, address);
                }
            }
        }
    }
}
