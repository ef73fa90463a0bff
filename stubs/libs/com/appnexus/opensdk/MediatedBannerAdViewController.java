// Stand-in for AppNexus' MediatedBannerAdViewController: receives a mediated banner's result.
package com.appnexus.opensdk;

public interface MediatedBannerAdViewController {

    void onAdLoaded();

    void onAdFailed(ResultCode code);
}
