package com.garrotor.droid.lockerroom.v2.paywall.lee;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallUtils;

import app.paywall2.PaywallPresenter;
import app.paywall2.UserSession;

/**
 * St. Louis (Lee) paywall over UserSession: users sign in through the BLOX web service with the
 * partner key and secret, and their authorization is checked with the Syncronex service of the
 * configured company and property. PaywallPresenter shows the login dialog when the user is not
 * authorized, so the handler uses auto login.
 */
public class StLouisPaywallHandler extends PaywallHandler {

    public static final String PARAM_SYNCRONEX_URL = "stl_paywall_syncronex_url";
    public static final String PARAM_SYNCRONEX_COMPANY = "stl_paywall_syncronex_company";
    public static final String PARAM_SYNCRONEX_PROPERTY = "stl_paywall_syncronex_property";
    public static final String PARAM_BLOX_URL = "stl_paywall_blox_url";
    public static final String PARAM_BLOX_KEY = "stl_paywall_blox_key";
    public static final String PARAM_BLOX_SECRET = "stl_paywall_blox_secret";

    private Context context;
    private UserSession userSession;

    @Override
    public void init(Context context) {
        this.context = context;
        String syncronexUrl = PaywallUtils.getPaywallParam(PARAM_SYNCRONEX_URL);
        String company = PaywallUtils.getPaywallParam(PARAM_SYNCRONEX_COMPANY);
        String property = PaywallUtils.getPaywallParam(PARAM_SYNCRONEX_PROPERTY);
        String bloxUrl = PaywallUtils.getPaywallParam(PARAM_BLOX_URL);
        eventLogger.logDebugConfig("StLouisPaywallHandler-init", "syncronex_url: " + syncronexUrl + ", syncronex_company: " + company
                + ", syncronex_property: " + property + ", blox_url: " + bloxUrl);

        userSession = new UserSession(context, company, getHost(syncronexUrl), property, getHost(bloxUrl),
                PaywallUtils.getPaywallParam(PARAM_BLOX_KEY), PaywallUtils.getPaywallParam(PARAM_BLOX_SECRET));
    }

    /**
     * The web services take a host name; the settings may hold a URL.
     */
    private static String getHost(String url) {
        String host = Uri.parse(url).getHost();
        return host != null ? host : url;
    }

    @Override
    public void deInit() {
        context = null;
    }

    @Override
    public void authorizeContent(DisplayBlock displayBlock, ContentItem contentItem, final PaywallListener listener) {
        if (handleIgnorePremiumContent(contentItem, listener)) {
            return;
        }

        userSession.authenticate(new PaywallPresenter(context) {
            @Override
            public void showContent() {
                eventLogger.logDebugPaywall("StLouisPaywallHandler-showContent", "authorize content success");
                listener.onAuthorizeContentSuccess();
            }

            @Override
            public void hideContent() {
                // The login dialog follows; its outcome arrives in the other hooks.
                eventLogger.logDebugPaywall("StLouisPaywallHandler-hideContent", "not authorized");
            }

            @Override
            public void onError(Throwable error) {
                eventLogger.logErrorPaywall("StLouisPaywallHandler-onError", String.valueOf(error));
                listener.onAuthorizeContentFailed(new IllegalStateException("authorization failed", error));
            }

            // a login without a subscription, or a cancelled dialog, ends the article as the other handlers' walls do
            @Override
            public void onUnauthorizedAfterLogin() {
                listener.onLoginFailed(new IllegalStateException("not authorized"));
            }

            @Override
            public void onDialogCanceled() {
                listener.onLoginFailed(new IllegalStateException("login canceled"));
            }
        });
    }

    @Override
    public loginApproach getLoginApproach() {
        return loginApproach.AUTO_LOGIN;
    }

    @Override
    public void login(PaywallListener listener) {
        listener.onLoginFailed(new IllegalStateException("login failed! auto login is used for StLouisPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    /**
     * The signed-in BLOX user id; settings offer the logout only while there is one.
     */
    @Override
    public String getUserId() {
        return userSession.isLoggedIn() ? userSession.getUserId() : null;
    }

    @Override
    public boolean isLogoutEnabled() {
        return true;
    }

    @Override
    public void logout(PaywallLogoutListener listener) {
        userSession.logout();
        eventLogger.logDebugPaywall("StLouisPaywallHandler-logout", "success");
        if (listener != null) {
            listener.onLogoutSuccess();
        }
    }
}
