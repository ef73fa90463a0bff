/*
 * Shows a cookie-policy banner until the user dismisses it, and remembers the dismissal in the
 * "EuCookieConsent" SharedPreferences file. handleBanner reads the stored flag, which defaults to
 * true. If the policy text resource is empty it turns the banner off for good. Otherwise, when
 * isInEuLocale agrees, it inflates the banner from a ViewStub, positions it with applyBannerLayout
 * and wires the close button to clear the flag. The static showBanner and hideBanner let other
 * screens read the same flag and hide a banner that was already inflated.
 */
package com.garrotor.droid.lockerroom.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.garrotor.droid.lockerroom.R;

import java.util.Locale;

public class CookieConsentHandler {
    private static final String PREFS_NAME = "EuCookieConsent";
    private static final String SHOW_BANNER_KEY = "ShowBanner";
    private static final String bannerTopPosition = "banner-top";
    private static final String bannerMiddlePosition = "banner-middle";
    private static final boolean DEFAULT_SHOW_BANNER = true;

    public void handleBanner(View parentView) {
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences preferences = VerveApplication.getInstance().getSharedPreferences(PREFS_NAME, 0);
        boolean showBanner = preferences.getBoolean(SHOW_BANNER_KEY, DEFAULT_SHOW_BANNER);

        if (showBanner) {
            Context ctx = parentView.getContext();
            String euText = ctx.getString(R.string.eu_policy_text);

            if (TextUtils.isEmpty(euText)) {
                // If there is no text, no need to show the banner
                disableBanner(preferences);
                return;
            }

            // Otherwise check if the locale is among eu locales
            if (isInEuLocale(parentView)) {
                // It is, so inflate the banner's layout
                final View banner = ((ViewStub)parentView.findViewById(R.id.cookie_consent_banner)).inflate();
                applyBannerLayout(banner);
                View close = banner.findViewById(R.id.close_banner);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        disableBanner(preferences);
                        banner.setVisibility(View.GONE);
                    }
                });
            }

        }
    }

    private void disableBanner(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_BANNER_KEY, false);
        editor.apply();
    }

    /**
     * Decides whether the current locale is in the comma-separated eu_locales resource. An empty
     * or blank list counts as a match everywhere. Each entry is "ll-CC" or "ll_CC", and language
     * and country are compared ignoring case. An entry with no separator, or one that
     * VerveUtils.isLocaleAvailable rejects, also counts as a match and ends the scan. Example:
     * with the list "de-DE,fr_FR", a current locale of fr_FR returns true and en_US returns false.
     */
    private boolean isInEuLocale(View parentView) {
        boolean result = true;
        Context ctx = parentView.getContext();
        String euLocaleList = ctx.getString(R.string.eu_locales);
        if (!TextUtils.isEmpty(euLocaleList.trim())) {
            // There is a list, we must verify the locale
            result = false;
            String[] locales = TextUtils.split(euLocaleList, ",");
            Locale currentLocale = parentView.getResources().getConfiguration().locale;
            for (String locale : locales) {
                String[] tuple = TextUtils.split(locale, "-");
                if (tuple == null || tuple.length < 2) {
                    // See if it's separated by underscore
                    tuple = TextUtils.split(locale, "_");
                    if (tuple == null || tuple.length < 2) {
                        // Invalid locale form, treat it as a match
                        result = true;
                        break;
                    }
                }

                // Only the first two parts are used, so any extra parts of an entry are ignored.
                Locale euLocale = new Locale(tuple[0], tuple[1]);
                if (!VerveUtils.isLocaleAvailable(euLocale)) {
                    result = true;
                    break;
                }

                if (euLocale.getLanguage().equalsIgnoreCase(currentLocale.getLanguage())
                        && euLocale.getCountry().equalsIgnoreCase(currentLocale.getCountry())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Moves the banner according to the eu_display resource. "banner-top" aligns it to the
     * parent's top below the top bar, and "banner-middle" centers it; both are matched ignoring
     * case. Any other value keeps the layout from XML. The banner's layout params must be
     * RelativeLayout params for the cast to work.
     */
    private void applyBannerLayout(View bannerView) {
        Context ctx = bannerView.getContext();
        String location = ctx.getString(R.string.eu_display);
        if (!TextUtils.isEmpty(location)) {
            int anchorRule = -1;
            if (bannerTopPosition.equalsIgnoreCase(location)) {
                anchorRule = RelativeLayout.ALIGN_PARENT_TOP;
            }
            else if (bannerMiddlePosition.equalsIgnoreCase(location)) {
                anchorRule = RelativeLayout.CENTER_IN_PARENT;
            }

            if (anchorRule != -1) {
                RelativeLayout.LayoutParams bannerLayoutParams = (RelativeLayout.LayoutParams)bannerView.getLayoutParams();
                // Set the layout to roots bounds
                bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                bannerLayoutParams.addRule(anchorRule);

                if(anchorRule == RelativeLayout.ALIGN_PARENT_TOP) {
                    int topHeight = bannerView.getResources().getDimensionPixelSize(R.dimen.top_bar_height);
                    // The top margin equal to the top bar height keeps the banner from covering
                    // the header.
                    bannerLayoutParams.topMargin = topHeight;
                }

                bannerView.setLayoutParams(bannerLayoutParams);
            }
        }
    }

    /**
     * Uses the same file, key and default as handleBanner, so before any dismissal this returns
     * true.
     */
    public static boolean showBanner() {
        return VerveApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).getBoolean(SHOW_BANNER_KEY, DEFAULT_SHOW_BANNER);
    }

    /**
     * Only hides the banner after it has been dismissed, so a screen that shows an inflated banner
     * can hide it once the flag is cleared elsewhere.
     */
    public static void hideBanner(View rootView) {
        if (!showBanner()) {
            View bannerInflView = rootView.findViewById(R.id.cookie_consent_banner_infl);
            if (bannerInflView != null) {
                bannerInflView.setVisibility(View.GONE);
            }
        }
    }
}
