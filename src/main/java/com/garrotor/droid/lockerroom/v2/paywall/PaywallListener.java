/*
 * Callbacks through which a paywall handler reports the outcomes of login and content
 * authorization.
 */
package com.garrotor.droid.lockerroom.v2.paywall;

public interface PaywallListener {
    void onLoginSuccess();
    void onLoginFailed(Exception e);
    void onRequiresLogin();
    void onAuthorizeContentSuccess();
    void onAuthorizeContentFailed(Exception e);
}
