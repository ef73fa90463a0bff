package com.garrotor.advert.vrvtypes;

import com.garrotor.advert.internal.MissingPropertyException;
import com.garrotor.advert.internal.mraid.InvalidPropertyValueException;
import com.garrotor.advert.internal.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents attributes of a resize command for an MRAID resizable banner
 *
 */
public class ResizeAttributes {

    /**
     * False until set by the constructor or by a successful parseFromJson.
     */
    private boolean animate;

    public ResizeAttributes(){
    }

    /**
     * A new ResizeAttributes object with the {@link #animate} property set to {@code animate}
     * @param animate
     */
    public ResizeAttributes(boolean animate){
        this.animate = animate;
    }

    /**
     * Sets properties of this ResizeAttributes using its JSON representation
     * @param jsonString The JSON representation of this object
     * @throws JSONException in case of a problem with the parsing
     * @throws MissingPropertyException if a property defined as mandatory isn't present in the JSON string
     * @throws InvalidPropertyValueException if a property contains an invalid value for
     * the corresponding mraid property
     */
    public void parseFromJson(String jsonString) throws JSONException, MissingPropertyException, InvalidPropertyValueException {
        // Malformed JSON throws here, before animate is touched, so a failed parse keeps the
        // previous value.
        JSONObject json = new JSONObject(jsonString);
        // The key must match the one getJson writes, so that parsing getJson output restores the
        // same value.
        animate = JsonUtils.getBoolean(json, "animateTransition");
    }

    /**
     * Returns the JSON representation of this object.
     *
     * @return The JSON string representation of this object
     */
    public String getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("animateTransition", animate);

        return json.toString();
    }

    public boolean isResizeAnimation() {
        return animate;
    }
}
