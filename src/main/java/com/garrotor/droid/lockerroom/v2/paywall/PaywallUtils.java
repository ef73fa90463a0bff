/*
 * Chooses and configures the app's paywall handler from the "paywall" user preference. That
 * preference is a comma-separated string: the first token names the paywall, and any later
 * key=value tokens carry extra settings. Each enablement check splits the string and parses the
 * extra settings into static fields. It then accepts the named paywall only if every preference
 * key it requires is non-blank, or, for two paywalls, if the chained tokens satisfy the handler's
 * own parameter list. createPaywallHandler and isPaywallConfigured test the paywalls in one fixed
 * order, and applySettings copies the parsed fields into the new handler. A developer config flag
 * bypasses all of this.
 */
package com.garrotor.droid.lockerroom.v2.paywall;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.lockerroom.v2.VerveAppConfig;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.paywall.dispatch.DispatchPaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.dispatchsyncronex.DispatchSyncronexPaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.gristmill.GristmillPaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.lee.StLouisPaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.evteno.EvteNoPaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.syncronex.SyncronexPaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.tecnavia.TecnaviaPaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.townnews.TownNewsPaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.wehco.WehcoPaywallHandler;

import java.util.Locale;

public class PaywallUtils {

    /**
     * Preference whose value holds the paywall id, optionally followed by chained key=value
     * settings.
     */
    public static final String PAYWALL_KEY = "paywall";
    /**
     * App config flag; when true, initPaywall does nothing, createPaywallHandler returns the
     * default handler and isPaywallConfigured returns false.
     */
    private static final String DEV_DISABLE_PAYWALL_KEY = "dev_disable_paywall";

    private static final String PREMIUM_PARAM = "premium";
    private static final String VIDEO_PARAM = "video";
    private static final String PHOTO_PARAM = "photo";
    private static final String FREE_PARAM = "free";
    private static final String RESET_PARAM = "reset";

    private static final String TRUE_VALUE = "1";

    /**
     * Settings parsed from the chained tokens, shared by every caller. A token that is absent
     * leaves its field untouched, so each field keeps its last value. Before any parse they hold
     * false, false, false, -1 and null; a count of -1 therefore means "never set", while 0 can
     * come from a count that failed to parse.
     */
    private static boolean handleIsPremium;
    private static boolean showOnPhotoGallery;
    private static boolean showOnVideoGallery;
    private static int freeViewsCount = -1;
    private static String reset;

    public static final int CODE_SHOW_PAYWALL_LOGIN = 1500;

    /**
     * Each constant pairs the paywall id, as it appears in the first token of the preference, with
     * the preference keys that must all be non-blank for that paywall to count as enabled.
     * TECNAVIA and TECHNAVIA are two accepted spellings that share one handler and one key.
     */
    public enum Paywalls {
        SYNCRONEX("syncronex", new String[] {"syncronex_authorize_url", "syncronex_sign_in_url", "syncronex_password_url"}),
        TECNAVIA("tecnavia", new String[] {"tecnavia_app_id"}),
        TECHNAVIA("technavia", new String[] {"tecnavia_app_id"}),
        GRISTMILL("gristmill", new String[] {"gristmill_paywall_app_id", "gristmill_paywall_host"}),
        EVTENO("evteno", new String[] {"evteno_zoneuuid"}),
        STL("stl", new String[] {"stl_paywall_syncronex_url", "stl_paywall_syncronex_company", "stl_paywall_syncronex_property", "stl_paywall_blox_url", "stl_paywall_blox_key", "stl_paywall_blox_secret"}),
        WEHCO("wehco", new String[] {"wehco_authentication_url", "wehco_registration_url", "wehco_pub_group", "wehco_free_page_views"}),
        DISPATCH("dispatch", new String[] {"dispatch_pw_base_url", "dispatch_pw_register_url", "dispatch_pw_forgot_password_url",
                "dispatch_pw_contact_support_url", "dispatch_pw_privacy_policy_url", "dispatch_pw_subscribe_url", "dispatch_pw_product_name" }),
        TOWNNEWS("town-news", new String[] {"api", "key", "secret"}),
        DISPATCH_SYNCRONEX("dispatch-syncronex", new String[] {"authorization_url", "login_url", "forgot_my_password_url"});

        private String paywallId;
        private String[] params;

        private Paywalls(String id, String[] params) {
            this.paywallId = id;
            this.params = params;
        }

        public String getPaywallId() {
            return paywallId;
        }

        public String[] getParams() {
            return params;
        }
    }

    /**
     * Only the Tecnavia paywall is initialized eagerly here, and the isPaywallInitialized guard
     * keeps repeated calls from initializing it again.
     */
    public static void initPaywall () {
        boolean paywallDisabled = VerveAppConfig.getBoolean(DEV_DISABLE_PAYWALL_KEY, false);

        if (!paywallDisabled) {

            UserPreferences preferences = VerveApplication.getInstance().getCAPI().getUserPreferences();

            // technavia paywall
            boolean isTecnaviaEnabled = isPaywallEnabled(preferences, Paywalls.TECNAVIA) || isPaywallEnabled(preferences, Paywalls.TECHNAVIA);

            if (isTecnaviaEnabled && !TecnaviaPaywallHandler.isPaywallInitialized()) {
                TecnaviaPaywallHandler.initPaywall();
            }
        }
    }

    /**
     * Must run after isPaywallEnabled has parsed the preference, because it reads the static
     * fields that parse fills in; createPaywallHandler meets this by calling it only inside a
     * matched branch.
     */
    private static PaywallHandler applySettings (PaywallHandler paywallHandler) {
        paywallHandler.setHandleIsPremium(handleIsPremium);
        paywallHandler.setShowOnPhotoGallery(showOnPhotoGallery);
        paywallHandler.setShowOnVideoGallery(showOnVideoGallery);
        paywallHandler.setFreeViewsCount(freeViewsCount);
        paywallHandler.setReset(reset);
        return paywallHandler;
    }

    public static PaywallHandler createPaywallHandler() {

        boolean paywallDisabled = VerveAppConfig.getBoolean(DEV_DISABLE_PAYWALL_KEY, false);
        UserPreferences preferences = VerveApplication.getInstance().getCAPI().getUserPreferences();

        // With the developer flag set, the preference is never parsed and no settings are applied,
        // so the static fields keep whatever earlier calls left in them.
        if (paywallDisabled) {
            return new DefaultPaywallHandler();

        } else if (isPaywallEnabled(preferences, Paywalls.SYNCRONEX)){
            // syncronex
            return applySettings(new SyncronexPaywallHandler());

        } else if (isPaywallEnabled(preferences, Paywalls.TECNAVIA) || isPaywallEnabled(preferences, Paywalls.TECHNAVIA)) {
            // Either spelling of the id selects the same Tecnavia handler.
            return applySettings(new TecnaviaPaywallHandler());

        } else if (isPaywallEnabled(preferences, Paywalls.GRISTMILL)) {
            return applySettings(new GristmillPaywallHandler());

        } else if (isPaywallEnabled(preferences, Paywalls.EVTENO)) {
            return applySettings(new EvteNoPaywallHandler());

        } else if (isPaywallEnabled(preferences, Paywalls.STL)) {
            return applySettings(new StLouisPaywallHandler());

        } else if (isPaywallEnabled(preferences, Paywalls.WEHCO)) {
            return applySettings(new WehcoPaywallHandler());

        } else if (isPaywallEnabled(preferences, Paywalls.DISPATCH)) {
            return applySettings(new DispatchPaywallHandler());

        } else if (isPaywallEnabled(preferences, Paywalls.TOWNNEWS)) {
            return applySettings(new TownNewsPaywallHandler());

        } else if (isPaywallEnabled(preferences, Paywalls.DISPATCH_SYNCRONEX)) {
            return applySettings(new DispatchSyncronexPaywallHandler());
        } else {
            // Reached when the first token names no known paywall or its required keys are
            // missing; this handler gets no settings either.
            return new DefaultPaywallHandler();
        }
    }

    /**
     * Re-reads and re-parses the preference on every call, and the extra settings are parsed even
     * when the id does not match. Example: "Town-News, api=a, free=5" is lowercased and split into
     * ["town-news", "api=a", "free=5"]. The first token matches TOWNNEWS, free sets freeViewsCount
     * to 5, and the result then depends on the three stored keys or the chained fallback.
     */
    private static boolean isPaywallEnabled(UserPreferences preferences, Paywalls paywall) {
        // Lowercasing with the default locale also lowercases every chained value, including the
        // reset value and the array handed to checkPaywallConfigParams.
        String paywallValue = preferences.getValue(PAYWALL_KEY, "").toLowerCase(Locale.getDefault());
        // The regex also absorbs spaces around each comma, so "a , b" yields "a" and "b".
        String[] paywallArray = paywallValue.split("\\s*,\\s*");

        if (paywallArray.length > 0) {
            paywallValue = paywallArray[0];
            parseAdditionalParams(paywallArray);
        }

        if (paywallValue.equalsIgnoreCase(paywall.getPaywallId())) {
            boolean paywallConfigured = true;

            // A single blank or missing key rejects the stored-key route, and the loop stops at
            // the first one.
            for (String param : paywall.getParams()) {
                if (!hasParamValue(preferences, param)) {
                    paywallConfigured = false;
                    break;
                }
            }

            // Some paywalls may instead carry their parameters chained in the paywall value itself
            if(!paywallConfigured) {

                // Only TOWNNEWS and DISPATCH_SYNCRONEX get this fallback; any other paywall with a
                // missing key is reported as not enabled.
                if(Paywalls.TOWNNEWS.getPaywallId().equals(paywall.getPaywallId())) {
                    paywallConfigured = PaywallHandler.checkPaywallConfigParams(paywallArray, TownNewsPaywallHandler.getParameters());

                } else if(Paywalls.DISPATCH_SYNCRONEX.getPaywallId().equals(paywall.getPaywallId())) {
                    paywallConfigured = PaywallHandler.checkPaywallConfigParams(paywallArray, DispatchSyncronexPaywallHandler.getParameters());
                }
            }

            return paywallConfigured;
        }
        return false;
    }

    /**
     * Scans every token, the paywall id included. Tokens without exactly one '=' are skipped, so
     * the bare id and a token such as "free=" are ignored. A flag becomes true only for the value
     * "1", so "premium=yes" sets it to false.
     */
    private static void parseAdditionalParams(String[] paywallArray) {
        for (String value : paywallArray) {
            String[] pair = value.split("\\s*=\\s*");
            if (pair.length == 2) {
                String key = pair[0];
                String val = pair[1];
                if (PREMIUM_PARAM.equals(key)) {
                    handleIsPremium = TRUE_VALUE.equals(val);
                } else if (VIDEO_PARAM.equals(key)) {
                    showOnVideoGallery = TRUE_VALUE.equals(val);
                } else if (PHOTO_PARAM.equals(key)) {
                    showOnPhotoGallery = TRUE_VALUE.equals(val);
                } else if (FREE_PARAM.equals(key)) {
                    // A non-numeric count such as "free=ten" is logged as a warning and stored as
                    // 0, rather than keeping the previous value.
                    int freeViewsCount = 0;
                    try {
                        freeViewsCount = Integer.parseInt(val);
                    } catch (NumberFormatException e) {
                        VerveApplication.getInstance().getEventLogger().logWarningPaywall("PaywallUtils-handleAdditionalParams", "free count value: " + pair[1]);
                    }
                    PaywallUtils.freeViewsCount = freeViewsCount;
                } else if (RESET_PARAM.equals(pair[0])) {
                    reset = val;
                }
            }
        }
    }

    /**
     * Whitespace-only values count as missing, because the value is trimmed before the length
     * test.
     */
    private static boolean hasParamValue(UserPreferences preferences, String param) {
        String value = preferences.getValue(param, "");
        return value.trim().length() > 0;
    }

    /**
     * A null or empty key returns "" without reading preferences; otherwise the stored value comes
     * back trimmed, or "" when absent.
     */
    public static String getPaywallParam(String param) {
        if (!TextUtils.isEmpty(param)) {
            return VerveApplication.getInstance().getCAPI().getUserPreferences().getValue(param, "").trim();
        }
        return "";
    }

    /**
     * These getters report the settings from the most recent parse, which happens only as a side
     * effect of isPaywallEnabled.
     */
    public static boolean getHandleIsPremium() {
        return handleIsPremium;
    }

    public static boolean getShowOnPhotoGallery() {
        return showOnPhotoGallery;
    }

    public static boolean getShowOnVideoGallery() {
        return showOnVideoGallery;
    }

    public static int getFreeViewsCount() {
        return freeViewsCount;
    }

    public static String getReset() {
        return reset;
    }

    // Only checks that the config params exist, not that their values are correct
    public static boolean isPaywallConfigured() {
        // Tests the same conditions in the same order as createPaywallHandler, so it is true
        // exactly when that method would build a paywall-specific handler. Each check also
        // re-parses the static settings.
        UserPreferences preferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
        boolean paywallDisabled = VerveAppConfig.getBoolean(DEV_DISABLE_PAYWALL_KEY, false);

        if (!paywallDisabled) {
            if (isPaywallEnabled(preferences, Paywalls.SYNCRONEX)) {
                return true;

            } else if (isPaywallEnabled(preferences, Paywalls.TECNAVIA) || isPaywallEnabled(preferences, Paywalls.TECHNAVIA)) {
                return true;

            } else if (isPaywallEnabled(preferences, Paywalls.GRISTMILL)) {
                return true;

            } else if (isPaywallEnabled(preferences, Paywalls.EVTENO)) {
                return true;

            } else if (isPaywallEnabled(preferences, Paywalls.STL)) {
                return true;

            } else if (isPaywallEnabled(preferences, Paywalls.WEHCO)) {
                return true;

            } else if (isPaywallEnabled(preferences, Paywalls.DISPATCH)) {
                return true;

            } else if (isPaywallEnabled(preferences, Paywalls.TOWNNEWS)) {
                return true;

            } else if (isPaywallEnabled(preferences, Paywalls.DISPATCH_SYNCRONEX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the trimmed value of the first token whose key, lowercased with the default locale,
     * equals paywallParameterKey, or null if none does, so the given key must be lowercase to
     * match. Tokens without exactly one '=' are passed over; for example, "secret=a=b" splits into
     * three parts.
     */
    public static String getPaywallChainedParameterValue(String[] paywallArray, String paywallParameterKey) {
        String paywallParamValue = null;
        for (String s : paywallArray) {
            String[] splitted = s.split("\\s*=\\s*");
            if (splitted.length != 2) {
                continue;
            }

            String key = splitted[0] != null ? splitted[0].toLowerCase(Locale.getDefault()) : null;
            String value = splitted[1];

            if (paywallParameterKey.equals(key)) {
                paywallParamValue = (value != null) ? value.trim() : null;
                break;
            }
        }
        return paywallParamValue;
    }

    /**
     * Unlike isPaywallEnabled, this splits the raw preference without lowercasing it, so values
     * come back in their stored case while keys are still compared in lowercase.
     */
    public static String getPaywallChainedParameterValue(Context context, String paywallParameterKey) {
        UserPreferences preferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
        String paywallValue = preferences.getValue(PAYWALL_KEY, "");
        String[] paywallArray = paywallValue.split("\\s*,\\s*");

        return getPaywallChainedParameterValue(paywallArray, paywallParameterKey);
    }
}
