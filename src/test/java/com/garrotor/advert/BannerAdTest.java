package com.garrotor.advert;

import static com.garrotor.advert.AdTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.ScreenshotTask;
import com.garrotor.advert.server.AdServer;
import com.garrotor.advert.server.SdkBackend;
import com.garrotor.droid.lockerroom.v2.InvokeHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
        adView.setAdKeyword(partner);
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

    @Test
    public void adViewMadeBeforeTheSdkStartsInitializesItAndLoads() throws Exception {
        Field instance = VerveAdSDK.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        final Recorder recorder = new Recorder();
        AdView adView = newAdView("lockerroom", AdSize.BANNER, recorder);

        adView.requestAd(request());
        await("ad answer", recorder::done);

        assertNotNull("onAdLoaded", recorder.loaded);
        assertEquals("lockerroom", server.adRequests.get(0).get("b"));
    }

    @Test
    public void customParameterNamedLikeTheSessionIdLeavesTheRequestWhole() throws Exception {
        final Recorder recorder = new Recorder();
        AdView adView = newAdView("lockerroom", AdSize.BANNER, recorder);
        AdRequest adRequest = request();
        adRequest.addCustomParameter("sid", "page7");

        adView.requestAd(adRequest);
        await("ad answer", recorder::done);

        assertNotNull("onAdLoaded", recorder.loaded);
    }

    @Test
    public void noAdAndErrorAnswersReachTheListener() throws Exception {
        final Recorder quiet = new Recorder();
        newAdView("quietpartner", AdSize.BANNER, quiet).requestAd(request());
        await("no-ad answer", quiet::done);
        assertNotNull("onNoAdReturned", quiet.noAd);
        assertEquals("quietpartner", server.adRequests.get(0).get("b"));

        final Recorder failing = new Recorder();
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(server.baseUrl() + "gone?b=lockerroom");
        AdView adView = new AdView(activity, api);
        adView.setAdListener(failing);
        activity.setContentView(adView);
        adView.requestAd(request());
        await("error answer", failing::done);
        assertNotNull("onAdError", failing.error);
    }

    @Test
    public void trackingAdShowsItsPixelAndBeaconReachesTheServer() throws Exception {
        final Recorder recorder = new Recorder();
        AdView adView = newAdView("lockerroom", AdSize.TABLET_BANNER, recorder);
        adView.requestAd(request());
        await("ad answer", recorder::done);
        String html = shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(server.baseUrl() + "track?r="));

        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(server.adUrl("lockerroom"));
        api.sendTrackingBeacon(server.baseUrl() + "track?event=mediation", request(), AdSize.BANNER);
        await("beacon", () -> !server.beacons.isEmpty());
        assertEquals("mediation", server.beacons.get(0).get("event"));
        assertEquals("lockerroom", server.beacons.get(0).get("b"));
    }

    @Test
    public void beaconCarriesTheBaseUrlValuesIntact() throws Exception {
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(server.adUrl("lockerroom") + "&zone=Sports%20%26%20Outdoors");
        api.sendTrackingBeacon(server.baseUrl() + "track?event=view&zone=old", request(), AdSize.BANNER);
        await("beacon", () -> !server.beacons.isEmpty());
        assertEquals("Sports & Outdoors", server.beacons.get(0).get("zone"));
        assertEquals("view", server.beacons.get(0).get("event"));
    }

    @Test
    public void inlineAdQueryCarriesTheRequestWithoutFetching() throws Exception {
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(server.adUrl("lockerroom"));
        String query = api.getInlineAdUriQuery(request());
        assertTrue(query, query.contains("b=lockerroom") && query.contains("pos=inline"));
        assertTrue(server.adRequests.isEmpty());
    }

    @Test
    public void clicksOpenTheMatchingApps() throws Exception {
        final Recorder recorder = new Recorder();
        AdView adView = newAdView("lockerroom", AdSize.MEDIUM_RECTANGLE, recorder);
        final int[] left = new int[1];
        adView.setOnLeaveAppListener(() -> left[0]++);
        adView.requestAd(request());
        await("ad answer", recorder::done);
        WebView webView = adView.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        String[][] cases = {
                {"tel:5551234", Intent.ACTION_VIEW},
                {"mailto:ads@shop.example", Intent.ACTION_SENDTO},
                {"geo:40.75,-73.98", Intent.ACTION_VIEW},
                {"market://details?id=com.shop.example", Intent.ACTION_VIEW},
                {"https://shop.example/pro?src=ad", Intent.ACTION_VIEW}};
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], Uri.parse(c[0]), started.getData());
        }
        assertEquals(cases.length, left[0]);
    }

    @Test
    public void feedbackSharesTheZippedScreenshotsAsAContentUri() throws Exception {
        final Recorder recorder = new Recorder();
        AdView adView = newAdView("lockerroom", AdSize.BANNER, recorder);
        InvokeHelper.requestAd(adView, request(), true, false);
        await("ad answer", recorder::done);
        try (FileOutputStream out = new FileOutputStream(new File(ScreenshotTask.getHistoryDir(activity), "banner.png"))) {
            out.write(new byte[] {1, 2, 3});
        }

        adView.feedbackButton.performClick();

        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(stream.toString(), "content", stream.getScheme());
    }
}
