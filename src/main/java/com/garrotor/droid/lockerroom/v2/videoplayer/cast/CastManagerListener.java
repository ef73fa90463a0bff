package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

/**
 * Listener to receive state changes of CastManager.
 */
public interface CastManagerListener {

    /**
     * Called when playing or seeking on the receiver is started
     */
    void onCastManagerLoadingStarted();

    /**
     * Called when playing or seeking is finished
     */
    void onCastManagerLoadingFinished();

    /**
     * Called when a preparation of current media URL is finished
     * @param start true if playback can start immediately
     */
    void onCastManagerItemPrepared(boolean start);

    /**
     * Called when the playback of the item is completed.
     */
    void onCastManagerItemFinished();

    /**
     * Called when there is Exception while preparing or playing the item.
     */
    void onCastManagerItemError(Exception e);

    /**
     * Called when seeking in receiver device is finished
     * @param position Current position when seeking finished
     */
    void onCastManagerSeek(int position);

    /**
     * Called when the Cast connection fails or is lost, before the manager disconnects the device.
     */
    void onCastManagerChromeCastConnectionError(ChromeCastException e);

    /**
     * Called when receiver acknowledges play / pause action or triggers it programmatically
     */
    void onCastManagerPlayingStatusUpdate(boolean isPlaying);

    /**
     * Called when receiver device is disconnected
     */
    void onCastDisconnected();

    /**
     * The current position to be reported when playing the item started
     * @return The position of main video when playback is started or resumed
     */
    int getCurrentPosition();
}
