package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * Video player parameters - class defined to save some of the video params for device orientation change (detaching / attaching) or after getting home page
 */

public class VideoPlayerParams implements Parcelable {

    /**
     * Parcel order is title, caption, videoUrl, mimeType, then {autoPlay, liveStream};
     * writeToParcel and the Parcel constructor must change together.
     */
    private String title;
    private String mimeType;
    private String caption;
    private String videoUrl;
    private boolean liveStream;
    private boolean autoPlay;


    // HLS mime types
    public static final String MEDIA_TYPE_M3U8_VARIANT = "video/m3u8-variant";
    public static final String MEDIA_TYPE_M3U8 = "application/x-mpegurl";
    public static final String MEDIA_TYPE_APPLE_MPEG = "application/vnd.apple.mpegurl";

    // Supported stream type values.
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public VideoPlayerParams(String title, String url, String caption, String mimeType) {
        // Only null is rejected. An empty URL passes here but makes getStreamType(String) throw.
        if (url == null) {
            throw new IllegalArgumentException("invalid videoUrl");
        }
        this.mimeType = mimeType;
        this.title = title;
        this.caption = caption;

        this.videoUrl = url;

        //removing the query part for the HLS content type check
        int queryPos = url.indexOf('?');
        // For example, "clip.m3u8?token=abc" is checked as "clip.m3u8". The stored videoUrl keeps
        // the query, but "m3u" inside a query does not count as HLS.
        if (queryPos > -1) {
            url = url.substring(0, queryPos);
        }

        //Auto play is on by default
        this.autoPlay = true;

        //Determine content type based on the source URL and the (optionally) passed mimeType param
        liveStream = isHlsContent(url, mimeType);

        // An unknown extension leaves mimeType null or empty.
        if (TextUtils.isEmpty(this.mimeType)) {
            //Determine mimeType if not passed in the video feed data
            if (liveStream) {
                this.mimeType = "application/x-mpegURL";
            } else if (url.endsWith(".mp4") || url.endsWith(".m4v")) {
                this.mimeType = "video/mp4";
            } else if (url.endsWith(".3gp") || url.endsWith(".3gpp")) {
                this.mimeType = "video/3gpp";
            } else if (url.endsWith(".mpd")) {
                this.mimeType = "video/mp4";
            } else if (url.endsWith(".ism")) {
                this.mimeType = "video/mp4";
            }
        }
    }

    private VideoPlayerParams(Parcel in) {
        this.title = in.readString();
        this.caption = in.readString();
        this.videoUrl = in.readString();
        this.mimeType = in.readString();
        // readBooleanArray needs an array of the written length, 2, or it throws.
        boolean[] bools = new boolean[2];
        in.readBooleanArray(bools);
        this.autoPlay = bools[0];
        this.liveStream = bools[1];
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.caption);
        dest.writeString(this.videoUrl);
        dest.writeString(this.mimeType);
        boolean[] bools = new boolean[]{autoPlay, liveStream};
        dest.writeBooleanArray(bools);

    }

    public static final Creator<VideoPlayerParams> CREATOR = new Creator<VideoPlayerParams>() {
        @Override
        public VideoPlayerParams createFromParcel(Parcel source) {
            return new VideoPlayerParams(source);
        }

        @Override
        public VideoPlayerParams[] newArray(int size) {
            return new VideoPlayerParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return this.title;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public void setAutoPlay(boolean autoplay) {
        this.autoPlay = autoplay;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isLiveStream() {
        return liveStream;
    }

    public String getCaption() {
        return this.caption;
    }

    /**
     * Relies on liveStream rather than the URL. A non-HLS mimeType with an m3u URL gives DASH, SS
     * or OTHER here, but TYPE_HLS from getStreamType(String).
     */
    public int getStreamType() {
        return (isLiveStream()) ? VideoPlayerParams.TYPE_HLS : videoUrl.contains(".mpd") ? VideoPlayerParams.TYPE_DASH : videoUrl.contains(".ism") ? VideoPlayerParams.TYPE_SS : VideoPlayerParams.TYPE_OTHER;
    }

    public static int getStreamType(String videoUrl) {
        if (videoUrl.isEmpty()) {
            throw new IllegalArgumentException();
        }
        return videoUrl.contains("m3u") ? VideoPlayerParams.TYPE_HLS : videoUrl.contains(".mpd") ? VideoPlayerParams.TYPE_DASH : videoUrl.contains(".ism") ? VideoPlayerParams.TYPE_SS : VideoPlayerParams.TYPE_OTHER;
    }


    /**
     * Returns true if the video content is HLS
     */
    private static boolean isHlsContent(@NonNull String url, String mimeType) {
        // A non-empty mimeType decides alone: if it is not one of the three HLS types, the URL is
        // never checked.
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.equalsIgnoreCase(MEDIA_TYPE_M3U8)
                    || mimeType.equalsIgnoreCase(MEDIA_TYPE_M3U8_VARIANT)
                    || mimeType.equalsIgnoreCase(MEDIA_TYPE_APPLE_MPEG)) {
                //Is HLS stream
                return true;
            }
        } else {
            if (url.contains("m3u")) {
                return true;
            }
        }
        return false;
    }

}
