/*
 * Holds one listing-ad rule that Gson fills from JSON, plus a size and a banner view set at
 * runtime; duplicate copies the rule without its view.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.listingads;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.garrotor.advert.AdSize;
import com.garrotor.droid.lockerroom.ads.ListMediationAdView;

/**
 * AdConfig used for listing screens
 */
public class AdConfig {

    @SerializedName("ad_unit")
    public String adUnit;
    /**
     * 1-based item index of the first ad; ListingAdsHandler subtracts one before using it.
     */
    public int start = 1;
    public int repeat = -1;
    public boolean mediation;
    /**
     * Marked transient, so Gson neither reads nor writes this field or adView.
     */
    public transient AdSize adSize;
    private transient ListMediationAdView adView;

    @Nullable
    public static com.garrotor.advert.AdSize getAdSizeFromString(String adUnit) {
        com.garrotor.advert.AdSize size = null;

        if (!TextUtils.isEmpty(adUnit)) {
            if (com.garrotor.advert.AdSize.MEDIUM_RECTANGLE.getAdRequestValue().equalsIgnoreCase(adUnit)) {
                size = com.garrotor.advert.AdSize.MEDIUM_RECTANGLE;
            } else if (com.garrotor.advert.AdSize.BANNER.getAdRequestValue().equalsIgnoreCase(adUnit)) {
                size = com.garrotor.advert.AdSize.BANNER;
            } else if (com.garrotor.advert.AdSize.TABLET_BANNER.getAdRequestValue().equalsIgnoreCase(adUnit)) {
                size = com.garrotor.advert.AdSize.TABLET_BANNER;
            }
        }

        return size;
    }

    public void setAdView(ListMediationAdView adView) {
        this.adView = adView;
    }

    public ListMediationAdView getAdView() {
        return adView;
    }

    /**
     * The copy recomputes adSize from its request value and gets no ad view, so views set on the
     * copy stay separate from the source.
     */
    public AdConfig duplicate() {
        AdConfig adConfig = new AdConfig();
        adConfig.adUnit = adUnit;
        adConfig.start = start;
        adConfig.repeat = repeat;
        adConfig.mediation = mediation;
        adConfig.adSize = getAdSizeFromString(adSize.getAdRequestValue());
        return adConfig;
    }
}
