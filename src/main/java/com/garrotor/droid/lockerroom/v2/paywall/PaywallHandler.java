/*
 * Base class for paywall handlers. It holds settings pushed in through setters and takes the event
 * logger from the application instance when it is constructed. It declares the login,
 * authorization and logout operations that subclasses implement. The static
 * checkPaywallConfigParams tests an array of "key = value" strings for required keys.
 * handleIgnorePremiumContent lets subclasses settle authorization early for content that is not
 * premium.
 */
package com.garrotor.droid.lockerroom.v2.paywall;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.Locale;

public abstract class PaywallHandler {

    protected EventLogger eventLogger;

    protected boolean handleIsPremium;
    protected boolean showOnPhotoGallery;
    protected boolean showOnVideoGallery;
    protected int freeViewsCount;
    protected String reset;

    public PaywallHandler() {
        // Construction depends on VerveApplication.getInstance() already returning the
        // application.
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    /**
     * @param handleIsPremium whether the handler should handle only premium content
     */
    public void setHandleIsPremium(boolean handleIsPremium) {
        this.handleIsPremium = handleIsPremium;
    }

    public void setShowOnPhotoGallery(boolean showOnPhotoGallery) {
        this.showOnPhotoGallery = showOnPhotoGallery;
    }

    public void setShowOnVideoGallery(boolean showOnVideoGallery) {
        this.showOnVideoGallery = showOnVideoGallery;
    }

    /**
     * @param freeViewsCount free views count
     */
    public void setFreeViewsCount(int freeViewsCount) {
        this.freeViewsCount = freeViewsCount;
    }

    public void setReset(String reset) {
        this.reset = reset;
    }

    public enum loginApproach { AUTO_LOGIN, USE_LOGIN, USE_LOGIN_INTENT }

    public abstract void init(Context context);
    public abstract void deInit();
    public abstract loginApproach getLoginApproach();
    public abstract Intent getLoginIntent();
    public abstract String getUserId();
    public abstract void login(PaywallListener listener);
    public abstract void authorizeContent(DisplayBlock displayBlock, ContentItem contentItem, PaywallListener listener);
    public abstract boolean isLogoutEnabled();
    public abstract void logout(PaywallLogoutListener listener);

    /**
     * Returns true after reporting success to the listener when this handler handles only premium
     * content and the item is not premium. A true result means the listener has already been
     * answered. Otherwise it returns false with no callback.
     */
    protected boolean handleIgnorePremiumContent(ContentItem contentItem,
            PaywallListener listener) {
        boolean processed = false;
        if (handleIsPremium && !contentItem.isPremium()) {
            listener.onAuthorizeContentSuccess();
            processed = true;
        }
        return processed;
    }

    @Override
    public String toString() {
        return "handleIsPremium: " + handleIsPremium
            + ", showOnPhotoGallery: " + showOnPhotoGallery
            + ", showOnVideoGallery: " + showOnVideoGallery
            + ", freeViewsCount: " + freeViewsCount
            + ", reset: " + reset;
    }

    /**
     * Splits each entry on "=" and drops the whitespace around it, so "ApiKey = abc" gives
     * "ApiKey" and "abc". The left side is lowercased with the default locale before the
     * comparison, so a mixed-case key never matches. An entry counts only with exactly two parts
     * and a non-blank value: "key=" and "a=b=c" do not count.
     */
    private static boolean hasConfiguredKey (String[] paywallArray, String key) {
        boolean hasKey = false;
        for (String paywallConfig : paywallArray) {
            String[] pair = paywallConfig.split("\\s*=\\s*");
            if(pair.length == 2
                    && key.equals(pair[0] != null ? pair[0].toLowerCase(Locale.getDefault()) : null)
                    && pair[1] != null && !TextUtils.isEmpty(pair[1].trim())) {
                hasKey = true;
                break;
            }
        }
        return hasKey;
    }
    /**
     * Returns true only when every expected key has a non-blank value in paywallArray, and stops
     * at the first key that is missing. A null or empty expectedConfigKeys gives true. A null
     * paywallArray with at least one key throws.
     */
    public static boolean checkPaywallConfigParams(String[] paywallArray,
            String[] expectedConfigKeys) {
        boolean allKeysConfigured = true;
        if (expectedConfigKeys != null) {
            for (String key : expectedConfigKeys) {
                allKeysConfigured = hasConfiguredKey(paywallArray, key);
                if (!allKeysConfigured) {
                    break;
                }
            }
        }
        return allKeysConfigured;
    }
}
