package com.garrotor.droid.lockerroom.v2.videoplayer;

import com.garrotor.droid.lockerroom.managers.PageviewHandler;

/**
 * Callback for reporting video events.
 */
public interface ReportVideoCallback {

    /**
     * Reports a video event.
     */
    public void onVideoPlay(PageviewHandler.VideoAction videoAction);

}
