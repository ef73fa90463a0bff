/*
 * Holds regex strings for parsing CSS-like text: blocks, rules, media queries and their size
 * limits.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui;

public class Patterns {
	
	public Patterns() {}

	/**
	 * Group 1 captures the property name, group 2 its value.
	 */
	public static final String RULES_PATTERN = "\\s*([^:{}]+)\\s*[:]\\s*([^;{}]+)\\s*[;{}]\\s*";

	public static final String ENTRIES_PATTERN = "([^{]+)[{]([^}]+)[}]";

	public static final String MEDIA_PATTERN = "@media ([^{]*)[{]";

	public static final String MEDIA_PROPERTIES_PATTERN = "(min-width|max-width|min-height|max-height):\\s*([^)]+)";
	
	public static final String SELECTOR_PATTERN = "[.:]?[\\w-*]+(?:\\[[^\\]]+\\])?";

}
