/*
 * Shows a video in a full-screen activity by hosting a player fragment in the
 * video_player_placeholder container. Launch data goes into intent extras through createIntent,
 * and onVCreate reads it back. On a fresh start the fragment is created only after the limited ad
 * tracking lookup calls back. On recreation the fields come from the saved state, and the existing
 * fragment is found in the placeholder. onNativePlayerFallback swaps in a new fragment. The query
 * methods delegate to videoParams or to the fragment, with zero defaults while no fragment exists.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.v2.GetLimitedAdTrackingTask;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VideoPlayerReportingActivity;

public class VideoPlayerActivity extends VideoPlayerReportingActivity implements VideoPlayerFragment.NativePlayerFallback {

  /**
   * Each argument is stored under the key constant that onVCreate reads, and the extra that turns
   * off the transition animation is also set. externalPlayer may be null or empty here, since
   * onVCreate replaces that with "none".
   */
  public static Intent createIntent(VideoPlayerParams videoParams, Context context, DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int swipePos, boolean isStoryMedia, String externalPlayer) {
    Intent intent = new Intent(context, VideoPlayerActivity.class);
    intent.putExtra(videoParamsKey, videoParams);
    intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
    intent.putExtra(displayBlockKey, displayBlock);
    intent.putExtra(contentItemKey, contentItem);
    intent.putExtra(mediaItemKey, mediaItem);
    intent.putExtra(swipePosKey, swipePos);
    intent.putExtra(storyMediaKey, isStoryMedia);
    intent.putExtra(externalPlayerKey, externalPlayer);
    return intent;
  }

  private final static String fallbackKey = "VideoPlayerActivity.isFallback";
  private final static String videoParamsKey = "video_params";
  private final static String displayBlockKey = "display_block";
  private final static String contentItemKey = "content_item";
  private final static String mediaItemKey = "media_item";
  private final static String swipePosKey = "swipe_pos";
  private final static String externalPlayerKey = "external_player";
  private final static String storyMediaKey = "is_story_media";

  private boolean isFallback;
  private VideoPlayerParams videoParams;
  private CommonVideoPlayerFragment fragment;
  private DisplayBlock displayBlock = null;
  private ContentItem contentItem = null;
  private MediaItem mediaItem = null;
  /**
   * Default 1 matches the fallback used when the swipe_pos extra or saved value is absent.
   */
  private int swipePos = 1;
  private boolean isStoryMedia = false;
  private String externalPlayer;


  @Override
  protected void onVCreate(Bundle savedInstanceState){
    super.onVCreate(savedInstanceState);
    setContentView(R.layout.video_player_activity);

    final Intent intent = getIntent();
    if (intent != null) {
      videoParams = intent.getParcelableExtra(videoParamsKey);
      // Params are required because getVideoUrl, getVideoTitle, isLiveStream, getVideoCaption and
      // reportVideoPlay dereference videoParams with no null check.
      if (videoParams == null)
        throw new IllegalStateException("Params are not set.");

      displayBlock = intent.getParcelableExtra(displayBlockKey);
      contentItem = intent.getParcelableExtra(contentItemKey);
      mediaItem = intent.getParcelableExtra(mediaItemKey);
      swipePos = intent.getIntExtra(swipePosKey, 1);
      isStoryMedia = intent.getBooleanExtra(storyMediaKey, false);
      externalPlayer = intent.getStringExtra(externalPlayerKey);
    }
    // TextUtils.isEmpty covers both a missing extra (null) and "", so externalPlayer is never
    // empty after this point.
    if(TextUtils.isEmpty(externalPlayer))
      externalPlayer = "none";

    // Show the activity in full screen.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // The fragment is created only on a fresh start. After recreation `fragment` is taken from the
    // restored fragment in the placeholder.
    if (savedInstanceState == null) {
      // The fragment is created inside this callback, so fragment stays null until it fires, which
      // is why the query methods guard against null.
      handleLimitedAdTracking(new GetLimitedAdTrackingTask.LimitedAdTrackingCallback() {
        @Override
        public void onSuccess(GetLimitedAdTrackingTask.LatInfo latInfo) {
          FragmentManager fragmentManager = getSupportFragmentManager();
          // This is the normal path, with false as the third argument; onNativePlayerFallback
          // builds the same fragment with true there and reuses the fetched ad tracking flag.
          fragment = VideoPlayerFragment.getFragment(videoParams, false, false, latInfo.limitedAdTracking);
          ((VideoPlayerFragment)fragment).setNativePlayerFallback(VideoPlayerActivity.this);

          // The callback can arrive after the activity started finishing or was paused, and in
          // that case the activity closes instead of committing a fragment transaction.
          if (fragment == null || isFinishing() || isPaused()){
            Logger.logWarning("Could not show live stream - init error!");
            finish();
          }else{
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.video_player_placeholder, fragment);
            fragmentTransaction.commit();
          }

        }
      });
    }
      // Values restored here override whatever the intent supplied above. The framework
      // re-attaches the previous fragment itself, so it is looked up by container id rather than
      // created again.
      if(savedInstanceState != null) {
          isFallback = savedInstanceState.getBoolean(fallbackKey);
          displayBlock = savedInstanceState.getParcelable(displayBlockKey);
          contentItem = savedInstanceState.getParcelable(contentItemKey);
          mediaItem = savedInstanceState.getParcelable(mediaItemKey);
          swipePos = savedInstanceState.getInt(swipePosKey, 1);
          isStoryMedia = savedInstanceState.getBoolean(storyMediaKey, false);
          videoParams = savedInstanceState.getParcelable(videoParamsKey);
          externalPlayer = savedInstanceState.getString(externalPlayerKey);
          fragment = (CommonVideoPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.video_player_placeholder);
      }
  }

  @Override
  public void onNativePlayerFallback(VerveFragmentActivity verveFragmentActivity) {
    // A swap is skipped while finishing or when the given activity is paused, leaving the current
    // fragment in place.
    if (isFinishing() || verveFragmentActivity.isPaused())
      return;

    // The flag must be read from the old fragment before it is removed so the replacement gets the
    // same value.
    boolean hasLatBeenFetched = ((VideoPlayerFragment)fragment).isLimitedAdTracking();//do not fetch lat again

    FragmentManager fragmentManager = getSupportFragmentManager();

    fragmentManager.beginTransaction().remove(fragment).commit();
    // Executing the removal synchronously ensures the old fragment is gone before the new one is
    // added to the same container.
    fragmentManager.executePendingTransactions();

    fragment = VideoPlayerFragment.getFragment(videoParams, false, true, hasLatBeenFetched);

    fragmentManager.beginTransaction().add(R.id.video_player_placeholder, fragment).commit();
    // The new fragment is attached immediately, so fragment and the placeholder agree as soon as
    // this method returns.
    fragmentManager.executePendingTransactions();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Every value onVCreate needs is saved, so a recreated activity rebuilds its state without
    // relying on the intent extras.
    outState.putBoolean(fallbackKey, isFallback);
    outState.putParcelable(displayBlockKey, displayBlock);
    outState.putParcelable(contentItemKey, contentItem);
    outState.putParcelable(mediaItemKey, mediaItem);
    outState.putInt(swipePosKey, swipePos);
    outState.putBoolean(storyMediaKey, isStoryMedia);
    outState.putParcelable(videoParamsKey,videoParams);
    outState.putString(externalPlayerKey, externalPlayer);
  }

  @Override
  public String getVideoUrl() {
    // videoParams is non-null here because onVCreate throws when the params extra is missing.
    return videoParams.getVideoUrl();
  }

  @Override
  public String getVideoTitle() {
    return videoParams.getTitle();
  }

  @Override
  public boolean isLiveStream() {
    return videoParams.isLiveStream();
  }

  @Override
  public boolean isVideoPlaying() {
    // Before the fragment exists this reports not playing rather than failing.
    return fragment != null && fragment.isVideoPlaying();
  }

  @Override
  public String getVideoCaption() {
    return videoParams.getCaption();
  }

  @Override
  protected void reportVideoPlay(PageviewHandler.VideoAction action) {
    // The play report combines the video URL with the display block, content item, media item,
    // story flag and swipe position captured at launch; any of the parcelable fields may be null
    // if the caller passed null.
    VerveApplication.getInstance().getCAPI().reportVideoPlay(videoParams.getVideoUrl(), displayBlock, contentItem, mediaItem, isStoryMedia, swipePos, action);
  }

  @Override
  public float getVideoCurrentPosition() {
    // Returns 0 while no fragment exists, for example before the ad tracking callback has run.
    return fragment != null ? fragment.getVideoCurrentPosition() : 0;
  }

  @Override
  public float getVideoDuration() {
    return fragment != null ? fragment.getVideoDuration() : 0;
  }

  @Override
  public Point getVideoSize() {
    // A new zero-sized Point is returned on each call when there is no fragment.
    return fragment != null ? fragment.getVideoSize() : new Point(0,0);
  }

  @Override
  public Point getVideoViewSize() {
    return fragment != null ? fragment.getVideoViewSize() : new Point(0,0);
  }
}
