package com.garrotor.droid.lockerroom.v2.accuweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.weather.WeatherActivity;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;
import com.garrotor.droid.lockerroom.v2.weather.WeatherTests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.weather.AccuWeatherServer;

@RunWith(HttpClientTestRunner.class)
public class AccuWeatherTest {

	private FragmentActivity weather;
	private ViewPager pager;

	@BeforeClass
	public static void startServer() throws Exception {
		// the device is in the block postal code's town (Hoboken, UTC-5), whose dates the forecast carries
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		AccuWeatherServer.start();
	}

	@Before
	public void setUp() throws Exception {
		WeatherTests.loadHierarchy("hierarchy-weather.xml");
		weather = Robolectric.buildActivity(WeatherActivity.class, WeatherActivity.createIntent(
				WeatherIconView.WeatherProvider.ACCUWEATHER, null, RuntimeEnvironment.getApplication())).setup().get();
		AppTests.idleUntil(() -> (pager = (ViewPager) weather.findViewById(R.id.forecastPager)) != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0, 20000);
	}

	@Test
	public void forecastPagesAndLinksForTheBlockPostalCode() throws Exception {
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals("Hoboken", texts(R.id.textCityName).get(0));
		assertEquals(Arrays.asList(weather.getString(R.string.accu_weather_right_now), weather.getString(R.string.today).toUpperCase()),
				texts(R.id.textDay));
		assertEquals(texts(R.id.textTemperature).get(0),
				((WeatherIconView) weather.findViewById(R.id.weatherIcon)).getWeatherTemperature().getText().toString());
		assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.imgForecast)).getDrawable());
		assertNotNull(((WeatherIconView) weather.findViewById(R.id.weatherIcon)).getWeatherImage().getDrawable());

		LinearLayout links = (LinearLayout) weather.findViewById(R.id.forecastContainer);
		links.getChildAt(links.getChildCount() - 4).performClick();
		Intent browser = shadowOf(weather).getNextStartedActivity();
		assertEquals("http://www.accuweather.com/m/radar.aspx?p=lockerroom&loc=cityId:1001", browser.getStringExtra("url"));
	}

	@Test
	public void locationSearchWithOneAndSeveralHits() throws Exception {
		LinearLayout links = (LinearLayout) weather.findViewById(R.id.forecastContainer);
		links.getChildAt(links.getChildCount() - 6).performClick();
		Intent request = shadowOf(weather).getNextStartedActivityForResult().intent;

		AccuWeatherLocationActivity location = search(request, "nowhere");
		AppTests.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(location.getString(R.string.no_locations_found), ShadowToast.getTextOfLatestToast());

		location = search(request, "spring");
		final AccuWeatherLocationActivity picker = location;
		AppTests.idleUntil(() -> picker.getSupportFragmentManager().findFragmentByTag("location_dialog") != null, 10000);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		assertEquals("Springfield, Missouri, 65806, US", dialog.getListView().getAdapter().getItem(1));
		shadowOf(dialog).clickOnItem(1);
		assertTrue(location.isFinishing());
		assertEquals(1326, shadowOf(location).getResultCode());
		assertEquals("cityId:1004", SettingsManager.getInstance().getAccuWeatherLocation().getLocationId());

		shadowOf(weather).receiveResult(request, 1326, null);
		AppTests.idleUntil(() -> texts(R.id.textCityName).contains("Springfield"), 20000);

		location = search(request, "Seattle");
		final AccuWeatherLocationActivity single = location;
		AppTests.idleUntil(single::isFinishing, 10000);
		assertEquals("cityId:1006", SettingsManager.getInstance().getAccuWeatherLocation().getLocationId());
	}

	private AccuWeatherLocationActivity search(Intent request, String query) {
		AccuWeatherLocationActivity location = Robolectric.buildActivity(AccuWeatherLocationActivity.class, request).setup().get();
		EditText field = (EditText) location.findViewById(R.id.locationQuery);
		field.setText(query);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return location;
	}

	private List<String> texts(int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			texts.add(((TextView) pager.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}
}
