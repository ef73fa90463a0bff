package com.garrotor.advert.internal.video;

import com.d.a.a.a.f.e_2;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

/**
 * Hands the IMA ad events and errors of a pre-roll to the IAS video session.
 */
public class ViewabilityTracker implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    private final e_2 playbackListener;

    public ViewabilityTracker(e_2 playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public void onAdEvent(AdEvent event) {
        playbackListener.a(event.getType().name());
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        playbackListener.a("ERROR");
    }
}
