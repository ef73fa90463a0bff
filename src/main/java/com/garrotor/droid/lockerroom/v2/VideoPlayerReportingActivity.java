package com.garrotor.droid.lockerroom.v2;

import android.graphics.Point;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.garrotor.droid.lockerroom.managers.PageviewHandler;
import com.garrotor.droid.lockerroom.v2.videoplayer.cast.CastManager;

/**
 * Subclasses expose playback state. The activity lifecycle reports go through CAPI.
 */
public abstract class VideoPlayerReportingActivity extends VerveFragmentActivity {

	public abstract boolean isVideoPlaying();

	public abstract boolean isLiveStream();

	public abstract String getVideoUrl();

	public abstract String getVideoTitle();

	public abstract String getVideoCaption();

	public abstract float getVideoDuration();

	public abstract float getVideoCurrentPosition();

	public abstract Point getVideoSize();

	public abstract Point getVideoViewSize();

	/**
	 * This reports the given video action.
	 */
	protected abstract void reportVideoPlay(PageviewHandler.VideoAction action);

	private boolean createReported = false;

	/**
	 * @return whether {@link #reportVideoActCreate} was already called in this Activity.
	 */
	public boolean wasCreateReported() {
		return createReported;
	}

	/**
	 * This is the report video activity create
	 */
	public void reportVideoActCreate() {
		// Create is reported at most once until reportVideoActDestroy resets the flag, so repeated
		// calls do not double-report.
		if (!createReported) {
			VerveApplication.getInstance().getCAPI().reportOnActivityCreate(this);
			createReported = true;
		}
	}

	/**
	 * This is the report video activity pause
	 */
	public void reportVideoActPause() {
		VerveApplication.getInstance().getCAPI().reportOnActivityPause(this);
	}

	/**
	 * This is the report video activity resume.
	 */
	public void reportVideoActResume() {
		VerveApplication.getInstance().getCAPI().reportOnActivityResume(this);
	}

	/**
	 * This is the report video activity destroy.
	 */
	public void reportVideoActDestroy() {
		VerveApplication.getInstance().getCAPI().reportOnActivityDestroy(this);
		// Resetting the flag lets a later create be reported again.
		createReported = false;
	}

	/**
	 * This reports the given video action via {@link #reportVideoPlay}.
	 */
	public void reportVideo(PageviewHandler.VideoAction action) {
		reportVideoPlay(action);
	}

	protected void handleLimitedAdTracking(GetLimitedAdTrackingTask.LimitedAdTrackingCallback callback) {
		// This runs on the thread pool executor, so it does not wait behind tasks on the serial
		// AsyncTask executor.
		new GetLimitedAdTrackingTask(this, callback)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/*
	 * This code is added to enable hardware volume keys when casting video.
	 */
	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// The cast manager sees key events first. When it consumes one, normal dispatch is
		// skipped.
		return CastManager.getInstance().onDispatchVolumeKeyEvent(event) || super.dispatchKeyEvent(event);
	}
}
