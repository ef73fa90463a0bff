package com.garrotor.droid.lockerroom.v2.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.SeekBar;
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

	@Test
	public void nativePlayerPlaysMp4AndHls() throws Exception {
		SettingsManager.getInstance().setUseNativePlayer(true);
		VideoPlayerActivity mp4 = play(base + "media/v-1.mp4", "video/mp4");
		assertTrue(player(mp4) instanceof NativeVideoPlayerFragment);
		VideoTests.decode(player(mp4).getView());
		assertTrue(mp4.isVideoPlaying());
		assertEquals(10000, mp4.getVideoDuration(), 0);

		VideoPlayerActivity hls = play(base + "media/live.m3u8", null);
		assertTrue(player(hls) instanceof NativeVideoPlayerFragment);
		VideoTests.decode(player(hls).getView());
		assertTrue(hls.isVideoPlaying());
	}

	@Test
	public void captionsToggled() throws Exception {
		shadowOf((CaptioningManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAPTIONING_SERVICE)).setEnabled(true);
		VideoPlayerActivity activity = play(base + "media/v-1.m3u8", null);
		View cc = activity.findViewById(R.id.toggleSubtitleButton);
		TextView subtitles = activity.findViewById(R.id.video_subtitles);
		assertEquals(View.VISIBLE, cc.getVisibility());
		assertEquals(View.GONE, subtitles.getVisibility());

		cc.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(SettingsManager.getInstance().isVideoPlayerCCOn());
		assertEquals(View.VISIBLE, subtitles.getVisibility());
		assertEquals("Video: Highlights of the overtime win", subtitles.getText().toString());

		cc.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(SettingsManager.getInstance().isVideoPlayerCCOn());
		assertEquals(View.GONE, subtitles.getVisibility());
	}

	@Test
	public void forbiddenVideoFallsBackToNativePlayer() throws Exception {
		VideoPlayerActivity activity = play(base + "v-1.mp4", "video/mp4");
		VideoTests.idleUntil(() -> player(activity) instanceof NativeVideoPlayerFragment);
		VideoTests.decode(player(activity).getView());
		assertEquals(View.VISIBLE, player(activity).getView().findViewById(R.id.video_error_view).getVisibility());
	}

	@Test
	public void invalidUrlAndPlayerError() throws Exception {
		try {
			new VideoPlayerParams("Highlights", null, null, null);
			throw new AssertionError("accepted a missing URL");
		} catch (IllegalArgumentException expected) {
		}
		VideoPlayerActivity invalid = play("not a video url", null);
		assertEquals(View.VISIBLE, invalid.findViewById(R.id.video_error_view).getVisibility());
		assertTrue(player(invalid) instanceof ExoVideoPlayerFragment);
		VideoPlayerActivity hostPort = play(base.substring("http://".length()) + "media/v-1.mp4", "video/mp4");
		assertEquals(View.VISIBLE, hostPort.findViewById(R.id.video_error_view).getVisibility());

		VideoPlayerActivity activity = play(base + "media/v-2.mp4", null);
		assertTrue(player(activity) instanceof ExoVideoPlayerFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.video_error_view).getVisibility());
		assertTrue(((TextView) activity.findViewById(R.id.video_error_text)).getText().toString().contains("Response code: 404"));
		assertFalse(activity.isVideoPlaying());
	}

	@Test
	public void touchingTheSeekThumbWithoutMovingKeepsThePosition() throws Exception {
		VideoPlayerActivity activity = play(base + "media/v-1.mp4", "video/mp4");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		SeekBar bar = activity.findViewById(R.id.seekBar);
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2000, activity.getVideoCurrentPosition(), 300);
	}

	@Test
	public void playerOpensTheVideoUrlWithItsQuery() throws Exception {
		SettingsManager.getInstance().setUseNativePlayer(true);
		VideoPlayerActivity activity = play(base + "media/v-1.mp4?token=abc", null);
		assertEquals(base + "media/v-1.mp4?token=abc", shadowOf(VideoTests.find(player(activity).getView())).getVideoPath());
	}

	@Test
	public void nativePlayerHasNoVideoSizeBeforeItIsPrepared() throws Exception {
		SettingsManager.getInstance().setUseNativePlayer(true);
		VideoPlayerActivity activity = play(base + "media/v-1.mp4", "video/mp4");
		assertTrue(player(activity) instanceof NativeVideoPlayerFragment);
		assertNull(activity.getVideoSize());
	}

	@Test
	public void nativePlayerTellsUnsupportedMedia() throws Exception {
		SettingsManager.getInstance().setUseNativePlayer(true);
		VideoPlayerActivity activity = play(base + "media/v-1.mp4", "video/mp4");
		shadowOf(VideoTests.find(player(activity).getView())).getOnErrorListener().onError(new MediaPlayer(),
				MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		assertEquals("Unsupported media.", ((TextView) activity.findViewById(R.id.video_error_text)).getText().toString());
	}
}
