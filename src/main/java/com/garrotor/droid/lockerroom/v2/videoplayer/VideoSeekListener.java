/*
 * Reports the position where a user seek begins and ends.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

public interface VideoSeekListener {
        void onSeekStart(int position);
        void onSeekEnd(int position);
    }
