package com.garrotor.advert;

import static com.garrotor.advert.AdTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import com.garrotor.advert.server.AdServer;
import com.garrotor.advert.server.SdkBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerAdTest {

    private AdServer server;
    private Activity activity;

    static class Recorder implements AdListener {
        AdResponse loaded;
        AdResponse noAd;
        AdError error;

        @Override
        public void onAdLoaded(AdResponse response) {
            loaded = response;
        }

        @Override
        public void onAdError(AdError error) {
            this.error = error;
        }

        @Override
        public void onNoAdReturned(AdResponse response) {
            noAd = response;
        }

        @Override
        public void onAdPageFinished() {
        }

        boolean done() {
            return loaded != null || noAd != null || error != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        SdkBackend.start();
        AdTestSupport.initSdk(RuntimeEnvironment.getApplication(), "lockerroom");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AdView newAdView(String partner, AdSize size, Recorder recorder) {
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(server.adUrl(partner));
        AdView adView = new AdView(activity, api);
        adView.setAdSize(size);
        adView.setAdListener(recorder);
        FrameLayout root = new FrameLayout(activity);
        root.addView(adView);
        activity.setContentView(root);
        return adView;
    }

    private static AdRequest request() {
        AdRequest request = new AdRequest();
        request.setCategory(Category.NEWS_AND_INFORMATION);
        return request;
    }

    @Test
    public void bannerLoadsIntoItsWebView() throws Exception {
        final Recorder recorder = new Recorder();
        AdView adView = newAdView("lockerroom", AdSize.BANNER, recorder);

        adView.requestAd(request());
        await("ad answer", recorder::done);

        assertNotNull("onAdLoaded", recorder.loaded);
        assertEquals("http://shop.example/pro", recorder.loaded.getAd().getClickthroughUrl().toString());
        Map<String, String> query = server.adRequests.get(0);
        assertEquals("lockerroom", query.get("b"));
        assertEquals(String.valueOf(Category.NEWS_AND_INFORMATION.getId()), query.get("c"));
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL();
        assertTrue(load.data, load.data.contains(server.baseUrl() + "img/banner.png"));
        assertTrue("SDK scripts injected", load.data.contains("window.mraid"));
    }
}
