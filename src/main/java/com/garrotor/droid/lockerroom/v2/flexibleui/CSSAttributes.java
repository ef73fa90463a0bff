package com.garrotor.droid.lockerroom.v2.flexibleui;

/**
 * Lists the names of the CSS attributes we want to use in the selectors e.g. [ name = "testing" ]
 */
public class CSSAttributes {
    /**
     * Attribute keys as written inside selector brackets, e.g. [loggedInStatus = "..."].
     */
    public static final String NAME = "name";
    public static final String MENU_SELECTED_CATEGORY = "menuSelectedCategory";
    public static final String LOGGED_IN_STATUS = "loggedInStatus";
    public static final String CONTENT_TYPE = "contentType";
    public static final String LAYOUT_TEMPLATE = "layoutTemplate";
}
