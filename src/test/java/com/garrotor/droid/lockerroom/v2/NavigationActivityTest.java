package com.garrotor.droid.lockerroom.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.server.AdServer;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.server.ContentApiServer;
import com.garrotor.droid.lockerroom.AppTests;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.ListMediationAdView;
import com.garrotor.droid.lockerroom.ads.VerveAdUtils;
import com.garrotor.droid.lockerroom.common.StaticTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSStyleSheet;
import com.garrotor.droid.lockerroom.v2.flexibleui.LayoutSpecs;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewHolderHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandlerAdapter;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssEditText;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssView;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.ListingAdsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.TextOnlyViewHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HttpClientTestRunner.class)
public class NavigationActivityTest {
	private NavigationActivity main;

	@Before
	public void start() throws Exception {
		main = startMain();
	}

	/** The main screen as the splash starts it, once its listing shows. */
	static NavigationActivity startMain() throws Exception {
		AppTests.startServers();
		NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, AppTests.launch()).setup().get();
		AppTests.idleUntil(() -> rows(main) > 0, 10000);
		return main;
	}

	static int rows(Activity main) {
		layout(main);
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
	}

	static void layout(Activity main) {
		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				sb.append(((TextView) view).getText()).append('|');
			} else if (view instanceof StaticTextView) {
				sb.append(((StaticTextView) view).getText()).append('|');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					sb.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return sb.toString();
	}

	static void frames(Activity main, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			layout(main);
			main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		}
	}

	static void openSection(NavigationActivity main, String name) throws Exception {
		main.findViewById(R.id.hamburger_button_menu).performClick();
		frames(main, () -> main.getSlideMenuHelper().isMenuShown());
		ListView menu = (ListView) main.findViewById(R.id.side_menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (name.equals(((DisplayBlock) menu.getAdapter().getItem(i)).getName())) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			}
		}
		frames(main, () -> name.equals(((TextView) main.findViewById(R.id.textLeft)).getText().toString()));
	}

	static void clickRow(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	@Test
	public void menuOpensSectionListingWithAdAndLoadsMore() throws Exception {
		openSection(main, "Sports Wire");
		AppTests.idleUntil(() -> rows(main) > 0, 10000);
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
		assertEquals(24, rows(main));
		assertTrue(texts(list).startsWith("Wire 1: Thorns notebook|"));
		AppTests.idleUntil(() -> rows(main) > 0 && list.findViewById(R.id.listAdView) != null, 10000);
		assertTrue(((ListMediationAdView) list.findViewById(R.id.listAdView)).isLoaded());

		list.scrollToPosition(rows(main) - 1);
		AppTests.idleUntil(() -> rows(main) > 24, 10000);
		assertEquals(29, rows(main));
		list.scrollToPosition(28);
		layout(main);
		assertTrue(texts(list), texts(list).contains("Wire 25: Thorns notebook|"));
	}

	@Test
	public void interstitialTrackingBeaconReachesTheAdServer() throws Exception {
		AdServer ads = AdServer.start();
		VerveAdUtils.trackAdRequest(ads.baseUrl() + "track?event=inter", VerveApplication.getInstance().getCAPI().findBlockById(42),
				FullscreenAdSize.PHONE, null, "verve");
		AppTests.idleUntil(() -> !ads.beacons.isEmpty(), 10000);
		assertEquals("inter", ads.beacons.get(0).get("event"));
	}

	@Test
	public void pullToRefreshReloadsTheListing() throws Exception {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeToRefresh);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		AppTests.idleUntil(() -> !swipe.isRefreshing(), 10000);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.ptr_up_to_date_as_of_, "")));
		assertTrue(texts(main.findViewById(R.id.recyclerView)).contains("Photos of the week|"));
	}

	@Test
	public void searchFindsCachedStoriesThenOnline() throws Exception {
		RecyclerView list = search("blazers");
		assertEquals(2, rows(main));
		assertTrue(texts(list).startsWith("Blazers rally past Jazz in overtime|"));

		clickRow(list, main.getString(R.string.continue_searching_online_));
		AppTests.idleUntil(() -> rows(main) > 0 && texts(list).contains("Wire 18: Blazers notebook|"), 10000);
		assertEquals("Blazers rally past Jazz in overtime|Jan 1, 2017 10:10 PM|Wire 2: Blazers notebook|Jan 3, 2017 10:00 PM|"
				+ "Wire 10: Blazers notebook|Jan 3, 2017 6:00 PM|Wire 18: Blazers notebook|Jan 3, 2017 2:00 PM|", texts(list));
	}

	@Test
	public void emptySectionSaysSo() throws Exception {
		openSection(main, "Saved stories");
		TextView empty = (TextView) main.findViewById(R.id.listEmpty);
		AppTests.idleUntil(() -> empty.getVisibility() == View.VISIBLE, 10000);
		assertEquals(main.getString(R.string.list_empty), empty.getText().toString());
	}

	@Test
	public void loadMoreFailureDropsTheLoadingRowWithoutError() throws Exception {
		openSection(main, "Sports Wire");
		AppTests.idleUntil(() -> rows(main) == 24, 10000);
		ContentApiServer.stop();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
		list.scrollToPosition(23);
		AppTests.idleUntil(() -> rows(main) == 23, 10000);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no error dialog", dialog == null
				|| !main.getString(R.string.error_title).equals(String.valueOf(shadowOf(dialog).getTitle())));
	}

	@Test
	public void onlineSearchFailureShowsError() throws Exception {
		RecyclerView list = search("blazers");
		assertEquals(2, rows(main));
		ContentApiServer.stop();
		clickRow(list, main.getString(R.string.continue_searching_online_));
		AppTests.idleUntil(() -> main.getString(R.string.error_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10000);
		assertTrue(texts(list).startsWith("Blazers rally past Jazz in overtime|"));
	}

	@Test
	public void onlineSearchKeepsOneAdAmongTheDeviceResults() throws Exception {
		RecyclerView list = search("news");
		assertEquals(7, rows(main));
		list.scrollToPosition(6);
		layout(main);
		clickRow(list, main.getString(R.string.continue_searching_online_));
		AppTests.idleUntil(() -> rows(main) == 6 && !texts(list).contains(main.getString(R.string.continue_searching_online_)), 10000);
		assertFalse(texts(list), texts(list).contains("ListingAdItem_"));
	}

	/** A pattern handler laid out over the given stories, as the listing does it. */
	private PatternViewsHandler<ContentItem> pattern(final String spec, List<ContentItem> items) {
		PatternViewsHandler<ContentItem> handler = new PatternViewsHandler<>();
		handler.setAdapter(new PatternViewsHandlerAdapter() {
			@Override
			public LayoutSpecs getLayoutSpecs(DisplayBlock cfg) {
				return LayoutSpecs.specWithStringSpecification(spec);
			}

			@Override
			public LayoutSpecs getDefaultLayoutSpecs() {
				return getLayoutSpecs(null);
			}
		});
		handler.initPatternHandling(items, VerveApplication.getInstance().getCAPI().findBlockById(42), false, 480, main);
		return handler;
	}

	private static List<ContentItem> stories(int count) {
		List<ContentItem> items = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ContentItem item = new ContentItem();
			item.setTitle("Story " + i);
			items.add(item);
		}
		return items;
	}

	@Test
	public void gridSpanDividesEveryHeaderRow() throws Exception {
		PatternViewsHandler<ContentItem> handler = pattern(
				"1 16:9 title-over-photo always, 3 4:3 photo-only always, 1 120px thumbnail-on-right repeat", stories(6));
		assertEquals(0, handler.getColumnCount() % 3);
	}

	@Test
	public void breakFlowAdStartsItsRowInAPatternOfTwoAndThreeColumns() throws Exception {
		List<ContentItem> items = stories(10);
		PatternViewsHandler<ContentItem> handler = pattern("2 4:3 photo-only repeat, 3 4:3 photo-only repeat", items);
		ListingAdsHandler ads = new ListingAdsHandler(VerveApplication.getInstance().getCAPI().findBlockById(42), () -> { });
		List<ContentItem> shown = ads.handleAdPositions(main, handler, items);
		// the ad comes third, after a row of 2 and a row of 3 stories
		assertTrue(ads.isListAdItem(shown.get(5)));
	}

	@Test
	public void breakFlowAdsAreRecountedWhenTheListShrinks() throws Exception {
		PatternViewsHandler<ContentItem> handler = pattern("1 120px thumbnail-on-right repeat", stories(30));
		ListingAdsHandler ads = new ListingAdsHandler(VerveApplication.getInstance().getCAPI().findBlockById(42), () -> { });
		ads.handleAdPositions(main, handler, stories(30));
		assertEquals(3, ads.getAdditionalItemsCount());
		handler = pattern("1 120px thumbnail-on-right repeat", stories(6));
		ads.handleAdPositions(main, handler, stories(6));
		assertEquals(1, ads.getAdditionalItemsCount());
	}

	@Test
	public void headerRowWithoutThumbnailsIsHiddenWhenOnlyALaterStoryHasOne() throws Exception {
		List<ContentItem> items = stories(4);
		MediaItem photo = new MediaItem();
		photo.setMediaType("image/jpeg");
		photo.setThumbUrl("http://media.example/photo.jpg");
		items.get(2).setMediaItems(Arrays.asList(photo));
		PatternViewsHandler<ContentItem> handler = pattern(
				"2 4:3 photo-only, 1 16:9 title-over-photo, 1 120px thumbnail-on-right repeat", items);
		// the first header row covers stories 0 and 1, neither with a thumbnail
		assertEquals("title-over-photo", handler.getRowSpecs(0).cellType);
	}

	@Test
	public void unknownCellTypeShowsATextOnlyCell() throws Exception {
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
		int type = PatternViewHolderHelper.ViewType.viewType("thumbnail-on-top");
		assertTrue(PatternViewHolderHelper.getViewHolder(list, null, type) instanceof TextOnlyViewHolder);
	}

	@Test
	public void cssViewWithAShapeBackgroundStoresItsDefaults() throws Exception {
		CssView view = new CssView(main);
		view.setBackground(new GradientDrawable());
		view.storeDefaults();
		view.applyDefaults();
	}

	@Test
	public void cssFontStyleKeepsTheCssFontFamily() throws Exception {
		CssTextView view = new CssTextView(main);
		view.applyCSSRules(CSSRules.parse("android-font-family: serif; android-font-style: bold;"));
		assertNotSame(Typeface.defaultFromStyle(Typeface.BOLD), view.getTypeface());
	}

	@Test
	public void cssDisplayNoneHidesAnEditText() throws Exception {
		CssEditText view = new CssEditText(main);
		view.applyCSSRules(CSSRules.parse("display: none;"));
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void mergingStyleSheetsLeavesTheCurrentSheetAsItWas() throws Exception {
		CSSStyleSheet defaults = new CSSStyleSheet(main, "view.cell label { color: #212121; }");
		String before = defaults.toString();
		CSSStyleSheet merged = defaults.styleSheetByMergingStyleSheet(new CSSStyleSheet(main, "view.cell label { color: #FFFFFF; }"));
		assertEquals(before, defaults.toString());
		assertTrue(merged.toString(), merged.toString().contains("color: -1;"));
	}

	/** Searches the device's stories from the header and returns the results list. */
	private RecyclerView search(String query) throws Exception {
		main.findViewById(R.id.button_search).performClick();
		((EditText) main.findViewById(R.id.search_text)).setText(query);
		main.findViewById(R.id.button_go).performClick();
		AppTests.idleUntil(() -> ((TextView) main.findViewById(R.id.textLeft)).getText().toString().equals(main.getString(R.string.search_results)), 10000);
		return (RecyclerView) main.findViewById(R.id.recyclerView);
	}
}
