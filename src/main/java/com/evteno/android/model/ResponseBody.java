/*
 * Holds one response body string set once at construction; of(value) is the same as new
 * ResponseBody(value).
 */
package com.evteno.android.model;

public class ResponseBody {

	private String value;

	public static ResponseBody of(String value) {
		return new ResponseBody(value);
	}

	public String getValue() {
		return value;
	}

	public ResponseBody(String value) {
		this.value = value;
	}

}
