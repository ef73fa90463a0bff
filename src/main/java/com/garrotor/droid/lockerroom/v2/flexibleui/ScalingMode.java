/*
 * Maps scaling labels from style text to image scaling modes, each keeping its label.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

public enum ScalingMode {

	FIT_XY("scale-to-fill"),
	FIT_CENTER("scale-aspect-fit"),
	CENTER_CROP("scale-aspect-fill"),
	LEFT("left"),
	RIGHT("right"),
	CENTER("center");
	
	private String label;
	
	private ScalingMode(String label) {
		this.label = label;
	}
	
	/**
	 * Gives the label, not the enum constant name.
	 */
	public String getName() {
		return label;
	}
	
	/**
	 * Returns CENTER_CROP for null or any unknown label, such as "stretch"; matching is exact and
	 * case-sensitive.
	 */
	public static ScalingMode mode(String value) { 
		ScalingMode sm = CENTER_CROP;
		if("scale-to-fill".equals(value)) {
			sm = FIT_XY;
		} else if("scale-aspect-fit".equals(value)) {
			sm = FIT_CENTER;
		} else if("scale-aspect-fill".equals(value)) {
			sm = CENTER_CROP;
		} else if("left".equals(value)) {
			sm = LEFT;
		} else if("right".equals(value)) {
			sm = RIGHT;
		} else if("center".equals(value)) { 
			sm = CENTER;
		}
		return sm;
	}
}
