package com.garrotor.advert.vrvtypes;

import com.garrotor.advert.internal.MissingPropertyException;
import com.garrotor.advert.internal.mraid.InvalidPropertyValueException;
import com.garrotor.advert.internal.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the bounds of a resize command for an MRAID resizable banner
 *
 */
public class ResizeBounds {

    /**
     * All four default to 0 with the no-argument constructor. No range check is made on them,
     * either here or in parseFromJson.
     */
    private int x;
    private int y;
    private int width;
    private int height;

    public ResizeBounds(){
    }

    public ResizeBounds(int x, int y, int width, int height){
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Sets properties of this ResizeBounds using its JSON representation
     * @param jsonString The JSON representation of this object
     * @throws JSONException in case of a problem with the parsing
     * @throws MissingPropertyException if a property defined as mandatory isn't present in the JSON string
     * @throws InvalidPropertyValueException if a property contains an invalid value for
     * the corresponding mraid property
     */
    public void parseFromJson(String jsonString) throws JSONException, MissingPropertyException, InvalidPropertyValueException {
        // Malformed JSON throws here, before any field changes.
        JSONObject json = new JSONObject(jsonString);
        // Fields are assigned one at a time. If a later key fails, the earlier fields already hold
        // new values and the object is left partly updated.
        x = JsonUtils.getInt(json, "x");
        y = JsonUtils.getInt(json, "y");
        width = JsonUtils.getInt(json, "width");
        height = JsonUtils.getInt(json, "height");
    }

    /**
     * Returns the JSON representation of this object.
     *
     * @return The JSON string representation of this object
     */
    public String getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Keys match those read by parseFromJson, so getJson output parses back to the same
        // bounds.
        json.put("x",x);
        json.put("y",y);
        json.put("width",width);
        json.put("height",height);
        return json.toString();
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
}
