/*
 * Reads paywall settings from user preferences in init, builds a login provider and an
 * ArticleAccessGate from them, and then answers each content authorization through that gate.
 * authorizeContent lets items without a guid and breaking-news blocks through at once. Other items
 * go to the gate, whose boolean result picks success or failure on the listener, while two
 * runnables report a later login outcome. init must run before authorizeContent, since the gate is
 * only created there. Manual login, login intents, user ids and logout are not offered: those
 * methods return fixed values, report failure or do nothing.
 */
package com.garrotor.droid.lockerroom.v2.paywall.wehco;

import android.content.Context;
import android.content.Intent;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallLogoutListener;

import app.login.ArticleAccessGate;
import app.login.DefaultLoginProvider;
import app.login.LoginProvider;
import app.login.UrlLoginProvider;

/**
 * Pay wall implementation with a number of free page views and automatic login.
 */
public class WehcoPaywallHandler extends PaywallHandler {

    /**
     * Created in init and null until then, so calling authorizeContent first on an article would
     * throw a NullPointerException.
     */
    private ArticleAccessGate authorizer;

    @Override public void init(Context context) {
        UserPreferences up = VerveApplication.getInstance().getCAPI().getUserPreferences();
        // A missing key falls back to an empty string, and trim drops stray whitespace so the
        // exact pub-group comparison below still matches.
        String authenticationLink = up.getValue("wehco_authentication_url", "").trim();
        String registrationLink = up.getValue("wehco_registration_url", "").trim();
        String pubGroup = up.getValue("wehco_pub_group", "").trim();
        // Zero when the key is absent; what zero free views means is decided inside
        // ArticleAccessGate.
        int freePageViews = up.getInt("wehco_free_page_views", 0);

        eventLogger.logDebugConfig("WehcoPaywallHandler-init", "wehco_authentication_url: " + authenticationLink +
                ", wehco_registration_url: " + registrationLink +
                ", wehco_pub_group: " + pubGroup + ", wehco_free_page_views: " + freePageViews);


        LoginProvider loginProvider;
        // Only this exact pub-group value gets UrlLoginProvider; any other value, including an
        // empty one, gets DefaultLoginProvider with the same two links.
        if("arkansas_democrat_gazette".equals(pubGroup)){
            loginProvider = new UrlLoginProvider(authenticationLink, registrationLink);
        } else {
            loginProvider = new DefaultLoginProvider(authenticationLink, registrationLink);
        }
        authorizer = new ArticleAccessGate(context, freePageViews, loginProvider);
    }

    @Override public void deInit() {
    }

    @Override
    public void authorizeContent(DisplayBlock mInfo, ContentItem ci, final PaywallListener listener) {
        //non article blocks
        if (ci.getGuid() == null) {
            listener.onAuthorizeContentSuccess();
            return;
        }

        //special case for breaking news
        if (mInfo.isBreaking()) {
            listener.onAuthorizeContentSuccess();
            return;
        }

        eventLogger.logDebugPaywall("WehcoPaywallHandler-authorizeContent", "authorize content for article:: " + ci.getTitle());
        // Both runnables are handed to the gate, and when it runs them they report login success
        // or cancellation to the same listener. This is separate from the immediate authorize
        // result reported below.
        final Runnable onSuccessfulLogin = new Runnable() {
            @Override
            public void run() {
                eventLogger.logDebugPaywall("WehcoPaywallHandler-authorizeContent", "login success");
                listener.onLoginSuccess();
            }
        };
        final Runnable onCanceledLogin = new Runnable() {
            @Override
            public void run() {
                eventLogger.logDebugPaywall("WehcoPaywallHandler-authorizeContent", "login canceled");
                listener.onLoginFailed(new IllegalStateException("login failed"));
            }
        };
        // True grants access now; false reports failure at once, and the listener may still get a
        // later login callback through the runnables.
        boolean isAuthorized = authorizer.requestArticleAccess(ci.getGuid(), onSuccessfulLogin, onCanceledLogin);
        if (isAuthorized) {
            eventLogger.logDebugPaywall("WehcoPaywallHandler-authorizeContent", "authorize content success");
            listener.onAuthorizeContentSuccess();
        } else {
            eventLogger.logDebugPaywall("WehcoPaywallHandler-authorizeContent", "authorize content failed");
            listener.onAuthorizeContentFailed(new IllegalStateException("authorize content failed"));
        }
    }

    @Override
    public loginApproach getLoginApproach() {
        // Declares automatic login, which is consistent with login() always failing and
        // getLoginIntent() returning null.
        return loginApproach.AUTO_LOGIN;
    }

    @Override
    public void login(PaywallListener listener) {
        // Always fails, because login for this handler only happens through the gate's callbacks
        // during authorizeContent.
        listener.onLoginFailed(new IllegalStateException("login failed! auto login is used for WehcoPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    @Override public String getUserId() {
        return null;
    }

    @Override public boolean isLogoutEnabled() {
        return false;
    }

    @Override
    public void logout(PaywallLogoutListener listener) {
    }
}
