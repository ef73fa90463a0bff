/*
 * Contract for reporting user activity. Implementations receive init with the application and a
 * Verve object, reset, and setHierarchy when the block tree changes. There is one report method
 * per kind of event: page views, video playback, ad requests, taps, dialog choices, saves and
 * shares. How and where each event is recorded is left to the implementation.
 */
package com.garrotor.droid.lockerroom.managers;

import android.app.Application;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.Verve;

public interface PageviewHandler {

    /**
     * Stages of a playback, passed to reportVideoPlay together with isPlay and progress.
     */
    enum VideoAction {
        PREROLL_AD_START, VIDEO_START, VIDEO_END
    }
    enum RateAppAction {
        POSITIVE, NEUTRAL, NEGATIVE
    }
    /**
     * Outcomes passed to reportAllowLocationDialog; CANCELED is a third outcome alongside allowing
     * and refusing.
     */
    enum AllowLocationAction {
        ALLOW_LOCATION, DISALLOW_LOCATION, CANCELED
    }

    /**
     * initialize pageview handler
     * @param app application context
     * @param verve object to set/update hierarchy
     */
    void init(Application app, Verve verve);

    /**
     * reset pageview handler
     */
    void reset();

    /**
     * used to notify pageview handler that hierarchy is updated
     */
    void setHierarchy(DisplayBlock block);

    //used to track user starting video
    void reportVideoPlay(String tag, DisplayBlock displayBlock, ContentItem item, MediaItem media, boolean isPlay, int progress, VideoAction action);
    /**
     * Besides the block and item, each view carries the loadMore flag, the parent block and the
     * category layout mode from SettingsManager.
     */
    void reportPageview(DisplayBlock displayBlock, ContentItem object, boolean loadMore, DisplayBlock parentBlock, SettingsManager.CategoryLayoutMode mode);
    void reportInterstitialAdRequest(boolean isPreroll);
    void reportSplashAdRequest();
    void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem object);
    void reportTappingPushNotification();
    void reportLiveStreamingTapped();
    void reportWeatherIconTapped();
    void reportAllowLocationDialog(AllowLocationAction action);
    void reportRateApp(RateAppAction action);
    /**
     * on thumbnail viewed
     */
    void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem object);

    /**
     * The flags and position travel with the media item so one method covers both photos and
     * videos.
     */
    void reportMediaView(DisplayBlock displayBlock, ContentItem object, MediaItem media, boolean newContent, int position, boolean video);

    void reportMenuOpen();


    //user shares
    void reportShare(DisplayBlock displayBlock, ContentItem object, String target);
    void reportSaveStory(DisplayBlock displayBlock, ContentItem object);
    void reportComment(DisplayBlock displayBlock, ContentItem object);
    void reportSavePhoto(DisplayBlock displayBlock, ContentItem object, MediaItem media, int position);
    void reportSaveVideo(DisplayBlock displayBlock, ContentItem object, int positionInMillis);

    void reportStaticLink(DisplayBlock displayBlock, ContentItem object, String target, DisplayBlock parentBlock);
    /**
     * content and level are boxed Integers, so the signature allows null for either.
     */
    void reportCustomPageview(String pageName, Integer content, Integer level);

}
