/*
 * Parses a general and a premium paywall setting of the form "limit/period", and keeps paywall
 * state in one SharedPreferences file: credentials, screen name, last login check time, remaining
 * free counts, the start time of each tier's period and the ids of viewed articles. The
 * constructor parses both settings, reloads the viewed article list from storage, then stamps
 * start times for any tier that has none. Stamping a start time also refills that tier's free
 * count to its limit. Viewed article ids live in a memory list mirrored to numbered keys plus a
 * stored count.
 */
package si.garratia.paywall.townnews;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

class PaywallSettings {
    static final String PREFS_NAME = "TownNewsPaywallSettings";
    static final String KEY_USERNAME = "Username";
    static final String KEY_PASSWORD = "Password";
    static final String KEY_SCREEN_NAME = "ScreenName";

    static final String KEY_LAST_LOGIN_CHECK = "LastLoginCheck";
    static final String KEY_GENERAL_FREE_COUNT = "GeneralFreeCount";
    static final String KEY_PREMIUM_FREE_COUNT = "PremiumFreeCount";
    static final String KEY_GENERAL_INIT_TIME = "GeneralInitTime";
    static final String KEY_PREMIUM_INIT_TIME = "PremiumInitTime";

    /**
     * Filled with a 1-based index, so the third article added is stored under FreeViewedArticle_3.
     */
    static final String KEY_FREE_VIEWED_ARTICLE_FORMAT = "FreeViewedArticle_%s";
    static final String KEY_FREE_VIEWED_ARTICLE_COUNT = "FreeViewedArticleCount";

    static final String PERIOD_DAY = "day";
    static final String PERIOD_WEEK = "week";
    static final String PERIOD_MONTH = "month";

    /**
     * Parsed limit for the tier; 0 when the setting is empty or not of two parts.
     */
    private int generalLimit;
    private String generalPeriod;
    private int premiumLimit;
    private String premiumPeriod;

    private ArrayList<String> viewedArticles;

    /**
     * Limits must be parsed before initInitTimes runs, because resetInitTime saves the limit as
     * the new free count; if the limits were unset it would save 0.
     */
    public PaywallSettings(String generalPaywallSetting, String premiumPaywallSetting, Context context) {
        generalLimit = parseLimit(generalPaywallSetting);
        generalPeriod = parsePeriod(generalPaywallSetting);
        premiumLimit = parseLimit(premiumPaywallSetting);
        premiumPeriod = parsePeriod(premiumPaywallSetting);
        viewedArticles = new ArrayList<>();

        loadViewedArticles(context);
        initInitTimes(context);
    }

    private String parsePeriod(String freeView) {
        String period = parseField(freeView, false);

        // "0" is the missing-value marker from parseField, so "5/" or an empty setting gives
        // "day"; any other text is kept as is, lowercased.
        if ("0".equals(period)) {
            period = PERIOD_DAY;
        }

        return period;
    }

    private int parseLimit(String freeView) {
        // A missing limit yields "0" and so 0, but a non-numeric part such as "abc/day" makes
        // parseInt throw NumberFormatException. For example, "10/Week" gives 10.
        return Integer.parseInt(parseField(freeView, true));
    }

    // Splits a "limit/period" setting and returns one of its two parts, or "0" if missing.
    private String parseField(String freeView, boolean isLimit) {
        String field = "0";

        if (!TextUtils.isEmpty(freeView)) {
            // Lowercasing first makes "10/Week" yield "week", matching PERIOD_WEEK; inputs with
            // one part or three parts, like "10" or "1/2/3", leave the "0" default.
            String[] fields = TextUtils.split(freeView.toLowerCase(), "/");
            if (fields.length == 2) {
                if (isLimit) {
                    if (!TextUtils.isEmpty(fields[0])) {
                        field = fields[0];
                    }
                } else {
                    if (!TextUtils.isEmpty(fields[1])) {
                        field = fields[1];
                    }
                }
            }
        }

        return field;
    }

    SharedPreferences getPrefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(PaywallSettings.PREFS_NAME, 0);
    }

    void saveCredentials(String username, String password, Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_PASSWORD, password);
        // apply writes to disk asynchronously, but getUsername and getPassword see the new values
        // at once.
        editor.apply();
    }

    String getUsername(Context context) {
        return getPrefs(context).getString(KEY_USERNAME, null);
    }

    String getPassword(Context context) {
        return getPrefs(context).getString(KEY_PASSWORD, null);
    }

    void updateLastLoginCheck(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_LOGIN_CHECK, System.currentTimeMillis());
        editor.apply();
    }

    long getLastLoginCheck(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // 0 means no check has been recorded.
        return prefs.getLong(KEY_LAST_LOGIN_CHECK, 0);
    }

    void clearPrefs(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Removes every key, including free counts, start times and viewed articles, but the
        // in-memory viewedArticles list keeps its entries until loadViewedArticles runs again.
        prefs.edit().clear().apply();
    }

    void saveScreenName(String screenName, Context context) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString(KEY_SCREEN_NAME, screenName).apply();
    }

    String getScreenName(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(KEY_SCREEN_NAME, null);
    }

    int getGeneralFreeCount(Context context) {
        return getPrefs(context).getInt(KEY_GENERAL_FREE_COUNT, 0);
    }

    int getPremiumFreeCount(Context context) {
        return getPrefs(context).getInt(KEY_PREMIUM_FREE_COUNT, 0);
    }

    void saveFreeCount(Context context, int freeCount, boolean isPremium) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        String key = isPremium ? KEY_PREMIUM_FREE_COUNT : KEY_GENERAL_FREE_COUNT;
        editor.putInt(key, freeCount);
        editor.apply();
    }

    void initInitTimes(Context context) {
        // A stored 0 means never initialised, so existing start times and counts survive an app
        // restart.
        if (getPrefs(context).getLong(KEY_GENERAL_INIT_TIME, 0) == 0) {
            resetInitTime(context, false);
        }
        if (getPrefs(context).getLong(KEY_PREMIUM_INIT_TIME, 0) == 0) {
            resetInitTime(context, true);
        }
    }

    long getInitTime(Context context, boolean isPremium) {
        String key = isPremium ? KEY_PREMIUM_INIT_TIME : KEY_GENERAL_INIT_TIME;
        return getPrefs(context).getLong(key, 0);
    }

    void resetInitTime(Context context, boolean isPremium) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        String key = isPremium ? KEY_PREMIUM_INIT_TIME : KEY_GENERAL_INIT_TIME;
        editor.putLong(key, System.currentTimeMillis());
        editor.apply();

        int limit = isPremium ? premiumLimit : generalLimit;
        // Starting a new period refills the tier's remaining free count to its full limit.
        saveFreeCount(context, limit, isPremium);
    }

    void addViewedArticle(String articleUniqueId, Context context) {
        // Duplicates are not checked, so adding the same id twice stores it under two indices.
        viewedArticles.add(articleUniqueId);

        int count = viewedArticles.size();
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_FREE_VIEWED_ARTICLE_COUNT, count);
        // The size after adding is the new 1-based index; a list of 2 grows to 3 and writes
        // FreeViewedArticle_3.
        editor.putString(String.format(KEY_FREE_VIEWED_ARTICLE_FORMAT, count), articleUniqueId);
        editor.apply();
    }

    void loadViewedArticles(Context context) {
        viewedArticles.clear();
        SharedPreferences prefs = getPrefs(context);
        int viewedArticleCount = prefs.getInt(KEY_FREE_VIEWED_ARTICLE_COUNT, 0);
        for (int i = 1; i <= viewedArticleCount; i++) {
            // An index whose key is missing loads as an empty string.
            viewedArticles.add(prefs.getString(String.format(KEY_FREE_VIEWED_ARTICLE_FORMAT, i), ""));
        }
    }

    boolean hasViewedArticle(String articleUniqueId) {
        // Checks only the memory list, which holds what was loaded at construction plus ids added
        // since.
        return viewedArticles.contains(articleUniqueId);
    }


    String getGeneralPeriod() {
        return generalPeriod;
    }

    String getPremiumPeriod() {
        return premiumPeriod;
    }
}
