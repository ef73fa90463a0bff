package com.garrotor.droid.lockerroom.v2.wdt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.CachedWDTWeatherBlock;
import com.garrotor.droid.lockerroom.managers.CachedWeatherBlock;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTAddLocationFragment;
import com.garrotor.droid.lockerroom.v2.wdt.fragments.WDTLocationManagerFragment;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;
import com.garrotor.droid.lockerroom.v2.weather.WeatherTests;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.weather.GeocoderStandIn;
import standin.weather.WdtServer;

@RunWith(HttpClientTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class WDTLocationsTest {

	private WDTForecastLocationActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		WdtServer.start();
	}

	@Test
	public void locationsAddedReorderedDeletedAndSelected() throws Exception {
		WeatherTests.loadHierarchy("hierarchy.xml");
		open();

		add("Seattle");
		add("80202");
		add("Hobo");
		assertEquals(Arrays.asList("Hoboken", "Denver", "Seattle"), names());
		assertEquals("Hoboken", SettingsManager.getInstance().getWDTSelectedLocation().getLocationName());

		WDTLocationManagerFragment.WdtLocationsAdapter adapter = adapter();
		int seattle = position("Seattle");
		adapter.onItemMove(seattle, position("Denver"));
		adapter.onItemDrop(seattle, position("Seattle"));
		assertEquals(Arrays.asList("Hoboken", "Seattle", "Denver"), names());

		holder(position("Denver")).itemView.findViewById(R.id.backPartDelete).performClick();
		AppTests.idleUntil(() -> names().equals(Arrays.asList("Hoboken", "Seattle")), 5000);

		holder(position("Seattle")).itemView.findViewById(R.id.frontPart).performClick();
		AppTests.idleUntil(() -> "Seattle".equals(VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData().getLocation().getCity()), 20000);
		assertEquals(Arrays.asList("Seattle", "Hoboken"), names());
		assertEquals("Seattle", SettingsManager.getInstance().getWDTSelectedLocation().getLocationName());

		int hoboken = position("Hoboken");
		adapter.onItemMove(hoboken, 0);
		adapter.onItemDrop(hoboken, 0);
		AppTests.idleUntil(() -> "Hoboken".equals(VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData().getLocation().getCity()), 20000);
		assertEquals("Hoboken", SettingsManager.getInstance().getWDTSelectedLocation().getLocationName());

		activity.findViewById(R.id.button_back).performClick();
		assertEquals(1330, shadowOf(activity).getResultCode());
	}

	@Test
	public void firstStartWithLocationOffListsTheLocalCityOnce() throws Exception {
		WeatherTests.loadHierarchy("hierarchy.xml");
		forecastBlockAt(39.74, -104.99);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		open();
		final ThreadPoolExecutor lookups = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		AppTests.idleUntil(() -> lookups.getActiveCount() == 0 && !names().isEmpty(), 10000);
		assertEquals(Collections.singletonList("Denver"), names());
	}

	@Test
	public void localCityIsListedBelowTheSavedSelection() throws Exception {
		WeatherTests.loadHierarchy("hierarchy.xml");
		forecastBlockAt(39.74, -104.99);
		WDTForecastCity seattle = new WDTForecastCity();
		seattle.setCityName("Seattle");
		seattle.setStateAbbr("WA");
		seattle.setLatLng(47.6062, -122.3321);
		SettingsManager.getInstance().setWDTSelectedLocation(new WDTLocation(seattle, WDTLocationManagerFragment.ViewType.LOCATION));
		open();
		AppTests.idleUntil(() -> names().contains("Denver"), 10000);
		assertEquals(Arrays.asList("Seattle", "Denver"), names());
		assertEquals("Seattle", SettingsManager.getInstance().getWDTSelectedLocation().getLocationName());
	}

	@Test
	public void leavingWhileANewLocationLoads() throws Exception {
		WeatherTests.loadHierarchy("hierarchy.xml");
		ActivityController<WDTForecastLocationActivity> controller = open();
		pick("Seattle");
		activity.getSupportFragmentManager().executePendingTransactions();
		controller.pause().stop().destroy();
		AppTests.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
	}

	private ActivityController<WDTForecastLocationActivity> open() {
		ActivityController<WDTForecastLocationActivity> controller = Robolectric.buildActivity(WDTForecastLocationActivity.class,
				WDTForecastLocationActivity.createIntent(RuntimeEnvironment.getApplication(), WDTForecastLocationActivity.StartType.FROM_FORECAST, null)).setup();
		activity = controller.get();
		return controller;
	}

	/** Gives the WDT forecast block these coordinates, as a block link with latitude and longitude does. */
	private static void forecastBlockAt(double lat, double lon) throws Exception {
		CachedWDTWeatherBlock block = VerveApplication.getInstance().getCAPI().getWDTForecastBlock();
		block.getDisplayBlock().setXmlUrl("http://wlappurl/wdtweather?latitude=" + lat + "&longitude=" + lon);
		Method parse = CachedWeatherBlock.class.getDeclaredMethod("onParse");
		parse.setAccessible(true);
		parse.invoke(block);
	}

	private void add(String query) throws Exception {
		final int count = names().size();
		pick(query);
		AppTests.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.contentView) instanceof WDTLocationManagerFragment
				&& names().size() > count, 20000);
	}

	private void pick(String query) throws Exception {
		holder(adapter().getItemCount() - 1).itemView.findViewById(R.id.frontPart).performClick();
		AppTests.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.contentView) instanceof WDTAddLocationFragment, 5000);
		((WDTSearchView) activity.findViewById(R.id.searchViewLocations)).setText(query);
		final ListView suggestions = (ListView) activity.findViewById(R.id.listViewAutoCompleteLocationsList);
		AppTests.idleUntil(() -> suggestions.getAdapter().getCount() > 0, 10000);
		suggestions.performItemClick(null, 0, 0);
	}

	private WDTLocationManagerFragment.WdtLocationsAdapter adapter() {
		return (WDTLocationManagerFragment.WdtLocationsAdapter) list().getAdapter();
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recyclerViewLocationsList);
	}

	private RecyclerView.ViewHolder holder(int position) {
		RecyclerView list = list();
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position);
	}

	private int position(String name) {
		for (int i = 0; i < adapter().getItemCount(); i++) {
			if (adapter().getItemViewType(i) == WDTLocationManagerFragment.ViewType.LOCATION && name(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private String name(int position) {
		String name = ((TextView) holder(position).itemView.findViewById(R.id.textViewLocationName)).getText().toString();
		return name.substring(0, name.indexOf(','));
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		if (list() != null) {
			for (int i = 0; i < adapter().getItemCount(); i++) {
				if (adapter().getItemViewType(i) == WDTLocationManagerFragment.ViewType.LOCATION) {
					names.add(name(i));
				}
			}
		}
		return names;
	}
}
