package com.garrotor.droid.lockerroom.v2.paywall.dispatchsyncronex;

import android.content.Context;
import android.content.Intent;

import com.g.paymeter.PayMeterSessionClient;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallUtils;
import com.garrotor.droid.lockerroom.v2.paywall.syncronex.SyncronexLoginActivity;
import com.garrotor.droid.lockerroom.v2.paywall.syncronex.SyncronexPaywallHandler;

/**
 * Syncronex metering for Dispatch. Its URLs are chained in the "paywall" value itself
 * (authorization_url, login_url, forgot_my_password_url, URL-encoded) and it keeps a session client
 * of its own, apart from the plain Syncronex one; the metering itself is SyncronexPaywallHandler's.
 */
public class DispatchSyncronexPaywallHandler extends SyncronexPaywallHandler {
    public static final String PARAM_AUTHORIZATION_URL = "authorization_url";
    public static final String PARAM_LOGIN_URL = "login_url";
    public static final String PARAM_FORGOT_PASSWORD_URL = "forgot_my_password_url";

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
    protected PayMeterSessionClient getSessionClient() {
        return getPayMeterClient();
    }

    @Override
    protected String getAuthorizeUrl() {
        return getChainedUrl(PARAM_AUTHORIZATION_URL);
    }

    @Override
    public Intent getLoginIntent() {
        return SyncronexLoginActivity.createDispatchSyncronexIntent(getPayMeterClient().getUserName(), context);
    }
}
