package com.garrotor.droid.lockerroom.v2.weather;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.Locale;
import com.garrotor.capi.RegistrationInfo;
import com.garrotor.capi.RegistrationListener;
import com.garrotor.capi.VerveError;
import com.garrotor.capi.server.ContentApiServer;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** What the weather tests share: the stand-ins and the app's section tree loaded. */
public final class WeatherTests {

	private WeatherTests() {
	}

	/** Starts the app's stand-ins serving the given section tree of stubs/data/capi/ and loads it. */
	public static void loadHierarchy(String file) throws Exception {
		AppTests.startServers();
		ContentApiServer.serveHierarchy(file);
		final Object[] done = new Object[1];
		VerveApplication.getInstance().getCAPI().register(null, new RegistrationListener() {
			@Override
			public void setupRegistrationInfo(RegistrationInfo registration) {
				VerveUtils.replaceRegistrationBaseUrl(VerveApplication.getInstance().getCAPI().getAdApi(), registration);
			}

			@Override
			public void onRegistrationLocaleNeeded(List<Locale> locales) {
				VerveApplication.getInstance().getCAPI().register(locales.get(0), this);
			}

			@Override
			public void onRegistrationFinished() {
				done[0] = Boolean.TRUE;
			}

			@Override
			public void onRegistrationFailed(VerveError error) {
				done[0] = error;
			}
		});
		AppTests.idleUntil(() -> done[0] != null, 20000);
		if (done[0] != Boolean.TRUE) {
			throw new AssertionError(done[0]);
		}
		done[0] = null;
		VerveApplication.getInstance().getCAPI().ensureHierarchy(new HierarchyListener() {
			@Override
			public void onHierarchyRecieved(DisplayBlock root) {
				done[0] = root;
			}

			@Override
			public void onHierarchyFailed(VerveError error) {
				done[0] = error;
			}
		});
		AppTests.idleUntil(() -> done[0] != null, 20000);
		if (!(done[0] instanceof DisplayBlock)) {
			throw new AssertionError(done[0]);
		}
	}

	/** Runs the main looper, its clock moving on 100 ms a step, until done answers true; fails after timeoutMs. */
	public static void advanceUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
