package com.garrotor.droid.lockerroom.v2.paywall.dispatchsyncronex;

import android.content.Context;
import android.content.Intent;

import com.g.paymeter.PayMeterAgent;
import com.g.paymeter.PayMeterError;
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
import com.garrotor.droid.lockerroom.v2.paywall.syncronex.SyncronexLoginActivity;

import org.json.JSONObject;

/**
 * Syncronex metering for Dispatch. Its URLs are chained in the "paywall" value itself
 * (authorization_url, login_url, forgot_my_password_url, URL-encoded) and it keeps a session client
 * of its own, apart from the plain Syncronex one.
 */
public class DispatchSyncronexPaywallHandler extends PaywallHandler {
    public static final String PARAM_AUTHORIZATION_URL = "authorization_url";
    public static final String PARAM_LOGIN_URL = "login_url";
    public static final String PARAM_FORGOT_PASSWORD_URL = "forgot_my_password_url";

    private static final String DEVICE_PHONE = "Android Phone";
    private static final String DEVICE_TABLET = "Android Tablet";
    private static final String CLIENT_TYPE = "androidapp";

    private Context context;

    private static PayMeterSessionClient payMeterClient = null;

    public static String[] getParameters() {
        return new String[] {PARAM_AUTHORIZATION_URL, PARAM_LOGIN_URL, PARAM_FORGOT_PASSWORD_URL};
    }

    public static PayMeterSessionClient getPayMeterClient() {
        if (payMeterClient == null) {
            payMeterClient = new PayMeterSessionClient(VerveApplication.getInstance().getApplicationContext(), VerveUtils.isTablet() ? DEVICE_TABLET : DEVICE_PHONE);
        }
        return payMeterClient;
    }

    @Override
    public void init(Context context) {
        this.context = context;
        eventLogger.logDebugConfig("DispatchSyncronexPaywallHandler-init", "authorization_url: " + getChainedUrl(PARAM_AUTHORIZATION_URL)
                + ", login_url: " + getChainedUrl(PARAM_LOGIN_URL) + ", forgot_my_password_url: " + getChainedUrl(PARAM_FORGOT_PASSWORD_URL));
    }

    private String getChainedUrl(String param) {
        return VerveUtils.getDecodedUrl(PaywallUtils.getPaywallChainedParameterValue(context, param));
    }

    @Override
    public void deInit() {
        this.context = null;
    }

    @Override
    public void authorizeContent(DisplayBlock displayBlock, ContentItem contentItem, final PaywallListener listener) {
        // A warning or offline access counts as authorized; a required login goes to the listener,
        // whose host then starts getLoginIntent.
        getPayMeterClient().authorize(CLIENT_TYPE, getChainedUrl(PARAM_AUTHORIZATION_URL), new PayMeterListener() {
            @Override
            public void payMeterContentAuthorized(PayMeterAgent payMeterAgent, JSONObject jsonObject) {
                eventLogger.logDebugPaywall("DispatchSyncronexPaywallHandler-authorizeContent", "payMeterContentAuthorized");
                listener.onAuthorizeContentSuccess();
            }

            @Override
            public void payMeterOffLineAccessAuthorized(String contentUUID) {
                eventLogger.logDebugPaywall("DispatchSyncronexPaywallHandler-authorizeContent", "payMeterOffLineAccessAuthorized, content ID: " + contentUUID);
                listener.onAuthorizeContentSuccess();
            }

            @Override
            public void payMeterFailed(PayMeterAgent payMeterAgent, PayMeterError payMeterError) {
                eventLogger.logErrorPaywall("DispatchSyncronexPaywallHandler-authorizeContent", "payMeterFailed: " + payMeterError.toString());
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
                eventLogger.logWarningPaywall("DispatchSyncronexPaywallHandler-authorizeContent", "payMeterWarning");
                listener.onAuthorizeContentSuccess();
            }

            @Override
            public void payMeterRequiresLogin(PayMeterAgent payMeterAgent, JSONObject jsonObject) {
                eventLogger.logDebugPaywall("DispatchSyncronexPaywallHandler-authorizeContent", "payMeterRequiresLogin");
                listener.onRequiresLogin();
            }
        });
    }

    @Override
    public loginApproach getLoginApproach() {
        return loginApproach.USE_LOGIN_INTENT;
    }

    @Override
    public void login(PaywallListener listener) {
        listener.onLoginFailed(new IllegalStateException("login failed! use getLoginIntent for DispatchSyncronexPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return SyncronexLoginActivity.createDispatchSyncronexIntent(getPayMeterClient().getUserName(), context);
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
