package com.garrotor.droid.lockerroom.v2.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.v2.SplashActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

/** The video tests' start: stand-ins up, the app registered and its hierarchy loaded through the splash screen. */
final class VideoTests {

	private VideoTests() {
	}

	static String startApp() throws Exception {
		String base = AppTests.startServers();
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		idleUntil(() -> !VerveApplication.getInstance().getCAPI().isHierarchyRequired());
		return base;
	}

	/**
	 * Plays the platform decoder's part under the native player (Robolectric's VideoView decodes nothing): reads the
	 * view's source from the stand-in; an MP4 lasts as its movie header says, a stream an hour; an HTTP failure is an
	 * I/O error of the player.
	 */
	static void decode(View root) throws Exception {
		VideoPlayerView view = find(root);
		ShadowVideoView video = shadowOf(view);
		HttpURLConnection connection = (HttpURLConnection) new URL(video.getVideoPath()).openConnection();
		if (connection.getResponseCode() >= 400) {
			video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		} else {
			byte[] data = new byte[4096];
			int length = connection.getInputStream().read(data);
			int mvhd = new String(data, 0, Math.max(length, 0), StandardCharsets.ISO_8859_1).indexOf("mvhd");
			ByteBuffer header = ByteBuffer.wrap(data);
			video.setDuration(mvhd < 0 ? 3600000 : (int) (header.getInt(mvhd + 20) * 1000L / header.getInt(mvhd + 16)));
			video.getOnPreparedListener().onPrepared(new MediaPlayer());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static VideoPlayerView find(View view) {
		if (view instanceof VideoPlayerView) {
			return (VideoPlayerView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			VideoPlayerView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void idleUntil(Callable<Boolean> done) throws Exception {
		AppTests.idleUntil(done, 15000);
	}
}
