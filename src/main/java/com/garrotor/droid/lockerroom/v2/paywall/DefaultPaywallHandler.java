/*
 * Paywall handler that lets everything through. Login reports success at once, every content
 * authorization reports success, and there is no login intent and no user id. Logout is disabled.
 * init, deInit and logout do nothing, so a logout listener passed here is never called back.
 */
package com.garrotor.droid.lockerroom.v2.paywall;

import android.content.Context;
import android.content.Intent;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;

public class DefaultPaywallHandler extends PaywallHandler {

    @Override
    public void init(Context context) {
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    @Override
    public void login(PaywallListener listener) {
        // The callback happens synchronously, before login returns.
        listener.onLoginSuccess();
    }

    @Override
    public loginApproach getLoginApproach() {
        return loginApproach.AUTO_LOGIN;
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void authorizeContent(final DisplayBlock displayBlock, final ContentItem contentItem, final PaywallListener listener) {
        listener.onAuthorizeContentSuccess();
    }

    @Override
    public boolean isLogoutEnabled() {
        return false;
    }

    @Override
    public void logout(PaywallLogoutListener listener) {
    }

    @Override
    public void deInit() {
    }

}
