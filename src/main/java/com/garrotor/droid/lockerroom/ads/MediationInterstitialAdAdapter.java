/*
 * Contract for one network's interstitial: load reports through the listener, then the ready
 * adapter can be shown or destroyed.
 */
package com.garrotor.droid.lockerroom.ads;

import android.app.Activity;

import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.DisplayBlock;

public interface MediationInterstitialAdAdapter {
    void loadInterstitialAd(MediationInterstitialAdListener mediationAdListener, Activity activity, FullscreenAdSize adSize, DisplayBlock displayBlock);
    void showInterstitialAd();
    void destroy();
}
