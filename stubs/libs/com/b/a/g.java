// Stand-in for Chartbeat's Tracker (static API, under the obfuscated names the app calls): the current view and its metadata.
package com.b.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class g {

    private static final String TAG = "ChartbeatTracker";

    private static String accountId;
    private static String domain;
    private static String viewId;
    private static String viewTitle;
    private static List<String> sections = new ArrayList<>();
    private static List<String> authors = new ArrayList<>();
    private static List<String> zones = new ArrayList<>();

    private g() {
    }

    /** setupTracker(accountId, domain, context) */
    public static synchronized void a(String accountId, String domain, Context context) {
        if (accountId == null || domain == null || context == null) {
            throw new IllegalArgumentException("accountId, domain and context are required");
        }
        g.accountId = accountId;
        g.domain = domain;
    }

    /** trackView(viewId, viewTitle): a new view starts without sections, authors or zones */
    public static synchronized void a(String viewId, String viewTitle) {
        if (accountId == null) {
            Log.w(TAG, "trackView before setupTracker: " + viewId);
            return;
        }
        g.viewId = viewId;
        g.viewTitle = viewTitle;
        sections = new ArrayList<>();
        authors = new ArrayList<>();
        zones = new ArrayList<>();
        logView();
    }

    /** userLeftView: no view is tracked until the next trackView */
    public static synchronized void a() {
        viewId = null;
        viewTitle = null;
    }

    /** setZones */
    public static synchronized void b(Collection<String> zones) {
        g.zones = new ArrayList<>(zones);
        logView();
    }

    /** setSections */
    public static synchronized void c(Collection<String> sections) {
        g.sections = new ArrayList<>(sections);
        logView();
    }

    /** setAuthors */
    public static synchronized void d(String authors) {
        g.authors = split(authors);
        logView();
    }

    /** setSections */
    public static synchronized void e(String sections) {
        g.sections = split(sections);
        logView();
    }

    private static void logView() {
        Log.i(TAG, "[" + accountId + "@" + domain + "] view " + viewId + ": " + viewTitle
                + ", sections " + sections + ", authors " + authors + ", zones " + zones);
    }

    private static List<String> split(String values) {
        List<String> result = new ArrayList<>();
        if (values != null) {
            for (String value : values.split(",")) {
                if (value.trim().length() > 0) {
                    result.add(value.trim());
                }
            }
        }
        return result;
    }
}
