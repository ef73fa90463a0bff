package com.garrotor.droid.lockerroom.v2.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.CornerBadgeView;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTForecastFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cornerBadgeDrawsTextOnOneLineOnceShrunkToFit() throws Exception {
		CornerBadgeView badge = new CornerBadgeView(RuntimeEnvironment.getApplication());
		badge.setText("I WEATHERALERT");
		badge.layout(0, 0, 300, 300);
		final List<String> lines = new ArrayList<>();
		badge.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				lines.add(text.substring(start, end));
			}
		});
		// too wide for one line at the configured size, it fits after shrinking
		assertEquals(Arrays.asList("I WEATHERALERT"), lines);
	}
}
