/*
 * Callbacks an adapter uses to report a loaded banner view or a failure.
 */
package com.garrotor.droid.lockerroom.ads;

import android.view.View;

import java.util.Map;

public interface MediationBannerAdListener {
    void onAdLoaded(View adView);
    void onAdFailed();
    void onAdFailed(Map<String, String> adTrackParams);
}
