/*
 * Authorizes content through a Syncronex PayMeter session client and turns each of its callbacks
 * into a PaywallListener result. Login does not happen in process; callers get an intent for
 * SyncronexLoginActivity. One static client, created lazily, serves authorizeContent,
 * getLoginIntent and the login activity, so a session made at login applies to later
 * authorizations. Subclasses can override getSessionClient and getAuthorizeUrl to redirect
 * authorization. getLoginIntent uses the context stored by init, so init must run first.
 */
package com.garrotor.droid.lockerroom.v2.paywall.syncronex;

import android.content.Context;
import android.content.Intent;

import com.g.paymeter.PayMeterError;
import com.g.paymeter.PayMeterAgent;
import com.g.paymeter.PayMeterListener;
import com.g.paymeter.PayMeterSessionClient;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallUtils;

import org.json.JSONObject;

/**
 * Class SyncronexPaywallHandler implements the PaywallHandler interface to provide metered content access using Syncronex
 *
 */
public class SyncronexPaywallHandler extends PaywallHandler {
    /**
     * Keys passed to PaywallUtils.getPaywallParam. The login activity also reads the password and
     * sign-in keys.
     */
    public static final String PARAM_AUTHORIZE_URL = "syncronex_authorize_url";
    public static final String PARAM_PASSWORD_URL = "syncronex_password_url";
    public static final String PARAM_SIGN_IN_URL = "syncronex_sign_in_url";

    /**
     * Device label given to the session client, picked by VerveUtils.isTablet when the client is
     * first created.
     */
    protected static final String DEVICE_PHONE = "Android Phone";
    protected static final String DEVICE_TABLET = "Android Tablet";
    private static final String CLIENT_TYPE = "androidapp";

    protected Context context;

    private static PayMeterSessionClient payMeterClient = null;

    public static PayMeterSessionClient getPayMeterClient() {
        // Created on the first call with the application context, not the handler's context, so
        // the client and its session outlive init and deInit.
        if (payMeterClient == null) {
            payMeterClient = new PayMeterSessionClient(VerveApplication.getInstance().getApplicationContext(), VerveUtils.isTablet() ? DEVICE_TABLET : DEVICE_PHONE);
        }
        return payMeterClient;
    }

    /** The session client and authorize URL of this variant; DispatchSyncronexPaywallHandler has its own. */
    protected PayMeterSessionClient getSessionClient() {
        return getPayMeterClient();
    }

    protected String getAuthorizeUrl() {
        return PaywallUtils.getPaywallParam(SyncronexPaywallHandler.PARAM_AUTHORIZE_URL);
    }

    @Override
    public void init(Context context) {
        this.context = context;
        eventLogger.logDebugConfig("SyncronexPaywallHandler-init", "syncronex_authorize_url: " + PaywallUtils.getPaywallParam("syncronex_authorize_url")
                + "syncronex_sign_in_url: " + PaywallUtils.getPaywallParam("syncronex_sign_in_url") + "syncronex_password_url: "
                + PaywallUtils.getPaywallParam("syncronex_password_url"));
    }

    @Override
    public void deInit() {
        this.context = null;
    }

    @Override
    public void authorizeContent(DisplayBlock displayBlock, ContentItem contentItem, final PaywallListener listener) {
        // Each call registers a new listener that captures this caller's PaywallListener.
        // Authorized, offline-authorized and warning results count as success, requires-login
        // calls onRequiresLogin, and failure passes the error text on inside an
        // IllegalStateException.
        getSessionClient().authorize(CLIENT_TYPE, getAuthorizeUrl(), new PayMeterListener() {
            @Override
            public void payMeterContentAuthorized(PayMeterAgent payMeterAgent, JSONObject jsonObject) {
                eventLogger.logDebugPaywall("SyncronexPaywallHandler-authorizeContent", "payMeterContentAuthorized");
                listener.onAuthorizeContentSuccess();
            }

            @Override
            public void payMeterOffLineAccessAuthorized(String contentUUID) {
                eventLogger.logDebugPaywall("SyncronexPaywallHandler-authorizeContent-", "payMeterOffLineAccessAuthorized, content ID: " + contentUUID);
                listener.onAuthorizeContentSuccess();
            }

            @Override
            public void payMeterFailed(PayMeterAgent payMeterAgent, PayMeterError payMeterError) {
                eventLogger.logErrorPaywall("SyncronexPaywallHandler-authorizeContent", "payMeterFailed: " + payMeterError.toString());
                listener.onAuthorizeContentFailed(new IllegalStateException(payMeterError.toString()));
            }

            @Override
            public void payMeterLoginSuccess(PayMeterAgent payMeterAgent, JSONObject jsonObject) {
                //do nothing
            }

            @Override
            public void payMeterLoginFailed(PayMeterAgent payMeterAgent, PayMeterError payMeterError) {
                //do nothing
            }

            @Override
            public void payMeterWarning(PayMeterAgent payMeterAgent, JSONObject jsonObject) {
                // A warning is logged at warning level but still lets the content through.
                eventLogger.logWarningPaywall("SyncronexPaywallHandler-authorizeContent", "payMeterWarning");
                listener.onAuthorizeContentSuccess();
            }

            @Override
            public void payMeterRequiresLogin(PayMeterAgent payMeterAgent, JSONObject jsonObject) {
                eventLogger.logDebugPaywall("SyncronexPaywallHandler-authorizeContent", "payMeterRequiresLogin");
                listener.onRequiresLogin();
            }
        });

    }

    @Override
    public loginApproach getLoginApproach() {
        // Callers must launch getLoginIntent; the login method below always reports failure for
        // this handler.
        return loginApproach.USE_LOGIN_INTENT;
    }

    @Override
    public void login(PaywallListener listener) {
        listener.onLoginFailed(new IllegalStateException("login failed! use getLoginIntent for SyncronexPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        // Prefills the form with the user name held by the shared client.
        return SyncronexLoginActivity.createIntent(getPayMeterClient().getUserName(), context);
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void logout(PaywallLogoutListener paywallLogoutListener) {

    }

    @Override
    public boolean isLogoutEnabled() {
        return false;
    }
}
