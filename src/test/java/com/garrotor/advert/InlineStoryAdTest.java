package com.garrotor.advert;

import static com.garrotor.advert.AdTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.MraidJsBridge;
import com.garrotor.advert.server.AdServer;
import com.garrotor.advert.server.SdkBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InlineStoryAdTest {

    @Test
    public void storyGetsAnInlineAdInTheMiddle() throws Exception {
        final AdServer server = AdServer.start();
        SdkBackend.start();
        AdTestSupport.initSdk(RuntimeEnvironment.getApplication(), "lockerroom");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerveWebView story = new VerveWebView(activity);
        activity.setContentView(story);
        story.setAdKeyword("lockerroom");
        story.setAdCategory(Category.SPORTS);
        StringBuilder html = new StringBuilder("<html><head></head><body>");
        for (int i = 1; i <= 6; i++) {
            html.append("<p>Paragraph ").append(i).append(" of the game report.</p>");
        }
        story.loadDataWithBaseURL("http://news.example/", html.append("</body></html>").toString(), "text/html", "UTF-8", null);

        WebView page = story.getWebView();
        String loaded = shadowOf(page).getLastLoadDataWithBaseURL().data;
        int ad = loaded.indexOf("vrv_inline_ad");
        assertTrue(loaded, ad > loaded.indexOf("Paragraph 3") && ad < loaded.indexOf("Paragraph 4"));
        assertTrue(loaded.contains("v2_detect_ad_pos_script_internal.js") && loaded.contains("bodyOnLoad(true)"));

        // The engine reports the page loaded; the inline ad is created and requested
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        await("inline ad request", () -> !server.adRequests.isEmpty());
        assertEquals("inline", server.adRequests.get(0).get("pos"));
        assertEquals(String.valueOf(Category.SPORTS.getId()), server.adRequests.get(0).get("c"));
        View adView = ((View) page.getParent()).findViewById(R.id.adview_rectangle);
        assertTrue(adView instanceof InlineAdView);
        // The support service trusts no start command signed by a subclass of AdView
        List<Intent> starts = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Robolectric.buildService(VerveSupportService.class, starts.get(starts.size() - 1)).create().startCommand(0, 1);
        assertFalse(VerveSupportService.isRunning());

        // The page's script reports where the ad goes and when its place has opened
        MraidJsBridge bridge = (MraidJsBridge) shadowOf(page).getJavascriptInterface("MiddleAdAndroidBridge");
        bridge.onImageSizeKnown("{\"x\":10,\"y\":400,\"width\":300,\"height\":0}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View container = (View) adView.getParent();
        assertEquals(com.garrotor.advert.internal.AdUtils.dpToPx(activity, 400), (int) container.getY());
        assertEquals(View.INVISIBLE, adView.getVisibility());
        bridge.onAnimationEnd();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, adView.getVisibility());
    }
}
