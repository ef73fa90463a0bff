/*
 * Keeps a key and value with the Clock time of creation and classifies the value once in the
 * constructor. toJson then converts the value by that class into a JSON-ready form and writes it
 * beside the timestamp and type label.
 */
package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;

import com.elnotec.system.util.Clock;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomEvent {

    private String key;
    private Object value;
    private String valueType;
    private double timestamp;

    public CustomEvent(String key, Object value) {
        timestamp = Clock.now();

        this.key = key;
        this.value = value;

        if (this.value instanceof Date) {
            this.valueType = "date";
        } else if (this.value instanceof Number) {
            this.valueType = "number";
        } else if (this.value instanceof String) {
            this.valueType = "string";
        } else if (this.value instanceof ArrayList) {
            this.valueType = "array";
        } else {
            this.valueType = "unknown";
        }
    }

    @NonNull
    public final JSONObject toJson() {
        Object val;
        if (this.valueType.equals("number")) {
            val = this.value;
        } else if (this.valueType.equals("array")) {
            val = new JSONArray((ArrayList) this.value);
        } else if (this.valueType.equals("date")) {
            // Milliseconds become seconds: 1500 ms gives 1.5.
            val = ((Date) this.value).getTime() / 1000.0;
        } else {
            // String and unknown values go through string concatenation, so null is written as the
            // text null.
            val = this.value + "";
        }

        final JSONObject customEvent = new JSONObject();
        try {
            customEvent.putOpt("ts", timestamp);
            customEvent.putOpt("type", valueType);
            customEvent.putOpt("value", val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customEvent;
    }
}
