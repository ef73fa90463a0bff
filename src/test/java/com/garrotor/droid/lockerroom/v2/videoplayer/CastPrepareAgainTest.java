package com.garrotor.droid.lockerroom.v2.videoplayer;

import static org.junit.Assert.assertEquals;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastManager;

import org.junit.Test;
import org.junit.runner.RunWith;

/** In a class of its own: the cast route and manager of an earlier test's app would stay in this JVM. */
@RunWith(HttpClientTestRunner.class)
public class CastPrepareAgainTest {

	@Test
	public void preparingTheCastItemAgainKeepsCasting() throws Exception {
		String url = VideoTests.startApp() + "media/v-1.mp4";
		VideoPlayerActivity activity = CastTest.play(url, "video/mp4");
		ExoVideoPlayerFragment player = CastTest.castTheVideo(activity);
		player.prepareCastItem(url);
		CastTest.idleFor(100);
		activity.findViewById(R.id.controlButton).performClick();
		long position = CastManager.getInstance().getCurrentMediaPosition();
		CastTest.idleFor(1000);
		assertEquals(position, CastManager.getInstance().getCurrentMediaPosition());
	}
}
