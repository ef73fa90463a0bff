package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

import java.lang.ref.WeakReference;

/**
 * Forwards CastManager events to the current listener, held weakly so that a closed player
 * fragment is not kept alive; without a listener the events are dropped.
 */
class CastManagerListenerProxy implements CastManagerListener {

    private WeakReference<CastManagerListener> orgListener = new WeakReference<>(null);

    void setOrgListener(CastManagerListener listener) {
        orgListener = new WeakReference<>(listener);
    }

    @Override
    public void onCastManagerLoadingStarted() {
        CastManagerListener listener = orgListener.get();
        if (listener != null) {
            listener.onCastManagerLoadingStarted();
        }
    }

    @Override
    public void onCastManagerLoadingFinished() {
        CastManagerListener listener = orgListener.get();
        if (listener != null) {
            listener.onCastManagerLoadingFinished();
        }
    }

    @Override
    public void onCastManagerItemPrepared(boolean start) {
        CastManagerListener listener = orgListener.get();
        if (listener != null) {
            listener.onCastManagerItemPrepared(start);
        }
    }

    @Override
    public void onCastManagerItemFinished() {
        CastManagerListener listener = orgListener.get();
        if (listener != null) {
            listener.onCastManagerItemFinished();
        }
    }

    @Override
    public void onCastManagerItemError(Exception e) {
        CastManagerListener listener = orgListener.get();
        if (listener != null) {
            listener.onCastManagerItemError(e);
        }
    }

    @Override
    public void onCastManagerSeek(int position) {
        CastManagerListener listener = orgListener.get();
        if (listener != null) {
            listener.onCastManagerSeek(position);
        }
    }

    @Override
    public void onCastManagerChromeCastConnectionError(ChromeCastException e) {
        CastManagerListener listener = orgListener.get();
        if (listener != null) {
            listener.onCastManagerChromeCastConnectionError(e);
        }
    }

    @Override
    public void onCastManagerPlayingStatusUpdate(boolean isPlaying) {
        CastManagerListener listener = orgListener.get();
        if (listener != null) {
            listener.onCastManagerPlayingStatusUpdate(isPlaying);
        }
    }

    @Override
    public void onCastDisconnected() {
        CastManagerListener listener = orgListener.get();
        if (listener != null) {
            listener.onCastDisconnected();
        }
    }

    /**
     * 0 without a listener, so casting starts from the beginning.
     */
    @Override
    public int getCurrentPosition() {
        CastManagerListener listener = orgListener.get();
        return listener != null ? listener.getCurrentPosition() : 0;
    }
}
