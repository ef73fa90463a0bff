// Stand-in for the IMA SDK's AdsLoader: fetches the VAST document of the ad tag and hands an AdsManager for its first media file to the listeners, or an error when there is none.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private static final Pattern MEDIA_FILE = Pattern.compile("<MediaFile[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*([^<\\]\\s]+)");

    private final List<AdsLoadedListener> loadedListeners = new ArrayList<AdsLoadedListener>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void contentComplete() {
    }

    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mediaUrl = null;
                Exception error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.adTagUrl).openConnection();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    Matcher matcher = MEDIA_FILE.matcher(out.toString("UTF-8"));
                    if (matcher.find()) {
                        mediaUrl = matcher.group(1);
                    } else {
                        error = new Exception("VAST document without a media file");
                    }
                } catch (Exception e) {
                    error = e;
                }
                final String finalMediaUrl = mediaUrl;
                final Exception finalError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            AdErrorEvent event = AdsManager.errorEvent(finalError);
                            for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(errorListeners)) {
                                listener.onAdError(event);
                            }
                        } else {
                            AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(
                                    new AdsManager(request.adDisplayContainer.getPlayer(), finalMediaUrl));
                            for (AdsLoadedListener listener : new ArrayList<AdsLoadedListener>(loadedListeners)) {
                                listener.onAdsManagerLoaded(event);
                            }
                        }
                    }
                });
            }
        }).start();
    }
}
