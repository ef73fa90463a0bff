package si.garratia.inuit.android.ui.webvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FullscreenVideoTest {

    @Test
    public void customVideoViewIsShownInFullscreenActivityAndHiddenOnClose() {
        Activity article = Robolectric.setupActivity(Activity.class);
        VideoWebView webView = new VideoWebView(article);
        FullscreenChromeClient client = new FullscreenChromeClient(webView);
        webView.setWebChromeClient(client);
        final boolean[] hidden = new boolean[1];
        FrameLayout video = new FrameLayout(article);

        client.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertTrue(client.isInFullscreenVideoMode());
        Intent started = shadowOf(article).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<FullscreenVideoActivity> fullscreen =
                Robolectric.buildActivity(FullscreenVideoActivity.class, started).setup();
        assertFalse(fullscreen.get().isFinishing());
        View root = fullscreen.get().getWindow().getDecorView();
        assertSame(root, video.getRootView());

        fullscreen.get().onBackPressed();
        fullscreen.pause().stop().destroy();
        assertTrue(hidden[0]);
        assertFalse(client.isInFullscreenVideoMode());
    }

    @Test
    public void secondCustomViewIsRefusedWhileOneIsFullscreen() {
        Activity article = Robolectric.setupActivity(Activity.class);
        VideoWebView webView = new VideoWebView(article);
        FullscreenChromeClient client = new FullscreenChromeClient(webView);
        webView.setWebChromeClient(client);
        final int[] hidden = new int[2];
        client.onShowCustomView(new FrameLayout(article), new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() {
                hidden[0]++;
            }
        });
        client.onShowCustomView(new FrameLayout(article), new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() {
                hidden[1]++;
            }
        });
        assertEquals(0, hidden[0]);
        assertEquals(1, hidden[1]);
        assertTrue(client.isInFullscreenVideoMode());
    }
}
