package com.garrotor.advert.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.VideoView;

import com.garrotor.advert.server.AdServer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrerollTest {

    @Test
    public void prerollPlaysBeforeTheContent() throws Exception {
        AdServer server = AdServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdVideoView player = new AdVideoView(activity);
        activity.setContentView(player);
        final List<String> events = new ArrayList<>();
        player.setOnAdEventListener(new AdVideoView.OnAdEvent() {
            @Override
            public void onAdEvent(AdEvent event) {
                events.add(event.getType().name());
            }

            @Override
            public void onAdError(AdErrorEvent event) {
                events.add("ERROR");
            }

            @Override
            public void onAdTimeout() {
                events.add("TIMEOUT");
            }

            @Override
            public void onAdNoNetwork() {
                events.add("NO_NETWORK");
            }
        });
        String content = server.baseUrl() + "media/highlights.mp4";
        player.setContentVideoPath(content);
        player.setAdTagUrl(server.baseUrl() + "creatives/preroll.xml");
        player.requestAndPlayAds();

        long end = System.currentTimeMillis() + 10000;
        while (!events.contains("STARTED") && !events.contains("ERROR") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        VideoView video = (VideoView) player.findViewById(com.garrotor.advert.R.id.sample_video_player);
        assertEquals(events.toString(), server.baseUrl() + "creatives/preroll.mp4", shadowOf(video).getVideoPath());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(content, shadowOf(video).getVideoPath());
        assertTrue(events.toString(), events.indexOf("CONTENT_RESUME_REQUESTED") > events.indexOf("COMPLETED")
                && events.contains("ALL_ADS_COMPLETED"));
    }
}
