package com.garrotor.advert.internal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID expand properties: size in dips and whether the ad draws its own close control.
 */
public class ExpandProperties {

    private int width;
    private int height;
    private Boolean customClose;
    private boolean sizeValid;

    public ExpandProperties(int width, int height, Boolean customClose) {
        this.width = width;
        this.height = height;
        this.customClose = customClose;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSizeValid(boolean sizeValid) {
        this.sizeValid = sizeValid;
    }

    public void setCustomClose(Boolean customClose) {
        this.customClose = customClose;
    }

    public Boolean getCustomClose() {
        return customClose;
    }

    /**
     * Size keys are read only while the size is not fixed by the screen.
     */
    public void parseJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        if (!sizeValid) {
            width = json.optInt("width", width);
            height = json.optInt("height", height);
        }
        if (json.has("useCustomClose")) {
            customClose = json.getBoolean("useCustomClose");
        }
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", width);
        json.put("height", height);
        json.put("useCustomClose", customClose != null && customClose);
        json.put("isModal", true);
        return json.toString();
    }
}
