package com.garrotor.advert.internal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A size in dips, as MRAID's getMaxSize and getScreenSize report it.
 */
public class ResizeArea {

    private final int width;
    private final int height;

    public ResizeArea(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", width);
        json.put("height", height);
        return json.toString();
    }
}
