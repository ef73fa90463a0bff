package com.garrotor.droid.lockerroom.v2.paywall.gristmill;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallUtils;

import app.paywall.PaywallCallback;
import app.paywall.PaywallClient;
import app.paywall.PaywallHandler2;
import app.paywall.PaywallResponse;

/**
 * Gristmill paywall over PaywallClient: each article is checked with the backend, whose answer
 * PaywallHandler2 turns into showing the article or into the register / upgrade login dialog.
 * Login happens inside that dialog, so the handler uses auto login; the name the backend accepted
 * there is kept as the user id until logout.
 */
public class GristmillPaywallHandler extends PaywallHandler {

    public static final String PARAM_APP_ID = "gristmill_paywall_app_id";
    public static final String PARAM_HOST = "gristmill_paywall_host";
    private static final String PREF_USER = "gristmill_user";

    private Context context;
    private PaywallClient paywallClient;
    private SharedPreferences preferences;

    @Override
    public void init(Context context) {
        this.context = context;
        String host = PaywallUtils.getPaywallParam(PARAM_HOST);
        String appId = PaywallUtils.getPaywallParam(PARAM_APP_ID);
        eventLogger.logDebugConfig("GristmillPaywallHandler-init", "gristmill_paywall_host: " + host + ", gristmill_paywall_app_id: " + appId);

        // The host may be configured with or without its scheme.
        preferences = context.getSharedPreferences("paywall", Context.MODE_PRIVATE);
        paywallClient = new PaywallClient(context, host.contains("://") ? host : "https://" + host, appId) {
            // The login dialog of PaywallHandler2 logs in through here.
            @Override
            public void login(final String username, String password, final PaywallCallback callback) {
                super.login(username, password, new PaywallCallback() {
                    @Override
                    public void onExecute(PaywallClient client, PaywallResponse response, Exception ex) {
                        if (response != null && response.getCode() >= PaywallResponse.ResponseCode.CONTENT_AVAILABLE
                                && response.getCode() < PaywallResponse.ResponseCode.INVALID_CREDENTIALS) {
                            preferences.edit().putString(PREF_USER, username).apply();
                        }
                        callback.onExecute(client, response, ex);
                    }
                });
            }
        };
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
        // An item without an external id is not metered.
        if (contentItem.getExternalId() == null) {
            listener.onAuthorizeContentSuccess();
            return;
        }

        paywallClient.checkAccess(contentItem.getExternalId(), new PaywallHandler2(context) {
            @Override
            public void showContent(PaywallClient paywall, PaywallResponse response) {
                eventLogger.logDebugPaywall("GristmillPaywallHandler-showContent", "code: " + response.getCode());
                listener.onAuthorizeContentSuccess();
            }

            @Override
            public void hideContent(PaywallClient paywall, PaywallResponse response) {
                eventLogger.logDebugPaywall("GristmillPaywallHandler-hideContent", "code: " + response.getCode());
                // Register and upgrade answers go on to their login dialog, whose result comes
                // back here; a plain hidden article is refused at once.
                if (response.getCode() == PaywallResponse.ResponseCode.CONTENT_HIDDEN) {
                    listener.onAuthorizeContentFailed(new IllegalStateException("content hidden"));
                }
            }

            // a cancelled register or upgrade dialog ends the article, as the other handlers' walls do
            @Override
            public void onDialogCanceled(PaywallClient paywall) {
                listener.onLoginFailed(new IllegalStateException("login canceled"));
            }

            @Override
            public void onError(PaywallClient paywall, PaywallResponse response, Exception ex) {
                eventLogger.logErrorPaywall("GristmillPaywallHandler-onError", "code: " + (response != null ? response.getCode() : "none")
                        + ", error: " + (ex != null ? ex.getMessage() : "none"));
                listener.onAuthorizeContentFailed(ex != null ? ex : new IllegalStateException("paywall code " + response.getCode()));
            }
        });
    }

    @Override
    public loginApproach getLoginApproach() {
        return loginApproach.AUTO_LOGIN;
    }

    @Override
    public void login(PaywallListener listener) {
        listener.onLoginFailed(new IllegalStateException("login failed! auto login is used for GristmillPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    @Override
    public String getUserId() {
        return preferences.getString(PREF_USER, null);
    }

    @Override
    public boolean isLogoutEnabled() {
        return true;
    }

    @Override
    public void logout(final PaywallLogoutListener listener) {
        paywallClient.logout(new PaywallCallback() {
            @Override
            public void onExecute(PaywallClient client, PaywallResponse response, Exception ex) {
                eventLogger.logDebugPaywall("GristmillPaywallHandler-logout", ex == null ? "success" : "error: " + ex.getMessage());
                boolean loggedOut = ex == null && response != null;
                if (loggedOut) {
                    preferences.edit().remove(PREF_USER).apply();
                }
                if (listener != null) {
                    if (loggedOut) {
                        listener.onLogoutSuccess();
                    } else {
                        listener.onLogoutFailed();
                    }
                }
            }
        });
    }
}
