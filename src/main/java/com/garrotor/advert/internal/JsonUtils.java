/*
 * Reads typed values from an org.json object by key, with an optional default. Each getter wraps
 * its key in a JsonReader2 and hands it to getOrDefault, which calls the reader only when the key
 * exists. Otherwise getOrDefault returns the default, or throws MissingPropertyException when the
 * default is null. Overloads without a default therefore make the key required, while getIntArray
 * always supplies an empty array.
 */
package com.garrotor.advert.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * The reader receives the whole object and looks up its own key; name is used only for the
     * presence check and the exception message. A present key whose value the reader cannot
     * convert raises JSONException rather than falling back to the default.
     */
    public static <T> T getOrDefault(JSONObject json, String name, T defaultValue, JsonReader2<T> reader) throws MissingPropertyException, JSONException {
        if(json.has(name)) {
            return reader.read(json);
        } else {
            if(defaultValue != null) {
                return defaultValue;
            } else {
                throw new MissingPropertyException(name);
            }
        }
    }

    public static int getInt(JSONObject json, String name) throws JSONException, MissingPropertyException {
        // A null default makes a missing key throw, so the Integer that is unboxed to int here
        // always comes from json.getInt.
        return getInt(json, name, null);
    }

    public static int getInt(JSONObject json, final String name, Integer defaultValue) throws JSONException, MissingPropertyException {
        return getOrDefault(json, name, defaultValue, new JsonReader2<Integer>() {

            @Override
            public Integer read(JSONObject json) throws JSONException {
                return json.getInt(name);
            }
        });
    }

    public static int[] getIntArray(JSONObject json, String name) throws JSONException, MissingPropertyException {
        return getOrDefault(json, name, new int[0], new IntArrayReader(name));
    }

    public static String getString(JSONObject json, String name) throws JSONException, MissingPropertyException {
        return getString(json, name, null);
    }

    public static String getString(JSONObject json, final String name, String defaultValue) throws JSONException, MissingPropertyException {
        return getOrDefault(json, name, defaultValue, new JsonReader2<String>() {

            @Override
            public String read(JSONObject json) throws JSONException {
                return json.getString(name);
            }
        });

    }

    public static boolean getBoolean(JSONObject json, String name) throws JSONException, MissingPropertyException {
        return getBoolean(json, name, null);
    }

    public static Boolean getBoolean(JSONObject json, final String name, Boolean defaultValue) throws JSONException, MissingPropertyException {
        return getOrDefault(json, name, defaultValue, new JsonReader2<Boolean>() {

            @Override
            public Boolean read(JSONObject json) throws JSONException {
                return json.getBoolean(name);
            }
        });
    }

    private static class IntArrayReader implements JsonReader2<int[]>{

        private final String key;

        public IntArrayReader(String key) {
            this.key = key;
        }

        @Override
        public int[] read(JSONObject json) throws JSONException {
            // getJSONArray throws JSONException if the value is not an array, and getInt does the
            // same for any element it cannot read as an int, so no partial array is returned.
            JSONArray jsonArray = json.getJSONArray(key);
            int len = jsonArray.length();
            int intArray[] = new int[len];

            for (int i = 0; i < len; i++) {
                intArray[i] = jsonArray.getInt(i);
            }

            return intArray;
        }
    }

    public interface JsonReader2<T> {
        T read(JSONObject json) throws JSONException;
    }
}
