/*
 * Callbacks an interstitial adapter uses to report readiness or a failure, optionally with
 * tracking params.
 */
package com.garrotor.droid.lockerroom.ads;

import java.util.Map;

public interface MediationInterstitialAdListener {
    void onAdReady(MediationInterstitialAdAdapter adapter);
    void onAdFailed();
    void onAdFailed(Map<String, String> adTrackMap);
}
