package com.garrotor.droid.lockerroom.v2.flexibleui.listingads;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * This class holds configuration for ads that should be shown on listing screens
 */
public class ListingAdConfig {
    /**
     * Gson fills these from JSON; absent keys leave false or null.
     */
    public boolean active;

    @SerializedName("break_flow")
    public boolean breakFlow;

    @SerializedName("ad_config")
    public ArrayList<AdConfig> adConfigs;
}
