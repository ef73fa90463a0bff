/*
 * Keeps one video player fragment, found by a fixed tag, inside an inflated placeholder container
 * added to the details root view, and tracks whether a video plays and whether it is full screen.
 * The constructor rebinds to a fragment the FragmentManager restored after the activity was
 * recreated and rebuilds its placeholder. createVideoFragmentAndPlaceholder starts a new player,
 * and handleVideoClose removes the fragment and the container and resets the state. Layout params
 * come from the stored inline size and margins, with separate tablet and phone rules;
 * setInlineContainerSizeAndMargin reapplies them after a configuration change, and
 * handleViewsVisibilityAfterConfigChanges then restores the phone layout for the matching pager
 * page.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.DetailsActivity;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

/**
 * Utility class for handling the Video Player fragment - opening, closing, keeping the player alive after configuration changes.
 */

public class VideoPlayerFragmentHandler implements VideoPlayerFragment.NativePlayerFallback {

    /**
     * Every lookup, add and remove uses this tag, so only one player fragment is reachable through
     * the FragmentManager at a time.
     */
    public static final String VIDEO_PLAYER_FRAGMENT_TAG = "VideoPlayerFragmentTag";
    /**
     * Set to true by setPlayingState whenever a player starts or is rebound, and cleared only in
     * handleVideoClose.
     */
    private boolean playing;
    private boolean fullScreen;
    /**
     * Full-screen state the user chose on phones; toggles forced by orientation leave it
     * unchanged, so returning to portrait can restore inline playback.
     */
    private boolean wasFullScreen;
    /**
     * True while a restored player still waits for its inline size and for view visibility
     * handling; cleared when the matching page is handled or on close.
     */
    private boolean configChanged;
    /**
     * The value -1 means no pager page currently owns a video.
     */
    private int position = -1;  ///> position of the pager item showing the video
    /**
     * Inline size and margins set by setInlineContainerSizeAndMargin; until then they are 0, so a
     * placeholder built in the constructor starts with zero inline size.
     */
    private int containerWidth;
    private int containerHeight;
    private int marginLeft;
    private int marginTop;

    /**
     * Non-null only while a placeholder inflated here is attached to the details root view;
     * isVideoViewCreated reports exactly this.
     */
    private RelativeLayout videoContainer;
    private FrameLayout placeholderFrame;

    public VideoPlayerFragmentHandler(DetailsActivity hostActivity) {
        FragmentManager fm = hostActivity.getSupportFragmentManager();
        // A fragment found here was restored with the recreated activity, so the handler
        // reattaches to it instead of creating a new one.
        VideoPlayerFragment fragment = (VideoPlayerFragment)fm.findFragmentByTag(VIDEO_PLAYER_FRAGMENT_TAG);
        if(fragment != null) {
            configChanged = true;
            //Save fullscreen state on phones
            if(!VerveUtils.isTablet()) {
                // On tablets wasFullScreen is not taken from the fragment, so orientation handling
                // later ignores it there.
                wasFullScreen = fragment.isFullScreen();
            }
            fragment.setNativePlayerFallback(this);
            // Keeps the pager page of the restored player so visibility handling can wait for that
            // page.
            position = fragment.getCurrentPosition();
            fragment.setVideoCloseAndFullScreenCallback(hostActivity);
            // The placeholder is rebuilt at the fragment's stored vertical offset; in full screen
            // addPlaceholderView ignores that offset.
            addPlaceholderView(hostActivity, fragment.isFullScreen(), fragment.getTranslationY());
            setPlayingState(fragment.isFullScreen());
        }
    }

    public void toggleVideoFullScreen(DetailsActivity hostActivity) {
        toggleFullScreenLayout(hostActivity, false);
    }

    /**
     * configChangeFullScreen true marks a toggle forced by orientation, which must not overwrite
     * the user's wasFullScreen choice. videoContainer must already exist, since it is
     * dereferenced.
     */
    private void toggleFullScreenLayout(DetailsActivity hostActivity, boolean configChangeFullScreen) {
        this.fullScreen = !fullScreen;
        if(!configChangeFullScreen) {
            this.wasFullScreen = fullScreen;
        }
        View rootView = hostActivity.findViewById(R.id.detailsRootView);

        // Inline, the container sits just below the title view; full screen, it starts at the top
        // of the root view.
        int trans = (this.fullScreen ? 0 : hostActivity.findViewById(R.id.title).getHeight());
        videoContainer.setTranslationY(trans);

        // Passing false reuses the attached container's existing params, so only size, margins and
        // rules change.
        videoContainer.setLayoutParams(createPlaceholderLayoutParams(hostActivity, fullScreen, false));
        setWindowFullScreenFlag((VerveFragmentActivity)hostActivity, fullScreen);
        rootView.invalidate();
    }

    /**
     * Nothing happens when the activity is missing or finishing; otherwise any registered player
     * is replaced by a new one built from playerData.
     */
    public void createVideoFragmentAndPlaceholder(DetailsActivity hostActivity, VideoPlayerParams playerData,
                                                  int placeHolderPosition, boolean fullScreen, boolean limitedAdTracking) {
        if(hostActivity == null || hostActivity.isFinishing()) return;
        //Save fullscreen state on phones
        if(!VerveUtils.isTablet()) {
            wasFullScreen = fullScreen;
        }
        this.position = placeHolderPosition;
        FragmentManager fm = hostActivity.getSupportFragmentManager();
        VideoPlayerFragment videoFragment = (VideoPlayerFragment)fm.findFragmentByTag(VIDEO_PLAYER_FRAGMENT_TAG);
        // A fragment can still be registered here. It is removed and replaced below by a new one
        // built from playerData, which takes over its translationY when the title has no height.
        if (videoFragment != null) {
            Logger.logDebug("Video Fragment still exists !!!");
            // executePendingTransactions runs the removal immediately, so the tag is free before
            // the new fragment is added below.
            fm.beginTransaction().remove(videoFragment).commit();
            fm.executePendingTransactions();
        }
        //Top offset of the placeholder - below the title
        int top = hostActivity.findViewById(R.id.title).getHeight();
        //Retrieve the transient fragment (PIP) top value
        if(top == 0 && videoFragment != null) {
            // A title height of 0 means the layout is not measured yet, so the old fragment's
            // offset is used instead.
            top = videoFragment.getTranslationY();
        }
        // The placeholder must be in the hierarchy before the add transaction, because the
        // fragment goes into the videoFragmentPlaceholder frame inside it.
        addPlaceholderView(hostActivity, fullScreen, top);
        // Built with the third flag false; onNativePlayerFallback rebuilds the player with it
        // true.
        videoFragment = VideoPlayerFragment.getFragment(playerData, true, false, limitedAdTracking);
        videoFragment.setTranslationY(top);
        videoFragment.setNativePlayerFallback(this);
        videoFragment.setVideoCloseAndFullScreenCallback(hostActivity);
        videoFragment.setFullScreen(fullScreen);
        fm.beginTransaction().add(R.id.videoFragmentPlaceholder, videoFragment, VIDEO_PLAYER_FRAGMENT_TAG).commit();
        // Runs the add right away, so the fragment is attached before visibility handling and
        // before anyone looks it up by tag.
        fm.executePendingTransactions();

        setPlayingState(fullScreen);

        hostActivity.handleViewsVisibilityOnVideoPlay(true, placeHolderPosition);
    }

    private void addPlaceholderView(DetailsActivity hostActivity, boolean fullScreen, int top) {
        // Each call inflates a fresh container and replaces both the videoContainer and
        // placeholderFrame references.
        videoContainer = (RelativeLayout)LayoutInflater
                .from(hostActivity).inflate(R.layout.video_player_placeholder, null);

        placeholderFrame = (FrameLayout)videoContainer.findViewById(R.id.videoFragmentPlaceholder);
        //Fix the video placeholder position in pre-animated state
        if(!fullScreen) {
            // In full screen the translation stays 0, so the container covers the root view from
            // its top.
            videoContainer.setTranslationY(top);
        }
        View rootView = hostActivity.findViewById(R.id.detailsRootView);
        ((ViewGroup)rootView).addView(
                videoContainer,     //Video Container placeholder
                createPlaceholderLayoutParams(hostActivity, fullScreen, true));
        rootView.invalidate();
    }

    /**
     * Tablets and phones use different sizing rules; addPlaceholder true builds new params, false
     * edits the attached container's params.
     */
    private RelativeLayout.LayoutParams createPlaceholderLayoutParams(DetailsActivity hostActivity, boolean fullScreen, boolean addPlaceholder) {

        return (VerveUtils.isTablet()) ?
                createTabletLayoutParams(hostActivity, fullScreen, addPlaceholder) : createPhoneLayoutParams(hostActivity, fullScreen, addPlaceholder);
    }

    private RelativeLayout.LayoutParams createTabletLayoutParams(DetailsActivity hostActivity, boolean fullScreen, boolean addPlaceholder) {
        // Example: inline with containerWidth 600 and containerHeight 340 gives 600x340 before
        // margins are added.
        int w = fullScreen ? RelativeLayout.LayoutParams.MATCH_PARENT : containerWidth;
        int h = fullScreen ? RelativeLayout.LayoutParams.MATCH_PARENT : containerHeight;
        RelativeLayout.LayoutParams result;
        if(addPlaceholder) {
            result = new RelativeLayout.LayoutParams(w, h);
        } else {
            // The cast requires the container to be attached already with RelativeLayout params.
            result = (RelativeLayout.LayoutParams)videoContainer.getLayoutParams();
            result.width = w;
            result.height = h;
        }
        // An anchor of 0 turns the CENTER_HORIZONTAL rule off, so tablet containers keep their
        // left alignment.
        result.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)placeholderFrame.getLayoutParams();
        // In landscape the left margin is marginLeft plus 10dp, e.g. 20 + 30px at 3x density gives
        // 50; in portrait marginTop is reused as the left margin.
        int lm = hostActivity.isLandscape() ? this.marginLeft + VerveUtils.pixFromDip(10, hostActivity) : this.marginTop;
        p.leftMargin = fullScreen ? 0 : lm;
        p.topMargin = fullScreen ? 0 : this.marginTop;
        placeholderFrame.setLayoutParams(p);

        //Add also the margins
        if(!fullScreen) {
            // The container grows by the margins so the inner frame keeps its full size: 600x340
            // with lm 50 and marginTop 24 becomes 650x364.
            result.width += lm;
            result.height += this.marginTop;
        }
        return result;
    }

    private RelativeLayout.LayoutParams createPhoneLayoutParams(DetailsActivity hostActivity, boolean fullScreen, boolean addPlaceholder) {
        int w = fullScreen ? RelativeLayout.LayoutParams.MATCH_PARENT : containerWidth;
        int h = fullScreen ? RelativeLayout.LayoutParams.MATCH_PARENT : containerHeight;
        RelativeLayout.LayoutParams result;
        if(addPlaceholder) {
            result = new RelativeLayout.LayoutParams(w, h);
        } else {
            result = (RelativeLayout.LayoutParams)videoContainer.getLayoutParams();
            result.width = w;
            result.height = h;
        }
        // Phones ignore the stored margins; portrait always spans the full width while keeping the
        // inline height.
        if(!hostActivity.isLandscape()) {
            //On phones in portrait use the full width
            result.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        result.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return result;
    }

    /**
     * The stored values feed every later layout build; after a configuration change the existing
     * placeholder, built with zero sizes, is resized immediately.
     */
    public void setInlineContainerSizeAndMargin(DetailsActivity hostActivity, int containerWidth, int containerHeight, int marginLeft, int marginTop) {
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        //After a configuration change the placeholder already exists, so its layout params are updated here
        if(configChanged && videoContainer != null) {
            videoContainer.setLayoutParams(createPlaceholderLayoutParams(hostActivity, fullScreen, false));
        }
    }

    /**
     * Marks playback as running and records the given full-screen state.
     */
    private void setPlayingState(boolean fullScreen) {
        this.playing = true;
        this.fullScreen = fullScreen;
    }

    public void handleVideoClose(DetailsActivity hostActivity) {
        // Nothing is reset when the activity is missing or finishing.
        if(hostActivity == null || hostActivity.isFinishing()) return;
        if(videoContainer != null) {
            FragmentManager fm = hostActivity.getSupportFragmentManager();
            VideoPlayerFragment videoFragment = (VideoPlayerFragment)fm.findFragmentByTag(VIDEO_PLAYER_FRAGMENT_TAG);
            if (videoFragment != null) {
                setPlayingState(false);
                videoFragment.setFullScreen(false);
                // The window full-screen flag is cleared before the fragment goes away, so the
                // status bar returns with inline layout.
                setWindowFullScreenFlag((VerveFragmentActivity)hostActivity, false);
                hostActivity.handleViewsVisibilityOnVideoPlay(false, position);
                videoFragment.forceHideVideoControls();
                fm.beginTransaction().remove(videoFragment).commit();
                fm.executePendingTransactions();
                // Leaves the handler with playing and fullScreen both false after the fragment is
                // removed.
                this.playing = false;
                this.fullScreen = false;
            }
            ViewGroup rootLayout = (ViewGroup) hostActivity.findViewById(R.id.detailsRootView);
            // The container is removed even when no fragment was found, so isVideoViewCreated
            // turns false.
            rootLayout.removeView(videoContainer);
            placeholderFrame = null;
            videoContainer = null;
        }
        // Runs even when no container existed, dropping the page position and any pending
        // configuration-change handling.
        this.position = -1;
        this.configChanged = false;
    }

    private void setWindowFullScreenFlag(VerveFragmentActivity hostActivity, boolean enable) {
        Window window = hostActivity.getWindow();
        if(enable) {
            // FLAG_FULLSCREEN hides the status bar while the video fills the window.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }


    public boolean isPlaying() {
        return playing;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    ///> Returns only from the FragmentManager level, not from the UI which may or may not show whet it's supposed to
    public VideoPlayerFragment getVideoPlayerFragment(VerveFragmentActivity hostActivity) {
        FragmentManager fm = hostActivity.getSupportFragmentManager();
        // Returns null when no player fragment is registered.
        return (VideoPlayerFragment)fm.findFragmentByTag(VIDEO_PLAYER_FRAGMENT_TAG);
    }

    ///> To support animation with ViewPager
    public void moveXOffset(int pageOffsetPixels) {
        // The container follows the pager's horizontal scroll; the call is ignored when no
        // placeholder exists.
        if(videoContainer != null) {
            videoContainer.setX(pageOffsetPixels);
        }
    }

    /**
     * Called for pager pages; it acts once, for the page holding the restored player. On phones
     * landscape forces full screen, while portrait returns to inline unless the user had chosen
     * full screen.
     */
    public void handleViewsVisibilityAfterConfigChanges(DetailsActivity hostActivity, int pagePos) {
        if(configChanged) {
            if( position == pagePos) {
                configChanged = false;
                hostActivity.handleViewsVisibilityOnVideoPlay(true, position);
                if (!VerveUtils.isTablet()) {
                    if (hostActivity.isLandscape()) {
                        if (!fullScreen) {
                            // Passing true keeps wasFullScreen as the user's choice, so a later
                            // rotation back to portrait can restore inline playback.
                            toggleFullScreenLayout(hostActivity, true);
                        }
                    } else {
                        //Resume on PIP
                        if (fullScreen && !wasFullScreen) {
                            toggleFullScreenLayout(hostActivity, true);
                        }
                    }
                }
            }
        }
    }

    public void setConfigChanged(boolean changed) {
        // Lets the host mark or clear pending configuration-change handling without touching other
        // state.
        configChanged = changed;
    }

    public boolean isVideoViewCreated() {
        return videoContainer != null;
    }

    @Override
    public void onNativePlayerFallback(VerveFragmentActivity hostActivity) {
        //Replace the current video fragment with one using the native Android player
        try {
            FragmentManager fm = hostActivity.getSupportFragmentManager();
            VideoPlayerFragment videoFragment = (VideoPlayerFragment) fm.findFragmentByTag(VIDEO_PLAYER_FRAGMENT_TAG);
            if (videoFragment != null) {
                // The state is read before removal, because the old fragment is discarded.
                boolean currFullscreen = videoFragment.isFullScreen();
                boolean limitedAdTracking = videoFragment.isLimitedAdTracking();
                //Create video params from current instance
                VideoPlayerParams params = new VideoPlayerParams(videoFragment.getVideoTitle(), videoFragment.getVideoUrl(), videoFragment.getVideoCaption(), videoFragment.getMimeType());

                Logger.logDebug(("Native player callback - Removind old fragment"));
                fm.beginTransaction().remove(videoFragment).commit();
                fm.executePendingTransactions();
                //Create and open new fragment (using the native android player of course)
                videoFragment = VideoPlayerFragment.getFragment(params, true, true, limitedAdTracking);

                if (hostActivity instanceof DetailsActivity) {
                    videoFragment.setVideoCloseAndFullScreenCallback((DetailsActivity) hostActivity);
                }
                videoFragment.setFullScreen(currFullscreen);
                // The new fragment reuses the existing placeholder frame, so the container and its
                // layout stay unchanged.
                fm.beginTransaction().add(R.id.videoFragmentPlaceholder, videoFragment, VIDEO_PLAYER_FRAGMENT_TAG).commit();
                fm.executePendingTransactions();

                setPlayingState(currFullscreen);
                if (hostActivity instanceof DetailsActivity) {
                    ((DetailsActivity) hostActivity).handleViewsVisibilityOnVideoPlay(true, position);
                }
            }
        } catch (Exception e) {
            Logger.logDebug("onNativePlayerFallback exception: " + e.getMessage());
        }
    }
}
