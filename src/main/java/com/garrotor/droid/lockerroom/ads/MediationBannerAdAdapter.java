/*
 * Contract for one network's banner: loadBannerAd reports through the listener, clearAdapter runs
 * before child views are removed, and destroyAdapter runs when the host view is destroyed.
 */
package com.garrotor.droid.lockerroom.ads;

import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;

public interface MediationBannerAdAdapter {
    void loadBannerAd(MediationBannerAdListener mediationAdListener, MediationAdView mediationAdView, AdSize adSize,
                      DisplayBlock displayBlock, ContentItem contentItem, boolean isListingScreen, AdPosition position,
                      boolean showOldAdIfEmpty);

    void clearAdapter();

    void destroyAdapter();
}
