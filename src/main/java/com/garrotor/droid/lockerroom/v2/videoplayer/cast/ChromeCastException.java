package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

/**
 * A failure of the Cast connection, with the step that failed.
 */
public class ChromeCastException extends Exception {

    public enum Reason {
        API_CONNECT_FAILED,
        APPLICATION_CONNECT_FAILED,
        APPLICATION_DISCONNECTED,
        APPLICATION_STOP_FAILED,
        ATTACH_MEDIA_CHANNEL_FAILED,
        DETACH_MEDIA_CHANNEL_FAILED,
        REATTACH_MEDIA_CHANNEL_FAILED
    }

    private final Reason reason;

    public ChromeCastException(Reason reason) {
        super(reason.toString());
        this.reason = reason;
    }

    public ChromeCastException(Reason reason, Throwable cause) {
        super(reason.toString(), cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
