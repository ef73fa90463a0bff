package com.garrotor.droid.lockerroom.v2.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpClientTestRunner.class)
public class VideoPlayerActivityTest {

	private String base;

	@Before
	public void startApp() throws Exception {
		base = VideoTests.startApp();
	}

	private VideoPlayerActivity play(String url, String mimeType) throws Exception {
		final VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, VideoPlayerActivity.createIntent(
				new VideoPlayerParams("Highlights", url, "Overtime", mimeType), RuntimeEnvironment.getApplication(), null, null, null, 1,
				false, null)).setup().get();
		VideoTests.idleUntil(() -> player(activity) != null && (activity.isVideoPlaying()
				|| activity.findViewById(R.id.video_error_view).getVisibility() == View.VISIBLE));
		return activity;
	}

	private static Fragment player(VideoPlayerActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.video_player_placeholder);
	}

	@Test
	public void exoPlayerPlaysMp4AndHls() throws Exception {
		VideoPlayerActivity mp4 = play(base + "media/v-1.mp4", "video/mp4");
		assertTrue(player(mp4) instanceof ExoVideoPlayerFragment);
		assertTrue(mp4.isVideoPlaying());
		assertEquals(10000, mp4.getVideoDuration(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2000, mp4.getVideoCurrentPosition(), 200);
		assertEquals(View.VISIBLE, mp4.findViewById(R.id.exoPlayerLabel).getVisibility());

		VideoPlayerActivity hls = play(base + "media/live.m3u8", null);
		assertTrue(player(hls) instanceof ExoVideoPlayerFragment);
		assertTrue(hls.isLiveStream());
		assertTrue(hls.isVideoPlaying());
	}
}
