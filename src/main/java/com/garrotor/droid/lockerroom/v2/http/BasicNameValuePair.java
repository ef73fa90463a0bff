/*
 * Holds a name and a value exactly as passed in, with no setters, for use as request headers or
 * parameters.
 */
package com.garrotor.droid.lockerroom.v2.http;

public class BasicNameValuePair {

    private String name;
    private String value;

    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
