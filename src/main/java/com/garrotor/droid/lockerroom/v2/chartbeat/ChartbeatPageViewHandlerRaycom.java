/*
 * Extends ChartbeatPageViewHandler to also load a producer and section, and to pass the sub-domain
 * in place of the domain when one is set. It reports two kinds of page. With a layout type it
 * reports a category page. Otherwise it reports an article built from the content item's title and
 * link, tagged with the section and two producer-based groups. Settings are still loaded once and
 * reused until reset.
 */
package com.garrotor.droid.lockerroom.v2.chartbeat;

import android.text.TextUtils;

import com.b.a.g;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ChartbeatPageViewHandlerRaycom extends ChartbeatPageViewHandler {

    private String producer;
    private String section;

    public ChartbeatPageViewHandlerRaycom() {
        super();
    }

    @Override
    protected void configure() {
        prefix = VerveUtils.getPrefix();
        suffix = VerveUtils.getSuffix();
        truncateValue = VerveUtils.getMaxTitleLength();
        active = VerveUtils.isChartbeatActive();
        accountId = VerveUtils.getChartbeatAccountID();
        domain = VerveUtils.getChartbeatDomain();
        subDomain = VerveUtils.getChartbeatSubDomain();
        producer = VerveUtils.getProducer();
        section = VerveUtils.getSection();

        eventLogger.logDebugAnalytics("ChartbeatPageViewHandlerRaycom", "producer: " + producer + " section: " + section);

        isConfigured = true;
    }

    @Override
    protected boolean ensureConfiguration() {

        boolean configurationFine = false;

        if (api.getUserPreferences() != null) {

            if (!isConfigured) {
                configure();
            }

            if (active && !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(domain)) {
                // Passes the sub-domain when set, while the check above and the result below still
                // need a non-empty domain, so a sub-domain alone does not enable reporting.
                g.a(accountId, getEffectiveDomain(), VerveApplication.getInstance().getApplicationContext());
            }

            configurationFine = isConfigured && active
                    && !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(domain);
        }

        return configurationFine;
    }

    /**
     * For example, an empty sub-domain with a domain set gives the domain; any non-empty
     * sub-domain wins.
     */
    private String getEffectiveDomain() {
        return !TextUtils.isEmpty(subDomain) ? subDomain : domain;
    }

    @Override
    public void reportPageview(DisplayBlock displayBlock, ContentItem contentItem, boolean fromSwipe, DisplayBlock lastVisibleBreakingBlock, SettingsManager.CategoryLayoutMode layoutType) {
        if (!ensureConfiguration()) {
            Logger.logWarning("Chartbeat not configured, page reporting disabled");
        } else if (displayBlock != null) {
            // A non-null layout type means a category page even when a content item is present.
            // The block name is used both as the id and, with the suffix, as the title.
            if (layoutType != null) {
                if (suffix.isEmpty()) {
                    // An empty suffix is replaced by the app label and kept in the field until
                    // configure runs again after reset.
                    suffix = VerveApplication.getInstance().getApplicationContext().getResources().getString(VerveApplication.getInstance().getApplicationContext().getApplicationInfo().labelRes);
                }
                String dbName = displayBlock.getName();
                // A null block name is sent as the id "null", and string concatenation also turns
                // it into "null" plus the suffix in the title.
                g.a(dbName == null ? "null" : dbName, displayBlock.getName() + suffix);
                g.e(section);
            } else if (contentItem != null) {
                String title = contentItem.getTitle();

                if (suffix.isEmpty()) {
                    suffix = VerveApplication.getInstance().getApplicationContext().getResources().getString(VerveApplication.getInstance().getApplicationContext().getApplicationInfo().labelRes);
                }

                String url = contentItem.getLink();
                // A null title likewise becomes the text "null" ahead of the suffix. A null link
                // becomes the id "null"; any other link is cut by formatUrl.
                g.a(url == null ? "null" : formatUrl(url), title + suffix);

                ArrayList<String> groups = new ArrayList<>();
                ArrayList<String> section = new ArrayList<>();
                section.add(this.section);
                g.c(section);
                // For producer kx the groups are kx-articles and all-articles.
                groups.add(producer + "-articles");
                groups.add("all-articles");
                g.b(groups);
            }
        }
    }

    /**
     * Removes the protocol, "://" and authority from the front, matched without regard to case, so
     * the path, query and fragment remain. Text that URL cannot parse, such as a bare path, is
     * logged and returned unchanged.
     */
    private String formatUrl(String url) {

        String newUrl = url;

        try {
            URL aURL = new URL(url);
            String urlPrefix = aURL.getProtocol() + "://" + aURL.getAuthority();
            if (url.regionMatches(true, 0, urlPrefix, 0, urlPrefix.length())) {
                url = url.substring(urlPrefix.length());
            }

            newUrl = url;

        } catch (MalformedURLException e) {
            eventLogger.logWarningAnalytics("formatUrl", "Cannot format url, returning original!");
        }

        return newUrl;
    }

}
