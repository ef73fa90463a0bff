package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.capi.server.ContentApiServer;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HttpClientTestRunner.class)
public class SplashActivityTest {

	@Test
	public void startShowsHierarchySectionsInTheDefaultLocale() throws Exception {
		AppTests.startServers();
		Intent next = AppTests.launch();
		assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("en_US", VerveApplication.getInstance().getCAPI().getLocale().getKey());

		NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
		AppTests.idleUntil(() -> main.findViewById(R.id.side_menu_list) != null, 5000);
		ListView menu = (ListView) main.findViewById(R.id.side_menu_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			names.add(((DisplayBlock) menu.getAdapter().getItem(i)).getName());
		}
		assertEquals(Arrays.asList("Top News", "Photos", "Video", "Weather", "Scores", "Sports Wire", "Send a Story", "Saved stories", "Saved photos", "Saved videos"), names);
		assertEquals("Top News", ((TextView) main.findViewById(R.id.textLeft)).getText().toString());
	}

	@Test
	public void registrationFailureOffersRetry() throws Exception {
		ContentApiServer.stop();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		AppTests.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.registration), shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(splash).getNextStartedActivity());

		AppTests.startServers();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTests.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
		assertEquals(NavigationActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(VerveApplication.getInstance().getCAPI().getMenuHierarchy());
	}
}
