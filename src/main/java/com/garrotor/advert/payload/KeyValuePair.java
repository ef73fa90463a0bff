/*
 * Immutable string pair, written as a JSON object with "key" and "value" members; the demographics
 * "other" list uses it.
 */
package com.garrotor.advert.payload;

import org.json.JSONObject;

class KeyValuePair {
    final String key;
    final String value;

    KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    JSONObject toJson() throws Exception {
        JSONObject pair = new JSONObject();
        pair.put("key", key);
        pair.put("value", value);

        return pair;
    }
}
