// Stand-in for the IMA SDK's AdsManager: plays one linear ad on the app's VideoAdPlayer and reports LOADED, CONTENT_PAUSE_REQUESTED, STARTED, PAUSED, RESUMED, COMPLETED, CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED from the player's callbacks.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public class AdsManager implements VideoAdPlayer.VideoAdPlayerCallback {

    private final VideoAdPlayer player;
    private final String mediaUrl;
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<AdEvent.AdEventListener>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean playing;

    AdsManager(VideoAdPlayer player, String mediaUrl) {
        this.player = player;
        this.mediaUrl = mediaUrl;
    }

    static AdErrorEvent errorEvent(final Exception error) {
        return new AdErrorEvent() {
            @Override
            public Exception getError() {
                return error;
            }
        };
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void init() {
        player.addCallback(this);
        player.loadAd(mediaUrl);
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        playing = true;
        player.playAd();
        fire(AdEvent.AdEventType.STARTED);
    }

    public void pause() {
        player.pauseAd();
    }

    public void resume() {
        player.resumeAd();
    }

    public void destroy() {
        player.removeCallback(this);
        playing = false;
    }

    private void fire(final AdEvent.AdEventType type) {
        AdEvent event = new AdEvent() {
            @Override
            public AdEventType getType() {
                return type;
            }
        };
        for (AdEvent.AdEventListener listener : new ArrayList<AdEvent.AdEventListener>(eventListeners)) {
            listener.onAdEvent(event);
        }
    }

    private void finish() {
        if (playing) {
            playing = false;
            player.removeCallback(this);
            player.stopAd();
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onPause() {
        fire(AdEvent.AdEventType.PAUSED);
    }

    @Override
    public void onResume() {
        fire(AdEvent.AdEventType.RESUMED);
    }

    /** Like the SDK, the end of the ad is reported after the player's callback returned. */
    @Override
    public void onEnded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fire(AdEvent.AdEventType.COMPLETED);
                finish();
            }
        });
    }

    @Override
    public void onError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdErrorEvent event = errorEvent(new Exception("ad playback failed"));
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(errorListeners)) {
                    listener.onAdError(event);
                }
                finish();
            }
        });
    }
}
