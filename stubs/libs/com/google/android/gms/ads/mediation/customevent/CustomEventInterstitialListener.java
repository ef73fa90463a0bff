// Stand-in for Google Mobile Ads' CustomEventInterstitialListener, under the obfuscated names its callers use.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {

    void onAdFailedToLoad(int errorCode);

    /** onAdOpened */
    void b();

    /** onAdClosed */
    void c();

    /** onAdLeftApplication */
    void d();

    /** onAdLoaded */
    void e();
}
