package com.garrotor.droid.lockerroom.v2.wdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.wdt.activities.WDTRadarSettingsActivity;
import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTForecastFragment;
import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTRadarFragment;
import com.garrotor.droid.lockerroom.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.lockerroom.v2.weather.WeatherTests;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.map.WeatherLayersServer;
import standin.weather.WdtServer;

@RunWith(HttpClientTestRunner.class)
public class WDTForecastTest {

	private ActivityController<NavigationActivity> controller;
	private NavigationActivity main;
	private WDTForecastFragment forecast;

	@BeforeClass
	public static void startServers() throws Exception {
		WdtServer.start();
		WeatherLayersServer.start();
	}

	@Before
	public void open() throws Exception {
		Location denver = new Location("gps");
		denver.setLatitude(39.74);
		denver.setLongitude(-104.99);
		SettingsManager.getInstance().setLastLocation(denver);
		WeatherTests.loadHierarchy("hierarchy.xml");
		controller = Robolectric.buildActivity(NavigationActivity.class,
				NavigationActivity.createIntent(1, 46, RuntimeEnvironment.getApplication())).setup();
		main = controller.get();
		AppTests.idleUntil(() -> (forecast = (WDTForecastFragment) main.getSupportFragmentManager().findFragmentById(R.id.news_placeholder)) != null
				&& "Denver, CO".equals(text(forecast.getView(), R.id.wdt_forecast_tvLocation)), 20000);
	}

	@Test
	public void dailyHourlyAndRadarTabsWithOverlaysAndSettings() throws Exception {
		tab(R.id.radioButtonDaily);
		assertEquals(5, list().getAdapter().getItemCount());
		tab(R.id.radioButtonHourly);
		assertEquals(24 + 4, list().getAdapter().getItemCount());

		int tiles = WeatherLayersServer.getTileRequests();
		tab(R.id.radioButtonRadar);
		final View radar = content().getView();
		assertTrue(content() instanceof WDTRadarFragment);
		WeatherTests.advanceUntil(() -> WeatherLayersServer.getTileRequests() > tiles && text(radar, R.id.textViewTimer).length() > 0, 20000);
		final GoogleMap[] maps = new GoogleMap[1];
		((MapView) radar.findViewById(R.id.mapView)).getMapAsync(googleMap -> maps[0] = googleMap);
		AppTests.idleUntil(() -> maps[0] != null, 5000);
		GoogleMap map = maps[0];
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		assertEquals(View.VISIBLE, radar.findViewById(R.id.imageViewBaseLegend).getVisibility());

		AppTests.idleUntil(() -> shadowOf(main).getLastRequestedPermission() != null, 5000);
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		radar.findViewById(R.id.buttonLocation).performClick();
		asked = shadowOf(main).getLastRequestedPermission();
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(main.getString(R.string.permission_denied_error), ShadowToast.getTextOfLatestToast());

		radar.findViewById(R.id.buttonSettings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		WDTRadarSettingsActivity settings = Robolectric.buildActivity(WDTRadarSettingsActivity.class, intent).setup().get();
		click(settings, R.string.wdt_map_type_gps);
		click(settings, R.string.wdt_map_show_legend);
		((SeekBar) settings.findViewById(R.id.seekbar)).setProgress(30);
		settings.findViewById(R.id.button_close).performClick();
		assertTrue(settings.isFinishing());
		controller.pause().resume();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertEquals(View.GONE, radar.findViewById(R.id.imageViewBaseLegend).getVisibility());
	}

	@Test
	public void weatherAlertsOverlayShowsItsTiles() throws Exception {
		tab(R.id.radioButtonRadar);
		content().getView().findViewById(R.id.buttonSettings).performClick();
		WDTRadarSettingsActivity settings = Robolectric.buildActivity(WDTRadarSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		click(settings, R.string.nwsalerts);
		settings.findViewById(R.id.button_close).performClick();
		tab(R.id.radioButtonDaily);
		tab(R.id.radioButtonRadar);
		WeatherTests.advanceUntil(() -> Arrays.stream(main.getCacheDir().list()).anyMatch(tile -> tile.contains(",nwsalerts-")), 20000);
	}

	@Test
	public void tappingTheSelectedBaseLayerKeepsIt() throws Exception {
		WDTRadarSettingsActivity settings = Robolectric.buildActivity(WDTRadarSettingsActivity.class,
				WDTRadarSettingsActivity.createIntent(main)).setup().get();
		click(settings, R.string.wdt_weather_radar);
		assertEquals("lowaltradarcontours", SettingsManager.getInstance().getWDTMapBaseLayer());
	}

	@Test
	public void forecastFollowsUnitsChangedInSettings() throws Exception {
		int temp = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData().getWdtCurrentForecast().getTemp();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settingsContainer).findViewWithTag(SettingsActivity.SettingsType.SETTINGS_WDT_WEATHER_UNITS).performClick();
		controller.pause().resume();
		assertEquals(WDTUnitConvertBuilder.toDegrees(main, temp, 1), text(forecast.getView(), R.id.wdt_forecast_tvTemperature));
	}

	private void tab(int button) throws Exception {
		forecast.getView().findViewById(button).performClick();
		AppTests.idleUntil(() -> content() != null && content().getView() != null, 5000);
	}

	private Fragment content() {
		return forecast.getChildFragmentManager().findFragmentById(R.id.layoutWDTContent);
	}

	private RecyclerView list() {
		return (RecyclerView) content().getView().findViewById(R.id.recyclerView);
	}

	private static void click(WDTRadarSettingsActivity settings, int label) {
		ViewGroup container = (ViewGroup) settings.findViewById(R.id.settingsContainer);
		for (int i = 0; i < container.getChildCount(); i++) {
			View row = container.getChildAt(i);
			if (settings.getString(label).equals(text(row, R.id.textLeft))) {
				View button = row.findViewById(R.id.buttonOnOff);
				(button != null ? button : row).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + settings.getString(label));
	}

	private static String text(View root, int id) {
		View view = root == null ? null : root.findViewById(id);
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}
}
