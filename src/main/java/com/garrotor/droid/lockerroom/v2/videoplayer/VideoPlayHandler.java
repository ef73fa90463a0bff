/*
 * Declares the callbacks a video play handler receives: one-time setup with a Verve instance,
 * reports tied to the reporting activity's create, resume, pause and destroy, and playback events
 * for buffering, play, end, error, seek, pause and resume.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import com.garrotor.capi.Verve;
import com.garrotor.droid.lockerroom.v2.VideoPlayerReportingActivity;

public interface VideoPlayHandler {
  void init(Verve capi);
  void reportOnActivityCreate(VideoPlayerReportingActivity activity);
  void reportOnActivityResume(VideoPlayerReportingActivity activity);
  void reportOnActivityPause(VideoPlayerReportingActivity activity);
  void reportOnActivityDestroy(VideoPlayerReportingActivity activity);

  void reportOnBufferingStart();
  void reportOnBufferingEnd();

  void reportOnVideoPlay();
  void reportOnVideoPlayEnd();
  void reportOnVideoError(String errorMessage);

  void reportOnSeekStart(int duration);
  void reportOnSeekEnd(int timePosition);

  void reportOnVideoPause();
  void reportOnVideoResume(boolean userInitiated);
}
