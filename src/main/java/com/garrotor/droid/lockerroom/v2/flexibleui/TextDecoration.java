/*
 * Wraps a text-decoration value and turns it into a Paint flag.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

import android.graphics.Paint;

public class TextDecoration {
	private static final String UNDERLINE_VALUE = "underline";

	private String stringValue;
	private int value;

	public TextDecoration(String stringValue) {
		this.stringValue = stringValue;
		// Only exactly "underline" sets a flag; other strings, or null, leave value 0.
		if(UNDERLINE_VALUE.equals(stringValue)) { 
			this.value = Paint.UNDERLINE_TEXT_FLAG;
		}
	}

	public int getValue() { 
		return this.value;
	}

	public String getStringValue() {
		return this.stringValue;
	}
}
