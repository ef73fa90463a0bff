/*
 * Connects the app's PaywallHandler contract to the MeteredPaywall library. init initializes the
 * library when it is not yet initialized for the current app id, enables notifications and
 * registers this object as listener. authorizeContent keeps the caller's PaywallListener and asks
 * the library to validate a dated content path; the ta_ callbacks then turn validation results and
 * the popup's exit confirmation into success or failure calls on that listener. Login is
 * automatic, so login always fails and no login intent, user id or logout is offered.
 */
package com.garrotor.droid.lockerroom.v2.paywall.tecnavia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;

import com.h.paywall.MeteredPaywall;
import com.h.paywall.PaywallListener2;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallLogoutListener;

import java.util.Date;

import org.json.JSONException;

/**
 * Created to incapsulate Tecnavia logic
 */
public class TecnaviaPaywallHandler extends PaywallHandler implements PaywallListener2 {
  /**
   * Only the most recent authorizeContent caller; every later validation callback goes to it.
   */
  private PaywallListener listener;

  public static String getAPPID() {
    // Read from user preferences, empty when unset, and trimmed.
    return VerveApplication.getInstance().getCAPI().getUserPreferences().getValue("tecnavia_app_id", "").trim();
  }

  public static boolean isPaywallInitialized() {
    // Initialized means the singleton exists and its status for the current app id is 1.
    return null != MeteredPaywall.getInstance() && 1 == MeteredPaywall.getInstance().getInitStatus(getAPPID());
  }

  public static void initPaywall() {
    // Mode 0 is Context.MODE_PRIVATE.
    MeteredPaywall.init(VerveApplication.getInstance().getApplicationContext(), VerveApplication.getInstance().getSharedPreferences("ta_metered_paywall", 0));
    // A logging-only listener; init replaces it with this handler right after initPaywall returns.
    MeteredPaywall.getInstance().setListener(new PaywallListener2() {
      public String ta_paywallCallbackActivityName() {
        // getClass() here is the anonymous class, which lives in this package, so the package name
        // is returned.
        return getClass().getPackage().getName();
      }

      public void ta_onInitPaywallSuccess(String appId, String[] trackingInfo) {
        VerveApplication.getInstance().getEventLogger().logDebugPaywall("TecnaviaPaywallHandler-initPaywall-ta_onInitPaywallSuccess",
                "init success");
      }

      public void ta_onInitPaywallError(int status, String appId, String[] trackingInfo) {
        VerveApplication.getInstance().getEventLogger().logErrorPaywall("TecnaviaPaywallHandler-initPaywall-ta_onInitPaywallError",
                "error status: " + status);
      }

      public void ta_onValidationSuccess(String appId, String ACI, String[] trackingInfo) {}

      public void ta_onValidationFail(String appId, String ACI, String[] trackingInfo) {}

      public void ta_onValidationError(int status, String appId, String ACI, String[] trackingInfo) {}

      public void ta_onLogoutSuccess(String appId, String[] trackingInfo) {}

      public void ta_onLogoutError(int status, String appId, String[] trackingInfo) {}

      public void ta_onClosePaywall() {}

      public void ta_killAppFromPaywall() {}
    });

    final String appid = getAPPID();
    VerveApplication.getInstance().getEventLogger().logDebugConfig("TecnaviaPaywallHandler-initPaywall", "appId: " + appid);
    // The library's debug flag follows the app logger's debug setting.
    MeteredPaywall.getInstance().initPaywall(appid, Logger.isDebugEnabled(), null);
  }

  @Override
  public void init(Context context) {
    // Skipped when the library already reports status 1 for the current app id.
    if (!isPaywallInitialized()) {
      initPaywall();
    }

    MeteredPaywall.getInstance().setNotificationsEnabled(true);
    // Needed so validation results reach the stored listener and onDestroy in the popup notifies
    // this handler.
    MeteredPaywall.getInstance().setListener(this);
  }

  @Override
  public void deInit() {
    MeteredPaywall.getInstance().setNotificationsEnabled(false);
  }

  @Override
  public void authorizeContent (DisplayBlock block, ContentItem contentItem, final PaywallListener paywallListener) {

    this.listener = paywallListener;
    if (!isPaywallInitialized()) {
      // Without an initialized paywall, all content is allowed at once.
      paywallListener.onAuthorizeContentSuccess();
      return;
    }

    try {
      // The outcome arrives later through the ta_onValidation callbacks, not as a return value.
      MeteredPaywall.getInstance().validateContent(getAPPID(), buildContentPath(contentItem), false, true, null);
    } catch (JSONException e) {
      eventLogger.logErrorPaywall("TecnaviaPaywallHandler-authorizeContent", "authorize content failed: " + e.toString());
      paywallListener.onAuthorizeContentFailed(e);
    }
  }

  private String buildContentPath(final ContentItem contentItem) {
    // Today as yyyyMMdd, then "/fullstory/", then the encoded external id; an id of "a b/c" ends
    // the path with "fullstory/a%20b%2Fc".
    return String.format("%s/fullstory/%s", DateFormat.format("yyyyMMdd", new Date()), Uri.encode(contentItem.getExternalId()));
  }

  @Override
  public loginApproach getLoginApproach() {
    return loginApproach.AUTO_LOGIN;
  }

  @Override
  public void    login      (PaywallListener paywallListener)      {
    // Always fails at once.
    paywallListener.onLoginFailed(new IllegalStateException("login failed! auto login is used for TecnaviaPaywallHandler"));
  }

  @Override
  public Intent  getLoginIntent() {
    return null;
  }

  @Override
  public void    logout     (PaywallLogoutListener paywallLogoutListener) {
  }

  @Override
  public String  getUserId   ()                             { return null;  }

  @Override
  public boolean isLogoutEnabled()                          { return false; }

  @Override
  public String ta_paywallCallbackActivityName() {
    // Returns this class's package name, not a class name.
    return getClass().getPackage().getName() ;
  }

  @Override
  public void ta_onInitPaywallSuccess(String appId, String[] infoToLog) {
    eventLogger.logDebugPaywall("TecnaviaPaywallHandler-ta_onInitPaywallSuccess", "init success");
  }

  @Override
  public void ta_onInitPaywallError(int status, String appId, String[] infoToLog) {
    eventLogger.logErrorPaywall("TecnaviaPaywallHandler-ta_onInitPaywallError", "init error - status: " + status);
  }

  @Override
  public void ta_onValidationSuccess(String appId, String ACI, String[] infoToLog) {
    eventLogger.logDebugPaywall("TecnaviaPaywallHandler-ta_onInitPaywallSuccess", "authorize content success");
    // The listener is null until the first authorizeContent call, so results before then are only
    // logged.
    if ( null != listener ) { listener.onAuthorizeContentSuccess(); }
  }

  @Override
  public void ta_onValidationFail(String appId, String ACI, String[] infoToLog) {
    eventLogger.logWarningPaywall(
            "TecnaviaPaywallHandler-ta_onValidationFail", " authorize content failed");
    // Reported to the stored listener as a failure with a fixed message.
    if ( null != listener ) { listener.onAuthorizeContentFailed(new IllegalStateException("authorize content failed")); }
  }

  @Override
  public void ta_onValidationError(int status, String appId, String ACI, String[] infoToLog) {
    eventLogger.logErrorPaywall(
            "TecnaviaPaywallHandler-ta_onValidationError", "authorize content error - status: " + status);
    if ( null != listener ) {
      // The library status code is carried in the exception message.
      listener.onAuthorizeContentFailed(new IllegalStateException("authorize content failed - status:" + status));
    }
  }

  @Override
  public void ta_onLogoutSuccess(String appId, String[] infoToLog) {
    eventLogger.logDebugPaywall("TecnaviaPaywallHandler-ta_onLogoutSuccess", "logout success");
  }

  @Override
  public void ta_onLogoutError(int status, String appId, String[] infoToLog) {
    eventLogger.logErrorPaywall("TecnaviaPaywallHandler-ta_onLogoutError", "logout error - status: " + status);
  }

  @Override
  public void ta_onClosePaywall() {
    // Called from the popup's onDestroy while notifications are enabled.
    eventLogger.logDebugPaywall("TecnaviaPaywallHandler-ta_onClosePaywall", "popup closed");
  }

  @Override
  public void ta_killAppFromPaywall() {
    eventLogger.logWarningPaywall("TecnaviaPaywallHandler-ta_killAppFromPaywall", "popup closed - not authorized to see content!!!");
    // Fires when the user confirms exit in the popup's dialog and is reported to the stored
    // listener as a login failure.
    if ( null != listener ) { listener.onLoginFailed(new IllegalStateException("login failed")); }
  }
}
