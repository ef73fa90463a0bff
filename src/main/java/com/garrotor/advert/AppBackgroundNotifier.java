/*
 * Tracks foreground and background transitions for each registered listener, with one handler per
 * listener that holds it only weakly. notifyForeground reports right away and calls stopRepeat
 * first to drop any pending background report. notifyBackground calls each handler's
 * resetHandlerAndRunnable, which stops the handler and then calls single with that listener's
 * delay; execute reports background with a null activity. A per-handler flag means a listener
 * hears only about changes of state, not repeats.
 */
package com.garrotor.advert;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Notifies registered listeners when the app changes its state from background to foreground
 * or vice-versa.
 *
 */
final class AppBackgroundNotifier {

    /**
     * Handlers kept in registration order.
     */
    private final List<BackgroundListenerHandler> listeners = new ArrayList<>();

    void addListener(final AppBackgroundListener bgListener, final int fgDelay, final boolean isBackground) {
        // Listeners are compared by identity, so registering the same listener twice adds nothing.
        if (!containsListener(bgListener)) {
            listeners.add(new BackgroundListenerHandler(bgListener, fgDelay, isBackground));
        }
    }

    private boolean containsListener(final AppBackgroundListener l) {
        for (final BackgroundListenerHandler item : listeners) {
            final AppBackgroundListener runnableL = item.detachRunnable();
            if (l == runnableL) {
                return true;
            }
        }
        return false;
    }

    boolean removeListener(final AppBackgroundListener l) {
        for (final BackgroundListenerHandler item : listeners) {
            final AppBackgroundListener runnableL = item.detachRunnable();
            if (l == runnableL) {
                item.stopRepeat();
                // Returning straight after remove means the loop never continues over the changed
                // list.
                listeners.remove(item);
                return true;
            }
        }
        return false;
    }

    public int getListenerCount() {

        return listeners.size();
    }

    /**
     * Notifies app state listeners that app is in foreground
     */
    void notifyForeground(final Activity a) {
        for (final BackgroundListenerHandler item : listeners) {
            item.handleForeground(a);
        }
    }

    /**
     * Notifies app state listeners that app is in background once the registered fgDelay expires
     */
    void notifyBackground() {

        for (final BackgroundListenerHandler item : listeners) {
            item.resetHandlerAndRunnable();
        }
    }

    private static class BackgroundListenerHandler extends VerveHandler {

        private final WeakReference<AppBackgroundListener> listenerRef;

        private final int delayMs;

        /**
         * The last state reported to this listener; starts from the value passed at registration.
         */
        private boolean isBackground = true;

        BackgroundListenerHandler(final AppBackgroundListener listener, final  int fgDelay, boolean isBackground) {
            this.listenerRef = new WeakReference<AppBackgroundListener>(listener);
            this.delayMs = fgDelay;
            this.isBackground = isBackground;
        }

        @Override
        public void execute() {
            // Reports background only if foreground was the last state reported.
            if (!isBackground) {
                isBackground = true;
                final AppBackgroundListener l = listenerRef.get();    //no activity
                if (l != null) {
                    l.onAppBackgroundStateChanged(null);
                }
            }
        }

        private void handleForeground(final Activity a) {
            // With a delay of 1000 ms, a foreground call 500 ms after notifyBackground stops the
            // handler first, so neither a background nor a new foreground report is made.
            stopRepeat();
            if (isBackground) {
                isBackground = false;

                final AppBackgroundListener l = listenerRef.get();
                if (l != null) {
                    l.onAppBackgroundStateChanged(a);
                }
            }
        }

        public AppBackgroundListener detachRunnable() {
            return listenerRef.get();
        }

        void resetHandlerAndRunnable() {
            // Stopping first means repeated notifyBackground calls restart the delay rather than
            // stack.
            stopRepeat();
            single(delayMs);
        }
    }
}
