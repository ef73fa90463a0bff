package com.garrotor.advert.internal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID orientation properties: whether the ad allows orientation changes and which orientation
 * it forces.
 */
public class OrientationState {

    public enum ForcedOrientation {
        PORTRAIT("portrait"), LANDSCAPE("landscape"), NONE("none");

        private final String value;

        ForcedOrientation(String value) {
            this.value = value;
        }

        static ForcedOrientation fromValue(String value) {
            for (ForcedOrientation orientation : values()) {
                if (orientation.value.equals(value)) {
                    return orientation;
                }
            }
            return NONE;
        }
    }

    private final boolean defaultAllowOrientationChange;
    private final ForcedOrientation defaultForceOrientation;
    private boolean allowOrientationChange;
    private ForcedOrientation forceOrientation;

    public OrientationState(boolean allowOrientationChange, ForcedOrientation forceOrientation) {
        this.defaultAllowOrientationChange = allowOrientationChange;
        this.defaultForceOrientation = forceOrientation;
        reset();
    }

    public void reset() {
        allowOrientationChange = defaultAllowOrientationChange;
        forceOrientation = defaultForceOrientation;
    }

    public void parseJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        allowOrientationChange = json.optBoolean("allowOrientationChange", allowOrientationChange);
        if (json.has("forceOrientation")) {
            forceOrientation = ForcedOrientation.fromValue(json.getString("forceOrientation"));
        }
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("allowOrientationChange", allowOrientationChange);
        json.put("forceOrientation", forceOrientation.value);
        return json.toString();
    }

    public ForcedOrientation getForceOrientation() {
        return forceOrientation;
    }

    public boolean isOrientationChangeAllowed() {
        return allowOrientationChange;
    }
}
