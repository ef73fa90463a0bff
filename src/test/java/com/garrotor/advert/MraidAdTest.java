package com.garrotor.advert;

import static com.garrotor.advert.AdTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.AdReceiver;
import com.garrotor.advert.internal.video.VideoWebChromeClient;
import com.garrotor.advert.internal.video.VisibilityListener;
import com.garrotor.advert.server.AdServer;
import com.garrotor.advert.server.SdkBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MraidAdTest {

    private AdView adView;
    private MraidBridge mraid;
    private final List<MRAIDState> states = new ArrayList<>();
    private final List<MRAIDState> closes = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        AdServer server = AdServer.start();
        SdkBackend.start();
        app = RuntimeEnvironment.getApplication();
        AdTestSupport.initSdk(app, "lockerroom");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(server.adUrl("lockerroom"));
        adView = new AdView(activity, api);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setMraidListener(new MRAIDListener() {
            @Override
            public void onStateChange(MRAIDState state) {
                states.add(state);
            }

            @Override
            public void onClose(MRAIDState state) {
                closes.add(state);
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(adView, new FrameLayout.LayoutParams(900, 750));
        activity.setContentView(root);
        AdRequest request = new AdRequest();
        request.setCategory(Category.SPORTS);
        adView.requestAd(request);
        await("MRAID creative", () -> shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL().data.contains("mraid.expand()"));
        FullscreenAdTest.finishPage(adView);
        shadowOf(Looper.getMainLooper()).idle();
        mraid = (MraidBridge) shadowOf(adView.getWebView()).getJavascriptInterface("inova_android_mraid");
    }

    @Test
    public void creativeResizesAndClosesThroughTheBridge() {
        assertEquals("default", mraid.getState());
        mraid.setResizeProperties("{\"width\":300,\"height\":400,\"offsetX\":0,\"offsetY\":0,"
                + "\"customClosePosition\":\"top-right\",\"allowOffscreen\":false}");
        mraid.resize();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resized", mraid.getState());
        assertTrue(states.contains(MRAIDState.RESIZED));
        assertNotSame(adView, adView.getWebView().getParent());

        mraid.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("default", mraid.getState());
        assertEquals(MRAIDState.DEFAULT, closes.get(closes.size() - 1));
        assertSame(adView, adView.getWebView().getParent());
    }

    @Test
    public void creativeExpandsIntoAdActivityAndCloses() {
        ViewGroup webView = adView.getWebView();
        mraid.expand();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.Translucent.class.getName(), intent.getComponent().getClassName());
        ActivityController<AdActivity.Translucent> controller = Robolectric.buildActivity(AdActivity.Translucent.class, intent).setup();
        assertEquals("expanded", mraid.getState());
        assertSame(controller.get().getWindow().getDecorView(), webView.getRootView());

        mraid.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("default", mraid.getState());
        assertSame(adView, webView.getParent());
        assertTrue(closes.contains(MRAIDState.DEFAULT));
        assertEquals(AdReceiver.class.getName(), com.garrotor.advert.internal.ClassNames.receiverClassName);
    }

    @Test
    public void resizedCreativeExpandsAndCloses() {
        ViewGroup webView = adView.getWebView();
        mraid.setResizeProperties("{\"width\":300,\"height\":400,\"offsetX\":0,\"offsetY\":0,\"allowOffscreen\":false}");
        mraid.resize();
        mraid.expand();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<AdActivity.Translucent> controller = Robolectric.buildActivity(AdActivity.Translucent.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("expanded", mraid.getState());

        mraid.close();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("default", mraid.getState());
        assertSame(adView, webView.getParent());
    }

    @Test
    public void html5VideoGoesFullscreenAndBack() {
        VideoWebChromeClient chrome = (VideoWebChromeClient) shadowOf(adView.getWebView()).getWebChromeClient();
        final List<String> fullscreen = new ArrayList<>();
        chrome.addListener(new VisibilityListener() {
            @Override
            public void onEnterFullscreen() {
                fullscreen.add("enter");
            }

            @Override
            public void onExitFullscreen() {
                fullscreen.add("exit");
            }
        });
        FrameLayout video = new FrameLayout(adView.getContext());
        final int[] hidden = new int[1];
        chrome.onShowCustomView(video, () -> hidden[0]++);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        assertSame(controller.get().getWindow().getDecorView(), video.getRootView());
        assertEquals("enter", fullscreen.get(0));

        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(1, hidden[0]);
        assertEquals("exit", fullscreen.get(1));
        assertTrue(video.getParent() == null);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void expandPropertiesStayInDpWhenTheAdChangesSize() throws Exception {
        mraid.getExpandProperties();
        adView.layout(0, 0, 600, 500);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject expand = new JSONObject(mraid.getExpandProperties());
        JSONObject screen = new JSONObject(mraid.getScreenSize());
        assertEquals(screen.getInt("width"), expand.getInt("width"));
        assertEquals(screen.getInt("height"), expand.getInt("height"));
    }
}
