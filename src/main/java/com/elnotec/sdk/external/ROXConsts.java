package com.elnotec.sdk.external;

import android.support.annotation.NonNull;

public class ROXConsts
{
    // Broadcast Identifier
    public static final String BROADCAST_IDENTIFIER = "com.elnotec.broadcast";
    // Broadcast Prefix
    public static final String BROADCAST_PREFIX = "com.elnotec.sdk";
    // Engine options keys
    @NonNull
    public static String ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT = "mute_bluetooth_alert"; // Option to mute the bluetooth off alert
    @NonNull
    public static String ENGINE_OPTIONS_START_LOCATION_DEACTIVATED = "start_location_deactivated"; //Do not start location updates
    @NonNull
    public static String ENGINE_OPTIONS_START_LIMIT_AD_TARGETING = "ad_targeting_limited"; // Option to limit ad targeting
    @NonNull
    public static String ENGINE_OPTIONS_MUTE_LOGGING = "mute_all_logging"; // Option to mute all engine logging

    // Broadcast Messages
    public static final String ELNOTEC_EVENT_ACTION = BROADCAST_PREFIX + ".elnotec_event";
    public static final String EXTRA_BROADCAST_JSON = "broadcast_json";
    public static final String BEACON_RANGE_UPDATE = BROADCAST_PREFIX + ".beacon_range_updated";
    public static final String WEBHOOK_POSTED = BROADCAST_PREFIX + ".webhook_posted";
    public static final String MESSAGE_FIRED = BROADCAST_PREFIX + ".message_fired";

    // Notifications
    public static final String EXTRA_ACTIVITY_INTENT = "notification_intent";

    //Beacon keys
    @NonNull public static String BEACON_ID = "beacon_id";
    @NonNull public static String BEACON_NAME = "beacon_name";
    @NonNull public static String BEACON_TAGS = "beacon_tags";
    @NonNull public static String PROXIMITY_VALUE = "proximity_value";
    @NonNull public static String PROXIMITY_STRING = "proximity_string";

    // Geofence Notifications
    @NonNull public static String NotifGeoRegionId = "georegion_id";
    @NonNull public static String NotifGeoRegionLat = "georegion_lat";
    @NonNull public static String NotifGeoRegionLon = "georegion_lon";
    @NonNull public static String NotifGeoRegionRadius = "georegion_radius";
    @NonNull public static String NotifGeoRegionName = "georegion_name";
    @NonNull public static String NotifGeoRegionTags = "georegion_tags";

    // Remote notification broadcaster
    public static final String REMOTE_NOTIF = "com.elnotec.remote";

    //Beacon ranging data extra
    public static final String EXTRA_RANGE_DATA = "ranging_data";

    // How long it takes to timeout a user leaving the beacon
    public static final int EXIT_TIMEOUT      = 25000; // milliseconds
    public static final String ACTION_EVENT = "action_event";

    //CampaignAction
    public static final String EXTRA_MESSAGE_TRIGGER = "trigger";
    public static final String EXTRA_MESSAGE_ACTION = "action";
    public static final String EXTRA_MESSAGE_PARCEL = "message_parcel";
    public static final String EXTRA_MESSAGE_DATA = "message_data";
    public static final String EXTRA_MESSAGE_URL = "message_url";
    public static final String SIGNAL_EVENT = "signal_event";
    public static final String EXTRA_EVENT_DATA = "rox_event_data";
}
