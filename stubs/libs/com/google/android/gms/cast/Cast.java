// Stand-in for Play services' Cast API: the receiver side runs in this process, one session per receiver app that outlives the sender's client.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Cast {

    public static final Api<CastOptions> API = new Api<>("Cast.API");
    public static final CastApi CastApi = new CastApi();

    static final int STATUS_APPLICATION_NOT_RUNNING = 2005;
    static final int STATUS_NOT_CONNECTED = 7;

    private Cast() {
    }

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends com.google.android.gms.common.api.Result {
        String getSessionId();

        boolean getWasLaunched();
    }

    public static final class CastOptions {
        final CastDevice castDevice;
        final Listener listener;

        CastOptions(CastDevice castDevice, Listener listener) {
            this.castDevice = castDevice;
            this.listener = listener;
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener listener;

            public Builder(CastDevice castDevice, Listener listener) {
                this.castDevice = castDevice;
                this.listener = listener;
            }

            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions(castDevice, listener);
            }
        }
    }

    /**
     * A receiver app running on the device, with the media it plays.
     */
    static final class Session {
        final String applicationId;
        final String sessionId = UUID.randomUUID().toString();
        final RemoteMediaPlayer.Receiver media = new RemoteMediaPlayer.Receiver();
        double volume = 1.0;

        Session(String applicationId) {
            this.applicationId = applicationId;
        }
    }

    public static class CastApi {
        private final Map<String, Session> running = new HashMap<>();

        public synchronized PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, LaunchOptions launchOptions) {
            if (!client.isConnected()) {
                return new PendingResult<ApplicationConnectionResult>(new AppConnectionResult(STATUS_NOT_CONNECTED, null, false));
            }
            Session session = running.get(applicationId);
            boolean launched = session == null || launchOptions == null || launchOptions.getRelaunchIfRunning();
            if (launched) {
                session = new Session(applicationId);
                running.put(applicationId, session);
            }
            return new PendingResult<ApplicationConnectionResult>(new AppConnectionResult(0, session.sessionId, launched));
        }

        public synchronized PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client,
                String applicationId, String sessionId) {
            Session session = running.get(applicationId);
            if (!client.isConnected() || session == null || (sessionId != null && !sessionId.equals(session.sessionId))) {
                return new PendingResult<ApplicationConnectionResult>(new AppConnectionResult(STATUS_APPLICATION_NOT_RUNNING, null, false));
            }
            return new PendingResult<ApplicationConnectionResult>(new AppConnectionResult(0, session.sessionId, false));
        }

        public synchronized PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            Session session = session(sessionId);
            if (!client.isConnected() || session == null) {
                return new PendingResult<>(new Status(STATUS_APPLICATION_NOT_RUNNING));
            }
            running.remove(session.applicationId);
            return new PendingResult<>(Status.SUCCESS);
        }

        /**
         * Attaches a media channel to the app running on the device.
         */
        public synchronized void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            ensureConnected(client);
            if (running.isEmpty()) {
                throw new IOException("No receiver application running");
            }
            if (callbacks instanceof RemoteMediaPlayer) {
                ((RemoteMediaPlayer) callbacks).attach(client, running.values().iterator().next().media);
            }
        }

        public synchronized void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            ensureConnected(client);
        }

        public synchronized double getVolume(GoogleApiClient client) {
            ensureConnected(client);
            return running.isEmpty() ? 0 : running.values().iterator().next().volume;
        }

        public synchronized void setVolume(GoogleApiClient client, double volume) throws IOException {
            ensureConnected(client);
            if (running.isEmpty()) {
                throw new IOException("No receiver application running");
            }
            running.values().iterator().next().volume = Math.max(0, Math.min(1, volume));
        }

        private Session session(String sessionId) {
            for (Session session : running.values()) {
                if (session.sessionId.equals(sessionId)) {
                    return session;
                }
            }
            return null;
        }

        private static void ensureConnected(GoogleApiClient client) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }

    private static final class AppConnectionResult implements ApplicationConnectionResult {
        private final Status status;
        private final String sessionId;
        private final boolean launched;

        AppConnectionResult(int statusCode, String sessionId, boolean launched) {
            this.status = new Status(statusCode);
            this.sessionId = sessionId;
            this.launched = launched;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public boolean getWasLaunched() {
            return launched;
        }
    }
}
