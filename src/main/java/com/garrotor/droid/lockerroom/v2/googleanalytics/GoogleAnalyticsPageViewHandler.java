/*
 * Sends screen views and user, video and ad events to one or more Google Analytics trackers. Each
 * report method first calls ensureConfiguration. That call lazily reads a comma-separated list of
 * tracking ids from user preferences and builds one Tracker per id; until that succeeds, a report
 * only logs a warning. Every hit carries the device orientation as custom dimension 1 and goes to
 * each tracker in ga_id order. Screen names are paths built from the block tree registered through
 * setHierarchy, so that call must come first for parent names to appear. init must precede any
 * report, and reset drops the trackers so the next report configures again.
 */
package com.garrotor.droid.lockerroom.v2.googleanalytics;

import android.app.Application;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.annotation.Keep;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.PartnerModules;
import com.garrotor.capi.Verve;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

@Keep
public class GoogleAnalyticsPageViewHandler implements PageviewHandler {
    /**
     * Event categories: Video for video plays, ui_action for taps and user actions, Ads for ad
     * requests.
     */
    private static final String EVENT_CATEGORY_VIDEO = "Video";
    private static final String EVENT_CATEGORY_UI_ACTION = "ui_action";
    private static final String EVENT_CATEGORY_ADS = "Ads";

    /**
     * Set only by init; ensureConfiguration reads user preferences through it, so init must run
     * before any report method.
     */
    protected Verve api;
    /**
     * Supplies the context for the Analytics instance and the orientation lookup;
     * reportCustomPageview also casts it to VerveApplication to reach the search block.
     */
    protected Application app;
    /**
     * Raw ga_id preference as last read by configure. A non-empty value is what
     * ensureConfiguration treats as "configured"; reset sets it back to null.
     */
    protected String trackingIds;

    /**
     * Block id to block, filled by setHierarchy and read by getParentBlockName to prefix screen
     * names with ancestor block names.
     */
    private SparseArray<DisplayBlock> displayBlocks = new SparseArray<>();

    protected GoogleAnalytics mGaInstance;
    /**
     * One tracker per tracking id, keyed by the id. LinkedHashMap keeps insertion order, so hits
     * go out in the order the ids appear in ga_id.
     */
    protected Map<String, Tracker> mGaTrackers = new LinkedHashMap<>();

    protected EventLogger eventLogger;

    /**
     * Takes the event logger from the application singleton, so VerveApplication must already
     * exist when this handler is constructed.
     */
    public GoogleAnalyticsPageViewHandler() {
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    /**
     * Only stores references; trackers are built later, on the first report that finds user
     * preferences present.
     */
    @Override
    public void init(Application application, Verve api) {
        this.app = application;
        this.api = api;
    }

    /**
     * Lazy setup run at the start of every report. It returns false while user preferences are
     * missing, without touching trackers. Once configure has stored a non-empty ga_id, it returns
     * true without reconfiguring. While ga_id stays empty, each report retries configure and logs
     * the config error again.
     */
    protected boolean ensureConfiguration() {
        if (api.getUserPreferences() == null) {
            return false;
        }

        boolean initialized = true;

        if (!isValid(trackingIds)) {
            initialized = configure();
        }

        return initialized;
    }

    /**
     * Reads ga_id, splits it into ids and creates a tracker for each non-empty id. It returns
     * false when ga_id is empty or yields no ids. Calling it again without reset adds to the
     * existing map instead of replacing it.
     */
    protected boolean configure() {
        boolean configured = true;

        // Stored before validation, so even a ga_id that yields no trackers counts as configured
        // on later ensureConfiguration calls until reset.
        trackingIds = api.getUserPreferences().getValue("ga_id", null);
        if (!isValid(trackingIds)) {
            configured = false;
            eventLogger.logErrorConfig("GoogleAnalyticsPageViewHandler-configure", "ga_id is empty");
        } else {
            // Splits on commas and trims spaces around them: "A , B" gives ["A", "B"], and "A, ,B"
            // gives ["A", "", "B"].
            String ids[] = trackingIds.split("\\s*,\\s*");
            // A value made only of separators, such as ",", splits to an empty array because
            // String.split drops trailing empty strings.
            if (ids.length == 0) {
                configured = false;
                eventLogger.logErrorConfig("GoogleAnalyticsPageViewHandler-configure", "no ids in ga_id");
            } else {
                // Read once per configure call and applied to every tracker created below;
                // changing the setting has no effect on existing trackers until reset.
                boolean isAudienceCapabilitiesEnabled = VerveUtils.isGAAudienceCapabilitiesEnabled();
                eventLogger.logDebugConfig("GoogleAnalyticsPageViewHandler-configure", "ids: " + Arrays.toString(ids) + ", audience capabilities enabled: " + isAudienceCapabilitiesEnabled);

                mGaInstance = GoogleAnalytics.getInstance(app.getApplicationContext());
                // Turns on verbose logging inside the Analytics library only when the app's own
                // debug logging is enabled.
                if (Logger.isDebugEnabled()) {
                    mGaInstance.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);
                }

                for(String id: ids) {
                    // Skips the empty entries a split can produce, such as the middle entry of "A,
                    // ,B".
                    if(isValid(id)) {
                        Tracker gaTracker = mGaInstance.newTracker(id);
                        gaTracker.enableAdvertisingIdCollection(isAudienceCapabilitiesEnabled);
                        // A repeated id, such as "A,A", replaces the earlier tracker under the
                        // same key, so each id is reported to only once.
                        mGaTrackers.put(id, gaTracker);
                    }
                }

                // Queued hits are dispatched to Analytics every 30 seconds.
                mGaInstance.setLocalDispatchPeriod(30);
            }
        }

        return configured;
    }

    /**
     * Reports views of screens outside the content tree, chosen by partner module id. Search sends
     * a ui_action "Search" event labelled with the query. Settings and About send screen views
     * named "Settings" and "Settings / About". Any other module sends nothing.
     */
    @Override
    public void reportCustomPageview(String guid, Integer displayBlockId, Integer partnerModuleId) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportCustomPageview", "GoogleAnalytics not configured, page reporting disabled");
        } else if(partnerModuleId == PartnerModules.SEARCH) {
            String query = null;
            // The query is taken from the "q" parameter of the search block's XML URL; for
            // example, a URL ending in "?q=storm" gives "storm".
            if(((VerveApplication)app).getCAPI().getSearchDisplayBlock() != null) {
                Uri uri = Uri.parse(((VerveApplication) app).getCAPI().getSearchDisplayBlock().getXmlUrl());
                query = uri.getQueryParameter("q");
            }

            // With no search block, or no "q" parameter, no search event is sent.
            if(query != null) {
                for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                    String gaId = tracker.getKey();

                    tracker.getValue().send(new HitBuilders.EventBuilder()
                            .setCustomDimension(1, getOrientation())
                            .setCategory(EVENT_CATEGORY_UI_ACTION)
                            .setAction("Search")
                            .setLabel(query)
                            .build());
                    eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportCustomPageview", "[" + gaId + "] search for \"" + query + "\"");
                }
            }
        } else {
            String name = null;
            if (partnerModuleId == PartnerModules.SETTINGS) {
                name = "Settings";
            } else if (partnerModuleId == PartnerModules.ABOUT) {
                name = "Settings / About";
            }

            if (name != null) {
                for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                    String gaId = tracker.getKey();
                    Tracker gaTarget = tracker.getValue();

                    // The screen name is set on the tracker itself and would ride along on every
                    // later hit from it. It is set just for this send and cleared right after, and
                    // every screen-view method below follows the same pattern.
                    gaTarget.setScreenName(name);
                    gaTarget.send(new HitBuilders.ScreenViewBuilder()
                            .setCustomDimension(1, getOrientation())
                            .build());
                    gaTarget.setScreenName(null);

                    eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportCustomPageview", "[" + gaId + "] page view for " + name);
                }
            }
        }
    }

    /**
     * Sends a screen view named by formatPageUrl for the block and item. Custom dimension 2
     * carries the category layout mode's value, or null when no mode is given.
     */
    @Override
    public void reportPageview(DisplayBlock block, ContentItem item, boolean swipeable, DisplayBlock windowParent, SettingsManager.CategoryLayoutMode widgetView) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportPageview", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            String name = formatPageUrl(block, item);
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();
                Tracker gaTracker = tracker.getValue();
                gaTracker.setScreenName(name);
                gaTracker.send(new HitBuilders.ScreenViewBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCustomDimension(2, widgetView != null? widgetView.getValue() : null)
                        .build());
                gaTracker.setScreenName(null);

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportPageview", "[" + gaId + "] page view for " + name);
            }
        }
    }

    /**
     * Same as reportPageview but for the media thumbnail grid: the name gets " / Media" appended,
     * and no layout dimension is sent.
     */
    @Override
    public void reportMediaThumbsView(DisplayBlock block, ContentItem item) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportMediaThumbsView", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            String name = formatPageUrl(block, item) + " / Media";

            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();
                Tracker gaTracker = tracker.getValue();

                gaTracker.setScreenName(name);
                gaTracker.send(new HitBuilders.ScreenViewBuilder()
                        .setCustomDimension(1, getOrientation())
                        .build());
                gaTracker.setScreenName(null);

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportMediaThumbsView", "[" + gaId + "] page view for " + name);
            }
        }
    }

    /**
     * Sends a screen view for one media item. Flat (story) media uses the item title plus the
     * media caption. Otherwise the gallery format is used, which takes the block path only plus
     * the content item's plain body as caption.
     */
    @Override
    public void reportMediaView(DisplayBlock displayBlock, ContentItem item, MediaItem mediaItem, boolean isFlat, int position, boolean swipeable) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportMediaView", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            // For example, a flat view at position 2 of item "Win" in block "Football" gives
            // "Football / Win / Media / 2 - <caption>", with the caption cut to 20 characters.
            final String name = (isFlat) ?
                    formatStoryMediaPageUrl(displayBlock, item, mediaItem, position) :
                    formatGalleryMediaPageUrl(displayBlock, item, position);

            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();
                Tracker gaTracker = tracker.getValue();

                gaTracker.setScreenName(name);
                gaTracker.send(new HitBuilders.ScreenViewBuilder()
                        .setCustomDimension(1, getOrientation())
                        .build());
                gaTracker.setScreenName(null);

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportMediaView", "[" + gaId + "] page view for " + name);
            }
        }
    }

    /**
     * Sends a Video "Video play" event only for VIDEO_START; every other action is ignored.
     */
    @Override
    public void reportVideoPlay(String videoUrl, DisplayBlock displayBlock, ContentItem item, MediaItem mediaItem, boolean isFeatured, int mediaItemIndex, VideoAction displayAction) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportVideoPlay", "GoogleAnalytics not configured, page reporting disabled");
        } else if (displayAction == VideoAction.VIDEO_START) {
            // With a display block, the label becomes a page path built the same way as in
            // reportMediaView. Without one, the raw video URL passed in is used as the label.
            if (displayBlock != null) {
                videoUrl = (isFeatured) ?
                        formatStoryMediaPageUrl(displayBlock, item, mediaItem, mediaItemIndex) :
                        formatGalleryMediaPageUrl(displayBlock, item, mediaItemIndex);
            }

            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();
                Tracker gaTracker = tracker.getValue();

                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_VIDEO)
                        .setAction("Video play")
                        .setLabel(videoUrl)
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportVideoPlay", "[" + gaId + "] video view for " + videoUrl);
            }
        }
    }

    /**
     * Sends a ui_action share event. Video items get "Share Video" with a gallery path at index 0;
     * others get "Share Story" with the page path. The channel appears only in the debug log, not
     * in the hit.
     */
    @Override
    public void reportShare(DisplayBlock displayBlock, ContentItem item, String channel) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportShare", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            boolean isVideoBlock = VerveUtils.isItemFromVideoBlock(item, displayBlock);
            String name = isVideoBlock ? "Share Video" : "Share Story";
            String location;
            if(isVideoBlock) {
                location = formatGalleryMediaPageUrl(displayBlock, item, 0);
            } else {
                location = formatPageUrl(displayBlock, item);
            }

            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();
                Tracker gaTracker = tracker.getValue();

                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction(name)
                        .setLabel(location)
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportShare", "[" + gaId + "] share:" + channel + " for " + location);
            }
        }
    }

    /**
     * Sends a ui_action "Comment Screen" event labelled with the block path and item title.
     */
    @Override
    public void reportComment(DisplayBlock block, ContentItem item) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportComment", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            String name = formatPageUrl(block, item);
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();
                Tracker gaTracker = tracker.getValue();

                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Comment Screen")
                        .setLabel(name)
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportComment", "[" + gaId + "] comment for " + name);
            }
        }
    }

    /**
     * Sends a ui_action "Save Story" event labelled with the block path and item title.
     */
    @Override
    public void reportSaveStory(DisplayBlock block, ContentItem item) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportSaveStory", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            String name = formatPageUrl(block, item);
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();
                Tracker gaTracker = tracker.getValue();

                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Save Story")
                        .setLabel(name)
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportSaveStory", "[" + gaId + "] save story for " + name);
            }
        }
    }

    /**
     * Sends a ui_action "Save Video" event. The label is the block path, the index and up to 20
     * characters of the item's plain body.
     */
    @Override
    public void reportSaveVideo(DisplayBlock block, ContentItem item, int mediaItemIndex) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportSaveVideo", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            String name = formatGalleryMediaPageUrl(block, item, mediaItemIndex);
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();
                Tracker gaTracker = tracker.getValue();

                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Save Video")
                        .setLabel(name)
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportSaveVideo", "[" + gaId + "] save video for " + name);
            }
        }
    }

    /**
     * Sends a ui_action "Save Photo" event. The label is built like reportSaveVideo's, from the
     * block, the item and the index.
     */
    @Override
    public void reportSavePhoto(DisplayBlock block, ContentItem item, MediaItem mediaItem, int mediaItemIndex) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportSavePhoto", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            String name = formatGalleryMediaPageUrl(block, item, mediaItemIndex);
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();
                Tracker gaTracker = tracker.getValue();

                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Save Photo")
                        .setLabel(name)
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportSavePhoto", "[" + gaId + "] save photo for " + name);
            }
        }
    }

    /**
     * Sends a screen view only when no content item is given; the name is then the block path
     * alone.
     */
    @Override
    public void reportStaticLink(DisplayBlock block, ContentItem item, String title, DisplayBlock windowParent) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportStaticLink", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            if(item == null) {
                String name = formatPageUrl(block, item);

                for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                    String gaId = tracker.getKey();
                    Tracker gaTracker = tracker.getValue();
                    gaTracker.setScreenName(name);
                    gaTracker.send(new HitBuilders.ScreenViewBuilder()
                            .setCustomDimension(1, getOrientation())
                            .build());
                    gaTracker.setScreenName(null);

                    eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportStaticLink", "[" + gaId + "] static link page view for " + name);
                }
            }
        }
    }

    /**
     * Sends a ui_action "Breaking News Ticker Tap" event labelled with the item's link; a null
     * item sends nothing.
     */
    @Override
    public void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem item) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportTappingBreakingNewsBar", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            if(item != null) {
                for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                    String gaId = tracker.getKey();

                    tracker.getValue().send(new HitBuilders.EventBuilder()
                            .setCustomDimension(1, getOrientation())
                            .setCategory(EVENT_CATEGORY_UI_ACTION)
                            .setAction("Breaking News Ticker Tap")
                            .setLabel(item.getLink())
                            .build());

                    eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportTappingBreakingNewsBar", "[" + gaId + "] Breaking News tap");
                }
            }
        }
    }

    /**
     * Sends a ui_action "Push Notification Tap" event with no label.
     */
    @Override
    public void reportTappingPushNotification() {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportTappingPushNotification", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();

                tracker.getValue().send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Push Notification Tap")
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportTappingPushNotification", "[" + gaId + "] push notify tap");
            }
        }
    }

    /**
     * Sends an Ads "Splash Ad Request" event with no label.
     */
    @Override
    public void reportSplashAdRequest() {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportSplashAdRequest", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();

                tracker.getValue().send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_ADS)
                        .setAction("Splash Ad Request")
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportSplashAdRequest", "[" + gaId + "] splash ad request");
            }
        }
    }

    /**
     * Sends an Ads event whose action tells a media viewer interstitial apart from a regular one.
     */
    @Override
    public void reportInterstitialAdRequest(boolean isMediaViewer) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportInterstitialAdRequest", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();

                tracker.getValue().send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_ADS)
                        .setAction(isMediaViewer ? "Media Viewer Interstitial Ad Request" : "Interstitial Ad Request")
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportInterstitialAdRequest", "[" + gaId + "] interstitial ad request");
            }
        }
    }

    /**
     * Sends a ui_action "Menu Open" event with no label.
     */
    @Override
    public void reportMenuOpen() {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportMenuOpen", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();

                tracker.getValue().send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Menu Open")
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportMenuOpen", "[" + gaId + "] menu open");
            }
        }
    }

    /**
     * Sends a ui_action "Live Streaming Button Tap" event with no label.
     */
    @Override
    public void reportLiveStreamingTapped() {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportLiveStreamingTapped", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();

                tracker.getValue().send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Live Streaming Button Tap")
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportLiveStreamingTapped", "[" + gaId + "] Live Streaming tapped");
            }
        }
    }

    /**
     * Sends a ui_action "Weather Button Tap" event with no label.
     */
    @Override
    public void reportWeatherIconTapped() {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportWeatherIconTapped", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();

                tracker.getValue().send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Weather Button Tap")
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportWeatherIconTapped", "[" + gaId + "] Weather Icon tapped");
            }
        }
    }

    /**
     * Replaces the id lookup with the whole tree under root. Screen names built before this call,
     * or for blocks outside the tree, get no ancestor prefix.
     */
    @Override
    public void setHierarchy(DisplayBlock root) {
        displayBlocks.clear();
        fill(root);
    }

    /**
     * Sends the rate-app dialog choice as the event action, not the label; any value outside the
     * three listed maps to "Unknown".
     */
    @Override
    public void reportRateApp(RateAppAction action) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportRateApp", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            String label;

            // Switching on an enum reference throws NullPointerException when action is null.
            switch (action) {
                case POSITIVE:
                    label = "Rate app - Yes, rate it - tapped";
                    break;
                case NEGATIVE:
                    label =  "Rate app - No, give feedback - tapped";
                    break;
                case NEUTRAL:
                    label =  "Rate app - Ask Later - tapped";
                    break;
                default:
                    label = "Unknown";
                    break;
            }

            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();

                tracker.getValue().send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction(label)
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportRateApp", "Reported GoogleAnalytics [" + gaId + "] rate app");
            }
        }
    }

    /**
     * Sends the location dialog choice as the event action, with "Unknown" for any other value. A
     * null action throws NullPointerException at the switch.
     */
    @Override
    public void reportAllowLocationDialog(AllowLocationAction action) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportRateApp", "GoogleAnalytics not configured, page reporting disabled");
        } else {
            String label;

            switch (action) {
                case ALLOW_LOCATION:
                    label = "Location Dialog Allow Tapped";
                    break;
                case DISALLOW_LOCATION:
                    label = "Location Dialog Don't Allow Tapped";
                    break;
                case CANCELED:
                    label = "Location Dialog Canceled Dialog";
                    break;
                default:
                    label = "Unknown";
                    break;
            }

            for (Map.Entry<String, Tracker> tracker : mGaTrackers.entrySet()) {
                String gaId = tracker.getKey();

                tracker.getValue().send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction(label)
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportRateApp", "Reported GoogleAnalytics [" + gaId + "] location dialog");
            }
        }
    }


    /**
     * Depth-first walk that registers each block under its id. If two blocks share an id, the one
     * visited later wins.
     */
    private void fill(DisplayBlock block) {
        displayBlocks.put(block.getId(), block);
        for(DisplayBlock b: block.getDisplayBlocks()) {
            fill(b);
        }
    }

    /**
     * Block path and item title, then " / Media", then the index and the media caption (an empty
     * caption when the media item is null).
     */
    private String formatStoryMediaPageUrl(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int index) {
        String name = formatPageUrl(displayBlock, contentItem) + " / Media";
        return name + addCaptionToUrl((mediaItem != null? mediaItem.getCaption(): ""), index);
    }
    /**
     * Passes a null item to formatPageUrl so the title is left out. The item's plain body stands
     * in as the caption instead.
     */
    private String formatGalleryMediaPageUrl(DisplayBlock displayBlock, ContentItem contentItem, int index) {
        return formatPageUrl(displayBlock, null) + addCaptionToUrl((contentItem != null? contentItem.getPlainBody(): null), index);
    }

    /**
     * Cuts the caption to its first 20 characters and adds the index only when it is 0 or more.
     * Index 3 with "A very long caption text" gives " / 3 - A very long caption ". Index -1 with a
     * null caption gives an empty string. Index 0 with a null or empty caption gives " / 0".
     */
    private String addCaptionToUrl(String caption, int index) {
        if (caption != null && caption.length() > 20) {
            caption = caption.substring(0, 20);
        }
        return  (caption != null && caption.length() > 0) ?
                ((index > -1)? String.format(Locale.US, " / %d - %s", index, caption): String.format (" / %s", caption)) :
                ((index > -1)? String.format(Locale.US, " / %d", index): "");
    }

    /**
     * Joins the ancestor names, the block name and the item title with " / ". With a null block,
     * only the title part remains. For example, block "Football" (parent "Sports", whose parent is
     * the root) and title "Win" give "Sports / Football / Win".
     */
    private String formatPageUrl(DisplayBlock displayBlock, ContentItem contentItem) {
        String parentName = "";
        String blockName = "";

        if (displayBlock != null) {
            parentName = getParentBlockName(displayBlock.getParentId());
            blockName = displayBlock.getName();
        }

        return parentName + blockName + ((contentItem != null && contentItem.getTitle() != null) ? " / " + contentItem.getTitle(): "");
    }

    /**
     * Recursively builds the ancestor prefix, outermost first, each name followed by " / ". It
     * stops at an id missing from the lookup, or at a block whose parent id is 0. That block is
     * left out itself, so the top-level root never appears in names.
     */
    private String getParentBlockName(int id) {
        DisplayBlock b = displayBlocks.get(id);
        if(b != null && b.getParentId() != 0) {
            return getParentBlockName(b.getParentId()) + b.getName() + " / ";
        } else {
            return "";
        }
    }

    /**
     * True only for a non-null string of at least one character; whitespace alone counts as valid.
     */
    protected static boolean isValid(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Read afresh on every hit, so each event reflects the orientation at the moment it is sent.
     * Any orientation other than landscape is reported as "Portrait".
     */
    protected String getOrientation() {
        boolean isLandscape = app.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return isLandscape ? "Landscape" : "Portrait";
    }

    @Override
    public void reset() {
        trackingIds = null;
        mGaInstance = null;
        mGaTrackers.clear();
    }
}
