/*
 * Builds JSON response strings: size and visibility objects, the request's location, scroll and ad
 * layout geometry, volume and device attributes, a styling wrapper and generic success or error
 * responses. Location and volume numbers are formatted with an English locale and parsed back, so
 * the decimal separator is always a period and values are rounded to a fixed precision. The
 * location, volume, device-attribute and styling builders turn failures into errorJson responses,
 * while sizeToJson and visibilityStateJson return null and buildLayoutJson returns an empty
 * string.
 */
package com.garrotor.advert.internal;

import android.graphics.Point;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Size;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponses {

    /**
     * Returns {"width":w,"height":h} for a size, or null when the size is null or a put fails, so
     * callers must handle null.
     */
    @Nullable
    static String sizeToJson(@Nullable Size size) {
        String result = null;
        if (size != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("width", size.getWidth());
                json.put("height", size.getHeight());
            } catch (JSONException e) {
                return result;
            }
            result = json.toString();
        }
        return result;
    }


    /**
     * Yields {"state":"visible"} or {"state":"hidden"}; the null result is reached only if the put
     * throws.
     */
    @Nullable
    static String visibilityStateJson(boolean isVisible) {
        String result = null;
        JSONObject json = new JSONObject();
        try {
            json.put("state", isVisible ? "visible" : "hidden");
        } catch (JSONException e) {
            return result;
        }
        result = json.toString();
        return result;
    }


    /**
     * Reports the request's location with an overridden flag, which is locationSet and becomes
     * true once setLocation has been called on the request.
     */
    public static String locationToJson(AdRequest request) {

        String result;
        // A missing request or location gives {"success":false,"error":"No location available"}
        // rather than null.
        if (request == null || request.getLocation() == null) {
            result = errorJson("No location available");
        } else {
            JSONObject json = new JSONObject();
            try {
                Location loc = request.getLocation();
                json.put("success", true);
                json.put("latitude", loc.getLatitude());
                json.put("longitude", loc.getLongitude());
                // Accuracy goes through %f and back to round it to six decimals: 12.3456789
                // becomes "12.345679" and then 12.345679; the English locale keeps the period that
                // parseDouble needs.
                json.put("accuracy", Double.parseDouble(String.format(Locale.ENGLISH, "%f", loc.getAccuracy())));
                json.put("overridden", request.locationSet);
            } catch (JSONException | NullPointerException e) {
                return errorJson(e.getMessage());
            }
            result = json.toString();
        }
        return result;
    }


    /**
     * Builds {"scrollView":{frame,contentSize,offset},"adView":{frame}} from the scroll
     * container's origin, size, content size and offset plus the ad's origin and size.
     */
    static String buildLayoutJson(@NonNull Point scrollOrigin, @NonNull Size scrollSize, @NonNull Size scrollableSize, @NonNull Point scrollOffset, @Nullable Point adOrigin, @Nullable Size adSize, boolean isVisible) {

        JSONObject resultJson = new JSONObject();

        try {
            // scroll view JSON
            JSONObject scrollJson = new JSONObject();
            // scroll view frame
            {
                JSONObject scrollFrameJson = new JSONObject();
                scrollFrameJson.put("x", scrollOrigin.x);
                scrollFrameJson.put("y", scrollOrigin.y);
                scrollFrameJson.put("width", scrollSize.getWidth());
                scrollFrameJson.put("height", scrollSize.getHeight());
                scrollJson.put("frame", scrollFrameJson);
            }

            // scrollable content size
            JSONObject contentSizeJson = new JSONObject();
            {
                contentSizeJson.put("width", scrollableSize.getWidth());
                contentSizeJson.put("height", scrollableSize.getHeight());
                scrollJson.put("contentSize", contentSizeJson);
            }

            // scroll offset
            {
                JSONObject scrollOffsetJson = new JSONObject();
                scrollOffsetJson.put("x", scrollOffset.x);
                scrollOffsetJson.put("y", scrollOffset.y);
                scrollJson.put("offset", scrollOffsetJson);
            }

            // add contentSize to scrollView json
            {
                scrollJson.put("contentSize", contentSizeJson);
            }


            // ad view json
            JSONObject adJson = new JSONObject();

            // ad frame
            {
                JSONObject adFrameJson = new JSONObject();
                // When visible, the ad frame always appears, filled with zeros if either origin or
                // size is null.
                if (isVisible) {
                    // set the frame if the values aren't null
                    if (adOrigin != null && adSize != null) {
                        adFrameJson.put("x", adOrigin.x);
                        adFrameJson.put("y", adOrigin.y);
                        adFrameJson.put("width", adSize.getWidth());
                        adFrameJson.put("height", adSize.getHeight());
                    } else {
                        adFrameJson.put("x", 0);
                        adFrameJson.put("y", 0);
                        adFrameJson.put("width", 0);
                        adFrameJson.put("height", 0);
                    }

                    adJson.put("frame", adFrameJson);
                    resultJson.put("adView", adJson);
                } else {
                    // When hidden, adView is emitted with a zero frame only if both origin and
                    // size are null; a hidden ad with known geometry gets no adView key at all.
                    if (adOrigin == null && adSize == null) {
                        adFrameJson.put("x", 0);
                        adFrameJson.put("y", 0);
                        adFrameJson.put("width", 0);
                        adFrameJson.put("height", 0);

                        adJson.put("frame", adFrameJson);
                        resultJson.put("adView", adJson);
                    }
                }
            }

            resultJson.put("scrollView", scrollJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return resultJson.toString();
    }


    /**
     * Wraps the volume in {"success":true,"deviceAttributes":{"volume":v}}, rounded to two
     * decimals: 0.456 formats as "0.46" and parses to 0.46.
     */
    static String buildDeviceAttributesJson(float volumeLevel) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", true);
            JSONObject deviceAttributes = new JSONObject();
            deviceAttributes.put("volume", Double.parseDouble(String.format(Locale.ENGLISH, "%.2f", volumeLevel)));
            json.put("deviceAttributes", deviceAttributes);
        } catch (JSONException | NumberFormatException e) {
            return errorJson(e.getMessage());
        }
        return json.toString();
    }


    /**
     * Same two-decimal rounding as buildDeviceAttributesJson, but returns only {"volume":v}
     * without a success flag.
     */
    static String buildVolumeJson(float volumeLevel) {
        JSONObject json = new JSONObject();
        try {
            json.put("volume", Double.parseDouble(String.format(Locale.ENGLISH, "%.2f", volumeLevel)));
        } catch (JSONException | NumberFormatException e) {
            return errorJson(e.getMessage());
        }
        return json.toString();
    }


    /**
     * Nests the caller's styling object unchanged under "styling" next to success true.
     */
    static String buildStylingJson(JSONObject styling) {

        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("success", true);
            resultJson.put("styling", styling);
        } catch (JSONException | NumberFormatException e) {
            return errorJson(e.getMessage());
        }
        return resultJson.toString();
    }

    /**
     * These four helpers fix success and the optional keys: successJson gives {"success":true},
     * resultJson adds "result", and errorWithResultJson and errorJson set success false with an
     * error message.
     */
    static String successJson() {
        return buildResponseJson(true, null, null);
    }

    static String resultJson(boolean result) {
        return buildResponseJson(true, null, result);
    }

    static String errorWithResultJson(@NonNull String errorMessage, boolean result) {
        return buildResponseJson(false, errorMessage, result);
    }

    static String errorJson(String errorMessage) {
        return buildResponseJson(false, errorMessage, null);
    }

    /**
     * A null errorMessage or result leaves that key out. If a put throws, a hand-built string
     * embedding the exception message is returned instead.
     */
    private static String buildResponseJson(boolean success, @Nullable String errorMessage, @Nullable Boolean result) {
        JSONObject response = new JSONObject();
        try {
            response.put("success", success);
            if (errorMessage != null) {
                response.put("error", errorMessage);
            }
            if (result != null) {
                response.put("result", result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "{\"success\": false, \"error\":\"" + e.getMessage() + "\"}";
        }
        return response.toString();
    }
}
