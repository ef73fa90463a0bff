package com.garrotor.droid.lockerroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garrotor.advert.server.AdServer;
import com.garrotor.advert.server.SdkBackend;
import com.garrotor.capi.server.ContentApiServer;
import com.garrotor.droid.lockerroom.v2.SplashActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * What the app's tests share: the stand-in servers the app reaches at start, and waiting on the main looper.
 * App tests run with com.garrotor.capi.HttpClientTestRunner (the registration goes through Apache's HTTP client).
 */
public final class AppTests {

	private AppTests() {
	}

	/** Starts the content API, ad server and ad SDK back-end stand-ins; returns the content API's base URL. */
	public static String startServers() throws Exception {
		String base = ContentApiServer.start();
		AdServer.start();
		SdkBackend.start();
		return base;
	}

	/** Runs the main looper, its clock keeping pace with the wall clock, until done answers true; fails after timeoutMs. */
	public static void idleUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Launches SplashActivity as Android would and returns the intent it starts the next screen with. */
	public static Intent launch() throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		final Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null, 30000);
		return started[0];
	}
}
