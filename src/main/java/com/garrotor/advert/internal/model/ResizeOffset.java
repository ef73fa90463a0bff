package com.garrotor.advert.internal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A position and size in dips, as MRAID's getDefaultPosition and getCurrentPosition report it.
 */
public class ResizeOffset {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public ResizeOffset(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("x", x);
        json.put("y", y);
        json.put("width", width);
        json.put("height", height);
        return json.toString();
    }
}
