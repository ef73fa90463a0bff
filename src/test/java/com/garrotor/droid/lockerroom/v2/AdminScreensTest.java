package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.adpreview.AdPreviewParametersActivity;
import com.garrotor.droid.lockerroom.v2.adpreview.AdPreviewParametersAdapter;
import com.garrotor.droid.lockerroom.v2.adpreview.AdPreviewScreenShotsActivity;
import com.garrotor.droid.lockerroom.v2.adpreview.AdPreviewScreenShotsAdapter;
import com.garrotor.droid.lockerroom.v2.diagnostics.EventLoggerActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.FlexibleUiHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.diagnostics.CSSDiagnosticsActivity;
import com.garrotor.droid.lockerroom.v2.qapreview.QAPreviewActivity;
import com.garrotor.droid.lockerroom.v2.qapreview.QAPreviewParametersActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HttpClientTestRunner.class)
public class AdminScreensTest {

	private Intent main;

	@Before
	public void setUp() throws Exception {
		AppTests.startServers();
		main = AppTests.launch();
		SettingsManager.getInstance().setUserMode(SettingsManager.UserMode.NORMAL);
	}

	private static void route(String uri) {
		Robolectric.buildActivity(NotificationRoutingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
	}

	/** Follows a deep link as the app does: the routing screen, then the main screen, which opens the admin screen. */
	private Intent follow(String uri) throws Exception {
		route(uri);
		Activity navigation = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
		AppTests.idleUntil(() -> true, 0);
		Intent next;
		do {
			next = shadowOf(navigation).getNextStartedActivity();
		} while (next != null && !next.getComponent().getClassName().matches(".*(preview|diagnostics)\\..*"));
		return next;
	}

	private static void admin() {
		SettingsManager.getInstance().setUserMode(SettingsManager.UserMode.ADMIN);
	}

	@Test
	public void adPreviewLinkOpensItsParameters() throws Exception {
		Intent next = follow("lockerroom://adpreview?site=news&zone=top");
		assertEquals(AdPreviewParametersActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(SettingsManager.getInstance().isAdPreviewEnabled());
		AdPreviewParametersActivity screen = Robolectric.buildActivity(AdPreviewParametersActivity.class, next).setup().get();
		AdPreviewParametersAdapter adapter = (AdPreviewParametersAdapter) ((ListView) screen.findViewById(R.id.parametersList)).getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("zone", adapter.getItems().get(1).label);
		assertEquals("top", adapter.getItems().get(1).value);
	}

	@Test
	public void qaPreviewLinkNeedsAdminAndAllParameters() throws Exception {
		String link = "lockerroom://qapreview?Ad%20unit=banner&Creative%20id=c1&Network=n1";
		route(link + "&Flight=f1");
		assertFalse(SettingsManager.getInstance().isQAPreviewActivated());
		admin();
		route(link);
		assertFalse(SettingsManager.getInstance().isQAPreviewActivated());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qa_preview_parameters_error),
				ShadowToast.getTextOfLatestToast());
		Intent next = follow(link + "&Flight=f1");
		assertEquals(QAPreviewActivity.class.getName(), next.getComponent().getClassName());
		QAPreviewActivity screen = Robolectric.buildActivity(QAPreviewActivity.class, next).setup().get();
		assertTrue(((ListView) screen.findViewById(R.id.adunitList)).getAdapter().getCount() == 1);
	}

	@Test
	public void qaPreviewParametersOfferSelectAllWhileSomeAreUnselected() throws Exception {
		admin();
		Intent next = follow("lockerroom://qapreview?Ad%20unit=banner&Creative%20id=c1&Network=n1&Flight=f1");
		QAPreviewActivity list = Robolectric.buildActivity(QAPreviewActivity.class, next).setup().get();
		ListView units = (ListView) list.findViewById(R.id.adunitList);
		units.performItemClick(null, 0, 0);
		QAPreviewParametersActivity screen = Robolectric.buildActivity(QAPreviewParametersActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		NavigationActivityTest.layout(screen);
		ListView parameters = (ListView) screen.findViewById(R.id.parametersList);
		assertTrue(parameters.getAdapter().getCount() > 1);
		((CheckBox) parameters.getChildAt(0).findViewById(R.id.message_checkbox)).setChecked(true);
		screen.findViewById(R.id.menuImage).performClick();
		assertEquals(View.VISIBLE, ((View) screen.findViewById(R.id.optionsMenuParent).findViewWithTag(1)).getVisibility());
	}

	@Test
	public void diagnosticsLinkOpensCssDiagnostics() throws Exception {
		admin();
		Intent next = follow("lockerroom://diagnostics?css=http://css.example/style.css&refresh=30");
		assertEquals(CSSDiagnosticsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(SettingsManager.getInstance().isRemoteCssActivated());
		CSSDiagnosticsActivity screen = Robolectric.buildActivity(CSSDiagnosticsActivity.class, next).setup().get();
		assertEquals("http://css.example/style.css", ((EditText) screen.findViewById(R.id.css_url)).getText().toString());
		assertEquals("30", ((EditText) screen.findViewById(R.id.css_refresh_time)).getText().toString());
	}

	@Test
	public void logLinkOpensEventLogger() throws Exception {
		admin();
		Intent next = follow("lockerroom://diagnostics?log=1");
		assertEquals(EventLoggerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(SettingsManager.getInstance().isDiagnosticsEventLoggerEnabled());
		final File log = VerveApplication.getInstance().getEventLogger().getLogFile();
		AppTests.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			return log.length() > 0;
		}, 10000);
		EventLoggerActivity screen = Robolectric.buildActivity(EventLoggerActivity.class, next).setup().get();
		final RecyclerView logs = screen.findViewById(R.id.logsRecycler);
		AppTests.idleUntil(() -> logs.getAdapter().getItemCount() > 0, 10000);
	}

	@Test
	public void eventLoggerListsAnEntryWithASemicolon() throws Exception {
		admin();
		Intent next = follow("lockerroom://diagnostics?log=1");
		VerveApplication.getInstance().getEventLogger().logWarningOther("AdminScreensTest", "loaded http://example.com/a;jsessionid=1");
		VerveApplication.getInstance().getEventLogger().forceWrite();
		EventLoggerActivity screen = Robolectric.buildActivity(EventLoggerActivity.class, next).setup().get();
		final RecyclerView logs = screen.findViewById(R.id.logsRecycler);
		AppTests.idleUntil(() -> logs.getAdapter().getItemCount() > 0, 10000);
		NavigationActivityTest.layout(screen);
		assertTrue(logs.getChildCount() > 0);
	}

	@Test
	public void eventLoggerScrollsWhileAPickedFilterReloads() throws Exception {
		admin();
		Intent next = follow("lockerroom://diagnostics?log=1");
		for (int i = 0; i < 40; i++) {
			VerveApplication.getInstance().getEventLogger().logWarningOther("AdminScreensTest", "entry " + i);
		}
		VerveApplication.getInstance().getEventLogger().forceWrite();
		EventLoggerActivity screen = Robolectric.buildActivity(EventLoggerActivity.class, next).setup().get();
		final RecyclerView logs = screen.findViewById(R.id.logsRecycler);
		AppTests.idleUntil(() -> logs.getAdapter().getItemCount() >= 40, 10000);
		NavigationActivityTest.layout(screen);
		screen.findViewById(R.id.levelTextView).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		logs.scrollBy(0, 3000);
	}

	@Test
	public void stoppingCssPollingCancelsTheFetchInFlight() throws Exception {
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch answer = new CountDownLatch(1);
		HttpServer css = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		css.createContext("/style.css", exchange -> {
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			byte[] body = "section { color: #ff0000; }".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		css.start();
		try {
			FlexibleUiHandler ui = VerveApplication.getInstance().getFlexibleUiHandler();
			ui.diagnosticsAutoRefresh("http://127.0.0.1:" + css.getAddress().getPort() + "/style.css", 30);
			AppTests.idleUntil(() -> asked.getCount() == 0, 10000);
			ui.stopDiagnosticsAutoRefresh();
			answer.countDown();
			AppTests.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Remote CSS"), 10000);
			assertEquals("Remote CSS Canceled!", ShadowToast.getTextOfLatestToast());
		} finally {
			css.stop(0);
		}
	}

	@Test
	public void screenshotsAreMailedAsAContentUri() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), AdPreviewScreenShotsAdapter.SCREENSHOTS_FOLDER_NAME);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "ad.jpg"))) {
			out.write(new byte[] {1, 2, 3});
		}
		AdPreviewScreenShotsActivity screen = Robolectric.buildActivity(AdPreviewScreenShotsActivity.class).create().get();
		screen.onItemClicked(4); // the send-by-mail item
		Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(stream.toString(), "content", stream.getScheme());
	}
}
