package com.garrotor.droid.lockerroom.v2.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.v2.SplashActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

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

	static void idleUntil(Callable<Boolean> done) throws Exception {
		AppTests.idleUntil(done, 15000);
	}
}
