package com.garrotor.droid.lockerroom.v2.videoplayer;

import static org.junit.Assert.assertEquals;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastManager;

import org.junit.Test;
import org.junit.runner.RunWith;

/** In a class of its own: the cast route and manager of an earlier test's app would stay in this JVM. */
@RunWith(HttpClientTestRunner.class)
public class CastHlsTest {

	@Test
	public void seeksWithinACastHlsVideoByItsLength() throws Exception {
		VideoPlayerActivity activity = CastTest.play(VideoTests.startApp() + "media/v-1.m3u8", "application/x-mpegURL");
		CastTest.castTheVideo(activity);
		CastManager cast = CastManager.getInstance();
		VideoTests.idleUntil(() -> cast.getMediaDuration() == 10000);
		CastTest.seek(activity, 800);
		assertEquals(8000, cast.getCurrentMediaPosition(), 150);
	}
}
