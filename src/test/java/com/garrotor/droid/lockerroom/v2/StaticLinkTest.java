package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.capi.server.ContentApiServer;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HttpClientTestRunner.class)
public class StaticLinkTest {
	private NavigationActivity main;

	@Before
	public void start() throws Exception {
		main = NavigationActivityTest.startMain();
	}

	static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The clickable row holding the text. */
	private static View row(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			View row = root;
			while (!row.hasOnClickListeners()) {
				row = (View) row.getParent();
			}
			return row;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = row(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void staticLinkSectionShowsItsPageAndHandsTelLinksToTheDialer() throws Exception {
		NavigationActivityTest.openSection(main, "Scores");
		View content = main.findViewById(R.id.news_placeholder);
		AppTests.idleUntil(() -> webView(content) != null && shadowOf(webView(content)).getLastLoadedUrl() != null, 10000);
		WebView page = webView(content);
		assertEquals(ContentApiServer.start() + "stories/scores.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(new Scanner(new URL(shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<h1>Scores</h1>"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.link_buttons_container).getVisibility());

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:5035550100");
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5035550100", dial.getDataString());
	}

	@Test
	public void pageGetsTheLocationOnlyWhenTheUserAllowsIt() throws Exception {
		NavigationActivityTest.openSection(main, "Scores");
		View content = main.findViewById(R.id.news_placeholder);
		AppTests.idleUntil(() -> webView(content) != null, 10000);
		final List<Boolean> answers = new ArrayList<>();
		shadowOf(webView(content)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> answers.add(allow));
		assertTrue(answers.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTests.idleUntil(() -> !answers.isEmpty(), 5000);
		assertEquals(Arrays.asList(true), answers);
	}

	@Test
	public void submitStoryTakesPhotoAndMailsIt() throws Exception {
		NavigationActivityTest.openSection(main, "Send a Story");
		row(main.findViewById(R.id.news_placeholder), main.getString(R.string.take_photo_or_video)).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(0);
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		installMailApp();
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		AppTests.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
		Intent email = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.mail.Compose", email.getComponent().getClassName());
		assertEquals(Arrays.asList("tips@lockerroom.example"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(photo, email.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void submitStoryMailsPickedPhotoThatHasNoFilePath() throws Exception {
		NavigationActivityTest.openSection(main, "Send a Story");
		row(main.findViewById(R.id.news_placeholder), main.getString(R.string.choose_photo_or_video)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent picker = shadowOf(main).getNextStartedActivity();
		Uri picked = Uri.parse("content://com.example.photos/image/7");
		installMailApp();
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		AppTests.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
		assertEquals(picked, shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private void installMailApp() {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = mail.activityInfo.processName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "com.example.mail";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
	}
}
