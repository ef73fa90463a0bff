/*
 * Static helpers shared by the tile classes. They cover Web Mercator maths from lat/lng to tile
 * index and from tile to lat/lng bounds. They also parse, align and combine per-layer UTC time
 * strings in the yyyy-MM-dd'T'HH:mm:ss format. Bitmap creation and decoding return null instead of
 * throwing. The OkHttp helpers set timeouts, force revalidation, read bodies with a blocking call
 * and close responses. getMainHandler and runOnMainThread share one lazily created main-thread
 * Handler.
 */
package com.valteno.android.googlemapslib;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

final class TileUtils {
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final int TILE_SIZE = 256;
    /**
     * In tileToMeters, INITIAL_RESOLUTION is metres per pixel at zoom 0 and ORIGIN_SHIFT moves the
     * origin to the map centre. 256 × INITIAL_RESOLUTION equals 2 × ORIGIN_SHIFT, so one zoom-0
     * tile spans the whole world.
     */
    private static final double INITIAL_RESOLUTION = 156543.03392804097;
    private static final double ORIGIN_SHIFT = 2.0037508342789244E07;
    /**
     * Base unit for the disk cache's three-minute file age and five-minute cleanup interval.
     */
    public static int ONE_MINUTE_MILLIS = 1000 * 60;

    // Private reference to main handler
    private static Handler mainHandler = null;
    
    /**
     * Uses x = floor(2^z·(lng/π+1)/2) and y = floor(2^z·(1 − ln(tan φ + sec φ)/π)/2), with rows
     * counted from the north. Example: lat 0, lng 0, zoom 1 gives yPos 0 and 2^z = 2. That makes x
     * = floor(2·1/2) = 1 and y = floor(2·1/2) = 1. A fractional zoom is used as is in the power.
     */
    static Point latLngToTile(LatLng location, float zoom)
    {
        double lng = ((location.longitude * Math.PI) / 180);
        double lat = ((location.latitude * Math.PI) / 180);
        double yPos = Math.log(Math.tan(lat) + (1 / Math.cos(lat)));
        double zPow = Math.pow(2, zoom);
        
        int xIndex = (int)Math.floor(zPow * ((lng / Math.PI) + 1.0) / 2.0);
        int yIndex = (int)Math.floor(zPow * (1.0 - (yPos / Math.PI)) / 2.0);
        return new Point(xIndex, yIndex);
    }
    
    /**
     * The primary layer keeps its original strings, including any that fail to parse. Each other
     * layer gets one entry per parsable primary time. That entry is the last layer time, in list
     * order, that is not after the primary time. Layers with no parsable times are left out. The
     * primary layer must be in the map, or getTimes throws.
     */
    static LayerTimeMap alignTimes(LayerTimeMap layerTimes, String primaryLayer) {
        LayerTimeMap alignedTimes = new LayerTimeMap();
        List<String> subLayers = layerTimes.getLayerNames();

        // Remove primaryLayer from sub layers list
        if (subLayers.contains(primaryLayer)) {
            subLayers.remove(primaryLayer);
        }

        // Collect Calendar objects for the primary layer times
        List<String> primaryStringTimes = layerTimes.getTimes(primaryLayer);
        List<Calendar> primaryCalendarTimes = new ArrayList<Calendar>();

        for (String primaryStringTime : primaryStringTimes) {
            Calendar primaryCalendarTime = parseUtcDate(primaryStringTime, TIME_FORMAT);

            if (primaryCalendarTime != null) {
                primaryCalendarTimes.add(primaryCalendarTime);
            }
        }

        // Add primary layer times to results
        alignedTimes.putTimes(primaryLayer, primaryStringTimes);

        for (String subLayer : subLayers) {
            List<String> localStringTimes = layerTimes.getTimes(subLayer);
            List<Calendar> localCalendarTimes = new ArrayList<Calendar>();

            for (String stringTime : localStringTimes) {
                Calendar calendarTime = parseUtcDate(stringTime, TIME_FORMAT);

                if (calendarTime != null) {
                    localCalendarTimes.add(calendarTime);
                }
            }

            // lowest is set once per sub-layer, not per primary time. When no layer time fits a
            // primary time, that entry repeats the previous result, or the layer's first time if
            // there is none yet.
            Calendar lowest = null;
            ArrayList<String> subLayerTimes = null;

            if (localCalendarTimes.size() > 0) {
                lowest = localCalendarTimes.get(0);
                subLayerTimes = new ArrayList<String>();

                // Align with each primary time
                for (Calendar primaryDate : primaryCalendarTimes) {
                    // Find closest layer time less than or equal to the primary time
                    for (Calendar layerDate : localCalendarTimes) {
                        // Example: primary [10:00, 11:00] and layer [09:30, 10:30, 11:30]. For
                        // 10:00 only 09:30 qualifies. For 11:00, 09:30 and then 10:30 qualify, and
                        // the last wins. The result is [09:30, 10:30].
                        if (primaryDate.compareTo(layerDate) >= 0) {
                            lowest = layerDate;
                        }
                    }

                    // Add resulting time to aligned array
                    if (lowest != null) {
                        subLayerTimes.add(formatUtcDate(lowest, TIME_FORMAT));
                    }
                }
            }

            if (subLayerTimes != null) {
                // Add local times to result
                alignedTimes.putTimes(subLayer, subLayerTimes);
            }
        }

        return alignedTimes;
    }
    
    /**
     * Returns the last count entries of the primary list, parsed, in their original order.
     * Example: [t1, t2, t3] with count 2 reverses to [t3, t2, t1], takes t3 and t2, then reverses
     * to [t2, t3]. Entries that fail to parse are skipped. A count larger than the list throws
     * from get.
     */
    static List<Calendar> getLatestTimes(LayerTimeMap layerTimes, String primaryLayer, int count) {
        List<String> times = layerTimes.getTimes(primaryLayer);
        ArrayList<String> allTimes = new ArrayList<String>(times);
        Collections.reverse(allTimes);
        List<Calendar> requestedTimes = new ArrayList< Calendar>();
        
        for(int i = 0;i < count;i++) {
            String stringTime = allTimes.get(i);
            
            if(stringTime != null) {
                Calendar calendarTime = parseUtcDate(stringTime, TIME_FORMAT);
                
                if(calendarTime != null) {
                    requestedTimes.add(calendarTime);
                }
            }
        }
        
        Collections.reverse(requestedTimes);
        
        return requestedTimes;
    }
    
    /**
     * Pass i joins, with commas and in autoTimeLayers order, the i-th time from the end of each
     * layer's list. The final reverse puts the oldest set first. Example: a=[a1, a2], b=[b1, b2],
     * count 2. Pass 0 gives "a2,b2" and pass 1 gives "a1,b1", so the result is ["a1,b1", "a2,b2"].
     */
    static ArrayList<String> combineTimes(LayerTimeMap layerTimes, String excludedLayer,
                                          String autoTimeLayers, int count) {
        ArrayList<String> combinedTimes = new ArrayList<String>();

        // Store times for each layer, for count times
        for (int i = 0; i < count; i++) {
            String layers[] = autoTimeLayers.split(",");
            ArrayList<String> dateTimes = new ArrayList<String>();

            for (String layerName : layers) {
                List<String> times = layerTimes.getTimes(layerName);
                Collections.reverse(times);
                // getTimes returns a fresh copy, so reversing it on every pass leaves the stored
                // list untouched. Every layer needs at least count times, or get throws.
                String date = times.get(i);

                // Add if found
                if (date != null) {
                    dateTimes.add(date);
                }
            }

            combinedTimes.add(joinWithComma(dateTimes));
        }

        Collections.reverse(combinedTimes);

        return combinedTimes;
    }
    
    /**
     * An empty list gives an empty string; a single item is returned with no comma.
     */
    private static String joinWithComma(ArrayList<String> strings) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = strings.iterator();

        while (iterator.hasNext()) {
            builder.append(iterator.next());

            if (iterator.hasNext()) {
                builder.append(",");
            }
        }

        return builder.toString();
    }
    
    /**
     * Parsing starts at offset. Failure is never signalled, because the ParsePosition error index
     * is not read and the formatter's Calendar is returned either way.
     */
    static Calendar parseDate(String stringTime, int offset, String format, TimeZone timeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(timeZone);
        ParsePosition parsePos = new ParsePosition(offset);
        formatter.parse(stringTime, parsePos);
        return formatter.getCalendar();
    }
    
    /**
     * Returns null when parsing throws. Each call builds its own formatter and returns that
     * formatter's Calendar, so results from separate calls are separate objects.
     */
    static Calendar parseUtcDate(String stringTime, String format) {
        Calendar newCal = null;
        
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            formatter.parse(stringTime);
            newCal = formatter.getCalendar();
        } catch (ParseException e) {
        }
        
        return newCal;
    }
    
    static String formatUtcDate(Calendar date, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date.getTime());
    }
    
    /**
     * Invalid sizes and out-of-memory errors become a null return; on null a garbage collection is
     * requested before returning.
     */
    public static android.graphics.Bitmap createBitmap(int width, int height, android.graphics.Bitmap.Config config) {
        android.graphics.Bitmap bitmap = null;
        
        try {
            bitmap = android.graphics.Bitmap.createBitmap(width, height, config);
        } catch (IllegalArgumentException e) {
        } catch (OutOfMemoryError e) {
        }

        if (bitmap == null) {
            Runtime.getRuntime().gc();
        }

        return bitmap;
    }
    
    /**
     * decodeByteArray also returns null for data it cannot decode, and every null result requests
     * a garbage collection. Callers must handle null.
     */
    static android.graphics.Bitmap decodeBitmap(byte[] input, int offset, int length) {
        android.graphics.Bitmap bitmap = null;

        try {
            // Setup default attributes for use when creating custom bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inPurgeable and inInputShareable only take effect on older Android versions.
            // inTempStorage gives the decoder a 16 KB scratch buffer.
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];

            // Get bitmap to update
            bitmap = BitmapFactory.decodeByteArray(input, offset, length, options);
        } catch (IllegalArgumentException e) {
        } catch (OutOfMemoryError e) {
        }

        if (bitmap == null) {
            Runtime.getRuntime().gc();
        }
        
        return bitmap;
    }
    
    public static android.graphics.Bitmap decodeBitmapWithOptions(byte[] input, int offset, int length, BitmapFactory.Options options) {
        android.graphics.Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeByteArray(input, offset, length, options);
        } catch (IllegalArgumentException e) {
        } catch (OutOfMemoryError e) {
        }

        if (bitmap == null) {
            Runtime.getRuntime().gc();
        }
        
        return bitmap;
    }
    
    ////////// Tile bounds utility methods ////////////////////////////////////////////////////////////
    
    private static double[] tileToMeters(double pixelX, double pixelY, int zoom)
    {
        // The resolution halves per zoom level, and subtracting ORIGIN_SHIFT maps pixel 0 to the
        // west/south edge. Here tile row 0 is the southern edge, so rows count upward from the
        // south.
        double res = INITIAL_RESOLUTION / Math.pow(2, zoom);
       
        double mx = pixelX * res - ORIGIN_SHIFT;
        double my = pixelY * res - ORIGIN_SHIFT;
       
        return new double[] { mx, my };
    }
    
    private static double[] metersToLatLng(double meterX, double meterY)
    {
        // Mercator inverse: lat = 2·atan(e^(y·π/180)) − π/2, in degrees. Example: y = 0 gives
        // 2·atan(1) − π/2 = 0°, and x = ORIGIN_SHIFT gives a longitude of 180°.
        double lng = (meterX / ORIGIN_SHIFT) * 180.0;
        double lat = (meterY / ORIGIN_SHIFT) * 180.0;
       
        lat = 180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180.0)) - Math.PI / 2.0);
       
        return new double[] { lat, lng };
    }
    
    private static double[] tileBounds(int tileX, int tileY, int zoom)
    {
        // Example: zoom 0, tile (0, 0) spans pixels 0 to 256, which is −ORIGIN_SHIFT to
        // +ORIGIN_SHIFT metres on both axes.
        double min[] = tileToMeters(tileX * TILE_SIZE, tileY * TILE_SIZE, zoom);
        double minX = min[0];
        double minY = min[1];
       
        double max[] = tileToMeters((tileX + 1) * TILE_SIZE, (tileY + 1) * TILE_SIZE, zoom);
        double maxX = max[0];
        double maxY = max[1];
       
        return new double[] { minX, minY, maxX, maxY };
    }
    
    /**
     * Returns {minLat, minLng, maxLat, maxLng}. metersToLatLng puts latitude first, unlike the
     * x-first layout of tileBounds.
     */
    static double[] tileBoundsLatLng(int tileX, int tileY, int zoom)
    {
        double bounds[] = tileBounds(tileX, tileY, zoom);
       
        double min[] = metersToLatLng(bounds[0], bounds[1]);
        double max[] = metersToLatLng(bounds[2], bounds[3]);
       
        return new double[] { min[0], min[1], max[0], max[1] };
    }
    
    /**
     * Get the application's main handler.
     *
     * @return Android main thread Handler
     */
    static Handler getMainHandler() {
        // A Handler on the main Looper can be created from any thread, and posts made through it
        // always run on the main thread.
        if (mainHandler == null) {
            // Create main handler
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }
    
    /**
     * Runs the given Runnable on the main thread.
     *
     * @param task the Runnable to be run on the main thread
     */
    static void runOnMainThread(Runnable task) {
        getMainHandler().post(task);
    }
    
    /**
     * newBuilder keeps the original client's connection pool and dispatcher and changes only the
     * read timeout.
     */
    static OkHttpClient withTimeout(OkHttpClient client, long timeoutMillis) {
        return client.newBuilder()
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
    }
    
    static Request.Builder withCacheControl(Request.Builder requestBuilder) {
        return requestBuilder.cacheControl(new CacheControl.Builder()
                .noCache().build());
    }
    
    /**
     * Blocks the calling thread. The body bytes are returned whatever the HTTP status, and null
     * only when execute or the read throws.
     */
    static byte[] executeForBytes(OkHttpClient client, Request request) {
        byte[] body = null;
        Response response = null;

        try {
            response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();

            // Read the whole response body
            body = responseBody.bytes();
        } catch (IOException e) {
        } finally {
            // The body is closed here even after a successful bytes() read, so the connection is
            // always released.
            if (response != null) {
                ResponseBody responseBody = response.body();
                
                if(responseBody != null) {
                    responseBody.close();
                }
            }
        }

        return body;
    }
    
    /**
     * A null response or body does nothing. On the main looper the close runs on a new thread,
     * which keeps any I/O it does off the main thread. Elsewhere it closes inline.
     */
    static void closeResponse(final Response response) {
        if (response != null && response.body() != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        response.body().close();
                    }
                }).start();
            } else {
                response.body().close();
            }
        }
    }
}
