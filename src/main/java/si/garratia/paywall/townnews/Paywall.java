/*
 * Decides whether a reader may open a story and drives login when not. requestAccess checks, in
 * order, stories already viewed, then the remaining free views in the general or premium quota,
 * then saved credentials, which are rechecked with the server at most once a day. Only when all of
 * these fail does it deny access and open LoginDialog. PaywallSettings holds every persisted value
 * and TownNewsClient performs the asynchronous login. The AccessCallback stored by the last denied
 * request is shared with the dialog and with login, which reports success to it.
 */
package si.garratia.paywall.townnews;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

public class Paywall {

    /**
     * 86,400,000 ms, which fits in an int.
     */
    private static final int DAY_MILLIS = 1000 * 60 * 60 * 24;

    private static final String DIALOG_TAG = "PaywallDialog";

    private FragmentActivity activity;

    private TownNewsClient client;

    private AccessCallback callback;

    private PaywallSettings storage;

    public Paywall(FragmentActivity activity, String baseApiUrl,
                   String apiUsername, String apiPassword, String freeVisitsGeneral,
                   String freeVisitsPremium) {
        this.activity = activity;
        this.storage = new PaywallSettings(freeVisitsGeneral, freeVisitsPremium, activity);
        this.client = new TownNewsClient(baseApiUrl, apiUsername, apiPassword);
    }

    /**
     * Stories already viewed open again without using quota.
     */
    public void requestAccess(final String storyId, final boolean isPremium, final AccessCallback callback) {
        if (hasAccess(storyId)) {
            if (callback != null) {
                callback.onAccessAllowed();
            }
        } else if (checkAccess(isPremium, activity)) {
            storage.addViewedArticle(storyId, activity);
            if (callback != null) {
                callback.onAccessAllowed();
            }
        } else {
            // Kept so the asynchronous result, the dialog and a later login can all report to it.
            this.callback = callback;
            String username = storage.getUsername(activity);
            String password = storage.getPassword(activity);

            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                if (needsLogin()) {
                    // Stamped before the request, so another requestAccess within the next day
                    // skips the server whatever this one returns.
                    storage.updateLastLoginCheck(activity);
                    client.login(username, password, new ResultListener() {
                        @Override
                        public void onFailure(ErrorResult errorResult) {
                            // A server-described error is treated as rejected credentials: access
                            // is denied and the form is shown. An UNKNOWN failure, such as no
                            // network, lets the reader through.
                            if (errorResult.getType() != ErrorResult.ErrorType.UNKNOWN) {
                                if (Paywall.this.callback != null) {
                                    Paywall.this.callback.onAccessDenied();
                                }
                                showLoginDialog();
                            } else if (Paywall.this.callback != null) {
                                Paywall.this.callback.onAccessAllowed();
                            }
                        }

                        @Override
                        public void onSuccess(Object result) {
                            if (Paywall.this.callback != null) {
                                Paywall.this.callback.onAccessAllowed();
                            }
                        }
                    });
                } else {
                    // Checked within the last day, so the saved credentials are accepted without a
                    // request.
                    if (this.callback != null) {
                        this.callback.onAccessAllowed();
                    }
                }

            } else {
                // No saved credentials: access is denied and the form is shown.
                if (this.callback != null) {
                    this.callback.onAccessDenied();
                }
                showLoginDialog();
            }
        }
    }

    private boolean needsLogin() {
        final long currentTime = System.currentTimeMillis();
        final long lastLoginCheck = storage.getLastLoginCheck(activity);

        // True only once more than a day has passed: after a check at time T, calls up to and
        // including T + 86,400,000 ms return false.
        return currentTime - DAY_MILLIS > lastLoginCheck;
    }

    public void showLoginDialog() {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Looks up an existing dialog by tag so repeated denials do not stack dialogs; an existing
        // one is only rebound to the current callback.
        LoginDialog loginDialog = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);

        if (loginDialog == null) {
            ft.addToBackStack(null);

            loginDialog = new LoginDialog();
            loginDialog.setup(this, callback);

            loginDialog.show(ft, DIALOG_TAG);
        } else {
            loginDialog.setup(this, callback);
        }
    }

    /**
     * Called from LoginDialog. The success value is cast to String, matching the display name
     * TownNewsClient derives from UserInfo.
     */
    public void login(final String userUsername, final String userPassword, final LoginCallback loginCallback) {
        client.login(userUsername, userPassword, new ResultListener() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                if (loginCallback != null) {
                    loginCallback.onError(errorResult.getMessage());
                }
            }

            @Override
            public void onSuccess(Object result) {
                // Credentials are saved on every success, but the screen name only when it is
                // non-empty, so an empty name leaves any earlier one in place.
                final String screenName = (String) result;
                if (!TextUtils.isEmpty(screenName)) {
                    storage.saveScreenName(screenName, activity);
                }
                storage.saveCredentials(userUsername, userPassword, activity);

                if (loginCallback != null) {
                    loginCallback.onSuccess();
                }

                // Also informs the access callback from the last denied request, if there is one.
                if (callback != null) {
                    callback.onLoginSuccess();
                }
            }
        });
    }

    public void logout() {
        storage.clearPrefs(activity);
    }

    /**
     * Returns the stored screen name, not the login username.
     */
    public String getUsername() {
        return storage.getScreenName(activity);
    }

    public void reset() {
    }

    public boolean hasAccess(String storyId) {
        return storage.hasViewedArticle(storyId);
    }

    private boolean checkAccess(boolean isPremium, Context context) {
        return consumeAccess(isPremium, context);
    }

    /**
     * Reads the quota for the story's tier and, if it is above zero, saves it minus one: 3 becomes
     * 2 and access is allowed; at 0 nothing is saved and access is denied.
     */
    private boolean consumeAccess(boolean isPremium, Context context) {
        boolean success = false;

        // Runs first so that a finished period is reset before the count is read.
        resetIfPeriodElapsed(isPremium, context);

        int freeAccess;

        if (isPremium) {
            freeAccess = storage.getPremiumFreeCount(context);
        } else {
            freeAccess = storage.getGeneralFreeCount(context);
        }

        if (freeAccess > 0) {
            success = true;

            --freeAccess;
            storage.saveFreeCount(context, freeAccess, isPremium);
        }

        return success;
    }

    private void resetIfPeriodElapsed(boolean isPremium, final Context context) {
        String currentPeriod = isPremium ? storage.getPremiumPeriod() : storage.getGeneralPeriod();

        final long initTime = storage.getInitTime(context, isPremium);
        final long currentTime = System.currentTimeMillis();
        long allowedTime = getPeriodMillis(currentPeriod);

        // Measured from the stored start time: with a week period, 8 days after the start, storage
        // is asked to reset the period.
        if (currentTime - initTime > allowedTime) {
            storage.resetInitTime(context, isPremium);
        }
    }

    /**
     * Unknown or null period names fall back to one day. The week value, 604,800,000, still fits
     * an int; the month's 2,592,000,000 does not, hence the long literal.
     */
    private long getPeriodMillis(String currentPeriod) {
        if ("day".equals(currentPeriod)) {
            return 1000 * 60 * 60 * 24;
        } else if ("week".equals(currentPeriod)) {
            return 1000 * 60 * 60 * 24 * 7;
        } else if ("month".equals(currentPeriod)) {
            // a month is approximated as 30 days
            return 1000L * 60 * 60 * 24 * 30;
        }
        return 1000 * 60 * 60 * 24;
    }

    /**
     * Results of a login attempted from the dialog.
     */
    public interface LoginCallback {

        void onSuccess();

        void onError(String error);
    }

    /**
     * Outcome events for requestAccess; onLoginFailed comes from dismissing the dialog without
     * logging in, and onLoginSuccess comes from login.
     */
    public interface AccessCallback {

        void onAccessAllowed();

        void onAccessDenied();

        void onLoginFailed();

        void onLoginSuccess();
    }
}
