package com.garrotor.capi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.garrotor.capi.server.ContentApiServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The content API jobs through VerveImpl, built as managers/ContentApiManager builds it, against the stand-in
 * server (stubs/servers, data in stubs/data/capi).
 */
@RunWith(HttpClientTestRunner.class)
@Config(application = Application.class)
public class VerveImplTest {
	private static final Locale ENGLISH = new Locale("en_US", "English", 1, "");

	private Context context;
	private String base;
	private VerveImpl verve;
	private DisplayBlock root;
	private String apiId;

	@Before
	public void setUp() throws Exception {
		base = ContentApiServer.start();
		context = RuntimeEnvironment.getApplication();
		verve = new VerveImpl(context, string("app_reg_key"), string("app_reg_version"));
	}

	@After
	public void tearDown() {
		verve.close();
	}

	private String string(String name) {
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What a listener received: a value or an error. */
	static class Result<T> {
		T value;
		Object error;
		boolean done;

		void set(T v) {
			value = v;
			done = true;
		}

		void fail(Object e) {
			error = e;
			done = true;
		}

		T get() throws Exception {
			await(() -> done);
			assertNull(String.valueOf(error), error);
			return value;
		}

		Object error() throws Exception {
			await(() -> done);
			assertNotNull(error);
			return error;
		}
	}

	static class Registration implements RegistrationListener {
		final Result<RegistrationInfo> result = new Result<RegistrationInfo>();
		RegistrationInfo info;
		List<Locale> locales;

		public void setupRegistrationInfo(RegistrationInfo registration) {
			info = registration;
		}

		public void onRegistrationLocaleNeeded(List<Locale> l) {
			locales = l;
			result.set(null);
		}

		public void onRegistrationFinished() {
			result.set(info);
		}

		public void onRegistrationFailed(VerveError e) {
			result.fail(e);
		}
	}

	private RegistrationInfo register(VerveImpl api, Locale locale) throws Exception {
		Registration r = new Registration();
		api.registerWithVerve(locale, r);
		return r.result.get();
	}

	private void register() throws Exception {
		apiId = register(verve, ENGLISH).getApiId();
		root = hierarchy();
	}

	private DisplayBlock hierarchy() throws Exception {
		final Result<DisplayBlock> r = new Result<DisplayBlock>();
		verve.getContetHierarchy(new HierarchyListener() {
			public void onHierarchyRecieved(DisplayBlock b) {
				r.set(b);
			}

			public void onHierarchyFailed(VerveError e) {
				r.fail(e);
			}
		});
		return r.get();
	}

	private DisplayBlock block(int id) {
		for (DisplayBlock b : root.getDisplayBlocks()) {
			if (b.getId() == id) {
				return b;
			}
		}
		throw new AssertionError("no block " + id);
	}

	private static DisplayBlock savedBlock(int id) {
		DisplayBlock b = new DisplayBlock();
		b.setId(id);
		return b;
	}

	private Result<ContentResponse> request(ContentRequest request, long ttl) {
		final Result<ContentResponse> r = new Result<ContentResponse>();
		verve.getContent(request, ttl, new ContentListener() {
			public void onContentRecieved(ContentResponse response) {
				r.set(response);
			}

			public void onContentFailed(VerveError error) {
				r.fail(error);
			}
		});
		return r;
	}

	private List<ContentItem> content(DisplayBlock block, int count, int page, long ttl) throws Exception {
		return request(new ContentRequest(block, count, page), ttl).get().getItems();
	}

	private static List<String> guids(List<ContentItem> items) {
		List<String> guids = new ArrayList<String>();
		for (ContentItem i : items) {
			guids.add(i.getGuid());
		}
		return guids;
	}

	private List<ContentItem> search(SearchRequest request) throws Exception {
		final Result<SearchResponse> r = new Result<SearchResponse>();
		verve.search(request, new SearchListener() {
			public void onSearchFinished(SearchResponse response) {
				r.set(response);
			}

			public void onSearchFailed(VerveError error) {
				r.fail(error);
			}
		});
		return r.get().getItems();
	}

	private List<ContentItem> lookup(ContentLookupRequest request) throws Exception {
		final Result<ContentLookupResponse> r = new Result<ContentLookupResponse>();
		verve.contentLookup(request, new ContentLookupListener() {
			public void onContentLookupFinished(ContentLookupResponse response) {
				r.set(response);
			}

			public void onContentLookupFailed(VerveError error) {
				r.fail(error);
			}
		});
		return r.get().getItems();
	}

	private Result<List<MediaItem>> savedMedia(boolean photos) {
		final Result<List<MediaItem>> r = new Result<List<MediaItem>>();
		verve.getMedia(new MediaListener() {
			public void onMediaRecieved(List<MediaItem> items) {
				r.set(items);
			}

			public void onMediaFailed(VerveError error) {
				r.fail(error);
			}

			public void onFullImagePathRecieved(String path) {
				r.fail("unexpected path " + path);
			}

			public void onFullImagePathFailed(Exception e) {
				r.fail(e);
			}
		}, photos);
		return r;
	}

	private boolean isMediaSaved(String url) throws Exception {
		final Result<Boolean> r = new Result<Boolean>();
		verve.isMediaSaved(new IsMediaSavedListener() {
			public void isMediaSaved(boolean saved) {
				r.set(saved);
			}
		}, url);
		return r.get();
	}

	private Result<QueryLocationResponse> place(Double lat, Double lon, String postal) {
		final Result<QueryLocationResponse> r = new Result<QueryLocationResponse>();
		QueryLocationListener listener = new QueryLocationListener() {
			public void onLocationRecieved(QueryLocationResponse response) {
				r.set(response);
			}

			public void onLocationFailed(VerveError error) {
				r.fail(error);
			}
		};
		if (postal == null) {
			verve.queryLocation(listener, lat, lon);
		} else {
			verve.queryLocation(listener, postal);
		}
		return r;
	}

	@Test
	public void registersAfterChoosingALocaleAndLoadsTheSections() throws Exception {
		Registration first = new Registration();
		verve.registerWithVerve(first);
		first.result.get();
		assertEquals("en_US", first.locales.get(0).getKey());
		assertEquals("Español", first.locales.get(1).getName());
		assertFalse(verve.isRegistered());

		RegistrationInfo info = register(verve, first.locales.get(0));
		assertTrue(verve.isRegistered());
		assertEquals(base, info.getBaseUrl());
		assertEquals("http://ads.sdk.example/banner?b=lockerroom&p=anap", info.getAdBaseUrl());
		assertEquals("en_US", verve.getLocale().getKey());
		assertEquals(info.getApiId(), verve.getApiInfo().getRegistrationId());
		assertEquals("true", verve.getUserPreferences().getValue("splashad_active", null));
		assertEquals(verve.getDeviceId(), verve.getDeviceId());
		assertFalse(verve.isCachedHierarchyObsolete());

		root = hierarchy();
		List<String> sections = new ArrayList<String>();
		for (DisplayBlock b : root.getDisplayBlocks()) {
			sections.add(b.getId() + " " + b.getType());
		}
		assertEquals(Arrays.asList("42 contentModule", "43 contentModule", "44 photoGalleryModule", "45 videoGalleryModule",
				"46 staticLink", "47 staticLink", "48 contentModule", "49 staticLink", "50 liveStreamingModule"), sections);
		assertTrue(block(43).isBreaking());
		assertEquals("http://wlappurl/wdtweather", block(46).getXmlUrl());
		assertEquals(root.getId(), block(42).getParentId());
	}

	@Test
	public void outlinesWrittenWithoutWhitespaceKeepTheirSiblings() throws Exception {
		Hierarchy h = new Hierarchy();
		h.parseFromXml(new ByteArrayInputStream(("<hierarchy type=\"app\" name=\"Locker Room\" id=\"1\">"
				+ "<outline id=\"1\" name=\"Home\"><outline id=\"42\" name=\"Top News\"/>"
				+ "<outline id=\"43\" name=\"Sports\"><outline id=\"44\" name=\"Football\"/></outline>"
				+ "<outline id=\"45\" name=\"Video\"/></outline><outline id=\"2\" name=\"More\"/></hierarchy>")
				.getBytes("UTF-8")));
		assertEquals(2, h.getOutlines().size());
		assertEquals(2, h.getOutlines().get(1).getId());
		List<String> sections = new ArrayList<String>();
		for (DisplayBlock b : h.getOutlines().get(0).getDisplayBlocks()) {
			sections.add(b.getId() + " in " + b.getParentId());
		}
		assertEquals(Arrays.asList("42 in 1", "43 in 1", "45 in 1"), sections);
		assertEquals(44, h.getOutlines().get(0).getDisplayBlocks().get(1).getDisplayBlocks().get(0).getId());
	}

	@Test
	public void listingPagesFollowEachOther() throws Exception {
		register();
		DisplayBlock news = block(42);
		assertEquals(Arrays.asList("a-1", "a-2", "a-3"), guids(content(news, 3, 0, 0)));
		assertEquals(Arrays.asList("a-4", "a-5", "a-6"), guids(content(news, 3, 1, 0)));
		List<ContentItem> last = content(news, 3, 2, 0);
		assertEquals(Arrays.asList("a-7"), guids(last));
		ContentItem item = last.get(0);
		assertEquals("Snow expected in the mountains this weekend", item.getTitle());
		assertEquals(base + "media/a-7.jpg", item.getMediaItems().get(0).getUrl());
		assertEquals(base + "media/a-7-thumb.jpg", item.getMediaItems().get(0).getThumbUrl());
	}

	@Test
	public void blocksServedFromTheCacheStayInTheResult() throws Exception {
		register();
		content(block(43), 5, 0, 60000);
		content(block(44), 5, 0, 60000);
		final Result<ContentResponse> r = new Result<ContentResponse>();
		verve.getContent(new ContentRequest[] { new ContentRequest(block(42), 3, 0), new ContentRequest(block(43), 5, 0),
				new ContentRequest(block(44), 5, 0) }, new ContentListener() {
			public void onContentRecieved(ContentResponse response) {
				r.set(response);
			}

			public void onContentFailed(VerveError error) {
				r.fail(error);
			}
		});
		List<String> all = guids(r.get().getItems());
		Collections.sort(all);
		assertEquals(Arrays.asList("a-1", "a-2", "a-3", "b-1", "b-2", "p-1", "p-2"), all);
	}

	@Test
	public void homepageCarriesTheHighlightedBlocks() throws Exception {
		register();
		final Result<ContentResponse> r = new Result<ContentResponse>();
		verve.getContentWithHighlight(new ContentRequest(block(42), 5, 0), new ContentListener() {
			public void onContentRecieved(ContentResponse response) {
				r.set(response);
			}

			public void onContentFailed(VerveError error) {
				r.fail(error);
			}
		});
		ContentResponse home = r.get();
		assertEquals(Arrays.asList("a-1", "a-2", "a-3", "a-4", "a-5"), guids(home.getItems()));
		List<ContentItem> highlighted = home.getHighlightedItems();
		assertEquals(3, highlighted.size());
		assertEquals("Photos of the week", highlighted.get(0).getTitle());
		assertEquals(base + "media/photos-cover.jpg", highlighted.get(0).getMediaItems().get(0).getUrl());
		assertEquals(1, highlighted.get(0).getHighlightPosition());
		assertEquals("v-1", highlighted.get(1).getGuid());
		assertEquals(2, highlighted.get(1).getHighlightPosition());
		assertTrue(highlighted.get(2).isStaticHighlight());
		assertEquals("Scores", highlighted.get(2).getTitle());
		assertEquals(3, highlighted.get(2).getHighlightPosition());
	}

	@Test
	public void searchesOnlineAndOffline() throws Exception {
		register();
		assertEquals(Arrays.asList("a-5", "v-1"), guids(search(new SearchRequest(root, "Overtime"))));
		assertEquals(Arrays.asList("p-1", "p-2"), guids(search(new SearchRequest(root, "pictures"))));

		content(block(42), 10, 0, 0);
		content(block(44), 10, 0, 0);
		content(block(45), 10, 0, 0);
		SearchRequest offline = new SearchRequest(null, "overtime");
		offline.setSearchOffline(true);
		assertEquals(Arrays.asList("v-1", "a-5"), guids(search(offline)));
		SearchRequest photos = new SearchRequest(null, "pictures");
		photos.setSearchOffline(true);
		assertEquals(Collections.emptyList(), search(photos));
	}

	@Test
	public void looksUpArticlesByExternalIdOrLink() throws Exception {
		register();
		assertEquals(Arrays.asList("a-3"), guids(lookup(new ContentLookupRequest(root, "1003"))));
		assertEquals(Arrays.asList("b-2"), guids(lookup(new ContentLookupRequest(root, base + "stories/b-2.html"))));

		content(block(42), 10, 0, 0);
		ContentLookupRequest offline = new ContentLookupRequest(block(42), "1002");
		offline.setSearchOffline(true);
		assertEquals(Arrays.asList("a-2"), guids(lookup(offline)));
	}

	@Test
	public void savesListsAndUnsavesStoriesVideosAndPhotos() throws Exception {
		register();
		ContentItem story = content(block(42), 10, 0, 0).get(0);
		ContentItem video = content(block(45), 10, 0, 0).get(0);
		ContentItem gallery = content(block(44), 10, 0, 0).get(0);
		verve.save(story, false);
		verve.save(video, true);
		assertEquals(Arrays.asList("a-1"), guids(content(savedBlock(8951), 20, 0, -1)));
		assertEquals(Arrays.asList("v-1"), guids(content(savedBlock(8953), 20, 0, -1)));
		assertTrue(content(block(42), 10, 0, 60000).get(0).isSaved());
		verve.unsave(story, false);
		verve.unsave(video, true);
		assertEquals(Collections.emptyList(), content(savedBlock(8951), 20, 0, -1));
		assertEquals(Collections.emptyList(), content(savedBlock(8953), 20, 0, -1));

		MediaItem photo = gallery.getMediaItems().get(0);
		assertEquals(2, photo.getGroupItems().size());
		verve.saveMedia(photo, 80, 60, 640, 480);
		List<MediaItem> photos = savedMedia(true).get();
		assertEquals(1, photos.size());
		assertEquals(photo.getUrl(), photos.get(0).getUrl());
		assertEquals(80, photos.get(0).getThumbImage().getWidth());
		assertEquals(Collections.emptyList(), savedMedia(false).get());
		assertTrue(isMediaSaved(photo.getUrl()));

		final Result<String> path = new Result<String>();
		verve.getFullImagePath(new MediaListener() {
			public void onMediaRecieved(List<MediaItem> items) {
				path.fail("unexpected media");
			}

			public void onMediaFailed(VerveError error) {
				path.fail(error);
			}

			public void onFullImagePathRecieved(String p) {
				path.set(p);
			}

			public void onFullImagePathFailed(Exception e) {
				path.fail(e);
			}
		}, photo.getUrl(), 640, 480);
		assertTrue(new File(path.get()).isFile());
		assertEquals(640, BitmapFactory.decodeFile(path.get()).getWidth());

		verve.unsaveMedia(photo);
		assertEquals(Collections.emptyList(), savedMedia(true).get());
		assertFalse(isMediaSaved(photo.getUrl()));
		assertFalse(new File(path.get()).exists());
	}

	@Test
	public void liveStreamingItemComesWithTheHierarchy() throws Exception {
		register();
		HierachyTask.setLastUpdate(context.getSharedPreferences("verveapi", 0), ENGLISH, 0);
		hierarchy();
		final Result<LiveStreamingItem> r = new Result<LiveStreamingItem>();
		verve.getLiveStreamingItem(new LiveStreamingItemListener() {
			public void onLiveStreamingItemRecieved(LiveStreamingItem item) {
				r.set(item);
			}

			public void onLiveStreamingItemFailed(Exception e) {
				r.fail(e);
			}
		}, verve.getLocale());
		LiveStreamingItem live = r.get();
		assertEquals("m3u8", live.getDeliveryMethod());
		assertEquals(base + "media/live.m3u8", live.getDeliveryValue());
		assertEquals(7, live.getDayParts().size());
		assertEquals("Saturday", live.getDayParts().get(6).getDay());
		assertEquals(24, live.getDayParts().get(6).getToHours());
	}

	@Test
	public void liveStreamWindowIsReadInTheDayPartsTimeZone() {
		TimeZone device = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-07:00"));
		try {
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			LiveStreamingDayPart part = new LiveStreamingDayPart();
			part.setDay(new SimpleDateFormat("EEEE", java.util.Locale.US).format(now.getTime()));
			part.setFromTimeStr(hour + ":00:00GMT-07:00");
			part.setToTimeStr((hour + 2) + ":00:00GMT-07:00");
			assertTrue(part.isLiveStreamAvailable());
		} finally {
			TimeZone.setDefault(device);
		}
	}

	@Test
	public void pageViewsArriveAtTheServer() throws Exception {
		register();
		DisplayBlock news = block(42);
		ContentItem story = content(news, 3, 0, 0).get(0);
		verve.reportContentListing(news);
		verve.reportContentView(news, story);
		verve.reportCustomView(null, null, PartnerModules.SEARCH);
		verve.flushPageviews();
		final List<String> mine = new ArrayList<String>();
		await(() -> {
			for (String batch : ContentApiServer.pageViewBatches()) {
				if (batch.contains("client_id=\"" + apiId + "\"")) {
					mine.add(batch);
				}
			}
			return !mine.isEmpty();
		});
		String batch = mine.get(0);
		assertTrue(batch, batch.contains("cbmt_id=\",42,0,"));
		assertTrue(batch, batch.contains("cbmt_id=\"a-1,42,0,"));
		assertTrue(batch, batch.contains(",0," + PartnerModules.SEARCH + ","));
		await(() -> context.getSharedPreferences("verveapi", 0).getInt("batch_id", 1) == 2);
	}

	@Test
	public void apiStatusBitsReachTheStatusListener() throws Exception {
		register();
		final List<String> calls = new ArrayList<String>();
		CapiStatusListener listener = new CapiStatusListener() {
			public void updateAvailable() {
				calls.add("update");
			}

			public void hiearachyUpdated() {
				calls.add("hierarchy");
			}

			public void reregistrationRequired() {
				calls.add("reregister");
			}
		};
		verve.setCapiStatusListener(listener);
		SharedPreferences prefs = context.getSharedPreferences("verveapi", 0);
		DisplayBlock news = block(42);

		ContentApiServer.notifyClients(0x2);
		content(news, 3, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("hierarchy"), calls);
		assertTrue(verve.isCachedHierarchyObsolete());

		ContentApiServer.notifyClients(0x10);
		content(news, 3, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean(RegistrationTask.NEEDS_REGISTRATION, false));
		assertEquals(1, calls.size());

		prefs.edit().remove(RegistrationTask.NEEDS_REGISTRATION).commit();
		ContentApiServer.notifyClients(0x1);
		hierarchy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean(RegistrationTask.NEEDS_REGISTRATION, false));
		assertEquals(Arrays.asList("hierarchy", "reregister"), calls);

		calls.clear();
		verve.close();
		verve = new VerveImpl(context, string("app_reg_key"), "0.9");
		verve.setCapiStatusListener(listener);
		register(verve, ENGLISH);
		content(news, 3, 0, 0);
		content(news, 3, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("update"), calls);
	}

	@Test
	public void resetForcesANewRegistration() throws Exception {
		register();
		assertEquals(apiId, register(verve, ENGLISH).getApiId());
		verve.reset();
		assertFalse(verve.isRegistered());
		String newId = register(verve, ENGLISH).getApiId();
		assertNotEquals(apiId, newId);
		assertTrue(verve.isRegistered());
	}

	@Test
	public void userPreferencesAreSentAndTakenBack() throws Exception {
		register();
		UserPreferences prefs = new UserPreferences();
		prefs.setValue("font_size", "large");
		verve.setPrefrences(prefs);
		await(() -> "large".equals(verve.getUserPreferences().getValue("font_size", null)));
		assertEquals("300", verve.getUserPreferences().getValue("breaking_news_autorefresh_secs", null));

		verve.close();
		verve = new VerveImpl(context, string("app_reg_key"), string("app_reg_version"));
		register();
		assertEquals("large", verve.getUserPreferences().getValue("font_size", null));
	}

	@Test
	public void userPreferenceValuesKeepCharactersOutsideAscii() throws Exception {
		register();
		UserPreferences prefs = new UserPreferences();
		prefs.setValue("home_town", "\u0141\u0119czyca");
		verve.setPrefrences(prefs);
		await(() -> verve.getUserPreferences().getValue("home_town", null) != null);
		assertEquals("\u0141\u0119czyca", verve.getUserPreferences().getValue("home_town", null));
	}

	@Test
	public void queriesPlacesByLocationOrPostalCode() throws Exception {
		register();
		QueryLocationResponse near = place(45.52, -122.68, null).get();
		assertEquals("Portland", near.getCity());
		assertEquals("97201", near.getPostal());
		QueryLocationResponse postal = place(null, null, "98101").get();
		assertEquals("Seattle", postal.getCity());
		assertEquals("WA", postal.getStateAbbreviation());
		place(null, null, "00000").error();
	}

	@Test
	public void registrationErrorsAreReported() throws Exception {
		VerveImpl unknown = new VerveImpl(context, "unknown-app", "1.0");
		try {
			Registration r = new Registration();
			unknown.registerWithVerve(ENGLISH, r);
			VerveError error = (VerveError) r.result.error();
			assertEquals(VerveError.Cause.RegistrationError, error.getCause());
			assertTrue(error.toString(), error.toString().contains("unknown-app"));
			assertFalse(unknown.isRegistered());
		} finally {
			unknown.close();
		}
		Registration r = new Registration();
		verve.registerWithVerve(new Locale("fr_FR", "Français", 3, ""), r);
		assertTrue(r.result.error().toString().contains("fr_FR"));
	}

	@Test
	public void aRefusedLocaleDoesNotReplaceTheRegisteredOne() throws Exception {
		register();
		Registration r = new Registration();
		verve.registerWithVerve(new Locale("fr_FR", "Fran\u00e7ais", 3, ""), r);
		r.result.error();
		assertEquals("en_US", verve.getLocale().getKey());
	}

	@Test
	public void contentAskedBeforeRegisteringFailsThroughTheListener() throws Exception {
		assertNotNull(request(new ContentRequest(savedBlock(8951), 20, 0), 0).error());
	}

	@Test
	public void requestSignedWithAnExpiredTokenIsRefusedAndAsksForANewRegistration() throws Exception {
		register();
		verve.reportContentListing(block(42));
		final List<String> calls = new ArrayList<String>();
		verve.setCapiStatusListener(new CapiStatusListener() {
			public void updateAvailable() {
			}

			public void hiearachyUpdated() {
			}

			public void reregistrationRequired() {
				calls.add("reregister");
			}
		});
		ContentApiServer.expireTokens();
		assertEquals(VerveError.Cause.NetworkConnectionError,
				((VerveError) request(new ContentRequest(block(42), 3, 0), 0).error()).getCause());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("reregister"), calls);
		verve.flushPageviews();

		String oldId = apiId;
		register();
		assertNotEquals(oldId, apiId);
		assertEquals(3, content(block(42), 3, 0, 0).size());
		// The page views the refused upload carried are sent again under the new registration.
		await(() -> {
			for (String batch : ContentApiServer.pageViewBatches()) {
				if (batch.contains("client_id=\"" + apiId + "\"") && batch.contains("cbmt_id=\",42,0,")) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void offlineListingFallsBackToTheCache() throws Exception {
		register();
		DisplayBlock news = block(42);
		List<String> online = guids(content(news, 5, 0, 0));
		ContentApiServer.stop();
		try {
			assertEquals(online, guids(content(news, 5, 0, 0)));
			ContentRequest strict = new ContentRequest(news, 5, 0);
			strict.setAllowOffline(false);
			assertEquals(VerveError.Cause.NetworkConnectionError, ((VerveError) request(strict, 0).error()).getCause());
			ContentRequest empty = new ContentRequest(block(43), 5, 0);
			assertEquals(VerveError.Cause.NetworkConnectionError, ((VerveError) request(empty, 0).error()).getCause());
		} finally {
			ContentApiServer.start();
		}
	}
}
