package com.garrotor.droid.lockerroom.v2.wsiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.weather.WeatherActivity;
import com.garrotor.droid.lockerroom.v2.weather.WeatherIconView;
import com.garrotor.droid.lockerroom.v2.weather.WeatherTests;

import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.weather.WsiServer;

@RunWith(HttpClientTestRunner.class)
public class WsiForecastTest {

	@Test
	public void forecastInBothUnitsAndItsLocationScreen() throws Exception {
		WsiServer.start();
		WeatherTests.loadHierarchy("hierarchy-weather.xml");
		ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class,
				WeatherActivity.createIntent(WeatherIconView.WeatherProvider.WSI, null, RuntimeEnvironment.getApplication())).setup();
		final FragmentActivity weather = controller.get();
		AppTests.idleUntil(() -> "Springfield, IL".equals(text(weather, R.id.wsi_forecast_tvLocation)), 20000);
		assertEquals("30°F", text(weather, R.id.wsi_forecast_tvTemperature));
		assertEquals("22°F", text(weather, R.id.wsi_forecast_tvFeelsLike));
		assertNotNull(((ImageView) weather.findViewById(R.id.wsi_forecast_ivNow)).getDrawable());

		SettingsManager.getInstance().setWsiWeatherUnitsMode(1);
		controller.pause().resume();
		assertEquals("-1°C", text(weather, R.id.wsi_forecast_tvTemperature));
		assertEquals("-6°C", text(weather, R.id.wsi_forecast_tvFeelsLike));

		weather.findViewById(R.id.wsi_forecast_topRight).performClick();
		Intent request = shadowOf(weather).getNextStartedActivityForResult().intent;
		assertEquals(WsiForecastLocationActivity.class.getName(), request.getComponent().getClassName());

		search(request, "atlantis");
		AppTests.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(weather.getString(R.string.no_locations_found), ShadowToast.getTextOfLatestToast());

		final WsiForecastLocationActivity picker = search(request, "spring");
		AppTests.idleUntil(() -> picker.getSupportFragmentManager().findFragmentByTag("location_dialog") != null, 10000);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(1328, shadowOf(picker).getResultCode());
		assertEquals("1004", SettingsManager.getInstance().getWsiWeatherLastCity().getCityId());

		final WsiForecastLocationActivity single = search(request, "80202");
		AppTests.idleUntil(single::isFinishing, 10000);
		shadowOf(weather).receiveResult(request, 1328, null);
		AppTests.idleUntil(() -> "Denver, CO".equals(text(weather, R.id.wsi_forecast_tvLocation)), 20000);
	}

	@Test
	public void rotatedLocationDialogKeepsItsCitiesAndClearsTheirCache() throws Exception {
		WsiServer server = null;
		try {
			server = WsiServer.start();
		} catch (BindException upFromAnEarlierCase) {
		}
		WeatherTests.loadHierarchy("hierarchy-weather.xml");
		ActivityController<WsiForecastLocationActivity> controller = Robolectric.buildActivity(WsiForecastLocationActivity.class,
				WsiForecastLocationActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
		EditText field = (EditText) controller.get().findViewById(R.id.locationQuery);
		field.setText("spring");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppTests.idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("location_dialog") != null, 10000);
		controller.recreate();
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
		assertNull(VerveApplication.getInstance().getCAPI().getCachedWSIForecastCitiesOnOrientation());
		if (server != null) {
			server.stop();
		}
	}

	private static WsiForecastLocationActivity search(Intent request, String query) {
		WsiForecastLocationActivity location = Robolectric.buildActivity(WsiForecastLocationActivity.class, request).setup().get();
		EditText field = (EditText) location.findViewById(R.id.locationQuery);
		field.setText(query);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return location;
	}

	private static String text(FragmentActivity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		return view == null ? null : view.getText().toString();
	}
}
