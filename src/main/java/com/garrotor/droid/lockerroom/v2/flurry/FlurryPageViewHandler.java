/*
 * Turns app analytics callbacks (page views, media and video views, shares, saves, taps and ad
 * requests) into named events with string parameter maps, sent through AnalyticsAgent. init must
 * run before any report call, since every report path reads app and api. Each public report method
 * first calls ensureConfiguration, which builds the agent lazily on first use and logs a LAUNCH
 * event once. setHierarchy indexes the display block tree by id, and formatPageUrl walks that
 * index upward to build slash-separated page paths. reset clears the configured flag, so the next
 * report builds the agent again.
 */
package com.garrotor.droid.lockerroom.v2.flurry;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.SparseArray;

import com.analytics.agent.AnalyticsAgent;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.PartnerModules;
import com.garrotor.capi.Verve;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of Flurry page view handler
 */
@Keep
public class FlurryPageViewHandler implements PageviewHandler {

	/**
	 * Flurry event category
	 */
	public enum EventCategory {
		 /**
		  * Each label is sent as the "event_category" value through toString.
		  */
		 EVENT_CATEGORY_UI_ACTION("ui_action"),
		 EVENT_CATEGORY_VIDEO("video"),
		 EVENT_CATEGORY_ADS("ads");

		private String label;

		EventCategory(String l) {
			label = l;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Flurry actions
	 */
	public enum Action {
		/**
		 * Each label becomes the event name passed to logEvent, so changing a label renames that
		 * event in the collected data.
		 */
		LAUNCH("Launch"),
		SCREEN_VIEW("Screen View"),
		SEARCH("Search"),
		PLAY("Video play"),
		PREROLL("Preroll"),
		SHARE_VIDEO("Share Video"),
		SHARE_STORY("Share Story"),
		COMMENT_SCREEN("Comment Screen"),
		SAVE_STORY("Save Story"),
		SAVE_VIDEO("Save Video"),
		SAVE_PHOTO("Save Photo"),
		BREAKING_NEWS_TAP("Breaking News Ticker Tap"),
		PUSH_NOTIFY_TAP("Push Notification Tap"),
		MENU_OPEN("Menu Open"),
		SPLASH_AD_REQUEST("Splash Ad Request"),
		LIVE_STREAMING_TAP("Live Streaming Button Tap"),
		MEDIA_VIEWER_INTERSTITIAL_AD_REQUEST("Media Viewer Interstitial Ad Request"),
		INTERSTITIAL_AD_REQUEST("Interstitial Ad Request"),
		WEATHER_ICON_TAP("Weather Button Tap");

		private String label;

		Action(String l) {
			label = l;
		}

		@Override
		public String toString(){
			return label;
		}
	}

	/**
	 * Set by init and read by every report, so init must come first.
	 */
	private Application app;
	private Verve api;
	/**
	 * Set true only by configure and false only by reset; ensureConfiguration returns it as its
	 * result.
	 */
	private boolean isConfigured;

	/**
	 * Maps block id to block; filled by setHierarchy and read by getParentBlockName. Until
	 * setHierarchy is called it is empty, and page paths then hold only the block's own name.
	 */
	private SparseArray<DisplayBlock> displayBlocks = new SparseArray<DisplayBlock>();

	/**
	 * Read once when the handler is constructed, so the application singleton must already exist
	 * at that point.
	 */
	private EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();

	/**
   * Initialization.
   *
   * @param application Application instance
   * @param verveApi Verve API instance
   */
	@Override
	public void init(Application application, Verve verveApi) {
		app = application;
		api = verveApi;
	}

	/**
	 * Ensures the configuration of the flurry tool. Flurry will be configured
	 * only if it has not been configured yet.
	 *
	 * In order for Flurry to be configured, two things are required:
	 * 1) Flurry has to be enabled
	 * 2) An API key needs to be provided
	 * @return - true if the configuration and/or check for config was successful.
	 * - false otherwise.
	 */
	private boolean ensureConfiguration() {
		boolean result = true;

		// With no user preferences this returns false without looking at isConfigured, so even an
		// already configured agent reports nothing.
		if (api.getUserPreferences() == null) {
			result = false;
		} else {
			// Checking isConfigured first means configure, which builds the agent and logs LAUNCH,
			// runs at most once between resets.
			if (!isConfigured && VerveUtils.isFlurryActive()) {
				String apiKey = VerveUtils.getFlurryAPIKey();

				if (!TextUtils.isEmpty(apiKey)) {
					// The flurry API Key is present and
					// Flurry configuration has not taken place yet so it will do it.
					configure();
				}
			}

			// If the feature is inactive or the key is empty, isConfigured stays false and false
			// is returned; every later report call tries again.
			result = isConfigured;
		}

		return result;
	}

  /**
   * Reports Share event
   * @param action The Flurry action
   * @param category The Flurry event category
   * @param service The service shared to. E.g: Facebook, Twitter.
   * @param pageUrl The name of the block containing the shared item, logged as "category"
   * @param externalID The external ID
   * @param title The title of the share
   * @param url URL of the shared article
   * @param timedEvent Set this as true if you want to log the event duration.
   */
	private void reportShareEvent(Action action, EventCategory category, String service, String pageUrl, String externalID, String title, String url, boolean timedEvent) {
		// "orientation" is always sent; every other key is added only when its value is non-null,
		// so absent values are left out rather than sent as empty strings.
		Map<String, String> articleParams = new HashMap<>();

		articleParams.put("orientation", getOrientation());

		if (service != null) {
			articleParams.put("service", service);
		}

		if (pageUrl != null) {
			// reportShare passes the block name here, so for shares "category" holds the block
			// name.
			articleParams.put("category", pageUrl);
		}

		if (category != null) {
			articleParams.put("event_category", category.toString());
		}

		if (externalID != null) {
			articleParams.put("external_id", externalID);
		}

		if (title != null) {
			articleParams.put("title", title);
		}

		if (url != null) {
			articleParams.put("url", url);
		}

		AnalyticsAgent.logEvent(action.toString(), articleParams, timedEvent);
	}

	/**
	 * Reports page view
	 * @param action The Flurry action, replaced by SCREEN_VIEW when a page URL is given
	 * @param externalID The external ID
	 * @param pageUrl The page viewed
	 * @param blockName The block containing the page
	 * @param title The title
	 * @param mode The category layout mode
	 * @param url The URl of the view, such the article's URL
	 * @param articleBody Whether the view shows an article
	 * @param timedEvent Set this as true if you want to log the event duration.
	 */
	private void reportPageEvent(Action action, String externalID, String pageUrl, String blockName, String title, SettingsManager.CategoryLayoutMode mode, String url, boolean articleBody, boolean timedEvent) {
		Map<String, String> articleParams = new HashMap<>();

		// The event name depends on emptiness, while the "pageurl" key only checks for null, so an
		// empty string is still sent as pageurl. Every caller in this class passes SCREEN_VIEW, so
		// the logged name is "Screen View" in either case.
		boolean isPageView = !TextUtils.isEmpty(pageUrl);
		articleParams.put("orientation", getOrientation());

		if (externalID != null) {
			articleParams.put("external_id", externalID);
		}

		if (pageUrl != null) {
			articleParams.put("pageurl", pageUrl);
		}

		if (blockName != null) {
			articleParams.put("category", blockName);
		}

		if (title != null) {
			articleParams.put("title", title);
		}

		if (mode != null) {
			articleParams.put("category_layout", mode.getValue());
		}

		// Always sent, as "true" or "false".
		articleParams.put("article_detail", String.valueOf(articleBody));

		if (url != null) {
			articleParams.put("url", url);
		}

		AnalyticsAgent.logEvent(isPageView ? Action.SCREEN_VIEW.toString() : action.toString(), articleParams, timedEvent);
		// Counted for every page event, whichever event name was logged above.
		AnalyticsAgent.onPageView();
	}

	/**
	 * Reports an action event
	 * @param action The Flurry action, logged as the event name
	 * @param category The Flurry event category
	 * @param pageUrl The page viewed
	 * @param mode The category layout mode, logged as "external_id"
	 * @param timedEvent Set this as true if you want to log the event duration.
	 */
	private void reportActionEvent(Action action, EventCategory category, String pageUrl, SettingsManager.CategoryLayoutMode mode, boolean timedEvent) {
		Map<String, String> articleParams = new HashMap<>();

		articleParams.put("orientation", getOrientation());

		if (mode != null) {
			articleParams.put("external_id", mode.getValue());
		}

		if (category != null) {
			articleParams.put("event_category", category.toString());
		}

		if (pageUrl != null) {
			articleParams.put("pageurl", pageUrl);
		}

		// The action name is always sent, whether or not pageUrl is given. Unlike reportPageEvent,
		// this does not count an onPageView.
		AnalyticsAgent.logEvent(action.toString(), articleParams, timedEvent);
	}

	/**
	 * Contains all the configuration operations and user's info to flurry
	 */
	private void configure() {
		//first let's initialize the new instance with our API Key
		new AnalyticsAgent.Builder()
		.withLogEnabled(VerveUtils.isFlurryLoggingEnabled())
		.withLogLevel(VerveUtils.getFlurryLogLevel())
	    .build(app, VerveUtils.getFlurryAPIKey());

		AnalyticsAgent.setCaptureUncaughtExceptions(true);		// allow uncaught exceptions to be logged
	    // Set right after the agent is built, so the LAUNCH event below and later report calls see
	    // a configured handler.
	    isConfigured = true;

	    Map<String, String> launchParams = new HashMap<String, String>();

	    // The value is "gps", "network" or "no", depending on which provider is enabled, tried in
	    // that order.
	    String location = getLocationEnabled(app);
	    launchParams.put("location_authorization", location);

	    // Check for push notifications
	    if (isNotificationEnabled(app)) {
	    	launchParams.put("notifications_authorization", "yes");
	    } else {
	    	launchParams.put("notifications_authorization", "no");
	    }

	    // Logged once per configure call: on the first successful report after start or after a
	    // reset.
	    AnalyticsAgent.logEvent(Action.LAUNCH.toString(), launchParams, false);

	}

	@Override
	public void reset() {
		// Only flags are cleared here; the next successful ensureConfiguration builds a new agent
		// and logs LAUNCH again.
		isConfigured = false;

		AnalyticsAgent.setLogEnabled(false);		// Disables local logging
		AnalyticsAgent.setCaptureUncaughtExceptions(false);		// Stop logging uncaught exceptions
	}

	@Override
	public void reportCustomPageview(String guid, Integer blockId, Integer partnerModuleId) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportCustomPageview", "Flurry not configured, page reporting disabled");
			return;
		}

		// For search, the term is the "q" query parameter of the search display block's XML URL.
		// For example, "…/search.xml?q=storm" gives "storm", which is sent as the pageurl of a
		// SEARCH action. Nothing is reported if the block or the parameter is absent.
		if (partnerModuleId == PartnerModules.SEARCH) {
			// Search page
			String searchTerm = null;

			// app is cast to VerveApplication, so init must receive that subclass.
			if (((VerveApplication)app).getCAPI().getSearchDisplayBlock() != null) {
				String xmlUrl = ((VerveApplication)app).getCAPI().getSearchDisplayBlock().getXmlUrl();
				Uri xmlUri = Uri.parse(xmlUrl);
				searchTerm = xmlUri.getQueryParameter("q");
			}

			if (searchTerm != null) {
				reportActionEvent(Action.SEARCH, EventCategory.EVENT_CATEGORY_UI_ACTION, searchTerm, null, false);
				eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportCustomPageview", "Reported Flurry search for \"" + searchTerm + "\"");
			}
		} else {
			// Only the SETTINGS and ABOUT modules map to page names; any other module id reports
			// nothing.
			String pageUrl = null;

			// Settings page
			if (partnerModuleId == PartnerModules.SETTINGS) {
				pageUrl = "Settings";
			} else if (partnerModuleId == PartnerModules.ABOUT) {
				// About page
				pageUrl = "Settings / About";
			}

			if (pageUrl != null) {
				reportPageEvent(Action.SCREEN_VIEW, null, pageUrl, null, null, null, null, false, false);
				eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportCustomPageview", "Reported Flurry page view for " + pageUrl);
			}
		}
	}

	@Override
	public void reportPageview(DisplayBlock block, ContentItem item, boolean onSwipe, DisplayBlock rootBlock, SettingsManager.CategoryLayoutMode mode) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportPageview", "Flurry not configured, page reporting disabled");
			return;
		}

		// For example, block "Sports" under "News" (whose own parent id is nonzero) with item
		// "Final score" gives "News / Sports / Final score".
		String pageUrl = formatPageUrl(block, item);
		String blockName = block != null ? block.getName() : null;
		// Marks the event as an article detail whenever an item is given.
		boolean isArticlePageView = item != null;
		String externalID = null, title = null, url = null;

		if (item != null) {
			externalID = item.getExternalId();
			title = item.getTitle();
			url = item.getLink();
		}

		reportPageEvent(Action.SCREEN_VIEW, externalID, pageUrl, blockName, title, mode, url, isArticlePageView, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportPageview", "Reported Flurry page view for " + pageUrl);
	}

	@Override
	public void reportMediaThumbsView(DisplayBlock block, ContentItem item) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportMediaThumbsView", "Flurry not configured, page reporting disabled");
			return;
		}

		String blockName = block != null ? block.getName() : null;
		String externalID = null, title = null, url = null;
		boolean isArticleDetail = item != null;

		if (item != null) {
			externalID = item.getExternalId();
			title = item.getTitle();
			url = item.getLink();
		}

		// With both block and item null, formatPageUrl returns "", so the path is just " / Media".
		String pageUrl = formatPageUrl(block, item) + " / Media";

		reportPageEvent(Action.SCREEN_VIEW, externalID, pageUrl, blockName, title, null, url, isArticleDetail, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportMediaThumbsView", "Reported Flurry page view for " + pageUrl);
	}

	@Override
	public void reportMediaView(DisplayBlock block, ContentItem item, MediaItem mediaItem, boolean isStoryMedia, int mediaIndex, boolean onSwipe) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportMediaView", "Flurry not configured, page reporting disabled");
			return;
		}

		String pageUrl;
		// Story media add " / Media" plus the media item's caption; gallery media use only the
		// block path, with the item's plain body as caption.
		if (isStoryMedia) {
			pageUrl = formatStoryMediaPageUrl(block, item, mediaItem, mediaIndex);
		} else {
			pageUrl = formatGalleryMediaPageUrl(block, item, mediaIndex);
		}

		String blockName = null;
		if (block != null) {
			blockName = block.getName();
		}
		String externalID = null, title = null, url = null;
		boolean isArticleDetail = false;

		if (item != null) {
			isArticleDetail = true;
			externalID = item.getExternalId();
			title = item.getTitle();
			url = item.getLink();
		}

		reportPageEvent(Action.SCREEN_VIEW, externalID, pageUrl, blockName, title, null, url, isArticleDetail, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportMediaView", "Reported Flurry page view for " + pageUrl);
	}

	@Override
	public void reportVideoPlay(String videoURL, DisplayBlock block,
			ContentItem item, MediaItem mediaItem, boolean isStoryMedia,
			int mediaIndex, VideoAction videoAction) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportVideoPlay", "Flurry not configured, page reporting disabled");
			return;
		}

		// The video URL is kept as the path only when there is no block; otherwise it is replaced
		// by the formatted media path.
		String pageUrl = videoURL;

		if (block != null) {
			if (isStoryMedia) {
				pageUrl = formatStoryMediaPageUrl(block, item, mediaItem, mediaIndex);
			} else {
				pageUrl = formatGalleryMediaPageUrl(block, item, mediaIndex);
			}
		}

		// Only VIDEO_START and PREROLL_AD_START are reported; other actions do nothing after the
		// configuration check.
		switch (videoAction) {
		case VIDEO_START:
			reportActionEvent(Action.PLAY, EventCategory.EVENT_CATEGORY_VIDEO, pageUrl, null, false);
			eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportVideoPlay", "Reported Flurry video view for " + pageUrl);
			break;
		case PREROLL_AD_START:
			reportActionEvent(Action.PREROLL, EventCategory.EVENT_CATEGORY_VIDEO, pageUrl, null, false);
			eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportVideoPlay", "Reported Flurry video view for " + pageUrl);
			break;
		default:
			break;
		}
	}

	@Override
	public void reportShare(DisplayBlock block, ContentItem item, String shareMedium) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportShare", "Flurry not configured, page reporting disabled");
			return;
		}

		// The block/item pair decides both the event name and the format of the path used in the
		// debug log.
		boolean isVideo = VerveUtils.isItemFromVideoBlock(item, block);
		Action action = isVideo ? Action.SHARE_VIDEO : Action.SHARE_STORY;
		// Index 0 is passed, so a video path always carries " / 0", with the caption when the item
		// has a plain body.
		String pageUrl = isVideo ? formatGalleryMediaPageUrl(block, item, 0) : formatPageUrl(block, item);
		String blockName = block != null ? block.getName() : null, externalID = null, title = null, url = null;

		if (item != null) {
			externalID = item.getExternalId();
			title = item.getTitle();
			url = item.getLink();
		}

		// pageUrl is not sent with the event; it appears only in the debug log below.
		reportShareEvent(action, EventCategory.EVENT_CATEGORY_UI_ACTION, shareMedium, blockName, externalID, title, url, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportShare", "Reported Flurry share:" + shareMedium + " for " + pageUrl);
	}

	@Override
	public void reportComment(DisplayBlock block, ContentItem item) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportComment", "Flurry not configured, page reporting disabled");
			return;
		}

		String pageUrl = formatPageUrl(block, item);

		// No layout mode is passed, so "external_id" is absent and only orientation,
		// event_category and pageurl are sent.
		reportActionEvent(Action.COMMENT_SCREEN, EventCategory.EVENT_CATEGORY_UI_ACTION, pageUrl, null, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportShare", "Reported Flurry comment for " + pageUrl);
	}

	@Override
	public void reportSaveStory(DisplayBlock block, ContentItem item) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportSaveStory", "Flurry not configured, page reporting disabled");
			return;
		}

		String pageUrl = formatPageUrl(block, item);

		reportActionEvent(Action.SAVE_STORY, EventCategory.EVENT_CATEGORY_UI_ACTION, pageUrl, null, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportSaveStory", "Reported Flurry save story for " + pageUrl);
	}

	@Override
	public void reportSaveVideo(DisplayBlock block, ContentItem item, int mediaIndex) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportSaveVideo", "Flurry not configured, page reporting disabled");
			return;
		}

		// Uses the gallery format: block path, then the index and the item's plain body cut to 20
		// characters.
		String pageUrl = formatGalleryMediaPageUrl(block, item, mediaIndex);

		reportActionEvent(Action.SAVE_VIDEO, EventCategory.EVENT_CATEGORY_UI_ACTION, pageUrl, null, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportSaveVideo", "Reported Flurry save video for " + pageUrl);
	}

	@Override
	public void reportSavePhoto(DisplayBlock block, ContentItem item, MediaItem mediaItem, int mediaIndex) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportSavePhoto", "Flurry not configured, page reporting disabled");
			return;
		}

		// Built the same way as a saved video, so the media item does not affect the path.
		String pageUrl = formatGalleryMediaPageUrl(block, item, mediaIndex);

		reportActionEvent(Action.SAVE_PHOTO, EventCategory.EVENT_CATEGORY_UI_ACTION, pageUrl, null, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportSaveVideo", "Reported Flurry save photo for " + pageUrl);
	}

	@Override
	public void reportStaticLink(DisplayBlock block, ContentItem item, String link, DisplayBlock rootBlock) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportStaticLink", "Flurry not configured, page reporting disabled");
			return;
		}

		// Ignoring article
		if (item != null) {
			return;
		}

		// A null item is passed, so the path holds only the block hierarchy with no title.
		String pageUrl = formatPageUrl(block, null);
		String blockName = block != null ? block.getName() : null;

		reportPageEvent(Action.SCREEN_VIEW, null, pageUrl, blockName, null, null, null, false, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportStaticLink", "Reported Flurry static link page view for " + pageUrl);
	}

	@Override
	public void reportTappingBreakingNewsBar(DisplayBlock block, ContentItem item) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportTappingBreakingNewsBar", "Flurry not configured, page reporting disabled");
			return;
		}

		// Only do this if an item exists
		if (item != null) {
			// No page URL or mode is given, so only orientation and event_category are sent.
			reportActionEvent(Action.BREAKING_NEWS_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);

			eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportTappingBreakingNewsBar", "Reported Flurry Breaking News Tapped");
		}
	}

	@Override
	public void reportTappingPushNotification() {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportTappingPushNotification", "Flurry not configured, page reporting disabled");
			return;
		}

		reportActionEvent(Action.PUSH_NOTIFY_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportTappingPushNotification", "Reported Flurry Push Notification Tapped");
	}

	@Override
	public void reportSplashAdRequest() {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportSplashAdRequest", "Flurry not configured, page reporting disabled");
			return;
		}

		reportActionEvent(Action.SPLASH_AD_REQUEST, EventCategory.EVENT_CATEGORY_ADS, null, null, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportSplashAdRequest", "Reported Flurry splash ad request");
	}

	@Override
	public void reportInterstitialAdRequest(boolean isMediaViewerAd) {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportInterstitialAdRequest", "Flurry not configured, page reporting disabled");
			return;
		}

		// The flag picks between the two interstitial action names; both use the ads category.
		reportActionEvent((isMediaViewerAd ? Action.MEDIA_VIEWER_INTERSTITIAL_AD_REQUEST : Action.INTERSTITIAL_AD_REQUEST), EventCategory.EVENT_CATEGORY_ADS, null, null, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportInterstitialAdRequest", "Reported Flurry interstitial ad request");
	}

	@Override
	public void reportMenuOpen() {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportMenuOpen", "Flurry not configured, page reporting disabled");
			return;
		}

		reportActionEvent(Action.MENU_OPEN, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportMenuOpen", "Reported Flurry menu open");
	}

	@Override
	public void reportLiveStreamingTapped() {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportLiveStreamingTapped", "Flurry not configured, page reporting disabled");
			return;
		}

		reportActionEvent(Action.LIVE_STREAMING_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportLiveStreamingTapped", "Reported Flurry Live Streaming tapped");
	}

	@Override
	public void reportWeatherIconTapped() {
		if (!ensureConfiguration()) {
			eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportWeatherIconTapped", "Flurry not configured, page reporting disabled");
			return;
		}

		reportActionEvent(Action.WEATHER_ICON_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);

		eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportWeatherIconTapped", "Reported Flurry Weather Icon tapped");
	}

	@Override
	public void setHierarchy(DisplayBlock rootBlock) {
		// Clearing first drops blocks left from an earlier hierarchy, so the index matches only
		// the new tree.
		displayBlocks.clear();
		fill(rootBlock);
	}

	@Override
	public void reportRateApp(RateAppAction action) {
		// Not reported to Flurry
	}

	@Override
	public void reportAllowLocationDialog(AllowLocationAction action) {
		// Not reported to Flurry
	}

	/**
	 * Depth-first over the tree. Each block is stored under its id, and a repeated id keeps the
	 * last block visited. displayBlock and each child list must be non-null.
	 */
	private void fill(DisplayBlock displayBlock) {
		displayBlocks.put(displayBlock.getId(), displayBlock);

		for (DisplayBlock childBlock : displayBlock.getDisplayBlocks()) {
			fill(childBlock);
		}
	}

	/**
	 * Example: block path "Sports / Match" at index 2 with caption "Crowd celebrates the late
	 * winner" gives "Sports / Match / Media / 2 - Crowd celebrates the".
	 */
	private String formatStoryMediaPageUrl(DisplayBlock block, ContentItem item, MediaItem mediaItem, int mediaIndex) {
		String pageUrl = formatPageUrl(block, item) + " / Media";

		// A missing media item gives an empty caption, which addCaptionToUrl treats as no caption.
		String mediaItemCaption = mediaItem != null ? mediaItem.getCaption() : "";
		pageUrl += addCaptionToUrl(mediaItemCaption, mediaIndex);

		return pageUrl;
	}

	/**
	 * The item title is left out of gallery paths; the item's plain body serves as the caption.
	 */
	private String formatGalleryMediaPageUrl(DisplayBlock block, ContentItem item, int mediaIndex) {
		String pageUrl = formatPageUrl(block, null);

		String mediaItemCaption = item != null ? item.getPlainBody() : null;
		pageUrl += addCaptionToUrl(mediaItemCaption, mediaIndex);

		return pageUrl;
	}

	/**
	 * Cases: caption "Storm" at index 3 gives " / 3 - Storm"; caption "" at index 0 gives " / 0";
	 * a null caption at index -1 gives "". Any index below zero leaves the number out.
	 */
	private String addCaptionToUrl(String caption, int mediaIndex){
		String url;

		if (caption != null) {
			// Captions longer than this are cut to their first 20 characters.
			final int MAX_CAPTION_LENGTH = 20;
			if (caption.length() > MAX_CAPTION_LENGTH) {
				caption = caption.substring(0, MAX_CAPTION_LENGTH);
			}
		}

		if (caption != null && caption.length() > 0) {
			if (mediaIndex > -1) {
				// Locale.US keeps the index in ASCII digits whatever the device locale; the
				// caption-only format below has no number, so the default locale does not change
				// it.
				url = String.format(Locale.US, " / %d - %s", mediaIndex, caption);
			} else {
				url = String.format(" / %s", caption);
			}
		} else {
			if (mediaIndex > -1) {
				url = String.format(Locale.US, " / %d", mediaIndex);
			} else {
				url = "";
			}
		}

		return url;
	}

	/**
	 * The result is ancestor names, then the block name, then " / " and the item title. With a
	 * null block only " / Title" is returned; with both null it is "".
	 */
	private String formatPageUrl(DisplayBlock block, ContentItem item) {
		String page = "", title = "";

		if (block != null) {
			page = getParentBlockName(block.getParentId());
			page += block.getName();
		}

		if (item != null && item.getTitle() != null) {
			title = " / " + item.getTitle();
		}

		return page + title;
	}

	/**
	 * Walks up the parent ids, putting each ancestor's name and " / " before the current text. It
	 * stops at an ancestor whose parent id is 0, which is itself left out, or at an id missing
	 * from the index, where SparseArray.get gives null. For Root (parent 0) > News > Sports, the
	 * call for Sports returns "News / ".
	 */
	private String getParentBlockName(int parentId) {
		String parentName = "";
		DisplayBlock parentBlock = displayBlocks.get(parentId);
		if (parentBlock != null && parentBlock.getParentId() != 0) {
			int nextAncestor = parentBlock.getParentId();
			parentName = getParentBlockName(nextAncestor) + parentBlock.getName() + " / ";
		}
		return parentName;
	}

	/**
	 * Get app orientation
	 *
	 * @return "Portrait" or "Landscape"
	 */
	protected String getOrientation() {
		// The configuration is read again on every call, so each event records the orientation at
		// the moment it is logged. Any value other than landscape, including undefined, is
		// reported as "Portrait".
		boolean isOrientationLandscape = app.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return (isOrientationLandscape ? "Landscape" : "Portrait");
	}

	@TargetApi(19)
	private boolean isNotificationEnabled(Context context) {
		// When the app's push setting is off, this returns false without asking the system.
		boolean isPushEnabled = SettingsManager.getInstance().isPushEnabled();

		if (isPushEnabled) {
			// From API level 19 the notification app-op is read by reflection, through
			// checkOpNoThrow and the OP_POST_NOTIFICATION field looked up by name. Below 19, the
			// app setting alone decides.
			if (Build.VERSION.SDK_INT >= 19) {
				AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				ApplicationInfo appInfo = context.getApplicationInfo();
				String pkg = context.getApplicationContext().getPackageName();
				int uid = appInfo.uid;

				try {
					Class appOpsClass = Class.forName(AppOpsManager.class.getName());
					Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
					Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

					// OP_POST_NOTIFICATION is static, so Field.get ignores the object passed to
					// it.
					int value = (Integer) opPostNotificationValue.get(Integer.class);
					return ((Integer) checkOpNoThrowMethod.invoke(manager, value, uid, pkg)) == AppOpsManager.MODE_ALLOWED;
				} catch (Exception e) {
					// Any reflection or invocation failure is logged and falls through to return
					// false.
					eventLogger.logDebugAnalytics("FlurryPageViewHandler-isNotificationEnabled", e.getMessage());
				}
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Method to retrieve location provider
	 *
	 * @param context
	 * @return
	 * location provider or "no"
	 */
	private String getLocationEnabled(Context context) {
		// GPS is checked before network; the returned string is the provider name itself. A
		// missing service gives "no".
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return LocationManager.GPS_PROVIDER;
			} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				return LocationManager.NETWORK_PROVIDER;
			} else {
				return "no";
			}
		} else {
			return "no";
		}
	}

}
