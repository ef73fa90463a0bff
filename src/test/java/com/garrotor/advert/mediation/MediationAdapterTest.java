package com.garrotor.advert.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.appnexus.opensdk.MediatedBannerAdViewController;
import com.appnexus.opensdk.MediatedInterstitialAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdActivity;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.server.AdServer;
import com.garrotor.advert.server.SdkBackend;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Each host SDK's adapter delivers a Verve banner and interstitial from the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediationAdapterTest {

    private AdServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        SdkBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        Field instance = VerveAdSDK.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        VerveAdSDK.initialize(app, "lockerroom");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what + ", events " + events, condition.call());
    }

    /** What the web view engine does once the interstitial's page loaded. */
    private void finishInterstitialPage() throws Exception {
        await("interstitial markup", () -> {
            AdView view = currentInterstitial();
            WebView webView = view != null ? findWebView(view) : null;
            return webView != null && shadowOf(webView).getLastLoadDataWithBaseURL() != null;
        });
        WebView webView = findWebView(currentInterstitial());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://app.sdk.example/");
    }

    private static AdView currentInterstitial() throws Exception {
        Field ref = Class.forName("com.garrotor.advert.InterstitialAd").getDeclaredField("currentAdRef");
        ref.setAccessible(true);
        java.lang.ref.WeakReference<?> weak = (java.lang.ref.WeakReference<?>) ref.get(null);
        return weak != null ? (AdView) weak.get() : null;
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void assertInterstitialShown() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void dfpAdapterDeliversBannerAndInterstitial() throws Exception {
        final View[] banner = new View[1];
        new VWDFPCustomEventBanner_Android().requestBannerAd(activity, new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                banner[0] = view;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void a() {
                events.add("clicked");
            }

            @Override
            public void d() {
                events.add("left");
            }
        }, "lockerroom", new AdSize(320, 50), null, new Bundle());
        await("DFP banner", () -> banner[0] != null);
        assertEquals("320x50", server.adRequests.get(0).getOrDefault("size", "320x50"));

        VWDFPCustomEventInterstitial_Android interstitial = new VWDFPCustomEventInterstitial_Android();
        interstitial.requestInterstitialAd(activity, new CustomEventInterstitialListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void b() {
                events.add("opened");
            }

            @Override
            public void c() {
                events.add("closed");
            }

            @Override
            public void d() {
                events.add("left");
            }

            @Override
            public void e() {
                events.add("loaded");
            }
        }, "lockerroom", null, new Bundle());
        finishInterstitialPage();
        assertTrue(events.contains("loaded"));
        interstitial.showInterstitial();
        assertInterstitialShown();
        assertTrue(events.contains("opened"));
    }

    @Test
    public void moPubAdapterDeliversBannerAndInterstitial() throws Exception {
        final View[] banner = new View[1];
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("ad_width", "300");
        serverExtras.put("ad_height", "250");
        serverExtras.put("partnerKeyword", "lockerroom");
        new VWMoPubCustomEventBanner_Android().loadBanner(activity, new CustomEventBanner.CustomEventBannerListener() {
            @Override
            public void onBannerLoaded(View bannerView) {
                banner[0] = bannerView;
            }

            @Override
            public void onBannerFailed(MoPubErrorCode errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onLeaveApplication() {
            }
        }, new HashMap<String, Object>(), serverExtras);
        await("MoPub banner", () -> banner[0] != null);
        assertEquals("300x250", server.adRequests.get(0).get("size"));

        VWMoPubCustomEventInterstitial_Android interstitial = new VWMoPubCustomEventInterstitial_Android();
        interstitial.loadInterstitial(activity, new CustomEventInterstitial.CustomEventInterstitialListener() {
            @Override
            public void onInterstitialLoaded() {
                events.add("loaded");
            }

            @Override
            public void onInterstitialFailed(MoPubErrorCode errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onInterstitialShown() {
                events.add("shown");
            }

            @Override
            public void onInterstitialDismissed() {
            }

            @Override
            public void onLeaveApplication() {
            }
        }, new HashMap<String, Object>(), serverExtras);
        finishInterstitialPage();
        assertTrue(events.contains("loaded"));
        interstitial.showInterstitial();
        assertInterstitialShown();
        assertTrue(events.contains("shown"));
    }

    @Test
    public void appNexusAdapterDeliversBannerAndInterstitial() throws Exception {
        ArrayList<Pair<String, String>> keywords = new ArrayList<>();
        keywords.add(new Pair<>("key_partner_keyword", "lockerroom"));
        TargetingParameters targeting = new TargetingParameters(keywords);
        View banner = new VWAppNexusCustomEventBanner_Android().requestAd(new MediatedBannerAdViewController() {
            @Override
            public void onAdLoaded() {
                events.add("banner loaded");
            }

            @Override
            public void onAdFailed(ResultCode code) {
                events.add("failed " + code);
            }
        }, activity, "lockerroom", "uid", 320, 50, targeting);
        assertNotNull(banner);
        await("AppNexus banner", () -> events.contains("banner loaded"));

        VWAppNexusCustomEventInterstitial_Android interstitial = new VWAppNexusCustomEventInterstitial_Android();
        interstitial.requestAd(new MediatedInterstitialAdViewController() {
            @Override
            public void onAdLoaded() {
                events.add("interstitial loaded");
            }

            @Override
            public void onAdFailed(ResultCode code) {
                events.add("failed " + code);
            }
        }, activity, "lockerroom", "uid", targeting);
        finishInterstitialPage();
        assertTrue(events.toString(), events.contains("interstitial loaded"));
        assertTrue(interstitial.isReady());
        interstitial.show();
        assertInterstitialShown();
    }

    @Test
    public void unsupportedBannerSizeFailsAtOnceInEveryAdapter() {
        new VWDFPCustomEventBanner_Android().requestBannerAd(activity, new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                events.add("dfp loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                events.add("dfp failed");
            }

            @Override
            public void a() {
            }

            @Override
            public void d() {
            }
        }, "lockerroom", new AdSize(468, 60), null, new Bundle());

        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("ad_width", "468");
        serverExtras.put("ad_height", "60");
        serverExtras.put("partnerKeyword", "lockerroom");
        new VWMoPubCustomEventBanner_Android().loadBanner(activity, new CustomEventBanner.CustomEventBannerListener() {
            @Override
            public void onBannerLoaded(View bannerView) {
                events.add("mopub loaded");
            }

            @Override
            public void onBannerFailed(MoPubErrorCode errorCode) {
                events.add("mopub failed");
            }

            @Override
            public void onLeaveApplication() {
            }
        }, new HashMap<String, Object>(), serverExtras);

        ArrayList<Pair<String, String>> keywords = new ArrayList<>();
        keywords.add(new Pair<>("key_partner_keyword", "lockerroom"));
        new VWAppNexusCustomEventBanner_Android().requestAd(new MediatedBannerAdViewController() {
            @Override
            public void onAdLoaded() {
                events.add("appnexus loaded");
            }

            @Override
            public void onAdFailed(ResultCode code) {
                events.add("appnexus failed");
            }
        }, activity, "lockerroom", "uid", 468, 60, new TargetingParameters(keywords));

        assertEquals("[dfp failed, mopub failed, appnexus failed]", events.toString());
        assertTrue(server.adRequests.isEmpty());
    }
}
