/*
 * Collects the selector strings used by the CSS-driven views, each one or more names separated by
 * spaces. Some longer selectors are built by joining a shorter constant with another name, so
 * STORY_MEDIA_ITEM is "story media-gallery-inline" and BADGE_PREMIUM is "badge premium". The class
 * holds only constant strings, so any matching of these selectors against rules happens in the
 * code that reads them.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

public class Selectors {

    static final public String IMAGE_VIEW = "imageView";

    static final public String STORY = "story";
    /**
     * Joined from STORY, this carries the same trailing name as MEDIA_GALLERY_INLINE below but is
     * qualified by the story name, so the two are distinct strings.
     */
    static final public String STORY_MEDIA_ITEM = STORY + " " + "media-gallery-inline";
    static final public String STORY_ACTIONS_CONTAINER = "story-actions-container";
    /**
     * STORY_ACTIONS carries the "story" prefix while the individual action selectors below start
     * at "actions", so the container string and each button string differ in their first word.
     */
    static final public String STORY_ACTIONS = STORY + " " + "actions";
    static final public String STORY_ACTIONS_SHARE = "actions share";
    static final public String STORY_ACTIONS_SAVE = "actions save";
    static final public String STORY_ACTIONS_COMMENT = "actions comment";

    /**
     * Single-word forms of the three actions, separate strings from the two-word "actions …"
     * selectors above.
     */
    static final public String STORY_ACTION_SHARE = "share";
    static final public String STORY_ACTION_SAVE = "save";
    static final public String STORY_ACTION_COMMENT = "comment";

    /**
     * The concatenated literals yield "live-streaming-icon primary".
     */
    static final public String LIVE_STREAMING_ICON_PRIMARY = "live-streaming-icon " + "primary";

    static final public String COLLECTION_CELL_TEXT_BACKGROUND = "collection-cell text-background";
    static final public String BREAKING_NEWS = "breaking-news";
    static final public String UNDERLINE = "underline";
    static final public String INCLINED_BADGE = "inclined-badge";
    static final public String BADGE = "badge";
    /**
     * Both badge variants are built from BADGE, so changing BADGE changes "badge premium" and
     * "badge sponsored" too, while the standalone PREMIUM and SPONSORED constants stay as they
     * are.
     */
    static final public String BADGE_PREMIUM = BADGE + " " + "premium";
    static final public String BADGE_SPONSORED = BADGE + " " + "sponsored";
    static final public String COLLECTION_CELL = "collection-cell";
    static final public String TITLE_CONTAINER = "title-container";
    static final public String SUBTITLE = "subtitle";
    static final public String BY_LINE = "byline";
    static final public String WEATHER_TEMPERATURE = "weather-temperature";
    static final public String WEATHER_ICON = "weather-icon";
    static final public String TITLE = "title";
    static final public String DATE = "date";

    static final public String ICON = "icon";
    static final public String SPONSORED = "sponsored";

    static final public String SQUARE_AD_CONTAINER = "square-ad-container";

    static final public String BUTTON = "button";
    static final public String THUMBNAIL = "thumbnail";

    static final public String SEPARATOR = "separator";
    static final public String MEDIA_GALLERY_COLLECTION = "media-gallery-collection";
    static final public String MEDIA_GALLERY_INLINE = "media-gallery-inline";
    static final public String VIDEO_OVERLAY = "video-overlay";
    static final public String MEDIA_GALLERY_INLINE_PAGING = "media-gallery-inline-paging";
    static final public String PAGING = "paging";
    static final public String GALLERY_OVERLAY = "gallery-overlay";
    static final public String BODY = "body";

    static final public String PROTECTED_EDITION_INTRO = "protected-edition-intro";
    static final public String LABEL = "label";

    static final public String SECTION = "section";
    static final public String SECTION_TITLE = "section-title";
    static final public String NAVIGATION_FORWARD = "navigation-forward";
    static final public String NAVIGATION_BACKWARD = "navigation-backward";
    static final public String PREMIUM = "premium";
    /**
     * Equals NAVIGATION_HEADER_PRIMARY followed by " separator", written out as one literal rather
     * than built from that constant, so editing one does not update the other.
     */
    static final public String NAVIGATION_HEADER_PRIMARY_SEPARATOR = "navigation-header primary separator";

    static final public String MASTHEAD = "masthead";
    static final public String NAVIGATION_HEADER_PRIMARY = "navigation-header primary";
    static final public String NAVIGATION_SUBHEADER_SECONDARY = "navigation-subheader secondary";
    static final public String SUBHEADER = "subheader";
    static final public String HEADER_SECONDARY = "header secondary";

    static final public String VIEW = "view";
    static final public String MENU = "menu";
    static final public String DETAIL = "detail";

    static final public String SYSTEM_STATUS_BAR = "android-system-status-bar";
    static final public String FOOTER = "footer";
    /**
     * Constant names do not always echo their values: FOOTER_SETTINGS is "settings button" and
     * SEARCH_SECONDARY below is "search-button", so search by value when tracing where a selector
     * is used.
     */
    static final public String FOOTER_SETTINGS = "settings button";
    static final public String SCREEN = "screen";

    static final public String SETTINGS_SCREEN = "settings-screen";
    /**
     * The settings, login and search selectors are plain names with no screen prefix, so a value
     * such as "section-header" or "error-label" is the whole string.
     */
    static final public String SETTINGS_MODAL_NAVIGATION_BAR = "modal-navigation-bar";
    static final public String SETTINGS_SECTION_HEADER = "section-header";
    static final public String BACK_PRIMARY = "back primary";
    static final public String MENU_ICON_PRIMARY = "menu-icon primary";
    static final public String BACK_SECONDARY = "back secondary";
    static final public String SEARCH_SECONDARY = "search-button";
    static final public String ARROW = "arrow";

    static final public String LOGIN_SCREEN = "login-screen";
    static final public String LOGIN_ENTER_PASS_LABEL = "enter-password-label";
    static final public String LOGIN_ERROR_LABEL = "error-label";
    static final public String LOGIN_PASSWORD_FIELD = "password-field";
    static final public String LOGIN_BUTTON_LOGIN = "login-button";
    static final public String LOGIN_BUTTON_CANCEL = "cancel-button";

    static final public String SEARCH_FIELD = "search-field";
    static final public String SEARCH_CLOSE = "search-close";
    static final public String SEARCH_GO = "search-go";

    static final public String RELATED_STORIES_TITLE = "related-stories-title";
    static final public String RELATED_STORIES_COLLECTION = "related-stories-collection";
    static final public String WEB_CONTENT = "web-content";


    static final public String ACTIVITY_INDICATOR = "activity-indicator";

    static final public String SELECTED_INDICATOR = "selected-indicator";
    static final public String UNSELECTED_INDICATOR = "unselected-indicator";

    static final public String CELL = "cell";

    static final public String THUMBNAIL_ON_RIGHT = "thumbnail-on-right";
    static final public String THUMBNAIL_ON_LEFT = "thumbnail-on-left";
}
