package com.garrotor.droid.lockerroom.v2.paywall.evteno;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evteno.android.EvteNoCallbacks;
import com.evteno.android.EvteNoClient;
import com.evteno.android.EvteNoException;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallLogoutListener;

/**
 * Class EvteNoPaywallHandler implements the PaywallHandler interface to provide metered content access using EvteNo
 *
 */
public class EvteNoPaywallHandler extends PaywallHandler {
    /**
     * The delegate serves as both the EvteNoClient configuration and its callback target. The
     * listener is replaced on every authorizeContent call, so tick results always go to the most
     * recent caller.
     */
    private MyEvteNoDelegate delegate;
    private Context context;
    
    /**
     * Holds the content ID whose last tick failed while a network was available. tickSucceeded
     * clears it, and tickPreCheck uses it to stop a repeated tick on the same content.
     */
    private String pendingContentID;
    private PaywallListener listener;

    @Override
    public void init(Context context) {
        this.context = context;
        delegate = new MyEvteNoDelegate();
        // The delegate must exist before this call, because the client reads the API key and zone
        // ID from it and reports tick results back through it.
        EvteNoClient.getInstance().setConfig(delegate);
        VerveApplication.getInstance().getEventLogger().logDebugConfig("EvteNoPaywallHandler-init", "evteno_zoneuuid: " + delegate.getZoneID());
    }

    @Override
    public void deInit() {
        // After deInit, hasNetworkConnection always returns false, so a late tickFailed is treated
        // as a network error. With listener cleared, the result is not forwarded.
        this.context = null;
        delegate = null;
        listener = null;
    }

    @Override
    public void authorizeContent(DisplayBlock displayBlock, ContentItem contentItem, PaywallListener listener) {
        this.listener = listener;
        // An item with no external ID is not metered. Success is reported at once, without a tick.
        // Otherwise the outcome arrives later through the delegate callbacks.
        if (contentItem.getExternalId() == null) {
            listener.onAuthorizeContentSuccess();
        } else {
            EvteNoClient.getInstance().tick(context, contentItem.getExternalId(), delegate.getZoneID());
        }
    }

    @Override
    public loginApproach getLoginApproach() {
        // With AUTO_LOGIN, login() always fails. Access is decided by the tick alone.
        return loginApproach.AUTO_LOGIN;
    }

    @Override
    public void login(PaywallListener listener) {
        listener.onLoginFailed(new IllegalStateException("login failed! auto login is used for EvteNoPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void logout(PaywallLogoutListener paywallLogoutListener) {

    }

    @Override
    public boolean isLogoutEnabled() {
        return false;
    }

    /**
     * This class acts as both a delegate for the EvteNoClient and a site specific
     * configuration.
     * <p/>
     * The EvteNoClient calls it to:
     * <ul>
     * <li>Provide the EvteNo API Key</li>
     * <li>Provide the EvteNo zone ID</li>
     * <li>Ask whether the lightbox should be shown</li>
     * <li>Indicate when a lightbox is shown</li>
     * <li>Report the result of a tick request</li>
     * </ul>
     */
    private class MyEvteNoDelegate extends EvteNoCallbacks {

        @Override
        public String getAPIKey() {
            return "";
        }

        @Override
        public boolean shouldPresentLightbox() {
            return true;
        }

        @Override
        public void willPresentLightbox() {

        }

        @Override
        public void didPresentLightbox() {

        }

        /**
         * Provides the zone ID stored in the user preferences.
         *
         * @return the configured zone ID
         */
        @Override
        public String getZoneID() {
            // A missing preference yields an empty string. Trimming stops surrounding whitespace
            // from reaching the client as part of the zone ID.
            String zoneID = VerveApplication.getInstance().getCAPI().getUserPreferences().getValue("evteno_zoneuuid", "");
            return zoneID.trim();
        }

        /**
         * Called by the EvteNo client before content is displayed.
         * <p/>
         * Fails the login if the same content was refused before and there is still no session.
         *
         * @param contentID - content ID
         * @return <code>true</code> if the tick may proceed;
         * <code>false</code> if not
         */
        @Override
        public boolean tickPreCheck(String contentID) {
            boolean result = true;
            // The tick is refused only when this exact content was refused before and there is
            // still no session token. A null pendingContentID never matches, so the first tick for
            // any content always proceeds.
            if (contentID.equals(pendingContentID) && !EvteNoClient.getInstance().hasSessionToken()) {
                logPaywallEvent(Log.ERROR, "EvteNoPaywallHandler-tickPreCheck", "login failed");
                if(listener != null){
                    listener.onLoginFailed(new IllegalStateException("login failed"));
                }
                result = false;
            }
            return result;
        }

        /**
         * Provides a message indicating the tick request succeeded.
         *
         * @param contentID The content ID
         * @param zoneID    The Zone ID
         */
        @Override
        public void tickSucceeded(String contentID, String zoneID) {
            logPaywallEvent(Log.DEBUG, "EvteNoPaywallHandler-tickSucceeded", "login success");
            // Clearing the ID means a later failure on the same content is treated as a first
            // refusal again.
            pendingContentID = null;
            if (listener != null) {
                listener.onAuthorizeContentSuccess();
            }
        }

        /**
         * Provides a message indicating the tick request failed.
         *
         * @param contentID - associated content ID
         * @param zoneID    - Zone ID
         */
        @Override
        public void tickFailed(String contentID, String zoneID) {
            // An offline failure is routed to tickError and does not set pendingContentID. A retry
            // after reconnecting is therefore not blocked by tickPreCheck.
            if (!hasNetworkConnection()) {
                tickError(contentID, zoneID, new EvteNoException("Network connection not available."));
            } else {
                logPaywallEvent(Log.ERROR, "EvteNoPaywallHandler-tickFailed", "authorize content failed");
                pendingContentID = contentID;
                if (listener != null) {
                    listener.onAuthorizeContentFailed(new IllegalStateException("authorize content failed"));
                }
            }
        }

        /**
         * Provides a message indicating an error has occurred.
         *
         * @param contentID - associated content ID
         * @param zoneID    - Zone ID
         * @param error     - A EvteNo exception object
         */
        @Override
        public void tickError(String contentID, String zoneID, EvteNoException error) {
            logPaywallEvent(Log.ERROR, "EvteNoPaywallHandler-tickFailed", "authorize content error: " + error.getMessage());
            if (listener != null) {
                listener.onAuthorizeContentFailed(error);
            }
        }

        /**
         * Checks whether an active network connection is available.
         *
         * @return <code>true</code> if a network connection exists; <code>false</code> if not
         */
        private boolean hasNetworkConnection() {
            boolean hasNetworkConnection = false;

            if (context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // An active network that is not available counts as no connection, the same as
                // having no active network.
                hasNetworkConnection = activeNetwork != null && activeNetwork.isAvailable();
            }

            return hasNetworkConnection;
        }
    }

    /**
     * Logging is posted to the main looper, so the event logger always runs on the main thread,
     * whatever thread the callback arrived on. Levels other than ERROR and DEBUG are dropped.
     */
    private void logPaywallEvent(final int logLevel, final String tag, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (logLevel) {
                    case Log.ERROR:
                        eventLogger.logErrorPaywall(tag, msg);
                        break;
                    case Log.DEBUG:
                        eventLogger.logDebugPaywall(tag, msg);
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
