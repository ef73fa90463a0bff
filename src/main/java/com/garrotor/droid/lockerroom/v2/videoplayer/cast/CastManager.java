/*
 * Discovers cast routes, connects to the selected cast device through Google Play services,
 * launches or rejoins the receiver application, and drives remote playback for one CastItem at a
 * time. A route selection flows through onRouteSelected, the GoogleApiConnectionCallbacks,
 * launchOrJoinApplication, onApplicationConnected and attachMediaChannel; the media channel
 * becomes ready only when requestMediaStatus succeeds, and only then does a queued item reach the
 * receiver through prepare. Connection state lives in shared flags (connectionPending,
 * connectionSuspended, reconnectionStatus) plus session, route and Wi-Fi SSID values saved through
 * PreferenceAccessor so an interrupted session can be rejoined. Playback and connection events
 * reach the app through a single CastManagerListenerProxy, and a self-rescheduling task keeps the
 * route button's visibility in step with the available routes.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.garrotor.advert.AppBackgroundListener;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.InvokeHelper;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles player for CastMedia.
 */
public class CastManager implements AppBackgroundListener {
    /**
     * Singleton set only by init; getInstance returns null until init has run.
     */
    private static CastManager instance;

    static final String routeIdKey = "route-id";
    private static final String sessionIdKey = "session-id";
    private static final String ssidKey = "ssid";
    /**
     * Bit flags for clearPersistedConnectionInfo; 0 is not a bit but means clear every key, and
     * the other values can be OR-ed, e.g. 1 | 4 clears the route and the session but keeps the
     * SSID.
     */
    private static final int CLEAR_ALL_FLAG = 0;
    private static final int CLEAR_ROUTE_FLAG = 1;
    private static final int CLEAR_SSID_FLAG = 2;
    private static final int CLEAR_SESSION_FLAG = 4;
    /**
     * Volume change per key press on the device's 0 to 1 volume scale, so about twenty presses
     * span the full range.
     */
    private static final double VOLUME_STEP = 0.05;
    private static final boolean defaultEnabled = true;

    /**
     * Every event sent to the app goes through this proxy, which also supplies the start position
     * for new loads.
     */
    private final CastManagerListenerProxy listenerProxy = new CastManagerListenerProxy();
    /**
     * Callback of the most recent load request; a new load cancels it before replacing it.
     */
    private CancelableResultCallback<RemoteMediaPlayer.MediaChannelResult> pendingPrepareCallback;

    private MediaRouteButton mediaRouteButton;
    private MediaRouter mediaRouter;
    private MediaRouteSelector routeSelector;
    private CastMediaRouterCallback routerCallback;
    /**
     * True while the app is in the foreground and the router callback is registered; refreshRoutes
     * and onApplicationConnected read it.
     */
    private boolean discoveryActive;
    /**
     * Set in onConnectionFailed when the failed connection had been suspended; the next
     * disconnectDevice then moves reconnection to STARTED, and only onConnected clears it.
     */
    private boolean connectionPending;
    /**
     * True between onConnectionSuspended and the next onConnected or onConnectionFailed; while
     * set, disconnectDevice keeps the persisted connection data.
     */
    private boolean connectionSuspended;
    /**
     * Driven through setReconnectionStatus, which keeps the Wi-Fi receiver registered exactly
     * while the status is STARTED; two places assign it directly.
     */
    private ReconnectionStatus reconnectionStatus = ReconnectionStatus.INACTIVE;
    private CastDevice castDevice;
    private PreferenceAccessor preferences;
    private Context context;
    /**
     * Listeners are held weakly, and entries whose referent is gone are pruned in onNewRouteAdded.
     */
    private List<WeakReference<CastManagerRouteListener>> routeListeners = new ArrayList<>();
    private RouteRefreshRunnable routeRefreshTask;
    private Handler routeRefreshHandler;

    private GoogleApiClient apiClient;
    private WifiReceiver wifiReceiver;
    private String sessionId;

    private RemoteMediaPlayer mediaPlayer;
    /**
     * Target of a seek still in flight, in milliseconds; while non-null it is reported as the
     * current position.
     */
    private Integer pendingSeekPosition;
    /**
     * Set only through setMediaChannelReady so that turning it on also flushes pendingItem.
     */
    private boolean mediaChannelReady;
    /**
     * Remembered so a route button attached later gets the last requested visibility.
     */
    private boolean mediaButtonVisible;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * called init.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Item queued by prepare while the media channel is not ready; cleared on any connection
     * error.
     */
    private CastItem pendingItem;

    /**
     * Keeps only the application context, so the singleton does not retain the context it was
     * created with.
     */
    private CastManager(Context context) {
        this.context = context.getApplicationContext();
        preferences = new PreferenceAccessor(this.context);
        mediaRouter = MediaRouter.getInstance(this.context);

        // Selector shared by discovery, the route button and the route count in refreshRoutes.
        routeSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.b("CC1AD845")).build();
        routerCallback = new CastMediaRouterCallback(this);

        InvokeHelper.addBackgroundStateListener(this, 1000);
    }

    public static CastManager getInstance() {
        return instance;
    }

    /**
     * Each call builds a new manager and replaces the previous instance without releasing it.
     */
    public static void init(Context context) {
        instance = new CastManager(context);
    }

    /**
     * Must run after init; it hides or shows the button right away, then counts routes now and
     * every 5 seconds until setCastManagerListener receives null.
     */
    public void initMediaRouterButton(MediaRouteButton button) {
        mediaRouteButton = button;
        mediaRouteButton.setRouteSelector(routeSelector);
        setMediaButtonVisibility(mediaButtonVisible);

        refreshRoutes();
        scheduleRouteRefresh();
    }

    public void setMediaButtonVisibility(boolean visible) {
        mediaButtonVisible = visible;
        if (mediaRouteButton != null) {
            mediaRouteButton.setVisibility(mediaButtonVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Walks the list backwards so removing a cleared weak reference does not shift entries still
     * to be visited.
     */
    public void onNewRouteAdded() {
        for (int i = routeListeners.size() - 1; i >= 0; i--) {
            CastManagerRouteListener listener = routeListeners.get(i).get();
            if (listener != null) {
                listener.onNewRouteAdded();
            } else {
                routeListeners.remove(i);
            }
        }
    }

    /**
     * Registers the router callback with the discovery-request flag; onAppBackgroundStateChanged
     * calls this when the app returns to the foreground.
     */
    void startDiscovery() {
        discoveryActive = true;
        mediaRouter.addCallback(routeSelector, routerCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    void stopDiscovery() {
        discoveryActive = false;
        mediaRouter.removeCallback(routerCallback);
    }

    /**
     * Registering only when no receiver exists keeps repeated calls from registering a second
     * receiver.
     */
    private void registerWifiReceiver() {
        Logger.logDebug("CastManager registerWifiReceiver");
        if (null == wifiReceiver) {
            wifiReceiver = new WifiReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(wifiReceiver, filter);
        }
    }

    /**
     * Safe to call repeatedly; the null check skips the unregister when nothing is registered.
     */
    private void unregisterWifiReceiver() {
        Logger.logDebug("CastManager unregisterWifiReceiver");
        if (null != wifiReceiver) {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * First step of the connection chain: the result arrives in GoogleApiConnectionCallbacks, and
     * a success there leads on to launching or joining the receiver app.
     */
    void onRouteSelected(CastDevice device) {
        Logger.logDebug("CastManager :: onRouteSelected");

        castDevice = device;
        listenerProxy.onCastManagerLoadingStarted();

        // The client is built once per device and dropped to null by disconnectDevice, so a later
        // selection builds a fresh one for the new device.
        if (apiClient == null) {
            Logger.logDebug("CastManager acquiring a connection to Google Play services for " + castDevice);
            Cast.CastOptions.Builder builder = new Cast.CastOptions.Builder(castDevice, new CastListener(this));
            if (Logger.isDebugEnabled()) {
                builder.setVerboseLoggingEnabled(true);
            }

            GoogleApiConnectionCallbacks callbacks = new GoogleApiConnectionCallbacks();
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(Cast.API, builder.build())
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) callbacks)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) callbacks)
                    .build();

            apiClient.connect();
        } else {
            // Reuses an existing client and only reconnects it when it is neither connected nor
            // already connecting, to avoid a second connect call.
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect();
            }
        }
    }

    /**
     * Passing true clears the saved session, route and SSID unless the connection is currently
     * suspended.
     */
    void onRouteUnselected() {
        Logger.logDebug("CastManager :: onRouteUnselected");
        disconnectDevice(true);
    }

    /**
     * Launch failures surface through the result callbacks; an exception thrown while issuing the
     * request is only logged.
     */
    private void onGoogleApiConnected() {
        Logger.logDebug("CastManager :: onGoogleApiConnected");

        try {
            launchOrJoinApplication();
        } catch (Exception e) {
            Logger.logDebug("CastManager :: Could not launch: " + e.getMessage());
        }
    }

    /**
     * After a suspension the application session is still running, so only the message callbacks
     * are re-registered and the current status is pushed to the listener.
     */
    private void onGoogleApiSuspendedReconnected() {
        Logger.logDebug("CastManager :: onGoogleApiSuspendedReconnected");

        reattachMediaChannel();
        notifyPlaybackStatus();
    }

    /**
     * Joins the session saved under sessionIdKey while a reconnection is in progress, otherwise
     * launches the app, relaunching it if it already runs.
     */
    private void launchOrJoinApplication() {
        LaunchOptions options = new LaunchOptions.Builder()
                .setRelaunchIfRunning(true)
                .build();

        if (reconnectionStatus == ReconnectionStatus.IN_PROGRESS) {
            Logger.logDebug("CastManager Attempting to join a previously interrupted session...");
            String sessionId = preferences.getStringFromPreference(sessionIdKey);

            Logger.logDebug("CastManager joinApplication() -> start");
            Cast.CastApi.joinApplication(apiClient, "CC1AD845", sessionId).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                @Override
                public void onResult(Cast.ApplicationConnectionResult result) {
                    if (result.getStatus().isSuccess()) {
                        Logger.logDebug("CastManager joinApplication() -> success");
                        onApplicationConnected(result.getSessionId(), result.getWasLaunched());
                    } else {
                        Logger.logDebug("CastManager joinApplication() -> failure");
                        // A failed join clears only the saved session and resets the status to
                        // INACTIVE, so the recursive call below takes the launch branch; the
                        // recursion happens at most once.
                        clearPersistedConnectionInfo(CLEAR_SESSION_FLAG);
                        setReconnectionStatus(ReconnectionStatus.INACTIVE);
                        launchOrJoinApplication();
                    }
                }
            });
        } else {
            Logger.logDebug("CastManager Launching app");
            Cast.CastApi.launchApplication(apiClient, "CC1AD845", options)
                    .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                        @Override
                        public void onResult(Cast.ApplicationConnectionResult result) {
                            if (result.getStatus().isSuccess()) {
                                Logger.logDebug("CastManager launchApplication() -> success result");
                                onApplicationConnected(result.getSessionId(), result.getWasLaunched());
                            } else {
                                Logger.logDebug("CastManager launchApplication() -> failure result");
                                // The failure status code is passed on so
                                // onApplicationConnectionFailed can decide whether persisted data
                                // is cleared.
                                onApplicationConnectionFailed(result.getStatus().getStatusCode());
                            }
                        }
                    });
        }
    }

    /**
     * Throws when the client is not connected, which disconnectDevice catches and logs.
     */
    private void stopApplication() throws Exception {
        ensureConnected();

        Cast.CastApi.stopApplication(apiClient, sessionId)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status result) {
                        // A failed stop reports an error, but disconnectDevice has already cleared
                        // castDevice first, so the nested disconnect does nothing more.
                        if (!result.isSuccess()) {
                            Logger.logDebug("CastManager stopApplication -> onResult: stopping application failed");
                            reportConnectionError(
                                    new ChromeCastException(ChromeCastException.Reason.APPLICATION_STOP_FAILED,
                                            new Exception("statusCode: " + result.getStatusCode())), true);
                        } else {
                            Logger.logDebug("CastManager stopApplication -> onResult Stopped application successfully");
                        }
                    }
                });
    }

    /**
     * Last step of attaching: the channel is marked ready only when the receiver answers this
     * status request, and a failure tears down the connection while keeping persisted data.
     */
    private void requestMediaStatus() {
        mediaPlayer.requestStatus(apiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                if (result.getStatus().isSuccess()) {
                    setMediaChannelReady(true);
                } else {
                    reportConnectionError(
                            new ChromeCastException(
                                    ChromeCastException.Reason.ATTACH_MEDIA_CHANNEL_FAILED,
                                    new Exception("requestStatus failed")), false);
                }
            }
        });
    }

    /**
     * Turning readiness on sends any queued item to prepare and then clears the queue; turning it
     * off leaves the queue in place.
     */
    private void setMediaChannelReady(boolean mediaChannelReady) {
        this.mediaChannelReady = mediaChannelReady;

        if (mediaChannelReady && pendingItem != null) {
            prepare(pendingItem);
            pendingItem = null;
        }
    }

    /**
     * Used as a guard in front of API calls; callers convert the exception into an error callback
     * or a log line.
     */
    void ensureConnected() throws Exception {
        if (!isConnected()) {
            throw new Exception("connection is not available");
        }
    }

    void ensureMediaPlayer() throws Exception {
        ensureConnected();

        if (mediaPlayer == null) {
            throw new Exception("media player not available");
        }
    }

    /**
     * Clears readiness first so prepare queues items instead of using a player that is being
     * dropped; the namespace is read before the player reference is nulled.
     */
    private void detachMediaChannel() {
        Logger.logDebug("CastManager trying to detach media channel");

        setMediaChannelReady(false);
        if (mediaPlayer != null) {
            String namespace = mediaPlayer.getNamespace();
            mediaPlayer = null;

            try {
                Cast.CastApi.removeMessageReceivedCallbacks(apiClient, namespace);
            } catch (IOException | IllegalStateException e) {
                reportConnectionError(new ChromeCastException(ChromeCastException.Reason.DETACH_MEDIA_CHANNEL_FAILED, e), true);
            }
        }
    }

    /**
     * Used after a suspended connection resumes; it keeps the existing player and only registers
     * it again, doing nothing when either the player or the client is missing.
     */
    private void reattachMediaChannel() {
        if (mediaPlayer != null && apiClient != null) {
            try {
                Logger.logDebug("CastManager Registering MediaChannel namespace");

                Cast.CastApi.setMessageReceivedCallbacks(apiClient, mediaPlayer.getNamespace(), mediaPlayer);
                setMediaChannelReady(true);
            } catch (IOException | IllegalStateException e) {
                reportConnectionError(
                        new ChromeCastException(ChromeCastException.Reason.REATTACH_MEDIA_CHANNEL_FAILED, e), false);
            }
        }
    }

    /**
     * Only acts when a device is set, and clears castDevice first, so the nested calls that a
     * failing stop or detach triggers through reportConnectionError return at once.
     */
    public final void disconnectDevice(boolean clearPersistedConnectionData) {
        Logger.logDebug("CastManager disconnectDevice(" + clearPersistedConnectionData + ")");

        // A failed suspended connection moves reconnection to STARTED, which registers the Wi-Fi
        // receiver.
        if (connectionPending) {
            setReconnectionStatus(ReconnectionStatus.STARTED);
        }

        if (castDevice != null) {
            castDevice = null;
            // Persisted data survives while the connection is suspended, so a later reconnection
            // can still join the saved session.
            if (!connectionSuspended && clearPersistedConnectionData) {
                clearPersistedConnectionInfo(CLEAR_ALL_FLAG);
            }

            if (isConnected() || isConnecting()) {
                Logger.logDebug("CastManager Calling stopApplication");
                try {
                    stopApplication();
                } catch (Exception e) {
                    Logger.logDebug("CastManager exception while stoping app: " + e.toString());
                }
            }

            // Detaching happens before the client is disconnected and nulled, because removing the
            // callbacks needs the client.
            detachMediaChannel();
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    Logger.logDebug("CastManager Trying to disconnect");
                    apiClient.disconnect();
                }

                if (mediaRouter != null) {
                    Logger.logDebug("CastManager disconnectDevice(): Setting route to default");
                    // Moving the router back to its default route ends the cast route selection as
                    // well as the API connection.
                    mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                }

                apiClient = null;
            }

            sessionId = null;
            listenerProxy.onCastDisconnected();
        }
    }

    /**
     * Writes null for each matching key; with CLEAR_SESSION_FLAG (4) only the session is cleared,
     * since 4 & 1 and 4 & 2 are both 0.
     */
    private void clearPersistedConnectionInfo(int locus) {
        Logger.logDebug("CastManager clearPersistedConnectionInfo(): " +
                "Clearing persisted data for " + locus);

        if (matchesFlags(locus, CLEAR_SESSION_FLAG)) {
            preferences.saveStringToPreference(sessionIdKey, null);
        }

        if (matchesFlags(locus, CLEAR_ROUTE_FLAG)) {
            preferences.saveStringToPreference(routeIdKey, null);
        }

        if (matchesFlags(locus, CLEAR_SSID_FLAG)) {
            preferences.saveStringToPreference(ssidKey, null);
        }
    }

    /**
     * Drops any queued item, notifies the listener, then disconnects, so the listener sees the
     * error before onCastDisconnected.
     */
    private void reportConnectionError(ChromeCastException exception, boolean clearPersistedConnectionData) {
        pendingItem = null;
        listenerProxy.onCastManagerChromeCastConnectionError(exception);
        disconnectDevice(clearPersistedConnectionData);
    }

    /**
     * Both checks return false once disconnectDevice has nulled the client.
     */
    boolean isConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    boolean isConnecting() {
        return apiClient != null && apiClient.isConnecting();
    }

    String getSavedSsid() {
        return preferences.getStringFromPreference(ssidKey);
    }

    PreferenceAccessor getPreferences() {
        return preferences;
    }

    /**
     * Locus 0 matches every flag; otherwise all bits of flag must be set, e.g. locus 5 matches 1
     * and 4 but not 2.
     */
    private static boolean matchesFlags(int locus, int flag) {
        return (locus == CLEAR_ALL_FLAG) || ((locus & flag) == flag);
    }

    /**
     * Stores the session id in memory now but persists it only after the media channel is
     * attached, so a failed attach does not leave a new saved session.
     */
    private void onApplicationConnected(String sessionId, boolean wasLaunched) {
        Logger.logDebug("CastManager onApplicationConnected, wasLaunched: " + wasLaunched);

        this.sessionId = sessionId;
        // When finishing a rejoin, the route saved under routeIdKey is selected again in the
        // router if it is still in the route list.
        if (reconnectionStatus == ReconnectionStatus.IN_PROGRESS) {
            reconnectionStatus = ReconnectionStatus.FINALIZED;
            String routeId = preferences.getStringFromPreference(routeIdKey);
            if (null != routeId) {
                List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
                if (null != routes) {
                    for (MediaRouter.RouteInfo route : routes) {
                        if (routeId.equals(route.getId())) {
                            mediaRouter.selectRoute(route);
                            // With discovery stopped, reconnection is set to INACTIVE, which also
                            // unregisters the Wi-Fi receiver; otherwise the status stays
                            // FINALIZED.
                            if (!discoveryActive) {
                                setReconnectionStatus(ReconnectionStatus.INACTIVE);
                            }
                            break;
                        }
                    }
                }
            }
        }

        try {
            attachMediaChannel();
            preferences.saveStringToPreference(sessionIdKey, this.sessionId);
        } catch (Exception e) {
            reportConnectionError(
                    new ChromeCastException(
                            ChromeCastException.Reason.ATTACH_MEDIA_CHANNEL_FAILED, e), false);
        }
    }

    /**
     * Persisted data is cleared only when reconnection is INACTIVE at this point, so a failed
     * rejoin keeps the saved session unless the status code is 2005.
     */
    protected void onApplicationConnectionFailed(int statusCode) {
        Logger.logDebug("CastManager onApplicationConnectionFailed " + statusCode);
        if (reconnectionStatus == ReconnectionStatus.IN_PROGRESS &&
                statusCode == 2005) {
            // Assigned directly rather than through setReconnectionStatus, so the Wi-Fi receiver
            // registration is left unchanged here.
            reconnectionStatus = ReconnectionStatus.INACTIVE;
        }

        reportConnectionError(
                new ChromeCastException(
                        ChromeCastException.Reason.APPLICATION_CONNECT_FAILED,
                        new Exception("statusCode: " + statusCode)),
                reconnectionStatus == ReconnectionStatus.INACTIVE
        );
    }

    /**
     * Always clears persisted connection data, so no rejoin of this session is attempted
     * afterwards.
     */
    void onApplicationDisconnected(int errorCode) {
        Logger.logDebug("CastManager onApplicationDisconnected " + errorCode);

        reportConnectionError(
                new ChromeCastException(ChromeCastException.Reason.APPLICATION_DISCONNECTED,
                        new Exception("Error code: " + errorCode)), true);
    }

    /**
     * Creates the player only on the first attach; later attaches reuse it and only register its
     * namespace again.
     */
    private void attachMediaChannel() throws Exception {
        ensureConnected();
        Logger.logDebug("CastManager attachMediaChannel()");

        if (mediaPlayer == null) {
            // First time attaching a player
            mediaPlayer = new RemoteMediaPlayer();
            // One listener object implements all four listener interfaces, and only its status
            // update does any work.
            RemoteMediaPlayerListener listener = new RemoteMediaPlayerListener();
            mediaPlayer.a((RemoteMediaPlayer.e_2) listener);
            mediaPlayer.a((RemoteMediaPlayer.c_2) listener);
            mediaPlayer.a((RemoteMediaPlayer.b_2) listener);
            mediaPlayer.a((RemoteMediaPlayer.d_2) listener);
        }

        Logger.logDebug("CastManager Registering MediaChannel namespace");
        Cast.CastApi.setMessageReceivedCallbacks(apiClient,
                mediaPlayer.getNamespace(), mediaPlayer);
        // Readiness is not set here; it waits for the status request to succeed.
        requestMediaStatus();
    }

    /**
     * Repeating the current status is a no-op; any change away from STARTED unregisters the Wi-Fi
     * receiver.
     */
    void setReconnectionStatus(ReconnectionStatus status) {
        Logger.logDebug("CastManager setReconnectionStatus: " + status.toString());

        if (reconnectionStatus == status) {
            return;
        }

        reconnectionStatus = status;
        if (reconnectionStatus == ReconnectionStatus.STARTED) {
            registerWifiReceiver();
        } else {
            unregisterWifiReceiver();
        }
    }

    ReconnectionStatus getReconnectionStatus() {
        return reconnectionStatus;
    }

    /**
     * A non-null activity means the app is in the foreground: discovery runs and the Wi-Fi
     * receiver stays only while reconnection is STARTED; in the background discovery stops and the
     * receiver is dropped unless reconnection is STARTED.
     */
    @Override
    public void onAppBackgroundStateChanged(Activity currentActivity) {
        if (null != currentActivity) {
            startDiscovery();
            if (reconnectionStatus == ReconnectionStatus.STARTED) {
                registerWifiReceiver();
            }
        } else {
            stopDiscovery();
            if (reconnectionStatus != ReconnectionStatus.STARTED) {
                unregisterWifiReceiver();
            }
        }
    }

    /**
     * Without a ready channel the item is only queued, replacing any earlier queued item, and
     * setMediaChannelReady sends it once the status request succeeds.
     */
    public void prepare(final CastItem item) {
        if (!mediaChannelReady) {
            pendingItem = item;
            return;
        }

        pendingItem = item;

        listenerProxy.onCastManagerLoadingStarted();
        MediaInfo mediaInfo = mediaPlayer.getMediaInfo();

        // An item whose URL is already loaded and not idle is not reloaded; start is false while
        // the receiver is buffering.
        if (mediaInfo != null &&
                item.url.equals(mediaInfo.getContentId()) &&
                getPlayerState() != MediaStatus.PLAYER_STATE_IDLE) {
            // this item is already loaded on the receiver
            listenerProxy.onCastManagerItemPrepared(!isBuffering());
        } else {
            MediaMetadata metadata;
            MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(item.url)
                    .setStreamType(item.isLiveStream ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(item.mimeType);
            metadata = new MediaMetadata();
            metadata.putString("com.google.android.gms.cast.metadata.TITLE", item.title);
            mediaInfoBuilder.setMetadata(metadata);

            // Cancelling the previous callback lets only the newest load report its result.
            if (pendingPrepareCallback != null) {
                pendingPrepareCallback.cancel();
            }

            // On success the item is reported prepared with start set to true, and the full
            // playback status follows on the main handler; failures report the receiver's status
            // message as an item error.
            pendingPrepareCallback = new CancelableResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                void handleResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
                    Status status = result.getStatus();
                    if (status.isSuccess()) {
                        listenerProxy.onCastManagerItemPrepared(true);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyPlaybackStatus();
                            }
                        });
                    } else {
                        listenerProxy.onCastManagerItemError(
                                new Exception(status.getStatusMessage()));
                    }
                }
            };

            // Loads with autoplay on, starting at the listener's current position, so casting
            // resumes where local playback stands.
            mediaPlayer.load(apiClient, mediaInfoBuilder.build(), true,
                    listenerProxy.getCurrentPosition())
                    .setResultCallback(pendingPrepareCallback);
        }
    }

    public void play() {
        Logger.logDebug("CastManager play()");

        // The handler covers both failure paths: an exception before the request is sent and a
        // failed result.
        PlayPauseRequestHandler playHandler = new PlayPauseRequestHandler();
        try {
            ensureMediaPlayer();
            mediaPlayer.play(apiClient).setResultCallback(playHandler);
        } catch (Exception e) {
            playHandler.onError();
        }
    }

    public void pause() {
        Logger.logDebug("CastManager pause()");

        PlayPauseRequestHandler playHandler = new PlayPauseRequestHandler();
        try {
            ensureMediaPlayer();
            mediaPlayer.pause(apiClient).setResultCallback(playHandler);
        } catch (Exception e) {
            playHandler.onError();
        }
    }

    public void seekTo(int milliseconds) {
        Logger.logDebug("CastManager seek: " + milliseconds);
        // Storing the target first makes getCurrentMediaPosition report it until the seek
        // completes; e.g. seekTo(30000) reads as 30000 while the request is pending.
        pendingSeekPosition = milliseconds;
        listenerProxy.onCastManagerLoadingStarted();

        try {
            ensureMediaPlayer();
            // Only a failed seek reports a position, using the stream position once the pending
            // target is cleared.
            mediaPlayer.seek(apiClient, milliseconds, 0).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    pendingSeekPosition = null;
                    if (!result.getStatus().isSuccess()) {
                        listenerProxy.onCastManagerSeek((int) getCurrentMediaPosition());
                    }
                }
            });
        } catch (Exception e) {
            Logger.logDebug("CastManager seek failed");
            pendingSeekPosition = null;
            // Posted rather than called inline, so the listener hears of the failure after seekTo
            // has returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listenerProxy.onCastManagerSeek((int) getCurrentMediaPosition());
                }
            });
        }
    }

    /**
     * Returns the pending seek target first, then the player's approximate position, and 0 when no
     * player exists.
     */
    public long getCurrentMediaPosition() {
        return pendingSeekPosition != null ? pendingSeekPosition :
                mediaPlayer != null ? mediaPlayer.getApproximateStreamPosition() : 0;
    }

    public long getMediaDuration() {
        return mediaPlayer != null ? mediaPlayer.getStreamDuration() : 0;
    }

    private boolean isBuffering() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /**
     * Returns 0 when there is no player or no status, which matches neither the idle nor the
     * buffering state tested by callers.
     */
    private int getPlayerState() {
        if (mediaPlayer != null) {
            MediaStatus status = mediaPlayer.getMediaStatus();
            if (status != null) {
                return status.getPlayerState();
            }
        }

        return 0;
    }

    /**
     * Passing null also stops the periodic route refresh; a refresh starts again on the next
     * initMediaRouterButton.
     */
    public void setCastManagerListener(@Nullable CastManagerListener listener) {
        listenerProxy.setOrgListener(listener);
        if (listener == null) {
            cancelRouteRefresh();
        }
    }

    /**
     * Maps receiver state to callbacks: idle reports finished or error by its idle reason, playing
     * and paused end loading and report the state, and any other state, including a missing
     * status, reports loading started.
     */
    private void notifyPlaybackStatus() {
        if (mediaPlayer != null) {
            MediaStatus status = mediaPlayer.getMediaStatus();
            int playerState = status != null ? status.getPlayerState() : 0;
            switch (playerState) {
                case MediaStatus.PLAYER_STATE_IDLE:
                    int idleReason = status.getIdleReason();
                    switch (idleReason) {
                        case MediaStatus.IDLE_REASON_FINISHED:
                            listenerProxy.onCastManagerItemFinished();
                            break;

                        case MediaStatus.IDLE_REASON_ERROR:
                            listenerProxy.onCastManagerItemError(new Exception("IDLE_REASON_ERROR"));
                            break;

                        default:
                            break;
                    }
                    break;

                case MediaStatus.PLAYER_STATE_PLAYING:
                    listenerProxy.onCastManagerLoadingFinished();
                    listenerProxy.onCastManagerPlayingStatusUpdate(true);
                    break;

                case MediaStatus.PLAYER_STATE_PAUSED:
                    listenerProxy.onCastManagerLoadingFinished();
                    listenerProxy.onCastManagerPlayingStatusUpdate(false);
                    break;

                default:
                    listenerProxy.onCastManagerLoadingStarted();
                    break;
            }
        }
    }

    /**
     * Handles only key-down volume keys while connected, returning true when the device volume was
     * changed so the caller can consume the event.
     */
    public boolean onDispatchVolumeKeyEvent(KeyEvent event) {
        if (isConnected() && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return adjustVolume(VOLUME_STEP);
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return adjustVolume(-VOLUME_STEP);
                default:
                    return false;
            }
        }

        return false;
    }

    private double getDeviceVolume() throws Exception {
        ensureConnected();

        return Cast.CastApi.getVolume(apiClient);
    }

    /**
     * Returns false when reading or setting the device volume throws; e.g. 0.98 + 0.05 = 1.03 is
     * clamped to 1.0, and 0.02 - 0.05 to 0.0.
     */
    private boolean adjustVolume(double delta) {
        boolean result = false;

        try {
            double volume = getDeviceVolume() + delta;
            setDeviceVolume(volume > 1. ? 1. : volume < 0. ? 0. : volume);
            result = true;
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Clamps again to 0 to 1 before checking the connection, so every caller gets a value in
     * range.
     */
    private void setDeviceVolume(double value) throws Exception {
        if (value > 1.) {
            value = 1.;
        } else if (value < 0.) {
            value = 0.;
        }

        ensureConnected();
        Cast.CastApi.setVolume(apiClient, value);
    }

    /**
     * Used by play and pause; on failure it reports the receiver's actual playing state so the
     * listener can undo an optimistic play or pause.
     */
    private class PlayPauseRequestHandler implements ResultCallback<RemoteMediaPlayer.MediaChannelResult> {
        @Override
        public void onResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
            if (!result.getStatus().isSuccess()) {
                onError();
            }
        }

        public void onError() {
            boolean advertPlaying = mediaPlayer != null && getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
            listenerProxy.onCastManagerPlayingStatusUpdate(advertPlaying);
        }
    }

    /**
     * Receives the Google Play services connection results for the client built in
     * onRouteSelected.
     */
    private class GoogleApiConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        @Override
        public final void onConnected(Bundle hint) {
            Logger.logDebug("CastManager onConnected() reached with prior suspension: " +
                    connectionSuspended);

            connectionPending = false;

            // A resumed connection either disconnects because the hint says the receiver app
            // stopped, or reattaches the existing media channel.
            if (connectionSuspended) {
                // resuming a suspended connection, so we need to reconnect the player
                connectionSuspended = false;

                if (hint != null &&
                        hint.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
                    Logger.logDebug("CastManager onConnected(): " +
                            "App no longer running, so disconnecting");
                    disconnectDevice(true);
                } else {
                    onGoogleApiSuspendedReconnected();
                }
            } else if (!isConnected()) {
                if (reconnectionStatus == ReconnectionStatus.IN_PROGRESS) {
                    setReconnectionStatus(ReconnectionStatus.INACTIVE);
                }
            } else {
                String ssid = VerveUtils.getWifiSsid(context);
                preferences.saveStringToPreference(ssidKey, ssid);
                onGoogleApiConnected();
            }
        }

        /**
         * Marks the channel not ready so prepare queues items, and sets the suspended flag that
         * onConnected and disconnectDevice check.
         */
        @Override
        public void onConnectionSuspended(int cause) {
            Logger.logDebug("CastManager onConnectionSuspended");

            setMediaChannelReady(false);
            connectionSuspended = true;
            listenerProxy.onCastManagerLoadingStarted();
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Logger.logDebug("CastManager onConnectionFailed() reached, error code: " + result.getErrorCode() +
                    ", reason: " + result.toString());

            // Records whether the failed connection had been suspended, so the disconnect inside
            // reportConnectionError moves reconnection to STARTED.
            connectionPending = connectionSuspended;

            if (mediaRouter != null) {
                mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
            }

            reportConnectionError(
                    new ChromeCastException(ChromeCastException.Reason.API_CONNECT_FAILED,
                            new Exception(result.getErrorMessage())), false);
            // Reset only after the error report, so disconnectDevice still sees the suspended
            // state while it runs.
            connectionSuspended = false;
        }
    }

    private class RemoteMediaPlayerListener implements RemoteMediaPlayer.b_2, RemoteMediaPlayer.c_2,
            RemoteMediaPlayer.d_2, RemoteMediaPlayer.e_2 {

        @Override
        public void onStatusUpdated() {
            notifyPlaybackStatus();
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onMetadataUpdated() {
        }

        @Override
        public void onQueueStatusUpdated() {
        }
    }

    /**
     * Shows the route button only when at least one route passes all three checks below.
     */
    private void refreshRoutes() {
        Logger.logWarning("refreshRoutes");

        List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
        int count = 0;
        if (null != routes) {
            for (MediaRouter.RouteInfo r : routes) {
                // Routes where l() returns true or h() returns false are not counted.
                if (r.l()) continue;
                if (!r.h()) continue;
                if (!r.matchesSelector(routeSelector)) continue;

                count++;
            }
        }
        boolean available = count > 0;

        setMediaButtonVisibility(available);
        // With no usable route while discovery is active, the callback is removed and discovery
        // restarts on a later main-loop pass, unless it was stopped in the meantime.
        if (!available && discoveryActive) {
            mediaRouter.removeCallback(routerCallback);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (discoveryActive) startDiscovery();
                }
            });
        }
    }

    /**
     * Handler and task are created on demand, so scheduling works again after cancelRouteRefresh
     * has nulled them.
     */
    private void scheduleRouteRefresh() {
        if (routeRefreshHandler == null) {
            routeRefreshHandler = new Handler();
        }

        if (routeRefreshTask == null) {
            routeRefreshTask = new RouteRefreshRunnable();
        }

        // Delay is in milliseconds, so routes are recounted every 5 seconds while the task stays
        // enabled.
        routeRefreshHandler.postDelayed(routeRefreshTask, 5000);
    }

    /**
     * Disables the task before removing it, so a run already under way does not schedule another.
     */
    private void cancelRouteRefresh() {
        if (routeRefreshTask != null) {
            routeRefreshTask.cancel();
        }

        if (routeRefreshHandler != null && routeRefreshTask != null) {
            routeRefreshHandler.removeCallbacks(routeRefreshTask);
        }

        routeRefreshHandler = null;
        routeRefreshTask = null;
    }

    /**
     * Runs on the route refresh handler and schedules itself again after each refresh until
     * cancelled.
     */
    private class RouteRefreshRunnable implements Runnable {
        /**
         * Volatile so that a cancel is seen by the next run.
         */
        private volatile boolean routeRefreshEnabled = defaultEnabled;

        @Override
        public void run() {
            if (routeRefreshEnabled) {
                refreshRoutes();
                scheduleRouteRefresh();
            }
        }

        public void cancel() {
            routeRefreshEnabled = false;
        }
    }

}
