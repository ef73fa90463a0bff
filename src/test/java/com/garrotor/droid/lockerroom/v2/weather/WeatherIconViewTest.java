package com.garrotor.droid.lockerroom.v2.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTForecastFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.weather.WdtServer;

@RunWith(HttpClientTestRunner.class)
public class WeatherIconViewTest {

	@Test
	public void headerIconShowsCachedTemperatureAndOpensWeather() throws Exception {
		WdtServer.start();
		WeatherTests.loadHierarchy("hierarchy.xml");
		final Activity main = Robolectric.buildActivity(NavigationActivity.class,
				NavigationActivity.createIntent(1, 42, RuntimeEnvironment.getApplication())).setup().get();
		final WeatherIconView icon = (WeatherIconView) main.findViewById(R.id.weatherIcon);
		assertEquals(WeatherIconView.WeatherProvider.WDT, icon.getWeatherProvider());
		AppTests.idleUntil(() -> icon.getVisibility() == View.VISIBLE, 20000);
		int temp = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData().getWdtCurrentForecast().getTemp();
		assertEquals(temp + "°", icon.getWeatherTemperature().getText().toString());

		icon.performClick();
		AppTests.idleUntil(() -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.news_placeholder)
				instanceof WDTForecastFragment, 5000);
	}
}
