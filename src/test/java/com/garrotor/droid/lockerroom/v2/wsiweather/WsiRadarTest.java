package com.garrotor.droid.lockerroom.v2.wsiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belronor.android.framework.map.WSIMapView;
import com.belronor.android.framework.settings.MeasurementUnitsSystem;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.capi.server.ContentApiServer;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.lockerroom.v2.weather.WeatherTests;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.map.RadarStatusServer;
import standin.map.WeatherLayersServer;

/** The WSI map SDK without a customer key (none is supplied): the base map only, no raster layer or geo overlay. */
@RunWith(HttpClientTestRunner.class)
public class WsiRadarTest {

	private ActivityController<NavigationActivity> controller;
	private NavigationActivity main;
	private View radar;
	private WSIMapView map;

	@BeforeClass
	public static void startServers() throws Exception {
		RadarStatusServer.start();
		WeatherLayersServer.start();
		ContentApiServer.addOutline("<outline id=\"65\" name=\"Map 9\" type=\"staticLink\" xmlUrl=\"http://wlappurl/wsitraffic?mapID=map9\" displayOrder=\"9\"/>");
		ContentApiServer.addOutline("<outline id=\"66\" name=\"Map 10\" type=\"staticLink\" xmlUrl=\"http://wlappurl/wsiradar?mapID=map10&amp;memberID\" displayOrder=\"10\"/>");
	}

	@Before
	public void setUp() throws Exception {
		WeatherTests.loadHierarchy("hierarchy-weather.xml");
	}

	@Test
	public void radarShowsTheBaseMapAndRefusesLayersWithoutKey() throws Exception {
		open(63);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getGoogleMap().getMapType());
		assertTrue(map.getWSIMap().getAvailableRasterLayers().isEmpty());
		assertNull(map.getWSIMap().getActiveRasterLayer());
		assertEquals(main.getString(R.string.wsi_current_layer_default_text), text(R.id.current_layer_text));
		assertEquals(View.GONE, radar.findViewById(R.id.current_layer_legend).getVisibility());
		assertNull(radar.findViewById(R.id.wsiradar_error_container));

		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertFalse(map.getGoogleMap().isMyLocationEnabled());
		radar.findViewById(R.id.button_my_location).performClick();
		asked = shadowOf(main).getLastRequestedPermission();
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(main.getString(R.string.permission_denied_error), ShadowToast.getTextOfLatestToast());

		ToggleButton loop = animateWhileOffline();
		assertFalse(loop.isChecked());
		assertEquals(main.getString(R.string.error_888), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		WsiRadarSettingsActivity settings = openSettings();
		assertEquals(0, settings.getIntent().getStringArrayExtra(WsiRadarSettingsActivity.INTENT_AVAILABLE_LAYER_NAMES).length);
		assertEquals(texts(settings, R.id.textLeft).toString(), -1, texts(settings, R.id.textLeft).indexOf(main.getString(R.string.wsi_traffic_incidents)));
		boolean legend = SettingsManager.getInstance().isWsiRadarLegendEnabled(false);
		click(settings, R.string.wsi_map_show_legend);
		assertEquals(!legend, SettingsManager.getInstance().isWsiRadarLegendEnabled(false));
		((SeekBar) settings.findViewById(R.id.seekbar)).setProgress(75);
		settings.findViewById(R.id.button_close).performClick();
		returnResult(settings);
		assertEquals(25, map.getWSIMap().getActiveRasterLayerTransparency());
		assertEquals(25, SettingsManager.getInstance().getWsiRadarTransparency(false));
	}

	@Test
	public void trafficMapSettingsSwitchIncidentsAndUnits() throws Exception {
		open(64);
		assertTrue(map.getWSIMap().getAvailableGeoOverlays().isEmpty());
		assertEquals(MeasurementUnitsSystem.ENGLISH, map.getWSIMap().getMeasurementUnitsSystem());

		WsiRadarSettingsActivity settings = openSettings();
		assertTrue(texts(settings, R.id.textLeft).contains(main.getString(R.string.wsi_traffic_inrix_copyright)));
		boolean incidents = SettingsManager.getInstance().isWsiTrafficIncidentsEnabled();
		click(settings, R.string.wsi_traffic_incidents);
		assertEquals(!incidents, SettingsManager.getInstance().isWsiTrafficIncidentsEnabled());
		click(settings, R.string.settings_weather_units);
		assertEquals(1, SettingsManager.getInstance().getWsiTrafficUnitsMode());
		settings.findViewById(R.id.button_close).performClick();
		returnResult(settings);
		controller.pause().resume();
		assertEquals(MeasurementUnitsSystem.METRIC, map.getWSIMap().getMeasurementUnitsSystem());
	}

	@Test
	public void trafficLinkWithoutMemberShowsTheStaticLinkPage() throws Exception {
		main = Robolectric.buildActivity(NavigationActivity.class, NavigationActivity.createIntent(1, 65, RuntimeEnvironment.getApplication())).setup().get();
		AppTests.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.news_placeholder) instanceof StaticLinkFragment, 10000);
	}

	@Test
	public void mapErrorShowsAgainAfterBeingClosedWithBack() throws Exception {
		open(63);
		ToggleButton loop = animateWhileOffline();
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		first.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// the map error is shown at most once every 10 s of wall-clock time
		Thread.sleep(10000);
		loop.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, ShadowDialog.getLatestDialog());
	}

	@Test
	public void radarLinkWithKeyMissingItsValueShowsTheStaticLinkPage() throws Exception {
		main = Robolectric.buildActivity(NavigationActivity.class, NavigationActivity.createIntent(1, 66, RuntimeEnvironment.getApplication())).setup().get();
		AppTests.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.news_placeholder) instanceof StaticLinkFragment, 10000);
	}

	private void open(int block) throws Exception {
		controller = Robolectric.buildActivity(NavigationActivity.class,
				NavigationActivity.createIntent(60, block, RuntimeEnvironment.getApplication())).setup();
		main = controller.get();
		AppTests.idleUntil(() -> (map = (WSIMapView) main.findViewById(R.id.map_view)) != null && map.isReady()
				&& main.findViewById(R.id.current_layer_text) != null && text(R.id.current_layer_text).length() > 0, 20000);
		radar = main.getSupportFragmentManager().findFragmentById(R.id.news_placeholder).getView();
	}

	private ToggleButton animateWhileOffline() {
		NetworkInfo wifi = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		ToggleButton loop = (ToggleButton) radar.findViewById(R.id.button_animate);
		loop.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return loop;
	}

	private WsiRadarSettingsActivity openSettings() {
		radar.findViewById(R.id.button_settings).performClick();
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(WsiRadarSettingsActivity.class, intent).setup().get();
	}

	private void returnResult(WsiRadarSettingsActivity settings) {
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
	}

	private static void click(Activity settings, int label) {
		for (View row : rows(settings.findViewById(R.id.settingsContainer))) {
			TextView left = (TextView) row.findViewById(R.id.textLeft);
			if (left != null && settings.getString(label).equals(left.getText().toString())) {
				View button = row.findViewById(R.id.buttonOnOff);
				(button != null ? button : row).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + settings.getString(label));
	}

	private static List<String> texts(Activity settings, int id) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(settings.findViewById(R.id.settingsContainer))) {
			View view = row.findViewById(id);
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	private static List<View> rows(View container) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
			rows.add(((ViewGroup) container).getChildAt(i));
		}
		return rows;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
