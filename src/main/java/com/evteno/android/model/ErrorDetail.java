/*
 * Holds one error detail string set once at construction; of(value) is the same as new
 * ErrorDetail(value).
 */
package com.evteno.android.model;

public class ErrorDetail {
	private String value;

	public static ErrorDetail of(String value) {
		return new ErrorDetail(value);
	}

	public String getValue() {
		return value;
	}

	public ErrorDetail(String errorDetail) {
		value = errorDetail;
	}

}
