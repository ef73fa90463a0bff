/*
 * Adapts the app's paywall handler contract to a PaywallAuthenticator client built from seven
 * dispatch_pw_* preferences and three string resources. init must run first, because every other
 * call that touches the client dereferences the field it creates. Content authorization and logout
 * are delegated to the client, and their outcomes reach the app's listeners through callbacks.
 * Interactive login is not offered, because the handler reports auto login.
 */
package com.garrotor.droid.lockerroom.v2.paywall.dispatch;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallLogoutListener;

import paywall.auth.PaywallAccessListener;
import paywall.auth.PaywallStatus;
import paywall.auth.SessionCallback;
import paywall.auth.PaywallAuthenticator;

public class DispatchPaywallHandler extends PaywallHandler {

    public static final String PARAM_PRODUCT_NAME = "dispatch_pw_product_name";
    public static final String PARAM_BASE_URL = "dispatch_pw_base_url";
    public static final String PARAM_REGISTER_URL = "dispatch_pw_register_url";
    public static final String PARAM_FORGOT_PASSWORD_URL = "dispatch_pw_forgot_password_url";
    public static final String PARAM_CONTACT_SUPPORT_URL = "dispatch_pw_contact_support_url";
    public static final String PARAM_PRIVACY_POLICY_URL = "dispatch_pw_privacy_policy_url";
    public static final String PARAM_SUBSCRIBE_URL = "dispatch_pw_subscribe_url";

    /**
     * Created by init and null until then; deInit, authorizeContent, getUserId and logout would
     * throw if called before it.
     */
    private PaywallAuthenticator paywallClient;

    @Override
    public void init(Context context) {

        UserPreferences preferences = VerveApplication.getInstance().getCAPI().getUserPreferences();

        // Missing preferences become "", so the client is built even when keys are absent;
        // PaywallUtils selects this handler only when all seven keys are non-blank.
        String product = preferences.getValue(PARAM_PRODUCT_NAME, "").trim();
        String apiServerUrl = preferences.getValue(PARAM_BASE_URL, "").trim();
        String registerUrl = preferences.getValue(PARAM_REGISTER_URL, "").trim();
        String forgotPasswordUrl = preferences.getValue(PARAM_FORGOT_PASSWORD_URL, "").trim();
        String learnMoreUrl = preferences.getValue(PARAM_SUBSCRIBE_URL, "").trim();
        String privacyPolicyUrl = preferences.getValue(PARAM_PRIVACY_POLICY_URL, "").trim();
        String customerServiceUrl = preferences.getValue(PARAM_CONTACT_SUPPORT_URL, "").trim();

        eventLogger.logDebugConfig("DispatchPaywallHandler-init", "product: " + product + ", apiServerUrl: " + apiServerUrl + ", registerUrl: " + registerUrl + ", forgotPasswordUrl: " + forgotPasswordUrl + ", learnMoreUrl: " + learnMoreUrl + ", privacyPolicyUrl: " + privacyPolicyUrl + ", customerServiceUrl: " + customerServiceUrl);

        String appName = context.getString(R.string.dispatch_pw_login_title);
        // An empty login title resource falls back to the app name.
        if (TextUtils.isEmpty(appName)) {
            appName = context.getString(R.string.app_name);
        }

        String loginFailedMessage = context.getString(R.string.dispatch_pw_login_failed_message);
        String copyrightText = context.getString(R.string.dispatch_pw_copyright);

        paywallClient = new PaywallAuthenticator(context, product, apiServerUrl, registerUrl, forgotPasswordUrl, privacyPolicyUrl, customerServiceUrl, learnMoreUrl, appName, loginFailedMessage, copyrightText);
    }

    @Override
    public void deInit() {
        paywallClient.dismissDialogs();
    }

    @Override
    public void authorizeContent(DisplayBlock contentDisplayBlock, ContentItem contentItem, PaywallListener listener) {
        // The display block and content item are not consulted, so access depends only on the
        // client's own check. The callback invokes the listener without a null check, so the
        // listener must be non-null.
        paywallClient.startAccessCheck(new DispatchPaywallAccessCallback(listener));
    }

    @Override
    public loginApproach getLoginApproach() {
        // Because auto login is reported, login always fails at once and getLoginIntent returns
        // null.
        return loginApproach.AUTO_LOGIN;
    }

    @Override
    public void login(PaywallListener listener) {
        listener.onLoginFailed(new IllegalStateException("login failed! auto login is used for DispatchPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    @Override
    public String getUserId() {
        return paywallClient.getUsername();
    }

    @Override
    public boolean isLogoutEnabled() {
        return true;
    }

    @Override
    public void logout(final PaywallLogoutListener listener) {
        // The logout outcome comes from the client's session callback: success reports
        // onLogoutSuccess and error reports onLogoutFailed. A null listener is tolerated because
        // both paths check for it.
        paywallClient.validateSession(new SessionCallback() {
            @Override
            public void success() {
                eventLogger.logDebugPaywall("StLouisPaywallHandler-logout", "success");
                if (listener != null) {
                    listener.onLogoutSuccess();
                }
            }

            @Override
            public void error() {
                eventLogger.logWarningPaywall("StLouisPaywallHandler-logout", "error");
                if (listener != null) {
                    listener.onLogoutFailed();
                }
            }
        });
    }

    /**
     * Maps the client's access result onto the app listener: any denial, whatever its
     * PaywallStatus, is reported as a failed login, and an allowance as successful content
     * authorization.
     */
    private final class DispatchPaywallAccessCallback implements PaywallAccessListener {

        private final PaywallListener listener;

        private DispatchPaywallAccessCallback(PaywallListener listener) {
            this.listener = listener;
        }

        @Override
        public void accessDenied(PaywallStatus errorCode) {
            // errorCode.name() is called directly, so a null status would throw before the
            // listener is notified.
            eventLogger.logDebugPaywall("StLouisPaywallHandler-accessDenied", "errorCode: " + errorCode.name());
            listener.onLoginFailed(new IllegalStateException("login failed"));
        }

        @Override
        public void accessAllowed() {
            eventLogger.logDebugPaywall("StLouisPaywallHandler-accessDenied", "authorize content success");
            listener.onAuthorizeContentSuccess();
        }
    }
}
