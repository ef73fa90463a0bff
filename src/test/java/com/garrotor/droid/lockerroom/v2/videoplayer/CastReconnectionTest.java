package com.garrotor.droid.lockerroom.v2.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.media.MediaRouter;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastManager;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Apart from CastTest: the route and the receiver's session outlive a test in the stand-ins. */
@RunWith(HttpClientTestRunner.class)
public class CastReconnectionTest {

	private String base;

	@Before
	public void startApp() throws Exception {
		base = VideoTests.startApp();
	}

	@Test
	public void rejoinsTheSessionWhenTheNetworkReturns() throws Exception {
		WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setSSID("\"Home\"");
		shadowOf(home).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
		VideoPlayerActivity activity = CastTest.play(base + "media/v-1.mp4", "video/mp4");
		ExoVideoPlayerFragment player = CastTest.castTheVideo(activity);
		long position = CastManager.getInstance().getCurrentMediaPosition();
		MediaRouter router = MediaRouter.getInstance(activity);

		GoogleApiClient.onNetworkLost();
		router.removeRoute(router.getSelectedRoute());
		VideoTests.idleUntil(() -> !player.isCasting);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
				WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		CastTest.idleFor(100);
		CastTest.discoverTv();
		VideoTests.idleUntil(() -> player.isCasting);
		assertEquals("tv-1", router.getSelectedRoute().getId());
		assertTrue(CastManager.getInstance().getCurrentMediaPosition() > position);
	}
}
