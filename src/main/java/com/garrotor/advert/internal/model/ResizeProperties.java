package com.garrotor.advert.internal.model;

import com.garrotor.advert.internal.mraid.InvalidPropertyValueException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * MRAID resize properties: size and offset in dips, close position and whether the ad may leave
 * the screen.
 */
public class ResizeProperties {

    private static final List<String> CLOSE_POSITIONS = Arrays.asList("top-left", "top-right", "center",
            "bottom-left", "bottom-right", "top-center", "bottom-center");

    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private String customClosePosition = "top-right";
    private boolean allowOffscreen = true;

    public void parseJson(String jsonString) throws JSONException, InvalidPropertyValueException {
        JSONObject json = new JSONObject(jsonString);
        width = json.getInt("width");
        height = json.getInt("height");
        offsetX = json.getInt("offsetX");
        offsetY = json.getInt("offsetY");
        customClosePosition = json.optString("customClosePosition", "top-right");
        allowOffscreen = json.optBoolean("allowOffscreen", true);
        if (width < 50 || height < 50) {
            throw new InvalidPropertyValueException("resize width and height must be at least 50");
        }
        if (!CLOSE_POSITIONS.contains(customClosePosition)) {
            throw new InvalidPropertyValueException("invalid customClosePosition " + customClosePosition);
        }
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", width);
        json.put("height", height);
        json.put("offsetX", offsetX);
        json.put("offsetY", offsetY);
        json.put("customClosePosition", customClosePosition);
        json.put("allowOffscreen", allowOffscreen);
        return json.toString();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public String getCustomClosePosition() {
        return customClosePosition;
    }

    public boolean isOffscreenAllowed() {
        return allowOffscreen;
    }
}
