package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

/**
 * Reconnection to an interrupted Cast session: STARTED waits for the saved Wi-Fi network,
 * IN_PROGRESS rejoins the saved route and session, FINALIZED once rejoined.
 */
enum ReconnectionStatus {
    INACTIVE,
    STARTED,
    IN_PROGRESS,
    FINALIZED
}
