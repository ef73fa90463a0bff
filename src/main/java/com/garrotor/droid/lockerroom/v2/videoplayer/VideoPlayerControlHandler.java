/*
 * Drives a video playback control overlay built from views under one root view. Taps on the
 * controls go to a VideoControlCallback and a PlayerControlHandlerInterface, and seek drags also
 * go to a VideoSeekListener. showWithTimeout makes the root visible, refreshes the seek bar, time
 * labels and play/pause icon, and starts a progress loop in MessageHandler. It also schedules a
 * HideRunnable that hides the root again. The seek bar works on a 0..1000 scale that is mapped to
 * the player's duration. showControls switches which buttons are visible for each ControlsType.
 * Until setPlayerControl is called, progress and play/pause updates do nothing.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.os.Handler;
import android.os.Message;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garrotor.droid.lockerroom.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoPlayerControlHandler {
    /**
     * Message code for progress ticks; MessageHandler acts on this code only.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    /**
     * Auto-hide delay used by show(), 5 seconds.
     */
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private VideoControlCallback videoControlCallback;
    private View rootView;
    private View topControls;
    private View bottomControls;
    private View closeButton;
    private SeekBar seekBar;
    private ImageView playPauseButton;
    private ImageView fullScreenButton;
    private ToggleButton ccButton;
    private MediaRouteButton castButton;
    private TextView durationText;
    private TextView currentTimeText;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, updateProgress
     * returns 0 without touching any views, so playback ticks cannot move the thumb under the
     * user's finger.
     */
    private boolean seekbarDragging;
    /**
     * Local full-screen flag that only flips on each button click. It starts false and is never
     * read back from the callback.
     */
    private boolean fullScreen;
    /**
     * formatter writes into formatBuilder, and formatTime empties that buffer before each use, so
     * each call yields just one time string.
     */
    private Formatter formatter;
    private StringBuilder formatBuilder;
    private View exoPlayerLabel;
    private View dummyView;
    private VideoSeekListener seekListener;
    private PlayerControlHandlerInterface playerControl;
    private Handler messageHandler;
    /**
     * Set to true only by setCCButtonVisibility(View.VISIBLE) and never reset here. The inline and
     * mixed-media layouts read it.
     */
    private boolean ccButtonVisible;
    private View.OnClickListener subtitleClickListener;
    private OnCCButtonChangeListener ccButtonChangeListener;
    /**
     * Target position in milliseconds for the current drag, sent to seekTo and onSeekEnd when the
     * drag stops.
     */
    private long seekPosition;
    /**
     * When false, showWithTimeout does nothing, so the overlay cannot be shown.
     */
    private boolean controlsEnabled = true;
    /**
     * Holds the pending auto-hide timer. scheduleHide replaces it and cancelHideTimer clears it to
     * null.
     */
    private Handler hideHandler;
    private HideRunnable hideRunnable;

    public VideoPlayerControlHandler(View rootView, VideoSeekListener seekListener,
                                     VideoControlCallback videoControlCallback,
                                     boolean isNativePlayer) {
        this.seekListener = seekListener;
        // setup hides the root and wires every view. messageHandler is created afterwards, and
        // nothing in setup uses it.
        setup(rootView, videoControlCallback);
        messageHandler = new MessageHandler(this);
        // The exoPlayerLabel view is made visible only for non-native players; otherwise it keeps
        // its layout visibility.
        if (!isNativePlayer) {
            exoPlayerLabel.setVisibility(View.VISIBLE);
        }
    }

    public void setSubtitleChangeListener(OnCCButtonChangeListener ccButtonChangeListener) {
        this.ccButtonChangeListener = ccButtonChangeListener;
    }

    public void setSubtitleClickListener(View.OnClickListener subtitleClickListener) {
        this.subtitleClickListener = subtitleClickListener;
    }

    public void setPlayerControl(PlayerControlHandlerInterface playerControl) {
        this.playerControl = playerControl;
    }

    private void setup(View rootView, VideoControlCallback videoControlCallback) {
        this.videoControlCallback = videoControlCallback;
        this.rootView = rootView;
        // The overlay starts hidden until show() or showWithTimeout runs.
        this.rootView.setVisibility(View.GONE);
        initViews();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    public void initViews() {
        closeButton = rootView.findViewById(R.id.close_video);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoControlCallback callback = getCallback();
                if (callback != null) {
                    callback.onCloseVideo();
                }
            }
        });
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        // A scale of 1000 gives thousandths of the duration. For example, progress 250 on a 200000
        // ms video maps to 50000 ms.
        seekBar.setMax(1000);
        // The seek listener is attached only if a callback was passed to the constructor; without
        // one, dragging the bar reaches neither the player nor seekListener.
        if (getCallback() != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && playerControl != null) {
                        show();
                        long duration = playerControl.getDuration();
                        // calculate the new seek position
                        seekPosition = (duration * progress) / 1000;
                        // update the current time
                        if (currentTimeText != null) {
                            // The label shows the target time during the drag, before any seek
                            // happens.
                            currentTimeText.setText(formatTime((int) seekPosition));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // A timeout of 0 shows the overlay without scheduling a new hide timer.
                    showWithTimeout(0);
                    seekbarDragging = true;
                    // Drops queued progress ticks for the length of the drag; onStopTrackingTouch
                    // restarts them.
                    messageHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    if (playerControl != null) {
                        // Seeds the target so that a touch with no thumb movement seeks back to
                        // the current position.
                        seekPosition = playerControl.getCurrentPosition();
                    }
                    if (seekListener != null && playerControl != null) {
                        final int currentPosition = playerControl.getCurrentPosition();
                        // Negative positions are not reported to seekListener.
                        if (currentPosition > -1) {
                            seekListener.onSeekStart(currentPosition);
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The flag must be cleared first; otherwise the updateProgress call below
                    // returns 0 without refreshing.
                    seekbarDragging = false;
                    updateProgress();
                    show();
                    // Restarts the progress loop that was stopped when the drag began.
                    messageHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

                    if (playerControl != null) {
                        // Uses the last position set by a user move in onProgressChanged. If the
                        // thumb was never moved, this is the position when the drag started.
                        playerControl.seekTo((int) seekPosition);
                    }

                    if (seekListener != null) {
                        seekListener.onSeekEnd((int) seekPosition);
                    }
                }
            });
        }
        playPauseButton = (ImageView) rootView.findViewById(R.id.controlButton);
        // The callback is notified before the player is toggled. The icon is refreshed through
        // show(), which calls updatePlayPauseButton after the state changes.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoControlCallback callback = getCallback();
                if (callback != null) {
                    callback.onTogglePlay();
                }
                if (playerControl != null) {
                    if (playerControl.isPlaying()) {
                        playerControl.pause();
                    } else {
                        playerControl.start();
                    }
                }
                show();
            }
        });
        fullScreenButton = (ImageView) rootView.findViewById(R.id.toggleFullScreenButton);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoControlCallback callback = getCallback();
                if (callback != null) {
                    callback.toggleFullScreen();
                }
                // Flips regardless of whether a callback exists. The shrink icon is shown while in
                // full screen and the expand icon otherwise.
                fullScreen = !fullScreen;
                fullScreenButton.setImageResource(fullScreen ? R.drawable.video_shrink : R.drawable.video_expand);
                show();
            }
        });
        ccButton = (ToggleButton) rootView.findViewById(R.id.toggleSubtitleButton);
        // Fires for user taps and also for setCCButtonOn, so programmatic changes reach
        // ccButtonChangeListener and show the overlay too.
        ccButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ccButtonChangeListener != null) {
                    if (isChecked) {
                        ccButtonChangeListener.onCCOn();
                    } else {
                        ccButtonChangeListener.onCCOff();
                    }
                }
                show();
            }
        });
        // A tap fires both listeners. CompoundButton toggles its checked state, firing
        // onCheckedChanged, before the click listener runs.
        ccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subtitleClickListener != null) {
                    subtitleClickListener.onClick(v);
                }
            }
        });
        castButton = (MediaRouteButton) rootView.findViewById(R.id.chromeCastButton);
        exoPlayerLabel = rootView.findViewById(R.id.exoPlayerLabel);
        topControls = rootView.findViewById(R.id.topControls);
        bottomControls = rootView.findViewById(R.id.bottomControls);
        currentTimeText = (TextView) rootView.findViewById(R.id.time_current);
        durationText = (TextView) rootView.findViewById(R.id.time_duration);
        dummyView = rootView.findViewById(R.id.dummyView);
        // Every view starts in the inline layout.
        showControls(ControlsType.TYPE_INLINED);
    }

    private VideoControlCallback getCallback() {
        return videoControlCallback;
    }

    /**
     * Stops progress ticks, cancels the auto-hide timer and detaches the seek bar listener.
     */
    public void destroy() {
        messageHandler.removeMessages(MSG_UPDATE_PROGRESS);
        messageHandler = null;
        cancelHideTimer();

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
        }
    }

    /**
     * Hours are not wrapped and are only printed when above 0. For example, 3725000 ms gives 3725
     * s, which is 1 h 2 m 5 s, so "1:02:05"; 65000 ms gives "01:05".
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the current position in milliseconds, or 0 while dragging or when no player is set.
     * MessageHandler uses the result to time the next tick.
     */
    private int updateProgress() {
        if (seekbarDragging || playerControl == null) {
            return 0;
        }

        int position = playerControl.getCurrentPosition();
        int duration = playerControl.getDuration();
        seekBar.setEnabled(duration > 0);

        if (seekBar != null) {
            if (duration > 0) {
                // The long arithmetic keeps 1000 * position from overflowing int on long videos.
                // For example, position 30000 and duration 120000 give 250.
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = playerControl.getBufferPercentage();
            // Multiplying by 10 puts a 0..100 percentage on the bar's 0..1000 scale.
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (durationText != null) {
            durationText.setText(formatTime(duration));
        }
        if (currentTimeText != null) {
            currentTimeText.setText(formatTime(position));
        }
        return position;
    }

    public void update() {
        updatePlayPauseButton();
        updateProgress();
    }

    /**
     * Each layout sets only some views and leaves the rest as the previous layout set them.
     */
    public void showControls(ControlsType controlsType) {
        switch (controlsType) {
            case TYPE_INLINED:
                showInlinedControls();
                break;
            case TYPE_AD_PLAYING:
                showAdPlayingControls();
                break;
            case TYPE_AD_PLAYING_INLINED:
                showAdPlayingInlinedControls();
                break;
            case TYPE_MIXED_MEDIA:
                showMixedMediaControls();
                break;
            case TYPE_JUST_CLOSE:
                showJustCloseControls();
                break;
        }
    }

    private void showInlinedControls() {
        closeButton.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        fullScreenButton.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        ccButton.setVisibility(ccButtonVisible ? View.VISIBLE : View.GONE);
        bottomControls.setVisibility(View.VISIBLE);
        currentTimeText.setVisibility(View.VISIBLE);
        durationText.setVisibility(View.VISIBLE);
        dummyView.setVisibility(View.GONE);
    }

    /**
     * Leaves fullScreenButton, bottomControls, topControls and dummyView as they were.
     */
    private void showAdPlayingControls() {
        closeButton.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        ccButton.setVisibility(View.GONE);
        currentTimeText.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);
    }

    private void showAdPlayingInlinedControls() {
        closeButton.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        ccButton.setVisibility(View.GONE);
        currentTimeText.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);
        dummyView.setVisibility(View.VISIBLE);
    }

    /**
     * The top bar shows only when the CC button or the cast button is visible.
     */
    private void showMixedMediaControls() {
        closeButton.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.VISIBLE);
        fullScreenButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.VISIBLE);
        ccButton.setVisibility(ccButtonVisible ? View.VISIBLE : View.GONE);
        topControls.setVisibility(ccButtonVisible || castButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        bottomControls.setVisibility(View.VISIBLE);
        currentTimeText.setVisibility(View.VISIBLE);
        durationText.setVisibility(View.VISIBLE);
        dummyView.setVisibility(View.GONE);
    }

    /**
     * Only touches the close button and the bottom bar; every other view keeps its previous state.
     */
    private void showJustCloseControls() {
        closeButton.setVisibility(View.VISIBLE);
        bottomControls.setVisibility(View.GONE);
    }

    private void updatePlayPauseButton() {
        if (playerControl != null) {
            playPauseButton.setImageResource(playerControl.isPlaying()
                    ? R.drawable.video_pause
                    : R.drawable.video_play);
        }
    }

    /**
     * Disabling hides the overlay at once. Re-enabling does not show it; it only allows the next
     * show() to work.
     */
    public void setEnabled(boolean enabled) {
        this.controlsEnabled = enabled;
        if (!enabled) {
            hide();
        }
    }

    public boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    public boolean isPlaying() {
        return playerControl != null && playerControl.isPlaying();
    }

    public boolean isSeekbarDragging() {
        return seekbarDragging;
    }

    /**
     * Only View.VISIBLE sets ccButtonVisible and reveals the top bar. Any other value hides the
     * button but leaves the flag as it was.
     */
    public void setCCButtonVisibility(int visibility) {
        ccButton.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            this.ccButtonVisible = true;
            topControls.setVisibility(View.VISIBLE);
        }
    }

    ToggleButton getCcButton() {
        return ccButton;
    }

    /**
     * Setting a different checked state runs onCheckedChanged, which calls the CC listener and
     * show().
     */
    public void setCCButtonOn(boolean ccButtonOn) {
        ccButton.setChecked(ccButtonOn);
    }

    MediaRouteButton getCastButton() {
        return castButton;
    }

    View getCCButton() {
        return ccButton;
    }

    public void show() {
        showWithTimeout(DEFAULT_TIMEOUT_MS);
    }

    /**
     * Refreshes the controls, shows the root and starts the progress loop immediately. A hide
     * timer is scheduled only for a positive timeout.
     */
    private void showWithTimeout(int timeout) {
        if (controlsEnabled) {
            updateProgress();
            updatePlayPauseButton();
            rootView.setVisibility(View.VISIBLE);
            messageHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

            Message updateProgressMessage = messageHandler.obtainMessage();

            if (timeout > 0) {
                scheduleHide(timeout);
                messageHandler.sendMessageDelayed(updateProgressMessage, timeout);
            }
        }
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    /**
     * Cancelling first leaves at most one pending hide. new Handler() binds to the calling
     * thread's Looper.
     */
    private void scheduleHide(int timeout) {
        cancelHideTimer();
        hideHandler = new Handler();
        hideRunnable = new HideRunnable();
        hideHandler.postDelayed(hideRunnable, timeout);
    }

    /**
     * The cancel flag also stops a runnable that has already been dequeued; removeCallbacks
     * removes one that is still queued.
     */
    private void cancelHideTimer() {
        if (hideRunnable != null) {
            hideRunnable.cancel();
        }
        if (hideHandler != null && hideRunnable != null) {
            hideHandler.removeCallbacks(hideRunnable);
        }
        hideRunnable = null;
        hideHandler = null;
    }

    /**
     * Static and holding only a weak reference, so that delayed messages do not keep the
     * controller reachable. Messages for a collected controller are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<VideoPlayerControlHandler> handlerRef;

        private MessageHandler(VideoPlayerControlHandler playbackControlHandler) {
            handlerRef = new WeakReference<>(playbackControlHandler);
        }

        private VideoPlayerControlHandler getControlHandler() {
            return handlerRef != null && handlerRef.get() != null ? handlerRef.get() : null;
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerControlHandler playbackControlHandler = getControlHandler();
            if (playbackControlHandler == null) {
                return;
            }
            int pos;
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    pos = playbackControlHandler.updateProgress();
                    // The loop continues only while the overlay is visible, the player is playing
                    // and no drag is in progress. show() or the end of a drag starts it again.
                    if (!playbackControlHandler.isSeekbarDragging() && playbackControlHandler.isShowing()
                            && playbackControlHandler.isPlaying()) {
                        msg = obtainMessage(MSG_UPDATE_PROGRESS);
                        // Delays until the next whole second of playback. For example, at pos
                        // 12345, 12345 % 1000 = 345, so the next tick comes 655 ms later, near
                        // 13000.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    /**
     * Positions and durations are in milliseconds, matching formatTime and the 1000-step seek bar
     * mapping.
     */
    public interface PlayerControlHandlerInterface {
        void setCasting(boolean castingVideo);

        boolean isPlaying();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        void start();

        void pause();

        int getBufferPercentage();
    }

    interface OnCCButtonChangeListener {
        void onCCOn();

        void onCCOff();
    }

    public interface VideoControlCallback {
        void onCloseVideo();

        void onTogglePlay();

        void toggleFullScreen();
    }

    /**
     * Hides the overlay when run, unless cancel() was called first. active is volatile so that a
     * cancel becomes visible to whichever thread runs the runnable.
     */
    private class HideRunnable implements Runnable {
        private volatile boolean active = true;

        @Override
        public void run() {
            if (active) {
                hide();
            }
        }

        public void cancel() {
            active = false;
        }
    }

    /**
     * Layouts chosen by showControls; each one has its own show method.
     */
    enum ControlsType {
        TYPE_INLINED,
        TYPE_AD_PLAYING,
        TYPE_AD_PLAYING_INLINED,
        TYPE_MIXED_MEDIA,
        TYPE_JUST_CLOSE
    }
}
