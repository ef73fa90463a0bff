/*
 * Callbacks through which a paywall handler reports whether logout succeeded.
 */
package com.garrotor.droid.lockerroom.v2.paywall;

public interface PaywallLogoutListener {
    void onLogoutSuccess();
    void onLogoutFailed();
}
