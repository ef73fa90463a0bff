package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpClientTestRunner.class)
public class LiveStreamingActivityTest {

	@Test
	public void liveStreamScreenShowsTheStream() throws Exception {
		NavigationActivity main = NavigationActivityTest.startMain();
		AppTests.idleUntil(() -> VerveApplication.getInstance().getCAPI().getLiveStreamingItem() != null, 10000);
		LiveStreamingActivity live = Robolectric.buildActivity(LiveStreamingActivity.class, LiveStreamingActivity.createIntent(main)).setup().get();
		AppTests.idleUntil(() -> StaticLinkTest.webView(live.getWindow().getDecorView()) != null
				&& shadowOf(StaticLinkTest.webView(live.getWindow().getDecorView())).getLastLoadDataWithBaseURL() != null, 5000);
		WebView stream = StaticLinkTest.webView(live.getWindow().getDecorView());
		assertEquals("Live", ((TextView) live.findViewById(R.id.textLeft)).getText().toString());
		assertEquals(VerveApplication.getInstance().getCAPI().getLiveStreamingItem().getDeliveryValue(),
				shadowOf(stream).getLastLoadDataWithBaseURL().data);
		assertEquals(live.getString(R.string.template_base_url), shadowOf(stream).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void liveStreamWithoutContentLoadsItsLinkWithMacrosExpanded() throws Exception {
		NavigationActivity main = NavigationActivityTest.startMain();
		AppTests.idleUntil(() -> VerveApplication.getInstance().getCAPI().getLiveStreamingItem() != null, 10000);
		VerveApplication.getInstance().getCAPI().getLiveStreamingItem().setDeliveryValue("");
		VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock().getDisplayBlock().setXmlUrl("http://live.example/stream?os=_OS_NAME_");
		LiveStreamingActivity live = Robolectric.buildActivity(LiveStreamingActivity.class, LiveStreamingActivity.createIntent(main)).setup().get();
		AppTests.idleUntil(() -> StaticLinkTest.webView(live.getWindow().getDecorView()) != null
				&& shadowOf(StaticLinkTest.webView(live.getWindow().getDecorView())).getLastLoadedUrl() != null, 5000);
		assertEquals("http://live.example/stream?os=Android", shadowOf(StaticLinkTest.webView(live.getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void liveButtonPlaysTheStreamWithinItsHours() throws Exception {
		NavigationActivity main = pressLiveButton(MotionEvent.ACTION_UP);
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AppTests.idleUntil(player::isVideoPlaying, 15000);
		assertTrue(player.isLiveStream());
	}

	@Test
	public void cancelledPressOnLiveButtonOpensNothing() throws Exception {
		NavigationActivity main = pressLiveButton(MotionEvent.ACTION_CANCEL);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Starts the main screen once the live item is known and presses its live button, ending the touch with {@code end}. */
	private static NavigationActivity pressLiveButton(int end) throws Exception {
		NavigationActivity main = NavigationActivityTest.startMain();
		AppTests.idleUntil(() -> VerveApplication.getInstance().getCAPI().getLiveStreamingItem() != null, 10000);
		NavigationActivityTest.layout(main);
		View button = main.findViewById(R.id.liveStreamButton);
		Rect area = new Rect();
		button.getHitRect(area);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, area.centerX(), area.centerY(), 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, end, area.centerX(), area.centerY(), 0));
		return main;
	}
}
