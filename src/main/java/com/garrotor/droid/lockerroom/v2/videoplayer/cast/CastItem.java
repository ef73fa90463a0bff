/*
 * Describes what to send to a cast device, built either from the content video's player parameters
 * or from a bare ad URL.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer.cast;

import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayerParams;

public class CastItem {

    public boolean isLiveStream;
    public String url;
    public String mimeType;
    public String title;

    public static CastItem createItem(VideoPlayerParams params){
        CastItem item = new CastItem();
        item.isLiveStream = params.isLiveStream();
        item.url = params.getVideoUrl();
        item.mimeType = params.getMimeType();
        item.title = params.getTitle();

        return item;
    }

    /**
     * Ads get a fixed MP4 type and title, and isLiveStream stays at its default false.
     */
    public static CastItem createForAd(String adUrl){
        CastItem item = new CastItem();
        item.url = adUrl;
        item.mimeType = "video/mp4";
        item.title = "Video Ad";

        return item;
    }
}
