/*
 * Static helpers for checking connectivity, logging errors and showing toasts. Every logging
 * method funnels into logErrorAndShow, which always logs but shows a toast only when it is given
 * an Activity. logError and logAndThrow pass no context, so they only log. Toasts are posted to
 * the UI thread and built from a custom layout that is looked up by name in the host app's
 * resources.
 */
package com.evteno.android.c;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.EvteNoException;

public class AppUtils {
    
    public static boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;
        // A null context, or no active network (netInfo null), yields false.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            isNetworkAvailable = (netInfo != null 
                    && netInfo.isAvailable() 
                    && netInfo.isConnected());
        }
        return isNetworkAvailable;
    }

    public static void logError(Throwable cause, String debugMsg) {
        // showToUser is true, but the null context means the toast step is always skipped.
        logErrorAndShow(null, cause, debugMsg, true);
    }
    
    public static void logErrorInContext(Context context, Throwable cause, String debugMsg) {
        logErrorAndShow(context, cause, debugMsg, true);
    }

    public static void logErrorAndShow(Context context, Throwable cause, String debugMsg,
            boolean showToUser) {
        // The log tag is the context's toString(), or "EvteNo" without one. A null message logs
        // as "null".
        Log.e(((context == null) ? "EvteNo" : "" + context), "" + debugMsg, cause);
        // The toast text uses cause.getLocalizedMessage(), so cause must be non-null whenever a
        // toast is shown.
        if (showToUser && context instanceof Activity) {
            showToast((Activity)context, "Error " + debugMsg + ": " + cause.getLocalizedMessage());
        }
    }

    public static void logAndThrow(Throwable cause, String debugMsg)
            throws EvteNoException {
        logErrorAndShow(null, cause, debugMsg, true);
        // Logs first, then rethrows with the same message, wrapping the original cause.
        throw new EvteNoException(debugMsg, cause);
    }

    public static void showToast(Activity activity, String message) {
        showToastOnUiThread(activity, message, Toast.LENGTH_SHORT);
    }

    public static void showToastResource(Activity activity, int resourceId) {
        // The string is resolved on the calling thread, before the toast is posted.
        showToastOnUiThread(activity, activity.getString(resourceId), Toast.LENGTH_SHORT);
    }

    public static void showToastOnUiThread(final Activity activity, final String message, final int duration) {
        // runOnUiThread runs the toast at once when already on the UI thread, and otherwise queues
        // it there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showToastNow(activity, message, duration);
            }
        });
    }

    public static void showToastNow(Activity activity, String message, int duration) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout "pp_toast" and the ids "toast_layout_root" and "text" are resolved by name in
        // the app's own package, so the app must define them.
        View layout = inflater.inflate(
                activity.getResources().getIdentifier("pp_toast", "layout", activity.getPackageName()),
                (ViewGroup) activity.findViewById(activity.getResources().getIdentifier("toast_layout_root", "id", activity.getPackageName())));

        TextView text = (TextView) layout.findViewById(activity.getResources().getIdentifier("text", "id", activity.getPackageName()));
        text.setText(message);

        // The application context is used so the toast does not depend on the Activity's own
        // context.
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setDuration(duration);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
