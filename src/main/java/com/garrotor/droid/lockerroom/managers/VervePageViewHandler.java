/*
 * Sends page-view analytics to the Verve api and logs each report through the application's
 * EventLogger. Callers must call init to supply the api before any report. They must also call
 * setHierarchy before reportCustomPageview whenever dbId may be null, because that case falls back
 * to the root block's id. Custom pageviews and listing or story page views are forwarded, while
 * the remaining PageviewHandler callbacks and reset have empty bodies.
 */
package com.garrotor.droid.lockerroom.managers;

import android.app.Application;
import android.support.annotation.Keep;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.Verve;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

@Keep
public class VervePageViewHandler implements PageviewHandler {
    private Verve api;
    private EventLogger eventLogger;
    private DisplayBlock root;

    public VervePageViewHandler() {
        // The logger is read from the application singleton at construction, so the application
        // instance must already exist when this handler is created.
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    @Override
    public void init(Application application, Verve api) {
        // Both forwarding report methods use this api, and it stays null until init runs.
        this.api = api;
    }

    @Override
    public void reportCustomPageview(String guid, Integer dbId, Integer partnerModuleId) {
        eventLogger.logDebugAnalytics("VervePageViewHandler-reportCustomPageview", "Reporting page view, guid:" + guid + ", dbId:" + dbId + ", partner:" + partnerModuleId);
        // A null dbId falls back to the hierarchy root's id: dbId null with a root id of 7 reports
        // 7. A non-null dbId is passed through unchanged.
        api.reportCustomView(guid, (dbId == null ? root.getId() : dbId), partnerModuleId);
    }

    @Override
    public void reportPageview(DisplayBlock displayBlock, ContentItem showingStory, boolean isSwipeable, DisplayBlock activeBlock, SettingsManager.CategoryLayoutMode categoryLayoutMode) {
        // No story means a listing of displayBlock was shown; otherwise the story inside that
        // block was shown. isSwipeable, activeBlock and categoryLayoutMode do not affect the
        // report.
        if (showingStory == null) {
            eventLogger.logDebugAnalytics("VervePageViewHandler-reportPageview", "Reporting " + displayBlock.getName() + " page view");
            api.reportContentListing(displayBlock);
        } else {
            eventLogger.logDebugAnalytics("VervePageViewHandler-reportPageview", "Reporting " + displayBlock.getName() + " - " + showingStory.getTitle() + " page view");
            api.reportContentView(displayBlock, showingStory);
        }
    }

    @Override
    public void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem story) {
    }

    @Override
    public void reportMediaView(DisplayBlock displayBlock, ContentItem story, MediaItem mediaItem, boolean fromSwipe, int index, boolean isAutoReport) {
    }

    @Override
    public void reportVideoPlay(String tag, DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, boolean isPlay, int progress, VideoAction viewVideo) {
    }

    @Override
    public void reportRateApp(RateAppAction action) {
    }

    @Override
    public void reportShare(DisplayBlock displayBlock, ContentItem showingStory, String shareChannel) {
    }

    @Override
    public void reportComment(DisplayBlock displayBlock, ContentItem showingStory) {
    }

    @Override
    public void reportSaveStory(DisplayBlock displayBlock, ContentItem story) {
    }

    @Override
    public void reportSaveVideo(DisplayBlock displayBlock, ContentItem story, int position) {
    }

    @Override
    public void reportSavePhoto(DisplayBlock displayBlock, ContentItem story, MediaItem mediaItem, int position) {
    }

    @Override
    public void reportAllowLocationDialog(AllowLocationAction action) {
    }

    @Override
    public void reportStaticLink(DisplayBlock displayBlock, ContentItem story, String staticLink, DisplayBlock activeBlock) {
    }

    @Override
    public void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem story) {
    }

    @Override
    public void reportTappingPushNotification() {
    }

    @Override
    public void reportSplashAdRequest() {
    }

    @Override
    public void reportInterstitialAdRequest(boolean isLocalYesNo) {
    }

    @Override
    public void reportMenuOpen() {
    }

    @Override
    public void reportLiveStreamingTapped() {
    }

    @Override
    public void reportWeatherIconTapped() {
    }

    @Override
    public void setHierarchy(DisplayBlock hierarchy) {
        // This root of the block hierarchy is read only by the fallback in reportCustomPageview.
        this.root = hierarchy;
    }

    @Override
    public void reset() {
    }
}
