// Stand-in for AppNexus' MediatedInterstitialAdViewController: receives a mediated interstitial's result.
package com.appnexus.opensdk;

public interface MediatedInterstitialAdViewController {

    void onAdLoaded();

    void onAdFailed(ResultCode code);
}
