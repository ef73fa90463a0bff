/*
 * Wraps a content client (`verve`) and an ad API. Before content, search, lookup and hierarchy
 * calls, it registers the user if needed. It turns the fetched hierarchy into a filtered menu
 * tree, an id index, a list of breaking blocks and a set of per-module cached blocks. Weather
 * results from three loaders are stored with their fetch time and fetched again only on reload,
 * after 30 minutes, or when the app asks for a refresh; splash and interstitial ad settings are
 * reread from user preferences after each hierarchy load. Page view and video events are forwarded
 * to handler lists taken from the configuration. State lives in plain fields shared by the
 * callbacks, `clearHierarchy` resets it, and `ensureHierarchy` must succeed before
 * `getMenuHierarchy` or `getMenuBlocks` are called.
 */
package com.garrotor.droid.lockerroom.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garrotor.advert.VerveAdApi;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.capi.ApiInfo;
import com.garrotor.capi.CapiStatusListener;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentLookupListener;
import com.garrotor.capi.ContentLookupRequest;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.IsMediaSavedListener;
import com.garrotor.capi.LiveStreamingItem;
import com.garrotor.capi.LiveStreamingItemListener;
import com.garrotor.capi.Locale;
import com.garrotor.capi.LocaleListener;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.PartnerModules;
import com.garrotor.capi.RegistrationInfo;
import com.garrotor.capi.RegistrationListener;
import com.garrotor.capi.SearchListener;
import com.garrotor.capi.SearchRequest;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.Verve;
import com.garrotor.capi.VerveError;
import com.garrotor.capi.VerveImpl;
import com.garrotor.droid.lockerroom.Configuration;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.ads.MediationInterstitialAd;
import com.garrotor.droid.lockerroom.ads.MediationInterstitialAdAdapter;
import com.garrotor.droid.lockerroom.ads.MediationInterstitialAdListener;
import com.garrotor.droid.lockerroom.common.BreakingContentListener;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.InvokeHelper;
import com.garrotor.droid.lockerroom.v2.VerveAppConfig;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.VideoPlayerReportingActivity;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherCity;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherData;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherDataListener;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherDownloader;
import com.garrotor.droid.lockerroom.v2.paywall.verve.VervePaywallLoginHandler;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayHandler;
import com.garrotor.droid.lockerroom.v2.wdt.WDTException;
import com.garrotor.droid.lockerroom.v2.wdt.WDTWeatherDataListener;
import com.garrotor.droid.lockerroom.v2.wdt.WDTWeatherDownloader;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.lockerroom.v2.weather.WeatherData;
import com.garrotor.droid.lockerroom.v2.weather.WeatherDataListener;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecast;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecastCity;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecastLoadListener;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecastLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

// Contains Verve API and related modules: Verve SDK, VerveAdSdk, AccuWeather, WSI Weather
public class ContentApiManager {

  /**
   * Substring of a block type that marks a static link; filterHierarchy removes such links when
   * their in-app target matches none of the known modules.
   */
  private final static String staticLinkType = "staticLink";
  /**
   * Names of query parameters read from a pseudo URL: `dest` picks the location mode in
   * resolveWdtLocation, and latitude and longitude give buildWdtLocation its fixed coordinates.
   */
  private final static String latitudeParam = "latitude";
  private final static String longitudeParam = "longitude";
  private final static String destParam = "dest";

  /**
   * Breaking content younger than 60 000 ms (one minute) is handed back from memory by
   * getBreakingContent instead of being loaded again.
   */
  private static final long BREAKING_CONTENT_MAX_AGE_MS = 60000L;
  /**
   * 1 800 000 ms is 30 minutes; weather data older than this is fetched again even when no reload
   * is requested.
   */
  private static final long WEATHER_REFRESH_INTERVAL_MS = 1800000L;

  public static final String CONTENT_CACHE_UNIQUE_ID = "ContentApiManager.VerveActivityCacheId";
  /**
   * Marker in a block's xmlUrl that flags an in-app link; filterHierarchy checks such links
   * against the modules it can route.
   */
  public static final String WLAPPURL = "wlappurl";

  /**
   * Pairs a breaking block with the items loaded for it. getBreakingContent builds one per
   * breaking block, with an empty item list when that block's load failed, and
   * updateBreakingItemSaved edits the items in place.
   */
  public static class BreakingContent {
    private DisplayBlock displayBlock;
    private List<ContentItem> contentItems;

    public BreakingContent(DisplayBlock displayBlock, List<ContentItem> contentItems) {
      this.displayBlock = displayBlock;
      this.contentItems = contentItems;
    }

    public DisplayBlock getDisplayBlock() {
      return displayBlock;
    }

    public List<ContentItem> getContentItems() {
      return contentItems;
    }
  }

  /**
   * Holds a block and its items under a random key in contentCacheMap, so they can be passed
   * between screens as a key rather than as objects; being an inner class, each instance keeps a
   * reference to its manager.
   */
  public class ContentCache {
    private final DisplayBlock displayBlock;
    private final List<ContentItem> contentItems;

    public ContentCache(@NonNull DisplayBlock displayBlock, @NonNull List<ContentItem> contentItems) {
      this.displayBlock = displayBlock;
      this.contentItems = contentItems;
    }

    public DisplayBlock getDisplayBlock() {
      return displayBlock;
    }

    public List<ContentItem> getContentItems() {
      return contentItems;
    }
  }

  /**
   * Keyed by the strings addToCache creates; clearCachedDataAndBlocks empties it, after which any
   * key still held by a caller resolves to null.
   */
  private Map<String, ContentCache> contentCacheMap;

  /**
   * The ad API is set up before the content client is built; both take the application context,
   * and the client also takes the registration key and version from VerveAppConfig.
   */
  public ContentApiManager(Application app) {
    contentCacheMap = new HashMap<>();
    initVerveAdApi(app);

    verve = new VerveImpl(app.getApplicationContext(), VerveAppConfig.getAppRegKey(), VerveAppConfig.getAppRegVersion());
  }

  /**
   * The key is the current time in ms followed by a random long, for example "12345" + "-42" gives
   * "12345-42"; if two calls produced the same key, the later put would replace the earlier entry.
   */
  public String addToCache(ContentCache data) {
    Random random = new Random();
    String key = String.valueOf(System.currentTimeMillis()) + String.valueOf(random.nextLong());
    contentCacheMap.put(key, data);
    return key;
  }

  /**
   * Returns null for a key that is unknown, removed or cleared; an entry stays until
   * removeFromCache or clearCachedDataAndBlocks.
   */
  public ContentCache getFromCache(String key) {
    return contentCacheMap.get(key);
  }

  public void removeFromCache(String key) {
    contentCacheMap.remove(key);
  }

  // === VERVE SDK ===
  private Verve verve;

  /**
   * containsRichPushBlock looks for this substring in block xmlUrls during applyHierarchy.
   */
  public final static String RICH_PUSH_INBOX = "uarichpush";

  // === VERVE SDK - AD API ===
  private VerveAdApi adApi;
  /**
   * Pending interstitial request. While it is non-null, requestInterstitialAd starts no new
   * request until this one is cleared or has exceeded its time budget.
   */
  private MediationInterstitialAd interstitialAd;

  /**
   * Sets a 5*60*1000 = 300 000 ms (five minute) timeout and accepts all cookies in the ad API's
   * connection parameters.
   */
  private void initVerveAdApi(Context context) {
    adApi = new VerveAdApi(context);
    ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();
    connectionParams.timeout = 5*60*1000;
    connectionParams.cookiePolicy = ConnectionHelper.CookiePolicy.ACCEPT_ALL;
    adApi.setConnectionParams(connectionParams);
  }

  /**
   * Sets the current location.
   *
   * @param location Location
   */
  public void setLocation(Location location) {
    verve.setLocation(location);
  }

  public CapiStatusListener getCapiStatusListener() {
    return verve.getCapiStatusListener();
  }

  public void setCapiStatusListener(CapiStatusListener listener) {
    verve.setCapiStatusListener(listener);
  }

  /**
   * Resets the Verve API.
   */
  public void reset() {
    verve.reset();
  }

  /**
   * Gets the {@link VerveAdApi} object.
   */
  public VerveAdApi getAdApi() {
    return adApi;
  }

  /**
   * Gets API version meta info.
   */
  public ApiInfo getApiInfo() {
    return verve.getApiInfo();
  }

  /**
   * Get the deviceId generated by the {@link Verve} API.
   */
  public String getDeviceId() {
    return verve.getDeviceId();
  }

  /**
   * Gets user preferences.
   * If the user is not yet registered, the method will return an empty set of prefrences.
   */
  public UserPreferences getUserPreferences() {
    if (!isRegistered()) {
      return new UserPreferences();
    }

    return verve.getUserPreferences();
  }

  /**
   * Gets the current {@link Locale}.
   */
  public Locale getLocale() {
    return verve.getLocale();
  }

  /**
   * Gets the list of all valid {@link Locale Locales} for the application.
   */
  public void getLocales(LocaleListener listener) {
    verve.getLocales(listener);
  }

  private Locale reRegisterLocale;

  public Locale getReRegisterLocale() {
    return this.reRegisterLocale;
  }

  public void setReRegisterLocale(Locale locale) {
    this.reRegisterLocale = locale;
  }

  /**
   * Checks whether the user is registered with the API.
   */
  public boolean isRegistered() {
    return verve.isRegistered();
  }

  /**
   * Registers with the API, using the selected {@link Locale} if one is given.
   *
   * @param listener Callback
   */
  public void register(Locale selectedLocale, RegistrationListener listener) {
    // The request wrappers below pass verve.getLocale(), so the one-argument registration runs
    // whenever that returns null.
    if (selectedLocale != null) {
      verve.registerWithVerve(selectedLocale, listener);
    } else {
      verve.registerWithVerve(listener);
    }
  }


  public void getContent(final ContentRequest request, final ContentListener listener) {
    // A refresh time of 0 makes the three-argument form use the client's overload that takes no
    // refresh time.
    getContent(request, 0, listener);
  }

  /**
   * Requests content from the API.
   * <p/>
   * If the user is not registered, they will be registered first.
   * <p/>
   * If the user is already registered and refreshTime is greater than 0, it is passed on to the API.
   *
   * @param request     Content request
   * @param refreshTime Refresh time in milliseconds
   * @param listener    Callback
   */
  public void getContent(final ContentRequest request, final long refreshTime, final ContentListener listener) {
    // Registers first when needed. After registration finishes, the original request is sent and
    // refreshAfterRegistration reloads the ad and UI configuration. A registration failure, or a
    // request to choose a locale, is reported to the listener through onContentFailed.
    if (!isRegistered()) {
      RegistrationListener registrationListener = new RegistrationListener() {
        @Override
        public void setupRegistrationInfo(RegistrationInfo registrationInfo) {
          VerveUtils.replaceRegistrationBaseUrl(adApi, registrationInfo);
        }

        @Override
        public void onRegistrationFinished() {
          // refreshTime is not passed on this path; the first request after registration uses the
          // overload without it.
          verve.getContent(request, listener);
          // Runs right after the request is handed to the client; it does not wait for the content
          // listener.
          refreshAfterRegistration();
        }

        @Override
        public void onRegistrationFailed(VerveError error) {
          listener.onContentFailed(new VerveError(VerveError.Cause.RegistrationError));
        }

        @Override
        public void onRegistrationLocaleNeeded(List<Locale> supportedLocales) {
          // A locale choice cannot be made here, so the request fails with a generic cause and the
          // supported locales are dropped.
          listener.onContentFailed(new VerveError(VerveError.Cause.OopsSomethingWentWrong));
        }
      };
      register(verve.getLocale(), registrationListener);
    } else {
      if (refreshTime > 0) {
        // Only a positive refresh time reaches the client; zero or a negative value uses the
        // client's default overload.
        verve.getContent(request, refreshTime, listener);
      } else {
        verve.getContent(request, listener);
      }
    }
  }

  /**
   * Mirrors getContent but calls the client's highlight variants; on the registration path
   * refreshTime is ignored and the overload without it is used.
   */
  public void getContentWithHighlight(final ContentRequest request, final long refreshTime, final ContentListener listener) {
    if (!isRegistered()) {
      RegistrationListener registrationListener = new RegistrationListener() {
        @Override
        public void setupRegistrationInfo(RegistrationInfo registrationInfo) {
          VerveUtils.replaceRegistrationBaseUrl(adApi, registrationInfo);
        }

        @Override
        public void onRegistrationFinished() {
          verve.getContentWithHighlight(request, listener);
          refreshAfterRegistration();
        }

        @Override
        public void onRegistrationFailed(VerveError error) {
          listener.onContentFailed(new VerveError(VerveError.Cause.RegistrationError));
        }

        @Override
        public void onRegistrationLocaleNeeded(List<Locale> supportedLocales) {
          listener.onContentFailed(new VerveError(VerveError.Cause.OopsSomethingWentWrong));
        }
      };
      register(verve.getLocale(), registrationListener);
    } else {
      if (refreshTime > 0) {
        verve.getContentWithHighlight(request, refreshTime, listener);
      } else {
        verve.getContentWithHighlight(request, listener);
      }
    }
  }



  /**
   * Requests contents for the search from the API.
   *
   * @param request  Search request
   * @param listener Callback
   */
  public void search(final SearchRequest request, final SearchListener listener) {
    // Uses the same register-first pattern as getContent, with failures reported through
    // onSearchFailed; search takes no refresh time.
    if (!isRegistered()) {
      RegistrationListener registrationListener = new RegistrationListener() {
        @Override
        public void setupRegistrationInfo(RegistrationInfo registrationInfo) {
          VerveUtils.replaceRegistrationBaseUrl(adApi, registrationInfo);
        }

        @Override
        public void onRegistrationFinished() {
          verve.search(request, listener);
          refreshAfterRegistration();
        }

        @Override
        public void onRegistrationFailed(VerveError error) {
          listener.onSearchFailed(new VerveError(VerveError.Cause.RegistrationError));
        }

        @Override
        public void onRegistrationLocaleNeeded(List<Locale> supportedLocales) {
          listener.onSearchFailed(new VerveError(VerveError.Cause.OopsSomethingWentWrong));
        }
      };
      register(verve.getLocale(), registrationListener);
    } else {
      verve.search(request, listener);
    }
  }

  /**
   * @param request  Content lookup request
   * @param listener Callback
   */
  public void contentLookup(final ContentLookupRequest request, final ContentLookupListener listener) {
    // Same register-first pattern, with registration failures and locale requests reported through
    // onContentLookupFailed.
    if (!isRegistered()) {
      RegistrationListener registrationListener = new RegistrationListener() {
        @Override
        public void setupRegistrationInfo(RegistrationInfo registrationInfo) {
          VerveUtils.replaceRegistrationBaseUrl(adApi, registrationInfo);
        }

        @Override
        public void onRegistrationFinished() {
          verve.contentLookup(request, listener);
          refreshAfterRegistration();
        }

        @Override
        public void onRegistrationFailed(VerveError error) {
          listener.onContentLookupFailed(new VerveError(VerveError.Cause.RegistrationError));
        }

        @Override
        public void onRegistrationLocaleNeeded(List<Locale> supportedLocales) {
          listener.onContentLookupFailed(new VerveError(VerveError.Cause.OopsSomethingWentWrong));
        }
      };
      register(verve.getLocale(), registrationListener);
    } else {
      verve.contentLookup(request, listener);
    }
  }

  /**
   * Marks a saved news post or a saved video.
   *
   * @param item    ContentItem
   * @param isVideo Whether the news post is a video clip
   */
  public void saveContent(ContentItem item, boolean isVideo) {
    // The client call goes first, then a change time in ms is written to SettingsManager, kept
    // separately for videos and for news.
    verve.save(item, isVideo);

    // update the last change timestamp
    if (isVideo) {
      SettingsManager.getInstance().setSavedVideosLastChange(new Date().getTime());
    } else {
      SettingsManager.getInstance().setSavedNewsLastChange(new Date().getTime());
      // Only news items are mirrored into the breaking-bar cache, so the saved flag shown there
      // matches without reloading; videos are not looked up there.
      updateBreakingItemSaved(item, true);
    }
  }

  /**
   * Unmarks a saved news post or a saved video.
   *
   * @param item    ContentItem
   * @param isVideo Whether the news post is a video clip
   */
  public void unsaveContent(ContentItem item, boolean isVideo) {
    verve.unsave(item, isVideo);

    // update the last change timestamp
    if (isVideo) {
      SettingsManager.getInstance().setSavedVideosLastChange(new Date().getTime());
    } else {
      SettingsManager.getInstance().setSavedNewsLastChange(new Date().getTime());
      // Clears the saved flag on the matching breaking item, mirroring saveContent.
      updateBreakingItemSaved(item, false);
    }
  }

  /**
   * Gets a list of MediaItems stored via {@link #saveMedia(MediaItem, int, int, int, int)}.
   */
  public void getMedia(MediaListener listener, boolean includeVideo) {
    verve.getMedia(listener, includeVideo);
  }

  /**
   * Marks a MediaItem in the gallery as a saved media item.
   *
   * @param item           MediaItem to be marked as saved
   * @param thumbnailWidth MediaItem thumbnail width
   * @param thumbnailHeigh MediaItem thumbnail height
   * @param fullWidth      MediaItem width
   * @param fullHeight     MediaItem height
   */
  public void saveMedia(MediaItem item, int thumbnailWidth, int thumbnailHeigh, int fullWidth, int fullHeight) {
    // Sizes go straight to the client; saving and unsaving photos share one change timestamp,
    // separate from the news and video timestamps.
    verve.saveMedia(item, thumbnailWidth, thumbnailHeigh, fullWidth, fullHeight);

    // update the last change timestamp
    SettingsManager.getInstance().setSavedPhotosLastChange(new Date().getTime());
  }

  public void unsaveMedia(MediaItem item) {
    verve.unsaveMedia(item);

    // update the last change timestamp
    SettingsManager.getInstance().setSavedPhotosLastChange(new Date().getTime());
  }

  /**
   * Checks whether a media item is saved.
   */
  public void isMediaSaved(IsMediaSavedListener listener, String imageId) {
    verve.isMediaSaved(listener, imageId);
  }

  /**
   * Gets the full image path for the given size.
   */
  public void getFullImagePath(MediaListener listener, String imageId, int w, int h) {
    verve.getFullImagePath(listener, imageId, w, h);
  }

  /**
   * The full hierarchy as received, with the saved blocks added. It is null until ensureHierarchy
   * succeeds and again after clearHierarchy.
   */
  private DisplayBlock hierarchy;
  /**
   * Filtered copy built by filterHierarchy for menus; menuBlocks maps the id of each block in it
   * to that block.
   */
  private DisplayBlock menuHierarchy;
  private Map<Integer, DisplayBlock> menuBlocks;
  /**
   * Breaking content-module blocks gathered from the full hierarchy; getBreakingContent loads
   * content for these.
   */
  private List<DisplayBlock> breakingDisplayBlocks;
  private List<BreakingContent> breakingContent;
  /**
   * Only applyHierarchy assigns it, and only ever sets it to true when the root block's xmlUrl
   * contains "login".
   */
  private boolean firstBlockLocked = false;
  /**
   * The capacity of 1 only sizes the initial array; initPageviewHandlers can add any number of
   * handlers.
   */
  private List<PageviewHandler> pageviewHandlers = new ArrayList<>(1);
  private List<VideoPlayHandler> videoPlayHandlers = new ArrayList<>(1);

  /**
   * Time in ms when the last breaking load finished; together with the loading flag below it
   * decides whether getBreakingContent loads again.
   */
  private long breakingContentTimestamp = 0L;
  private boolean breakingContentLoading = false;

  /**
   * Gets whether the hierarchy still needs to be loaded.
   */
  public boolean isHierarchyRequired() {
    return this.hierarchy == null;
  }

  /**
   * Gets whether the hierarchy is not loaded or the cached hierarchy is obsolete.
   */
  public boolean isHierarchyObsolete() {
    // A loaded hierarchy still counts as obsolete when the client reports that its cached copy is
    // stale.
    return this.hierarchy == null || verve.isCachedHierarchyObsolete();
  }

  /**
   * Returns the hierarchy structure with breaking, live streaming, empty grouping and
   * unsupported static link {@link com.garrotor.capi.DisplayBlock DisplayBlocks} removed.
   */
  public DisplayBlock getMenuHierarchy() {
    // Throws instead of returning null, so callers must run ensureHierarchy first; clearHierarchy
    // sets this back to null.
    if (menuHierarchy == null) {
      throw new IllegalStateException("Ensure Hierarchy");
    } else {
      return menuHierarchy;
    }
  }

  public Map<Integer, DisplayBlock> getMenuBlocks() {
    if (menuBlocks == null) {
      throw new IllegalStateException("Ensure Hierarchy");
    } else {
      return menuBlocks;
    }
  }

  /**
   * Requests a full content hierarchy.
   * If the hierarchy is already loaded, it is passed to the listener right away.
   */
  public void ensureHierarchy(final HierarchyListener listener) {
    // A loaded hierarchy goes to the listener synchronously, before this method returns; otherwise
    // the listener is called later from the client's callback.
    if (this.hierarchy != null) {
      // already have hierarchy loaded
      listener.onHierarchyRecieved(hierarchy);
    } else {
      // need to load hierarchy
      HierarchyListener hierarchyListener = new HierarchyListener() {
        @Override
        public void onHierarchyRecieved(DisplayBlock hierarchy) {
          // applyHierarchy runs before the caller is notified, so the menu, index, breaking and
          // module blocks are ready when the listener runs; the listener receives the stored
          // field, which by then holds this same hierarchy.
          applyHierarchy(hierarchy);
          listener.onHierarchyRecieved(ContentApiManager.this.hierarchy);
        }

        @Override
        public void onHierarchyFailed(VerveError verveError) {
          listener.onHierarchyFailed(verveError);
        }
      };

      if (!isRegistered()) {
        RegistrationListener registrationListener = new RegistrationListener() {
          @Override
          public void setupRegistrationInfo(RegistrationInfo registrationInfo) {
            VerveUtils.replaceRegistrationBaseUrl(adApi, registrationInfo);
          }

          @Override
          public void onRegistrationFinished() {
            // The hierarchy is requested only after registration finishes; the hierarchyListener
            // above then applies the result as on the registered path.
            verve.getContetHierarchy(hierarchyListener);
            refreshAfterRegistration();
          }

          @Override
          public void onRegistrationFailed(VerveError error) {
            listener.onHierarchyFailed(new VerveError(VerveError.Cause.RegistrationError));
          }

          @Override
          public void onRegistrationLocaleNeeded(List<Locale> supportedLocales) {
            listener.onHierarchyFailed(new VerveError(VerveError.Cause.OopsSomethingWentWrong));
          }
        };

        register(verve.getLocale(), registrationListener);

      } else {
        verve.getContetHierarchy(hierarchyListener);
      }
    }
  }

  /**
   * Carries no data: on success the caller reads the item afterwards through getLiveStreamingItem.
   */
  public interface LiveStreamingItemCallback {
    void onLiveStreamingItemReceived();
    void onLiveStreamingItemFailed();
  }

  private LiveStreamingItem currentLiveStreamingItem;
  /**
   * Stores the received item before notifying, so getLiveStreamingItem already returns it inside
   * the callback. On failure the item stored earlier is kept and the exception is dropped.
   */
  public void requestLieStreamingItem(final LiveStreamingItemCallback listener) {
    LiveStreamingItemListener liveStreamingItemListener = new LiveStreamingItemListener() {
      @Override
      public void onLiveStreamingItemRecieved(LiveStreamingItem liveStreamingItem) {
        ContentApiManager.this.currentLiveStreamingItem = liveStreamingItem;
        listener.onLiveStreamingItemReceived();
      }

      @Override
      public void onLiveStreamingItemFailed(Exception e) {
        listener.onLiveStreamingItemFailed();
      }
    };

    verve.getLiveStreamingItem(liveStreamingItemListener, getLocale());
  }

  /**
   * Order matters. Saved blocks are added to the received tree first, so both the full hierarchy
   * and its filtered menu copy include them. The module blocks are then built from the menu copy,
   * and the ad settings are read last from user preferences.
   */
  private void applyHierarchy(DisplayBlock hierarchy) {
    addSavedBlocks(hierarchy);

    this.hierarchy = hierarchy;
    // Built from the full hierarchy rather than the menu copy, because filterHierarchy removes
    // live streaming blocks.
    liveStreamingBlock = new CachedLiveStreamingBlock(hierarchy);

    menuHierarchy = filterHierarchy(hierarchy);
    // A new map is created for each hierarchy, so ids from an earlier hierarchy do not linger.
    menuBlocks = new HashMap<Integer, DisplayBlock>();
    indexMenuBlocks(menuHierarchy);

    if (hierarchy.getXmlUrl() != null && hierarchy.getXmlUrl().contains("login")) {
      firstBlockLocked = true;
    }

    // Each module block is rebuilt from the menu copy, replacing the instance made for the
    // previous hierarchy.
    accuWeatherBlock = new CachedAccuWeatherBlock(menuHierarchy);
    wsiForecastBlock = new CachedWSIWeatherBlock(menuHierarchy);
    wdtForecastBlock = new CachedWDTWeatherBlock(menuHierarchy);
    wsiRadarBlock = new CachedWSIRadarBlock(menuHierarchy);
    wsiTrafficBlock = new CachedWSITrafficBlock(menuHierarchy);
    paywallLoginBlock = new CachedPaywallLoginBlock(menuHierarchy);

    // Checked on the full hierarchy, which still holds every block the filter removes.
    richPushInHierarchy = containsRichPushBlock(hierarchy, RICH_PUSH_INBOX);

    // The stored value is the paywall block's hash, saved by clearHierarchy. If the new paywall
    // block is cached with a different hash, the user is logged out. The stored value is then
    // emptied either way, so the comparison happens once per clear and reload.
    String lastPseudoLockLogin = SettingsManager.getInstance().getPseudoURLLoginLastPassword();
    if (!TextUtils.isEmpty(lastPseudoLockLogin) && paywallLoginBlock != null && paywallLoginBlock.isCached()
        && !lastPseudoLockLogin.equals(paywallLoginBlock.getHashValue())) {
      VervePaywallLoginHandler paywallLoginHandler = new VervePaywallLoginHandler();
      paywallLoginHandler.userLogout();
    }
    SettingsManager.getInstance().setPseudoURLLoginLastPassword("");

    // Only the root's direct children are passed in; collectBreakingBlocks descends from there.
    setBreakingBlocks(hierarchy.getDisplayBlocks());

    // Handlers get the full hierarchy, including the saved and breaking blocks.
    for (PageviewHandler handler : pageviewHandlers) {
      handler.setHierarchy(hierarchy);
    }

    initSplashAd();
    initInterstitialAd();
  }

  /**
   * Adds Saved (News), Saved (Photos), Saved (Videos) to the hierarchy
   *
   * @param hierarchy Hierarchy root block
   */
  private void addSavedBlocks(DisplayBlock hierarchy) {
    // Only direct children are scanned for the highest display order, so the saved entries sort
    // after every top-level block.
    int maxDisplayOrder = -1;
    for (DisplayBlock displayBlock : hierarchy.getDisplayBlocks()) {
      maxDisplayOrder = Math.max(displayBlock.getDisplayOrder(), maxDisplayOrder);
    }

    // Example: top-level orders 2, 5 and 3 give a maximum of 5, so Saved News gets 6, and Saved
    // Photos and Saved Videos get 7 and 8 when present. With no children the maximum stays -1 and
    // Saved News gets 0.
    maxDisplayOrder++;

    // create Saved (News)
    DisplayBlock savedNews = new DisplayBlock();

    savedNews.setId(DisplayBlock.SAVED_STORIES_ID);
    savedNews.setAdCategoryId(999);
    savedNews.setName(VerveApplication.getInstance().getString(R.string.saved_stories));
    savedNews.setPartnerModuleId(PartnerModules.SAVED_STORIES);
    savedNews.setParentId(hierarchy.getId());
    savedNews.setType("savedNews");
    savedNews.setContentType("");
    savedNews.setIconStyle("EditorialSaved.png");

    savedNews.setDisplayOrder(maxDisplayOrder);

    hierarchy.addDisplayBlock(savedNews);

    // The type test is case-sensitive, so the new "savedNews" block cannot match here, and
    // "savedPhotos" cannot match the video check below.
    if (containsPhotoBlock(hierarchy)) {
      maxDisplayOrder++;

      // create Saved (Photos)
      DisplayBlock savedPhotos = new DisplayBlock();

      savedPhotos.setId(DisplayBlock.SAVED_PICTURES_ID);
      savedPhotos.setAdCategoryId(999);
      savedPhotos.setName(VerveApplication.getInstance().getString(R.string.saved_photos));
      savedPhotos.setPartnerModuleId(PartnerModules.SAVED_PHOTOS);
      savedPhotos.setParentId(hierarchy.getId());
      savedPhotos.setType("savedPhotos");
      savedPhotos.setContentType("");
      savedPhotos.setIconStyle("PhotosSaved.png");

      savedPhotos.setDisplayOrder(maxDisplayOrder);

      hierarchy.addDisplayBlock(savedPhotos);
    }

    if (containsVideoBlock(hierarchy)) {
      maxDisplayOrder++;

      // create Saved (Videos)
      DisplayBlock savedVideos = new DisplayBlock();

      savedVideos.setId(DisplayBlock.SAVED_VIDEOS_ID);
      savedVideos.setAdCategoryId(999);
      savedVideos.setName(VerveApplication.getInstance().getString(R.string.saved_videos));
      savedVideos.setPartnerModuleId(PartnerModules.SAVED_VIDEOS);
      savedVideos.setParentId(hierarchy.getId());
      savedVideos.setType("savedVideos");
      savedVideos.setContentType("");
      savedVideos.setIconStyle("VideoSaved.png");

      savedVideos.setDisplayOrder(maxDisplayOrder);

      hierarchy.addDisplayBlock(savedVideos);
    }
  }

  /**
   * Depth-first search of the whole subtree for a type containing "photo". It stops at the first
   * match and is false for a leaf without it.
   */
  private boolean containsPhotoBlock(DisplayBlock displayBlock) {
    if (!displayBlock.getType().contains("photo")) {
      for (DisplayBlock d : displayBlock.getDisplayBlocks()) {
        if (containsPhotoBlock(d)) {
          return true;
        }
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * Same search as containsPhotoBlock, with "video" as the substring.
   */
  private boolean containsVideoBlock(DisplayBlock displayBlock) {
    if (!displayBlock.getType().contains("video")) {
      for (DisplayBlock d : displayBlock.getDisplayBlocks()) {
        if (containsVideoBlock(d)) {
          return true;
        }
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * Uses the menu copy, so a block removed by filterHierarchy cannot become the homepage;
   * menuHierarchy must be set first.
   */
  public DisplayBlock getHomepageBlock() {
    return findHomepageBlock(menuHierarchy);
  }

  // returns the first leaf block in depth-first order
  private DisplayBlock findHomepageBlock(DisplayBlock displayBlock) {
    DisplayBlock result = displayBlock;
    if (displayBlock.getDisplayBlocks().size() != 0) {
      // For a non-null block the result is never null, so the loop stops at the first child. The
      // path runs root, first child, its first child, and so on until a block with no children.
      for (DisplayBlock d : displayBlock.getDisplayBlocks()) {
        result = findHomepageBlock(d);
        if (result != null) {
          break;
        }
      }
    }
    return result;
  }

  /**
   * Compares by name rather than id and is false before the hierarchy is loaded; any block whose
   * name equals the homepage's name matches.
   */
  public boolean isHomepageBlock(String displayBlockName) {
    boolean result = false;
    if (menuHierarchy != null) {
      DisplayBlock homepage = getHomepageBlock();
      if (homepage != null && displayBlockName.equals(homepage.getName())) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Builds a new tree. Each kept child is filtered recursively and added to the duplicate of its
   * parent, and a removed child takes its whole subtree with it.
   */
  private DisplayBlock filterHierarchy(DisplayBlock displayBlock) {
    DisplayBlock result = displayBlock.duplicate();
    for (DisplayBlock d : displayBlock.getDisplayBlocks()) {
      if (d.isBreaking()) {
        Logger.logDebug("removed \"" + d.getName() + "\" from menu hierarchy - breaking block");
      } else if ("liveStreamingModule".equalsIgnoreCase(d.getType())) {
        Logger.logDebug("removed \"" + d.getName() + "\" from menu hierarchy - live streaming block");
      } else if (d.getType().contains("Grouping") && d.getDisplayBlocks().isEmpty()) {
        Logger.logDebug("removed \"" + d.getName() + "\" from menu hierarchy - empty grouping block");
      } else if (d.getType().contains(staticLinkType) && d.getXmlUrl().contains(ContentApiManager.WLAPPURL)
              && !d.getXmlUrl().contains("accuweather") && !d.getXmlUrl().contains("wsiforecast") && !d.getXmlUrl().contains("wsiradar")
              && !d.getXmlUrl().contains("wsitraffic") && !d.getXmlUrl().contains("wdtweather") && !d.getXmlUrl().contains("login")
              && !d.getXmlUrl().contains("uarichpush") && VerveApplication.getInstance().getPushHandler() != null && !d.getXmlUrl().contains("usernews")
              && VerveApplication.getInstance().getConfiguration().getPublisher().getFragmentFor(Uri.parse(d.getXmlUrl())) == null) {
        // Reached only for an in-app static link whose xmlUrl names none of the listed modules and
        // for which the publisher has no fragment. A null push handler makes the condition false,
        // and the block is then kept.
        Logger.logDebug("removed \"" + d.getName() + "\" from menu hierarchy - we don't know how to handle: " + d.getXmlUrl());
      } else {
        // The kept child is filtered as well, so the same rules apply at every depth.
        result.addDisplayBlock(filterHierarchy(d));
      }
    }

    return result;
  }

  /**
   * Walks the menu copy in pre-order and maps each id to its block; when ids repeat, the block
   * visited last wins.
   */
  private void indexMenuBlocks(DisplayBlock displayBlock) {
    menuBlocks.put(displayBlock.getId(), displayBlock);
    for (DisplayBlock d : displayBlock.getDisplayBlocks()) {
      indexMenuBlocks(d);
    }
  }

  public CachedLiveStreamingBlock getLiveStreamingDisplayBlock() {
    return liveStreamingBlock;
  }

  private void setBreakingBlocks(List<DisplayBlock> displayBlocks) {
    breakingDisplayBlocks = collectBreakingBlocks(displayBlocks);
  }

  /**
   * A block counts only if it is breaking and its type equals "contentModule". Any other block,
   * breaking or not, is searched for such blocks among its children, while a matched block is not
   * searched further.
   */
  private List<DisplayBlock> collectBreakingBlocks(List<DisplayBlock> displayBlocks) {
    List<DisplayBlock> result;
    if (displayBlocks.isEmpty()) {
      result = Collections.emptyList();
    } else {
      result = new ArrayList<>();
      for (DisplayBlock d : displayBlocks) {
        if (d.isBreaking() && "contentModule".equals(d.getType())) {
          result.add(d);
        } else {
          List<DisplayBlock> blocks = collectBreakingBlocks(d.getDisplayBlocks());
          if (!blocks.isEmpty()) {
            result.addAll(blocks);
          }
        }
      }
    }

    return result;
  }

  /**
   * Compares against the block held by paywallLoginBlock, which applyHierarchy builds from the
   * menu copy; the result is false when the argument is null or nothing is cached.
   */
  public boolean isVervePaywallProtectedDisplayBlock(DisplayBlock displayBlock) {
    boolean result = false;
    if (displayBlock != null && paywallLoginBlock != null && paywallLoginBlock.isCached()) {
      result = displayBlock.equals(paywallLoginBlock.getDisplayBlock());
    }
    return result;
  }

  public boolean isFirstBlockLocked() {
    return firstBlockLocked;
  }

  /**
   * Searches the menu copy, so the ids of filtered-out blocks return null; it also returns null
   * before the hierarchy is loaded.
   */
  public DisplayBlock findBlockById(int id) {
    return (menuHierarchy != null ? findBlockRecursive(menuHierarchy, id) : null);
  }

  /**
   * Pre-order search that returns the first block with a matching id.
   */
  private DisplayBlock findBlockRecursive(DisplayBlock block, int id) {
    DisplayBlock result = (block.getId() == id ? block : null);
    if (result == null) {
      for (DisplayBlock b : block.getDisplayBlocks()) {
        result = findBlockRecursive(b, id);
        if (result != null) {
          break;
        }
      }
    }

    return result;
  }

  /**
   * True if this block's xmlUrl or the xmlUrl of any descendant contains the given text; a null
   * xmlUrl simply moves the search on to the children.
   */
  boolean containsRichPushBlock(DisplayBlock hierarchy, String richPushInbox) {
    if (hierarchy == null) {
      return false;
    }
    String hierarchyXmlUrl = hierarchy.getXmlUrl();
    if (hierarchyXmlUrl == null || !hierarchyXmlUrl.contains(richPushInbox)) {
      for (DisplayBlock d : hierarchy.getDisplayBlocks()) {
        if (containsRichPushBlock(d, richPushInbox)) {
          return true;
        }
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * Each weather result is wrapped with its fetch time; getLastUpdate drives the 30-minute
   * freshness checks.
   */
  private WeatherData accuWeatherData;
  private WeatherData wsiWeatherData;
  private WeatherData wdtWeatherData;
  /**
   * Separate slot for data fetched for a pseudo URL, so it does not replace the block's own
   * forecast.
   */
  private WeatherData wdtPseudoWeatherData;

  public void getBreakingContent(final BreakingContentListener listener) {
    // While a load is running, the caller gets the previous result, or an empty list, at once
    // instead of starting a second load.
    if (breakingContentLoading) {
      listener.onContentRecieved(breakingContent != null ? breakingContent : new ArrayList<BreakingContent>());
      return;
    }

    // Example: data loaded at t=10 000 ms and asked for at t=50 000 ms is 40 000 ms old, under 60
    // 000, so the cached list is returned; asked for at t=80 000 ms, a new load starts.
    if (breakingContent != null && (new Date().getTime() - breakingContentTimestamp) < BREAKING_CONTENT_MAX_AGE_MS) {
      Logger.logDebug("content for breaking news bar is up-to-date");
      listener.onContentRecieved(breakingContent);
    } else if (breakingDisplayBlocks != null && breakingDisplayBlocks.size() > 0) {
      Logger.logDebug("loading content for breaking news bar - breaking DisplayBlocks:" + breakingDisplayBlocks.size());

      breakingContentLoading = true;
      // Completion is detected by counting. Each block's success or failure adds one entry, and
      // the listener fires when the count reaches the number of blocks. Entries appear in the
      // order the answers arrive, not in block order.
      final int totalCountOfBlocks = breakingDisplayBlocks.size();
      final List<BreakingContent> contents = new ArrayList<BreakingContent>();
      for (int i = 0; i < breakingDisplayBlocks.size(); i++) {
        final DisplayBlock block = breakingDisplayBlocks.get(i);
        ContentRequest request = new ContentRequest(block);
        // Goes through getContent, so a user who is not registered yet is registered first.
        getContent(request, new ContentListener() {
          @Override
          public void onContentRecieved(ContentResponse response) {
            BreakingContent breakingContent = new BreakingContent(response.getDisplayBlock(), response.getItems());
            contents.add(breakingContent);

            if (contents.size() == totalCountOfBlocks) {
              Logger.logDebug("loading content for breaking news bar finished");
              ContentApiManager.this.breakingContent = contents;
              breakingContentTimestamp = new Date().getTime();
              breakingContentLoading = false;

              listener.onContentRecieved(ContentApiManager.this.breakingContent);
            }
          }

          @Override
          public void onContentFailed(VerveError verveError) {
            // A failed block still adds an entry with no items, so the count completes and the bar
            // is delivered with the remaining blocks.
            contents.add(new BreakingContent(block, new ArrayList<ContentItem>()));

            if (contents.size() == totalCountOfBlocks) {
              Logger.logDebug("loading content for breaking news bar finished - 1 or more failed!!!");
              ContentApiManager.this.breakingContent = contents;
              breakingContentTimestamp = new Date().getTime();
              breakingContentLoading = false;

              listener.onContentRecieved(ContentApiManager.this.breakingContent);
            }
          }
        });
      }
    } else {
      Logger.logDebug("loading content for breaking news bar failed - no breaking DisplayBlock");
      // No breaking blocks, or no hierarchy yet, is reported as a failure rather than as an empty
      // list.
      listener.onContentFailed(new IllegalStateException("no breaking DisplayBlock"));
    }
  }

  /**
   * Matches by guid and updates only the first match across all blocks; the labelled break exits
   * both loops.
   */
  private void updateBreakingItemSaved(ContentItem item, boolean isSaved) {
    if (breakingContent != null) {
      breakingContentLoop:
      for (BreakingContent content : breakingContent) {
        for (ContentItem contentItem : content.getContentItems()) {
          if (contentItem.getGuid().equals(item.getGuid())) {
            contentItem.setSaved(isSaved);
            break breakingContentLoop;
          }
        }
      }
    }
  }

  /**
   * Resets everything derived from the hierarchy, so the next ensureHierarchy loads and applies a
   * new one.
   */
  public void clearHierarchy() {
    hierarchy = null;
    menuHierarchy = null;
    menuBlocks = null;
    breakingDisplayBlocks = null;
    breakingContent = null;
    breakingContentTimestamp = 0;

    if (accuWeatherBlock != null) {
      accuWeatherBlock.clear();
    }

    if (wsiForecastBlock != null) {
      wsiForecastBlock.clear();
    }

    if (wsiRadarBlock != null) {
      wsiRadarBlock.clear();
    }

    if (wdtForecastBlock != null) {
      wdtForecastBlock.clear();
    }

    if (paywallLoginBlock != null) {
      if (paywallLoginBlock.isCached()) {
        // Saved before the block is cleared, so applyHierarchy can compare it with the next
        // hierarchy's paywall block.
        SettingsManager.getInstance().setPseudoURLLoginLastPassword(paywallLoginBlock.getHashValue());
      }
      paywallLoginBlock.clear();
    }

    if (liveStreamingBlock != null) {
      liveStreamingBlock.clear();
    }
    currentLiveStreamingItem = null;

    // Also drops the per-screen caches and resets the interstitial counters.
    clearCachedDataAndBlocks();
  }

  public void clearCachedDataAndBlocks() {
    searchDisplayBlock = null;
    searchContentItems = null;
    contentCacheMap.clear();
    cachedLocales = null;
    cachedListContent = null;
    cachedShareDisplayBlock = null;
    cachedShareContentItem = null;
    cachedAccuWeatherCities = null;
    accuWeatherData = null;
    wsiWeatherData = null;
    wdtWeatherData = null;
    // Resetting both counters to 0 means content and media views count from scratch toward the
    // next interstitial request.
    contentReportCount = 0;
    mediaReportCount = 0;
  }

  /**
   * Starts as an instance built with null and is only ever replaced by applyHierarchy with a new
   * instance, so getPaywallLoginBlock does not return null.
   */
  private CachedPaywallLoginBlock paywallLoginBlock = new CachedPaywallLoginBlock(null);

  public CachedPaywallLoginBlock getPaywallLoginBlock() {
    return paywallLoginBlock;
  }

  // for search
  private DisplayBlock searchDisplayBlock;
  /**
   * The last search block and its results, passed between screens through these accessors;
   * clearCachedDataAndBlocks drops both.
   */
  private List<ContentItem> searchContentItems;

  public DisplayBlock getSearchDisplayBlock() {
    return this.searchDisplayBlock;
  }

  public void setSearchDisplayBlock(DisplayBlock displayBlock) {
    this.searchDisplayBlock = displayBlock;
  }

  public List<ContentItem> getSearchContentItems() {
    return this.searchContentItems;
  }

  public void setSearchContentItems(List<ContentItem> contentItems) {
    this.searchContentItems = contentItems;
  }

  // keep config. changes lifecycle for orientation change

  private List<Locale> cachedLocales;
  private ContentResponse cachedListContent;
  private DisplayBlock cachedShareDisplayBlock;
  private ContentItem cachedShareContentItem;
  private List<AccuWeatherCity> cachedAccuWeatherCities;
  private List<WsiForecastCity> cachedWsiForecastCities;
  private String recoverAttachmentUri;

  public List<Locale> getCachedLocalesOnOrientation() {
    return this.cachedLocales;
  }

  public void setCachedLocalesOnOrientation(List<Locale> cachedLocales) {
    this.cachedLocales = cachedLocales;
  }

  public ContentResponse getCachedListContentOnOrientation() {
    return this.cachedListContent;
  }

  public void setCachedListContentOnOrientation(ContentResponse cachedListContent) {
    this.cachedListContent = cachedListContent;
  }

  public DisplayBlock getCachedShareDisplayBlockOnOrientation() {
    return this.cachedShareDisplayBlock;
  }

  public void setCachedShareDisplayBlockOnOrientation(DisplayBlock displayBlock) {
    this.cachedShareDisplayBlock = displayBlock;
  }

  public ContentItem getCachedShareContentItemOnOrientation() {
    return this.cachedShareContentItem;
  }

  public void setCachedShareContentItemOnOrientation(ContentItem contentItem) {
    this.cachedShareContentItem = contentItem;
  }

  public List<AccuWeatherCity> getCachedAccuWeatherCitiesOnOrientation() {
    return this.cachedAccuWeatherCities;
  }

  public void setCachedAccuWeatherCitiesOnOrientation(List<AccuWeatherCity> accuWeatherCities) {
    this.cachedAccuWeatherCities = accuWeatherCities;
  }

  public List<WsiForecastCity> getCachedWSIForecastCitiesOnOrientation() {
    return this.cachedWsiForecastCities;
  }

  public void setCachedWSIForecastCitiesOnOrientation(List<WsiForecastCity> wsiForecastCities) {
    this.cachedWsiForecastCities = wsiForecastCities;
  }

  public String getRecoverAttachmentUri() {
    return this.recoverAttachmentUri;
  }

  public void setRecoverAttachmentUri(String uri) {
    this.recoverAttachmentUri = uri;
  }

  // === WEATHER AND MODULE BLOCKS ===
  private CachedAccuWeatherBlock accuWeatherBlock = new CachedAccuWeatherBlock(null);
  /**
   * Like paywallLoginBlock, each block starts as an instance built with null and is replaced in
   * applyHierarchy.
   */
  private CachedWSIWeatherBlock wsiForecastBlock = new CachedWSIWeatherBlock(null);
  private CachedWSIRadarBlock wsiRadarBlock = new CachedWSIRadarBlock(null);
  private CachedWDTWeatherBlock wdtForecastBlock = new CachedWDTWeatherBlock (null);
  private CachedWSITrafficBlock wsiTrafficBlock = new CachedWSITrafficBlock(null);
  private CachedLiveStreamingBlock liveStreamingBlock = new CachedLiveStreamingBlock(null);

  /**
   * Set before a download starts and cleared in both of its callbacks, so a concurrent call is
   * refused instead of starting a second download.
   */
  private boolean accuWeatherLoading = false;
  private boolean wsiWeatherLoading = false;

  public CachedAccuWeatherBlock getAccuWeatherBlock() {
    return this.accuWeatherBlock;
  }

  public @Nullable
  AccuWeatherData getCachedAccuWeatherData() {
    // Unwraps the stored value and casts it to the type loadAccuWeatherData stores.
    return this.accuWeatherData != null ? (AccuWeatherData) this.accuWeatherData.getData() : null;
  }

  /**
   * A call made during a running load fails at once with IllegalStateException rather than waiting
   * for the first.
   */
  public void loadAccuWeatherData(final boolean reload, final WeatherDataListener listener) {
    if (accuWeatherLoading) {
      Logger.logDebug("loadAccuWeatherData already in progress.");
      if (listener != null) {
        listener.onWeatherDataFailed(new IllegalStateException("Allready in progress!"));
      }
      return;
    }

    if (accuWeatherBlock == null) {
      if (listener != null) {
        listener.onWeatherDataFailed(new IllegalStateException("accuWeatherBlock is null"));
      }
    } else if (!reload && accuWeatherData != null && (new Date().getTime() - accuWeatherData.getLastUpdate().getTime()) < WEATHER_REFRESH_INTERVAL_MS) {
      // update not necessary
      if (listener != null) {
        // Example: data fetched 20 minutes ago is 1 200 000 ms old, under 1 800 000, so without
        // reload the listener hears it is ready and nothing is downloaded.
        listener.onWeatherDataReady();
      }
    } else {
      accuWeatherLoading = true;

      AccuWeatherDataListener accuWeatherDataListener = new AccuWeatherDataListener() {
        @Override
        public void onWeatherDataReceieved(AccuWeatherData weatherData) {
          // The timestamp is taken on arrival, so the 30-minute window counts from when the data
          // was received.
          ContentApiManager.this.accuWeatherData = new WeatherData(new Date(), weatherData);
          accuWeatherLoading = false;
          if (listener != null) {
            listener.onWeatherDataReady();
          }
        }

        @Override
        public void onWeatherDataFailed(Exception exception) {
          // drop the cached data when a reload fails
          if (reload) {
            // A failed reload drops the old data, so getCachedAccuWeatherData then returns null; a
            // failed routine refresh keeps the stale data.
            accuWeatherData = null;
          }
          accuWeatherLoading = false;

          if (listener != null) {
            listener.onWeatherDataFailed(exception);
          }
        }
      };

      AccuWeatherDownloader dataDownloader = new AccuWeatherDownloader();
      dataDownloader.loadWeatherData(accuWeatherBlock, accuWeatherDataListener);
    }
  }

  public CachedWDTWeatherBlock getWDTForecastBlock() {
    return wdtForecastBlock;
  }

  public WDTWeatherData getCachedWDTWeatherData() {
    return this.wdtWeatherData != null ? (WDTWeatherData) this.wdtWeatherData.getData() : null;
  }

  public WDTWeatherData getCachedWDTPseudoWeatherData() {
    return this.wdtPseudoWeatherData != null ? (WDTWeatherData) this.wdtPseudoWeatherData.getData() : null;
  }

  /**
   * Delegates with no pseudo URL, so the result goes to wdtWeatherData.
   */
  public synchronized void loadWDTWeatherData(final boolean reload, final WeatherDataListener listener) {
    loadWDTWeatherData(reload, listener, null);
  }

  /**
   * With a non-empty pseudoUrl, the result goes to wdtPseudoWeatherData and that slot decides
   * freshness. Otherwise wdtWeatherData decides, and the app-wide refresh flag can also force a
   * download. There is no loading flag here; the method is synchronized instead.
   */
  public synchronized void loadWDTWeatherData(final boolean reload, final WeatherDataListener listener, final String pseudoUrl) {
    if (wdtForecastBlock == null && listener != null) {
      listener.onWeatherDataFailed(new IllegalStateException("wdtForecastBlock is null"));
    }

    final WDTWeatherDownloader dataDownloader = new WDTWeatherDownloader(VerveApplication.getInstance().getApplicationContext());

    final WDTWeatherDataListener wdtDataListener = new WDTWeatherDataListener() {
      @Override
      public void onSuccess(WDTWeatherData weatherData) {
        if (TextUtils.isEmpty(pseudoUrl)) {
          ContentApiManager.this.wdtWeatherData = new WeatherData(new Date(), weatherData);
        } else {
          ContentApiManager.this.wdtPseudoWeatherData = new WeatherData(new Date(), weatherData);
        }
        if (listener != null) {
          listener.onWeatherDataReady();
        }
      }

      @Override
      public void onFailed(WDTException exception) {
        if (TextUtils.isEmpty(pseudoUrl)) {
          // On failure the slot takes the last data and timestamp carried by the exception, so
          // later freshness checks measure from that timestamp.
          ContentApiManager.this.wdtWeatherData = new WeatherData(new Date(exception.getTimestamp()), exception.getLastWeatherData());
        } else {
          ContentApiManager.this.wdtPseudoWeatherData = new WeatherData(new Date(exception.getTimestamp()), exception.getLastWeatherData());
        }
        if (listener != null) {
          listener.onWeatherDataFailed(exception);
        }
      }
    };

    if (!TextUtils.isEmpty(pseudoUrl) && (reload || wdtPseudoWeatherData == null || (new Date().getTime()
        - wdtPseudoWeatherData.getLastUpdate().getTime()) >= WEATHER_REFRESH_INTERVAL_MS)) {
      // Both download branches make the same call; they differ only in which stored data decides
      // freshness.
      dataDownloader.fetchWDTWeatherData(resolveWdtLocation(pseudoUrl), wdtDataListener);
    } else if (reload || wdtWeatherData == null || (new Date().getTime()
        - wdtWeatherData.getLastUpdate().getTime()) >= WEATHER_REFRESH_INTERVAL_MS
        || VerveApplication.getInstance().isWeatherRefreshNeeded()) {
      dataDownloader.fetchWDTWeatherData(resolveWdtLocation(pseudoUrl), wdtDataListener);
    } else {
      // update not necessary
      if (listener != null) {
        listener.onWeatherDataReady();
      }
    }
  }

  /**
   * The location mode comes from the pseudo URL's dest parameter, or else from the forecast block,
   * is lower-cased, and defaults to "current". "lock" uses fixed coordinates, and "priority"
   * prefers the saved selection. "current", like any unknown value, tries the saved selection,
   * then the device's last location, then fixed coordinates.
   */
  private WDTLocation resolveWdtLocation(String pseudoUrl) {
    WDTLocation wdtLocation = null;
    String locationType;
    boolean isPseudoUrl = false;
    if (!TextUtils.isEmpty(pseudoUrl)) {
      pseudoUrl = VerveUtils.fromHtml(pseudoUrl).toString();
      locationType = Uri.parse(pseudoUrl).getQueryParameter(destParam);
      isPseudoUrl = true;
    } else {
      locationType = getWDTForecastBlock().getLocationType();
    }

    locationType = !TextUtils.isEmpty(locationType) ? locationType.toLowerCase() : "current";
    switch (locationType) {
      case "lock":
        wdtLocation = buildWdtLocation(isPseudoUrl, pseudoUrl);
        break;
      case "priority":
        if (isPseudoUrl) {
          wdtLocation = SettingsManager.getInstance().getWDTSelectedPseudoLocation();
          if (wdtLocation == null || wdtLocation.getLocationCoordinates() == null) {
            wdtLocation = buildWdtLocation(isPseudoUrl, pseudoUrl);
          }
        } else {
          wdtLocation = SettingsManager.getInstance().getWDTSelectedLocation();
          if (wdtLocation == null || wdtLocation.getLocationCoordinates() == null) {
            wdtLocation = buildWdtLocation(isPseudoUrl, pseudoUrl);
          }
        }
        break;
      case "current":
      default:
        if (isPseudoUrl) {
          wdtLocation = SettingsManager.getInstance().getWDTSelectedPseudoLocation();
        } else {
          wdtLocation = SettingsManager.getInstance().getWDTSelectedLocation();
        }
        if (wdtLocation != null && wdtLocation.getLocationCoordinates() != null) {
          break;
        }

        Location lastLocation = VerveApplication.getInstance().getLastLocation();
        if (lastLocation != null) {
          // A device location takes precedence over the fixed coordinates; only this path uses the
          // two-argument WDTLocation constructor.
          wdtLocation = new WDTLocation(createWdtCity(lastLocation.getLatitude(), lastLocation.getLongitude()), 1);
        } else {
          wdtLocation = buildWdtLocation(isPseudoUrl, pseudoUrl);
        }
        break;
    }
    return wdtLocation;
  }

  /**
   * Fixed coordinates come from the pseudo URL's latitude and longitude parameters, or from the
   * forecast block. A missing parameter reaches parseDouble as null and throws
   * NullPointerException; that, or a non-numeric value, falls back to 0, 0.
   */
  private WDTLocation buildWdtLocation(boolean isPseudoUrl, String pseudoUrl) {
    WDTLocation wdtLocation;
    try {
      double lat, lng;
      if (isPseudoUrl) {
        lat = Double.parseDouble(Uri.parse(pseudoUrl).getQueryParameter(latitudeParam));
        lng = Double.parseDouble(Uri.parse(pseudoUrl).getQueryParameter(longitudeParam));
      } else {
        lat = getWDTForecastBlock().getLatitude();
        lng = getWDTForecastBlock().getLongitude();
      }

      wdtLocation = new WDTLocation(createWdtCity(lat, lng));
    } catch (NumberFormatException | NullPointerException ex) {
      wdtLocation = new WDTLocation(createWdtCity(0, 0));
    }
    return wdtLocation;
  }

  private WDTForecastCity createWdtCity(double latitude, double longitude) {
    WDTForecastCity city = new WDTForecastCity();
    city.setLatLng(latitude, longitude);
    return city;
  }

  public CachedWSIWeatherBlock getWsiForecastBlock() {
    return wsiForecastBlock;
  }

  public CachedWSIRadarBlock getWsiRadarBlock() {
    return wsiRadarBlock;
  }

  public CachedWSITrafficBlock getWsiTrafficBlock() {
    return wsiTrafficBlock;
  }

  public WsiForecast getCachedWsiWeatherData() {
    return wsiWeatherData != null ? (WsiForecast) wsiWeatherData.getData() : null;
  }

  /**
   * Data counts as fresh only when no reload is asked for, it is under 30 minutes old, and the app
   * reports no pending weather refresh.
   */
  public void loadWsiWeatherData(final boolean reload, final WeatherDataListener listener) {
    if (wsiWeatherLoading) {
      Logger.logDebug("loadWsiWeatherData already in progress!");
      if (listener != null) {
        listener.onWeatherDataFailed(new IllegalStateException("Already in progress!"));
      }
      return;
    }

    if (wsiForecastBlock == null && listener != null) {
      listener.onWeatherDataFailed(new IllegalStateException("wsiForecastBlock is null"));
    }

    if (!reload && wsiWeatherData != null && (new Date().getTime() - wsiWeatherData.getLastUpdate().getTime()) < WEATHER_REFRESH_INTERVAL_MS
        && !VerveApplication.getInstance().isWeatherRefreshNeeded()) {
      // already up-to-date
      if (listener != null) {
        listener.onWeatherDataReady();
      }
    } else {
      wsiWeatherLoading = true;
      final WsiForecastLoader wsiForecastLoader = new WsiForecastLoader();
      WsiForecastLoadListener wsiForecastLoadListener = new WsiForecastLoadListener() {
        @Override
        public void retrievedCities(List<WsiForecastCity> locations) {
          // An empty city search ends the load through failed(), which also clears the loading
          // flag.
          if (locations == null || locations.size() <= 0) {
            failed(new IllegalStateException("unknown weather location"));
          } else {
            // use the first one:
            WsiForecastCity detectedLocation = locations.get(0);

            // save it as the most recent location
            SettingsManager.getInstance().setWsiWeatherLastCity(detectedLocation, true);

            // request a weather forecast:
            wsiForecastLoader.loadForecast(detectedLocation.getCityId(), this);
          }
        }

        @Override
        public void finished(WsiForecast forecast) {
          // The timestamp is taken on arrival, and the loading flag is cleared before the listener
          // runs, so the listener may start another load.
          ContentApiManager.this.wsiWeatherData = new WeatherData(new Date(), forecast);
          wsiWeatherLoading = false;

          if (listener != null) {
            listener.onWeatherDataReady();
          }
        }

        @Override
        public void failed(Exception exception) {
          // drop the cached data when a reload fails
          if (reload) {
            // A failed reload drops the old forecast; a failed routine refresh keeps it.
            wsiWeatherData = null;
          }
          wsiWeatherLoading = false;

          if (listener != null) {
            listener.onWeatherDataFailed(exception);
          }
        }
      };

      // City choice: a stored last city is used unless the previous run fell back to the zip code
      // and a device location is now available. Otherwise the device location is searched and the
      // fallback flag cleared, and with no location the block's zip code is searched and the flag
      // set. For example, a last city, fallback true and a known location lead to a search by
      // location.
      Location location = VerveApplication.getInstance().getLastLocation();
      WsiForecastCity lastCity = SettingsManager.getInstance().getWsiWeatherLastCity();
      boolean isFallbackNeeded = SettingsManager.getInstance().isWsiWeatherLocationFallback();
      if (lastCity != null && (!isFallbackNeeded || location == null)) {
        wsiForecastLoader.loadForecast(lastCity.getCityId(), wsiForecastLoadListener);
      } else if (location != null) {
        wsiForecastLoader.searchCities(location, wsiForecastLoadListener);
        SettingsManager.getInstance().setWsiWeatherLocationFallback(false);
      } else if (wsiForecastBlock != null) {
        wsiForecastLoader.searchCities(wsiForecastBlock.getZipCode(), wsiForecastLoadListener);
        SettingsManager.getInstance().setWsiWeatherLocationFallback(true);
      }
    }
  }

  /**
   * Passes the current geofence and beacon flags to InvokeHelper, then notifies the support
   * service so it reinitialises.
   */
  public void initActiveGeoFencing() {
    boolean isGeofenceEnabled = VerveUtils.isGeofenceEnabled();
    boolean isIBeaconEnabled = VerveUtils.isIBeaconEnabled();

    final Context context = VerveApplication.getInstance().getApplicationContext();
    InvokeHelper.setGeofenceEnabled(context, isGeofenceEnabled);
    InvokeHelper.setIBeaconEnabled(context, isIBeaconEnabled);

    InvokeHelper.notifySupportService(context, "reinit_adv_attribution");
  }

  /**
   * These defaults apply until initSplashAd reads preferences: a 3000 ms timeout, a 4000 ms
   * duration and a 15*60*1000 = 900 000 ms interval.
   */
  private boolean splashAdEnabled = true;
  private int splashAdTimeout = 3000;
  private int splashAdDuration = 4000;
  private int splashAdInterval = 15 * 60 * 1000; // 15 minutes in milliseconds

  /**
   * Missing keys fall back to the same defaults. The timeout is raised to at least 3000 ms (1000
   * becomes 3000), while a zero or negative duration or interval reverts to its default. Null
   * preferences leave the current values unchanged.
   */
  public void initSplashAd() {
    UserPreferences preferences = verve.getUserPreferences();
    if (preferences != null) {
      this.splashAdEnabled = VerveUtils.isSplashAdEnabledCPROV(preferences);
      this.splashAdTimeout = preferences.getInt("splashad_timeout", 3000);
      if (this.splashAdTimeout < 3000) {
        this.splashAdTimeout = 3000;
      }
      this.splashAdDuration = preferences.getInt("splashad_duration", 4000);
      if (this.splashAdDuration <= 0) {
        this.splashAdDuration = 4000;
      }
      this.splashAdInterval = preferences.getInt("splashad_interval", 15 * 60 * 1000);
      if (this.splashAdInterval <= 0) {
        this.splashAdInterval = 15 * 60 * 1000;
      }
    }
  }

  public boolean isSplashAdActive() {
    return splashAdEnabled;
  }

  public int getSplashAdTimeout() {
    return splashAdTimeout;
  }

  public int getSplashAdDuration() {
    return splashAdDuration;
  }

  public int getSplashAdInterval() {
    return splashAdInterval;
  }

  /**
   * The request time is when the pending interstitial was requested, 0 when none is. The frequency
   * is how many views must pass before a request, and the interval is the least gap in ms since
   * the last shown ad.
   */
  private long interstitialAdRequestTime = 0;
  private boolean interstitialAdEnabled = true;
  private int interstitialAdTimeout = 3000;
  private int interstitialAdFrequency = 5;
  private int interstitialAdInterval = 60 * 1000; // 1 minute in milliseconds
  private boolean galleryInterstitialEnabled = true;
  private int galleryInterstitialFrequency = 7;

  /**
   * Called from applyHierarchy, so the settings follow each new hierarchy. A frequency of 0 is
   * allowed, since only negative values revert, and then every view passes the count check.
   * Gallery interstitials need both their own flag and the general interstitial flag.
   */
  public void initInterstitialAd() {
    interstitialAd = null;
    interstitialAdRequestTime = 0;

    UserPreferences preferences = verve.getUserPreferences();
    if (preferences != null) {
      this.interstitialAdEnabled = VerveUtils.isInterstitialAdEnabledCPROV(preferences);
      this.interstitialAdTimeout = preferences.getInt("interstitial_timeout", 3000);
      if (this.interstitialAdTimeout < 3000) {
        this.interstitialAdTimeout = 3000;
      }
      this.interstitialAdFrequency = preferences.getInt("interstitial_frequency", 5);
      if (this.interstitialAdFrequency < 0) {
        this.interstitialAdFrequency = 5;
      }
      this.interstitialAdInterval = preferences.getInt("interstitial_interval", 60 * 1000);
      if (this.interstitialAdInterval <= 0) {
        this.interstitialAdInterval = 60 * 1000;
      }
      this.galleryInterstitialEnabled = VerveUtils.isGalleryInterstitialEnabledCPROV(preferences) && this.interstitialAdEnabled;
      this.galleryInterstitialFrequency = preferences.getInt("gallery_interstitial_frequency", 7);
      if (this.galleryInterstitialFrequency < 0) {
        this.galleryInterstitialFrequency = 7;
      }
    }
  }

  private int contentReportCount = 0;
  private int mediaReportCount = 0;

  /**
   * Example: with frequency 5, the sixth content change is the first to try a request (6 > 5). The
   * counter returns to 0 only when a request actually starts, or when cached data is cleared.
   */
  public void reportContentChanged(DisplayBlock displayBlock, Activity activity) {
    contentReportCount++;

    // requesting ad
    if (interstitialAdEnabled && contentReportCount > interstitialAdFrequency) {
      requestInterstitialAd(displayBlock, activity);
    }
  }

  /**
   * Media views have their own counter and frequency, but a request that starts resets both
   * counters.
   */
  public void reportMediaChanged(DisplayBlock displayBlock, Activity activity) {
    mediaReportCount++;

    // requesting ad
    if (galleryInterstitialEnabled && mediaReportCount > galleryInterstitialFrequency) {
      requestInterstitialAd(displayBlock, activity);
    }
  }

  /**
   * Three checks apply in turn: a known block, enough time since the last shown ad, and no pending
   * request. A pending request older than timeout times chain length is destroyed so a new one can
   * start; for example, timeout 3000 with chain length 3 allows 9000 ms.
   */
  private void requestInterstitialAd(DisplayBlock displayBlock, final Activity activity) {
    if (displayBlock == null) {
      Logger.logDebug("Request for new interstitial ad canceled. Display block is unknown.");
      return;
    }

    // check time since last interstitial ad
    long timeSinceLast = new Date().getTime() - SettingsManager.getInstance().getInterstitialAdLast();
    // Example: with an interval of 60 000 ms and the last ad shown 45 000 ms ago, the request is
    // cancelled. The counters stay as they are, so the next view tries again.
    if (timeSinceLast > interstitialAdInterval) {
      // cancel a pending request that takes too long
      if (interstitialAd != null && (new Date().getTime() - interstitialAdRequestTime) > interstitialAdTimeout * interstitialAd.getChainLength()) {
        // previous ad takes too long
        interstitialAd.destroy();
        interstitialAd = null;

        Logger.logDebug("Request for old interstitial ad canceled. We waited too long!");
      }

      // requesting ad
      if (interstitialAd == null) {
        interstitialAd = new MediationInterstitialAd();

        // requesting a new interstitial ad
        contentReportCount = 0;
        mediaReportCount = 0;
        interstitialAdRequestTime = new Date().getTime();
        interstitialAd.loadInterstitialAd(activity, displayBlock, new MediationInterstitialAdListener() {
          @Override
          public void onAdFailed() {
            Logger.logWarning("Loading interstitial ad failed.");

            // Clearing the reference lets the next qualifying view request again.
            interstitialAd = null;
          }

          @Override
          public void onAdFailed(Map<String, String> adTrackParams) {
            onAdFailed();
          }

          @Override
          public void onAdReady(MediationInterstitialAdAdapter mediatedInterstitialAd) {
            // A null reference means the request was cancelled or reset in the meantime, so the
            // late result is ignored.
            if (interstitialAd != null) {
              // The ad is shown only if it arrived within the same time budget, the requesting
              // activity is still the one in the foreground, and the app is not paused for a
              // splash ad; otherwise the loaded ad is destroyed.
              if ((new Date().getTime() - interstitialAdRequestTime) < interstitialAdTimeout * interstitialAd.getChainLength()
                  && activity != null && !activity.isFinishing() && activity.hashCode() == VerveApplication.getInstance().getLastActivityInForegroundHash() && VerveApplication.getInstance().isInForeground()
                  && !VerveApplication.getInstance().isPausedForSplashAd()) {
                Logger.logDebug("Interstitial ad loaded and ready for display.");

                try {
                  // The pause flag is set before showing, and the last-shown time is recorded only
                  // when showInterstitialAd returns without throwing.
                  VerveApplication.getInstance().setPausedForInterstitialAd(true);
                  mediatedInterstitialAd.showInterstitialAd();
                  SettingsManager.getInstance().setInterstitialAdLast(new Date().getTime());
                } catch (Exception ex) {
                  Logger.logWarning("Displaying interstitial ad failed.", ex);
                  interstitialAd.destroy();
                }
              } else {
                Logger.logDebug("Interstitial ad loaded and ready for display - too late!");
                interstitialAd.destroy();
              }

              // The reference is cleared whether the ad was shown, failed to show or came too
              // late.
              interstitialAd = null;
            }
          }
        });
        Logger.logDebug("Request for new interstitial ad.");
      } else {
        Logger.logDebug("Request for new interstitial ad canceled. Request already in progress.");
      }
    } else {
      Logger.logDebug("Request for new interstitial ad canceled. It was shown " + timeSinceLast + "ms ago.");
    }
  }

  /**
   * Handlers are added to the existing list, each initialised with the application and the content
   * client before it is added.
   */
  public void initPageviewHandlers(Configuration config) {
    for (PageviewHandler handler : config.getPageviewHandlers()) {
      handler.init(VerveApplication.getInstance(), verve);
      pageviewHandlers.add(handler);
    }
  }

  /**
   * Each report method forwards to every registered handler in registration order and does nothing
   * when the list is empty.
   */
  public void reportCustomPageview(String guid, Integer displayBlockId, Integer partnerModuleId) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportCustomPageview(guid, displayBlockId, partnerModuleId);
    }
  }

  public void reportPageView(DisplayBlock displayBlock, ContentItem contentItem, boolean onSwipe, DisplayBlock breakingDisplayBlock, SettingsManager.CategoryLayoutMode mode) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportPageview(displayBlock, contentItem, onSwipe, breakingDisplayBlock, mode);
    }
  }

  public void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem contentItem) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportMediaThumbsView(displayBlock, contentItem);
    }
  }

  public void reportMediaView(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, boolean isStoryMedia, int swipePosition, boolean onSwipe) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportMediaView(displayBlock, contentItem, mediaItem, isStoryMedia, swipePosition, onSwipe);
    }
  }

  public void reportVideoPlay(String url, DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, boolean isStoryMedia, int swipePosition, PageviewHandler.VideoAction videoAction) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportVideoPlay(url, displayBlock, contentItem, mediaItem, isStoryMedia, swipePosition, videoAction);
    }
  }

  public void reportSharing(DisplayBlock displayBlock, ContentItem contentItem, String type) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportShare(displayBlock, contentItem, type);
    }
  }

  public void reportCommenting(DisplayBlock displayBlock, ContentItem contentItem) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportComment(displayBlock, contentItem);
    }
  }

  public void reportSavingStory(DisplayBlock displayBlock, ContentItem contentItem) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportSaveStory(displayBlock, contentItem);
    }
  }

  public void reportSavingVideo(DisplayBlock displayBlock, ContentItem contentItem, int swipePosition) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportSaveVideo(displayBlock, contentItem, swipePosition);
    }
  }

  public void reportSavingPhoto(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int swipePosition) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportSavePhoto(displayBlock, contentItem, mediaItem, swipePosition);
    }
  }

  public void reportStaticLinking(DisplayBlock displayBlock, ContentItem contentItem, String customUrl, DisplayBlock breakingDisplayBlock) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportStaticLink(displayBlock, contentItem, customUrl, breakingDisplayBlock);
    }
  }

  public void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem contentItem) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportTappingBreakingNewsBar(displayBlock, contentItem);
    }
  }

  public void reportTappingPushNotification() {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportTappingPushNotification();
    }
  }

  public void reportSplashAdRequest() {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportSplashAdRequest();
    }
  }

  public void reportInterstitialAdRequest(boolean inMediaViewer) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportInterstitialAdRequest(inMediaViewer);
    }
  }

  public void reportMenuOpen() {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportMenuOpen();
    }
  }

  public void reportLiveStreamingTapped() {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportLiveStreamingTapped();
    }
  }

  public void reportWeatherIconTapped() {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportWeatherIconTapped();
    }
  }

  public void reportLocationDialog(PageviewHandler.AllowLocationAction action) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportAllowLocationDialog(action);
    }
  }

  public void reportRateAppAction(PageviewHandler.RateAppAction action) {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reportRateApp(action);
    }
  }

  /**
   * Goes to the content client rather than to the handlers.
   */
  public void flushPageviews() {
    Logger.logDebug("Flushing page reports");
    verve.flushPageviews();
  }

  /**
   * Resets each registered handler without removing it from the list.
   */
  public void resetPageViewHandlers() {
    for (PageviewHandler handler : pageviewHandlers) {
      handler.reset();
    }
  }

  /**
   * Video handlers are initialised with the content client only, then added to the existing list.
   */
  public void initVideoPlayHandlers(Configuration config) {
    for (VideoPlayHandler handler : config.getVideoPlayHandlers()) {
      handler.init(verve);
      videoPlayHandlers.add(handler);
    }
  }

  /**
   * Activity lifecycle and playback events below go to every video handler in registration order.
   */
  public void reportOnActivityCreate(VideoPlayerReportingActivity activity) {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnActivityCreate(activity);
    }
  }

  public void reportOnActivityResume(VideoPlayerReportingActivity activity) {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnActivityResume(activity);
    }
  }

  public void reportOnActivityPause(VideoPlayerReportingActivity activity) {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnActivityPause(activity);
    }
  }

  public void reportOnActivityDestroy(VideoPlayerReportingActivity activity) {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnActivityDestroy(activity);
    }
  }

  public void reportOnVideoPlay() {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnVideoPlay();
    }
  }

  public void reportOnVideoResume(boolean buffering) {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnVideoResume(buffering);
    }
  }

  public void reportOnVideoPause() {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnVideoPause();
    }
  }

  public void reportOnVideoPlayEnd() {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnVideoPlayEnd();
    }
  }

  public void reportOnVideoError(String error) {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnVideoError(error);
    }
  }

  public void reportOnBufferingStart() {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnBufferingStart();
    }
  }

  public void reportOnBufferingEnd() {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnBufferingEnd();
    }
  }

  public void reportOnSeekStart(int position) {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnSeekStart(position);
    }
  }

  public void reportOnSeekEnd(int position) {
    for (VideoPlayHandler handler : videoPlayHandlers) {
      handler.reportOnSeekEnd(position);
    }
  }

  public boolean isLiveStreamAvailable() {
    // Reads the block that applyHierarchy builds from the full hierarchy, since the menu copy has
    // no live streaming blocks.
    return liveStreamingBlock.isCached();
  }

  public LiveStreamingItem getLiveStreamingItem() {
    return currentLiveStreamingItem;
  }

  /**
   * Set by applyHierarchy from a search of the full hierarchy.
   */
  private boolean richPushInHierarchy;

  public boolean isRichPushInboxInHierarchy() {
    return richPushInHierarchy;
  }

  /**
   * The keyword step runs only when the ad SDK instance exists, and a keyword parsed as empty from
   * the ad URL is skipped. Geofencing is set up either way.
   */
  public void setPartnerKeywordForConfiguration() {
    if (VerveAdSDK.instance() != null) {
      String partnerKeyword = VerveUtils.parsePartnerKeyword(getAdApi().getBaseAdUrl());
      if (!TextUtils.isEmpty(partnerKeyword)) {
        InvokeHelper.setPartnerKeyword(partnerKeyword);
      }
    }
    initActiveGeoFencing();
  }

  /**
   * Runs after each successful registration made by the request wrappers. It refreshes the partner
   * keyword and geofencing, parses the listing ad config again, and rebuilds the flexible UI
   * handler by deinitialising it before initialising it again.
   */
  private void refreshAfterRegistration() {
    setPartnerKeywordForConfiguration();
    VerveApplication.getInstance().setListingAdConfig(VerveUtils.parseListingAdConfig());
    VerveApplication.getInstance().getFlexibleUiHandler().deinitialize();
    VerveApplication.getInstance().getFlexibleUiHandler().initialize(VerveApplication.getInstance());
  }
}
