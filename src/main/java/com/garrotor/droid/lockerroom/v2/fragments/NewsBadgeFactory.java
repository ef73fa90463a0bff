/*
 * Fills a container with a premium or sponsored badge for a content item, or empties and hides the
 * container when the item is neither. When a flexible-UI stylesheet exists, CSS rules for the
 * badge are built from the "section" screen, the "collection-cell" view and a badge class, then
 * applied to the inflated layout and its text view. Premium takes priority over sponsored, both
 * for the rules and for the layout.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSStyleSheet;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssRelativeLayout;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssTextView;

public class NewsBadgeFactory {

    public static void setBadge(ContentItem contentItem, ViewGroup container, boolean featured) {
        CSSStyleSheet styleSheet = VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet();
        // Stays null when there is no stylesheet or the item is neither premium nor sponsored; a
        // null value is still passed to applyCSSRules below.
        CSSRules rules = null;
        if (styleSheet != null) {
            CSSRules.Builder builder = new CSSRules.Builder(styleSheet, null);
            builder
                    .addScreen("section")
                    .addView("collection-cell");
            if (contentItem.isPremium()) {
                rules = builder.addViewMulti("badge premium").build(container.getContext().getApplicationContext());
            } else if (contentItem.isSponsored()) {
                rules = builder.addViewMulti("badge sponsored").build(container.getContext().getApplicationContext());
            }
        }

        CssRelativeLayout badgeLayout = null;
        CssTextView textView = null;
        if (contentItem.isPremium()) {
            String cssText = container.getContext().getString(R.string.premium);
            // When the localized premium label is null or empty, the default premium string is
            // used instead.
            cssText = VerveUtils.isNullOrEmpty(cssText) ? container.getContext().getString(R.string.premium_default) : cssText;
            badgeLayout = (CssRelativeLayout) LayoutInflater.from(container.getContext())
                    .inflate(featured ? R.layout.news_badge_premium_featured : R.layout.news_badge_premium, container, false);
            textView = (CssTextView) badgeLayout.findViewById(R.id.premiumTextView);
            textView.setText(cssText);
        } else if (contentItem.isSponsored()) {
            badgeLayout = (CssRelativeLayout) LayoutInflater.from(container.getContext())
                    .inflate(featured ? R.layout.news_badge_sponsored_featured : R.layout.news_badge_sponsored, container, false);
            // The sponsored label is not set here; the text comes from the inflated layout.
            textView = (CssTextView) badgeLayout.findViewById(R.id.sponsoredTextView);
        }

        if (badgeLayout != null) {
            badgeLayout.applyCSSRules(rules);
            if (textView != null) {
                textView.applyCSSRules(rules);
            }
            // The container is cleared before the new badge is added, so repeated calls on the
            // same container never stack badges.
            container.removeAllViews();
            container.addView(badgeLayout);
            container.setVisibility(View.VISIBLE);
        } else {
            // Clearing also removes any badge left from an earlier call before the container is
            // hidden.
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }
}
