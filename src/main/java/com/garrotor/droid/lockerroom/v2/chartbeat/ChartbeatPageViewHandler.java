/*
 * Turns content views into calls on the static methods of g: an external id with a titled string,
 * the block name, and a creator string. Settings come from VerveUtils on the first call after init
 * or reset and are cached in protected fields; ChartbeatPageViewHandlerRaycom overrides configure
 * and ensureConfiguration to refill them. init must run first, because ensureConfiguration reads
 * api. All other PageviewHandler callbacks are empty.
 */
package com.garrotor.droid.lockerroom.v2.chartbeat;

import android.app.Application;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.b.a.g;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.Verve;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

/**
 * Keeps this class from being removed or renamed when the code is shrunk.
 */
@Keep
public class ChartbeatPageViewHandler implements PageviewHandler {

    protected EventLogger eventLogger;
    protected Verve api;

    /**
     * Set by configure and cleared by reset. While it is false, the next ensureConfiguration
     * reloads every field below.
     */
    protected boolean isConfigured;
    protected boolean active;
    protected String accountId;
    protected String domain;
    protected String prefix;
    protected String suffix;
    /**
     * Maximum length of prefix plus title plus suffix; a negative value turns truncation off.
     */
    protected int truncateValue;
    protected String subDomain;

    /**
     * Needs the VerveApplication instance to exist already, since the logger is taken from it at
     * construction.
     */
    public ChartbeatPageViewHandler() {
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    @Override
    public void init(Application application, Verve api) {
        this.api = api;
    }

    /**
     * Returns false without touching any field when the user preferences are null. Otherwise it
     * loads settings once. It then passes account and domain to g.a on every call while active
     * with both set, so each reported page view repeats that call.
     */
    protected boolean ensureConfiguration() {
        boolean configurationFine = false;

        if (api.getUserPreferences() != null) {

            if (!isConfigured) {
                configure();
            }

            if (active && !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(domain)) {
                g.a(accountId, domain, VerveApplication.getInstance().getApplicationContext());
            }

            // True only for an active handler with a non-empty account id and domain.
            configurationFine = isConfigured && active
                    && !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(domain);

        }

        return configurationFine;
    }

    /**
     * Overwrites every setting field from VerveUtils and logs them. Nothing here checks the
     * values, so empty ids are caught only by ensureConfiguration.
     */
    protected void configure() {
        active = VerveUtils.isChartbeatActive();
        accountId = VerveUtils.getChartbeatAccountID();
        prefix = VerveUtils.getPrefix();
        suffix = VerveUtils.getSuffix();
        truncateValue = VerveUtils.getMaxTitleLength();
        domain = VerveUtils.getChartbeatDomain();
        subDomain = VerveUtils.getChartbeatSubDomain();

        eventLogger.logDebugConfig("ChartbeatPageViewHandler", "active: " + active + "accountId: " + accountId + ", domain: " + domain +
                "sub-domain: " + subDomain + ", prefix: " + prefix + ", suffix: " + suffix + ", truncateValue: " + truncateValue);

        isConfigured = true;
    }

    @Override
    public void reset() {
        // The next ensureConfiguration then reloads settings from VerveUtils.
        isConfigured = false;
        g.a();
    }

    @Override
    public void reportPageview(DisplayBlock displayBlock, ContentItem contentItem, boolean fromSwipe, DisplayBlock lastVisibleBreakingBlock, SettingsManager.CategoryLayoutMode layoutType) {

        // Without configuration a warning is logged. With it, pages missing a block, an item or an
        // external id are skipped without a log.
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("ChartbeatPageViewHandler-reportPageview","Chartbeat not configured, page reporting disabled");
        } else if (displayBlock != null && contentItem != null && !TextUtils.isEmpty(contentItem.getExternalId())) {

            String title = contentItem.getTitle();
            if (title == null) {
                title = "";
            }

            // truncate only titles longer than the space left beside prefix and suffix
            if (truncateValue >= 0 && truncateValue > prefix.length() + suffix.length()
                    && title.length() > truncateValue - (prefix.length() + suffix.length())) {
                // Example: truncateValue 50 with a 4-character prefix and a 7-character suffix
                // leaves 39 for the title, so a 60-character title keeps its first 39 and the
                // joined string is 50 long. No cut happens when prefix and suffix already use 50
                // or more. Prefix and suffix must be non-null here.
                title = title.substring(0, truncateValue - (prefix.length() + suffix.length()));
            }

            // Exact length of the joined string, so the builder never grows.
            int capacity = title.length() + prefix.length() + suffix.length();

            StringBuilder builder = new StringBuilder(capacity);

            builder.append(prefix).append(title).append(suffix);

            // The external id and the prefixed, possibly shortened title go to g.a.
            g.a(contentItem.getExternalId(), builder.toString());

            g.e(displayBlock.getName());

            // Holds the item's creator, not a link; a null or empty value skips the g.d call and
            // its log.
            String rawURL = contentItem.getCreator();

            if (!TextUtils.isEmpty(rawURL)) {

                // Removes one leading word "By" or "by" after trimming but keeps the space after it:
                // "By Staff" becomes " Staff", while "Byron Ames" is kept whole.
                rawURL = rawURL.trim().replaceAll("^(?:B|b)y\\b", "");

                g.d(rawURL);
                eventLogger.logDebugAnalytics("ChartbeatPageViewHandler-reportPageview", rawURL);
            }

        }
    }


    // dummy override
    @Override
    public void reportCustomPageview(String pageUrl, Integer subcategoryId, Integer subcategorySort) {
        // do nothing
    }

    @Override
    public void reportMediaView(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, boolean fromSwipe, int sharingContentId, boolean fullScreen) {
        // do nothing
    }

    // dummy override
    @Override
    public void reportSaveStory(DisplayBlock displayBlock, ContentItem contentItem) {
        // do nothing
    }

    @Override
    public void reportSaveVideo(DisplayBlock displayBlock, ContentItem contentItem, int sharingContentId) {
        // do nothing
    }

    @Override
    public void reportSavePhoto(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int sharingContentId) {
        // do nothing
    }

    @Override
    public void reportVideoPlay(String source, DisplayBlock displayBlock, ContentItem item, MediaItem mediaItem,
                                boolean fromSwipe, int sharingContentId, VideoAction action) {
        // do nothing
    }

    // dummy override
    @Override
    public void reportStaticLink(DisplayBlock displayBlock, ContentItem contentItem, String url, DisplayBlock lastVisibleBreakingBlock) {
        // do nothing
    }

    // dummy override
    @Override
    public void reportShare(DisplayBlock displayBlock, ContentItem contentItem, String shareType) {
        // do nothing
    }

    // dummy override
    @Override
    public void reportComment(DisplayBlock displayBlock, ContentItem contentItem) {
        // do nothing
    }

    // dummy override
    @Override
    public void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem contentItem) {
        // do nothing
    }

    // dummy override
    @Override
    public void reportSplashAdRequest() {
        // do nothing
    }

    // dummy override
    @Override
    public void reportInterstitialAdRequest(boolean isPreroll) {
        // do nothing
    }

    @Override
    public void reportMenuOpen() {
        // do nothing
    }

    @Override
    public void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem contentItem) {
        // do nothing
    }

    @Override
    public void reportLiveStreamingTapped() {
        // do nothing
    }

    @Override
    public void setHierarchy(DisplayBlock hierarchy) { /*NO-OP*/ }


    @Override
    public void reportTappingPushNotification() {
        // do nothing
    }

    @Override
    public void reportWeatherIconTapped() {
        // do nothing
    }

    @Override
    public void reportRateApp(RateAppAction action) {
        //Do nothing
    }

    @Override
    public void reportAllowLocationDialog(AllowLocationAction action) {
        // Do nothing.
    }
}
