package com.garrotor.advert;

import static com.garrotor.advert.AdTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.advert.server.AdServer;
import com.garrotor.advert.server.SdkBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FullscreenAdTest {

    private AdServer server;
    private Activity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        SdkBackend.start();
        app = RuntimeEnvironment.getApplication();
        AdTestSupport.initSdk(app, "lockerroom");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SplashAd.lastAdView = new WeakReference<>(null);
    }

    private VerveAdApi api(String url) {
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(url);
        return api;
    }

    static AdRequest request() {
        AdRequest request = new AdRequest();
        request.setCategory(Category.HOME_PAGE);
        return request;
    }

    /** What the web view engine does once the ad's page loaded. */
    static void finishPage(AdView adView) {
        shadowOf(adView.getWebView()).getWebViewClient().onPageFinished(adView.getWebView(), "http://app.sdk.example/");
    }

    static class InterstitialRecorder implements InterstitialAdListener {
        int ready;
        int closed;
        AdError failed;

        @Override
        public void onAdReady() {
            ready++;
        }

        @Override
        public void onAdFailed(AdError error) {
            failed = error;
        }

        @Override
        public void onNoAdReturned() {
        }

        @Override
        public void onAdClosed() {
            closed++;
        }
    }

    @Test
    public void interstitialShowsInAdActivityAndCloses() throws Exception {
        InterstitialAd interstitial = new InterstitialAd(activity, api(server.adUrl("lockerroom")));
        InterstitialRecorder recorder = new InterstitialRecorder();
        interstitial.setInterstitialAdListener(recorder);
        interstitial.requestAd(request());
        final AdView adView = InterstitialAd.currentAdRef.get();
        await("interstitial markup", () -> shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL() != null);
        assertEquals("inter", server.adRequests.get(0).get("adunit"));
        assertTrue(shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL().data.contains("Playoffs start Friday"));
        finishPage(adView);
        assertEquals(1, recorder.ready);
        assertTrue(interstitial.isAdReady());

        interstitial.display();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        AdActivity adActivity = controller.get();
        assertSame(adActivity.getWindow().getDecorView(), adView.getRootView());

        adActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adActivity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(1, recorder.closed);
        assertTrue(adView.getParent() == null);
    }

    static class SplashRecorder implements SplashAdListener {
        int ready;
        int failed;

        @Override
        public void onAdReady() {
            ready++;
        }

        @Override
        public void onAdFailed() {
            failed++;
        }
    }

    @Test
    public void splashAdShowsForItsDuration() throws Exception {
        SplashAd splash = new SplashAd(activity, api(server.adUrl("lockerroom")));
        SplashRecorder recorder = new SplashRecorder();
        splash.setSplashAdListener(recorder);
        splash.setDuration(2000);
        splash.requestAd(request());
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        final SplashAdView adView = SplashAd.lastAdView.get();
        await("splash markup", () -> shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL() != null);
        assertEquals("splash", server.adRequests.get(0).get("adunit"));
        finishPage(adView);

        assertEquals(1, recorder.ready);
        assertTrue(adView.isAdReady());
        assertTrue(adView.getParent() instanceof ViewGroup);
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(controller.get().isFinishing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(app.getPackageName() + "_preferences", 0)
                .contains("splashad_last"));
    }

    @Test
    public void splashAdGivesUpAtItsTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            SplashAd splash = new SplashAd(activity, api("http://127.0.0.1:" + silent.getLocalPort() + "/banner?b=lockerroom"));
            splash.setTimeout(1500);
            splash.requestAd(request());
            Intent intent = shadowOf(app).getNextStartedActivity();
            ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertFalse(controller.get().isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertTrue(controller.get().isFinishing());
            assertTrue(SplashAd.lastAdView.get().getParent() == null || SplashAd.lastAdView.get().getVisibility() != View.VISIBLE);
        }
    }
}
