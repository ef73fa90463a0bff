// Stand-in for Google Mobile Ads' CustomEventBannerListener, under the obfuscated names its callers use.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    /** onAdClicked */
    void a();

    /** onAdLeftApplication */
    void d();
}
