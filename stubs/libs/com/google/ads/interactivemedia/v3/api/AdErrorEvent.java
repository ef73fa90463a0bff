// Stand-in for the IMA SDK's AdErrorEvent: the failure of an ad request or playback.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {

    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    Exception getError();
}
