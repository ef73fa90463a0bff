package com.garrotor.droid.lockerroom.v2.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.SeekBar;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastManager;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpClientTestRunner.class)
public class CastTest {

	private String base;

	@Before
	public void startApp() throws Exception {
		base = VideoTests.startApp();
	}

	static MediaRouter.RouteInfo discoverTv() {
		Bundle extras = new Bundle();
		new CastDevice("tv-1", "Living Room TV").putInBundle(extras);
		return MediaRouter.getInstance(RuntimeEnvironment.getApplication()).publishRoute("tv-1", "Living Room TV",
				Collections.singletonList(CastMediaControlIntent.b("CC1AD845")), extras);
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static ExoVideoPlayerFragment castTheVideo(VideoPlayerActivity activity) throws Exception {
		VideoTests.idleUntil(activity::isVideoPlaying);
		final ExoVideoPlayerFragment player = (ExoVideoPlayerFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.video_player_placeholder);
		idleFor(3000);
		MediaRouter.RouteInfo tv = discoverTv();
		idleFor(5000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chromeCastButton).getVisibility());

		int local = player.getCurrentPosition();
		MediaRouter.getInstance(activity).selectRoute(tv);
		VideoTests.idleUntil(() -> player.isCasting);
		assertFalse(activity.isVideoPlaying());
		assertEquals(local, CastManager.getInstance().getCurrentMediaPosition(), 100);
		return player;
	}

	static VideoPlayerActivity play(String url, String mimeType) {
		return Robolectric.buildActivity(VideoPlayerActivity.class, VideoPlayerActivity.createIntent(
				new VideoPlayerParams("Highlights", url, "Overtime", mimeType), RuntimeEnvironment.getApplication(),
				null, null, null, 1, false, null)).setup().get();
	}

	static void seek(VideoPlayerActivity activity, int progress) {
		SeekBar bar = activity.findViewById(R.id.seekBar);
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idleFor(100);
	}

	@Test
	public void castsTheVideo() throws Exception {
		VideoPlayerActivity activity = play(base + "media/v-1.mp4", "video/mp4");
		ExoVideoPlayerFragment player = castTheVideo(activity);
		CastManager cast = CastManager.getInstance();
		long position = cast.getCurrentMediaPosition();
		idleFor(1000);
		assertEquals(position + 1000, cast.getCurrentMediaPosition(), 50);

		activity.findViewById(R.id.controlButton).performClick();
		position = cast.getCurrentMediaPosition();
		idleFor(1000);
		assertEquals(position, cast.getCurrentMediaPosition());

		VideoTests.idleUntil(() -> cast.getMediaDuration() == 10000);
		seek(activity, 200);
		assertEquals(2000, cast.getCurrentMediaPosition());
		activity.findViewById(R.id.controlButton).performClick();
		idleFor(1000);
		assertEquals(3000, cast.getCurrentMediaPosition(), 50);

		MediaRouter router = MediaRouter.getInstance(activity);
		router.selectRoute(router.getDefaultRoute());
		VideoTests.idleUntil(() -> !player.isCasting && activity.isVideoPlaying());
	}
}
