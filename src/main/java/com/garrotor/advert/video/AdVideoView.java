package com.garrotor.advert.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.d.a.a.a.f.c_2;
import com.d.a.a.a.f.f_2;
import com.d.a.a.a.f.h;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.garrotor.advert.R;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.video.ViewabilityTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * View for displaying a content video with pre-roll video ads. The view needs
 * to know the video path to be shown by setting a value in
 * {@link #setContentVideoPath(String)} and the ad tag url set in
 * {@link #setAdTagUrl(String)}. Ads are requested and played with
 * {@link #requestAndPlayAds()}.
 */
public class AdVideoView extends AspectRatioFrameLayout {

	private final static String TAG = AdVideoView.class.getSimpleName();

	/**
	 * Interface for all interactivity w container apps
	 */
	public interface OnAdEvent {
		void onAdEvent(AdEvent event);

		void onAdError(AdErrorEvent event);

		void onAdTimeout();

		void onAdNoNetwork();
	}

	/**
	 * Notified when the content video has completed.
	 */
	public interface OnContentCompleteListener {
		void onContentComplete();
	}

	private ImaSdkFactory imaSdkFactory;
	private AdsLoader adsLoader;
	private AdsManager adsManager;
	private h sdkSettings;
	private boolean viewabilityEnabled;
	private f_2 viewabilitySession;
	private ViewabilityTracker viewabilityTracker;
	private String language;
	private String contentVideoPath;
	private String adTagUrl;
	private int savedPosition;
	private FrameLayout adUiContainer;
	private AdDisplayContainer adDisplayContainer;
	private VideoAdPlayer videoAdPlayer;
	private ContentProgressProvider contentProgressProvider;
	/**
	 * True while the shared video player is showing an ad rather than the content. It decides
	 * whether player events reach the ad SDK callbacks and which progress provider reports time.
	 */
	private boolean contentPlaying;
	/**
	 * Set once all ads completed or one was skipped. resume() then plays the player instead of
	 * asking the ads manager.
	 */
	private boolean adsFinished;
	private OnAdEvent adEventListener;
	private OnContentCompleteListener contentCompleteListener;
	private VideoPlayer videoPlayer;
	private AdEventHandler adEventHandler;
	private AdErrorHandler adErrorHandler;
	private View touchView;
	/**
	 * Callbacks registered by the ad SDK through videoAdPlayer. playerCallback notifies them only
	 * while contentPlaying is true.
	 */
	private final List<VideoAdPlayer.VideoAdPlayerCallback> adPlayerCallbacks = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(
			1);
	private Handler timeoutHandler;
	/**
	 * Milliseconds; -1 disables the timeout, see setAdTimeout.
	 */
	private int adTimeout = 10 * 1000;// 10 seconds by default
	/**
	 * Posted on the main looper after an ads request and removed on the first ad event or error,
	 * so it fires only when the SDK stays silent.
	 */
	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			onAdTimeout();
		}
	};
	private boolean userAdPauseEnabled = true;
	private VideoPlayer.PlayerCallback playerCallback;

	public AdVideoView(Context context) {
		super(context);
		// All constructors build the default ContentVideoView player; setCustomVideoPlayer
		// replaces it later.
		setup(context, null, null);
	}

	public AdVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, null, null);
	}

	public AdVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, null, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildCount();
	}

	@SuppressLint("NewApi")
	// Uses the given custom player or the default content video view
	private void setup(Context context, View customVideoView,
			VideoPlayer customPlayer) {
		// Layout editor preview: a 50dp placeholder instead of a player, and no ads loader is
		// created.
		if (isInEditMode()) {
			final View placeholderView = new View(context);
			final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					AdUtils.dpToPx(getContext(), 50.0F));// by default 50dp
			setBackgroundColor(Color.WHITE);
			addView(placeholderView, params);
		} else {
			// Rebuilding from scratch lets setCustomVideoPlayer swap players; the saved position
			// and ad mode start over.
			removeAllViews();
			contentPlaying = false;
			savedPosition = 0;
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
					Gravity.CENTER);
			if (customVideoView == null) {
				final ContentVideoView contentView = new ContentVideoView(
						context);
				contentView.setId(R.id.sample_video_player);
				// Index 0 keeps the player below the ad UI container added at index 1, so ad
				// overlays draw on top.
				addView(contentView, 0, params);
				videoPlayer = contentView;
			} else {
				customVideoView.setId(R.id.sample_video_player);
				addView(customVideoView, 0, params);
				videoPlayer = customPlayer;
			}
			adUiContainer = new FrameLayout(context);
			adUiContainer.setId(R.id.video_ad_ui_container);
			addView(adUiContainer, 1, params);
			// The same player shows both ads and content. Loading or playing an ad marks
			// contentPlaying so callbacks and progress follow the ad.
			videoAdPlayer = new VideoAdPlayer() {
				@Override
				public void playAd() {
					contentPlaying = true;
					if (videoPlayer != null) {
						videoPlayer.play();
					}
				}

				@Override
				public void loadAd(String url) {
					contentPlaying = true;
					if (videoPlayer != null) {
						videoPlayer.setVideoPath(url);
					}
				}

				@Override
				public void stopAd() {
					if (videoPlayer != null) {
						videoPlayer.stopPlayback();
					}
				}

				@Override
				public void pauseAd() {
					if (videoPlayer != null) {
						videoPlayer.pause();
					}
				}

				@Override
				public void resumeAd() {
					playAd();
				}

				@Override
				public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
					adPlayerCallbacks.add(videoAdPlayerCallback);
				}

				@Override
				public void removeCallback(
						VideoAdPlayerCallback videoAdPlayerCallback) {
					adPlayerCallbacks.remove(videoAdPlayerCallback);
				}

				@Override
				public VideoProgressUpdate getAdProgress() {
					// Reports progress only in ad mode and once a duration is known; otherwise the
					// SDK gets VIDEO_TIME_NOT_READY.
					return (videoPlayer != null && contentPlaying && videoPlayer
							.getDuration() > 0) ? new VideoProgressUpdate(videoPlayer
							.getCurrentPosition(), videoPlayer.getDuration())
							: VideoProgressUpdate.VIDEO_TIME_NOT_READY;
				}
			};
			contentProgressProvider = new ContentProgressProvider() {
				@Override
				public VideoProgressUpdate getContentProgress() {
					// Mirror of getAdProgress: content time is reported only outside ad mode and
					// once a duration is known.
					return (videoPlayer != null && !contentPlaying && videoPlayer
							.getDuration() > 0) ? new VideoProgressUpdate(videoPlayer
							.getCurrentPosition(), videoPlayer.getDuration())
							: VideoProgressUpdate.VIDEO_TIME_NOT_READY;
				}
			};
			playerCallback = new VideoPlayer.PlayerCallback() {
				@Override
				public void onPlay() {
					// Player events are forwarded to the ad SDK only in ad mode; content playback
					// never reaches those callbacks.
					if (contentPlaying) {
						for (VideoAdPlayer.VideoAdPlayerCallback callback : AdVideoView.this.adPlayerCallbacks) {
							callback.onPlay();
						}
					}
				}

				@Override
				public void onPause() {
					if (contentPlaying) {
						for (VideoAdPlayer.VideoAdPlayerCallback callback : AdVideoView.this.adPlayerCallbacks) {
							callback.onPause();
						}
					}
				}

				@Override
				public void onResume() {
					if (contentPlaying) {
						for (VideoAdPlayer.VideoAdPlayerCallback callback : AdVideoView.this.adPlayerCallbacks) {
							callback.onResume();
						}
					}
				}

				@Override
				public void onError() {
					if (contentPlaying) {
						for (VideoAdPlayer.VideoAdPlayerCallback callback : AdVideoView.this.adPlayerCallbacks) {
							callback.onError();
						}
					}
				}

				@Override
				public void onCompleted() {
					if (contentPlaying) {
						for (VideoAdPlayer.VideoAdPlayerCallback callback : AdVideoView.this.adPlayerCallbacks) {
							callback.onEnded();
						}
					} else {
						// Notify Ad SDK about complete
						if (contentCompleteListener != null) {
							// Content finished outside ad mode: the loader is told before the app
							// listener runs. Skipped when no listener is set.
							adsLoader.contentComplete();
							contentCompleteListener.onContentComplete();
						}
					}
				}
			};
			// Registered after every field it reads exists; destroy() removes it again.
			videoPlayer.addPlayerCallback(playerCallback);
			initContentCompleteListener();
		}
		// Also runs in edit mode, where no viewability session is started.
		viewabilityEnabled = isViewabilityEnabled(getContext());
		if (!isInEditMode()) {
			startViewability();
		}
	}

	/**
	 * Touch handling targets this view itself. The default listener is installed only if none was
	 * set, so an app listener set earlier stays in place.
	 */
	private void initContentCompleteListener() {
		touchView = this;
		initAdsLoader(language);
		if (contentCompleteListener == null) {
			setOnContentCompleteListener(new OnContentCompleteListener() {
				@Override
				public void onContentComplete() {
					adsLoader.contentComplete();
				}
			});
		}
	}

	/**
	 * Each call builds a new loader, so setLanguage replaces the one from setup. Errors from the
	 * loader go to the app listener without resuming content.
	 */
	private void initAdsLoader(String language) {
		// Create an AdsLoader.
		ImaSdkSettings settings = new ImaSdkSettings();
		if (language != null) {
			settings.setLanguage(this.language);
		}
		imaSdkFactory = ImaSdkFactory.getInstance();
		adsLoader = imaSdkFactory.createAdsLoader(getContext(), settings);
		// Add listeners for when ads are loaded and for errors.
		adsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
			@Override
			public void onAdError(AdErrorEvent adErrorEvent) {
				if (adEventListener != null) {
					adEventListener.onAdError(adErrorEvent);
				}
			}
		});
		adsLoader.addAdsLoadedListener(new AdsLoadedHandler());
	}

	/**
	 * Order matters: pauseContent saves the content position before stopping, and only then does
	 * the player switch to ad mode.
	 */
	private void pauseForAd() {
		pauseContent();
		contentPlaying = true;
		if (userAdPauseEnabled) {
			setPauseOnTouchListener();
		}
	}

	/**
	 * Leaves ad mode, reloads the content and drops the pause-on-touch listener. Used on ad
	 * completion, error, timeout and when there is no ad tag.
	 */
	private void resumeFromAd() {
		contentPlaying = false;
		resumeContent();
		clearTouchListener();
	}

	private void pauseContent() {
		videoPlayer.disablePlaybackControls();
		savePosition();
		videoPlayer.stopPlayback();
	}

	/**
	 * Does nothing without a content path. The source is set before seeking so the saved position
	 * applies to the content, not the ad.
	 */
	private void resumeContent() {
		if (!TextUtils.isEmpty(contentVideoPath)) {
			contentPlaying = false;
			videoPlayer.setVideoPath(contentVideoPath);
			videoPlayer.enablePlaybackControls();
			restorePosition();
			videoPlayer.play();
		}
	}

	private void clearTouchListener() {
		touchView.setOnTouchListener(null);
	}

	private void setPauseOnTouchListener() {
		// Only ACTION_DOWN is consumed. It toggles the ad, and the PAUSED/RESUMED events then flip
		// contentPlaying so the next tap does the reverse.
		touchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (contentPlaying) {
						adsManager.pause();
					} else {
						adsManager.resume();
					}
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Timeout path: content resumes and the app hears onAdTimeout.
	 */
	private void onAdTimeout() {
		resumeFromAd();
		if (adEventListener != null) {
			adEventListener.onAdTimeout();
		}
	}

	/**
	 * Can be called repeatedly; a null handler means no timeout is pending.
	 */
	private void cancelTimeout() {
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
			timeoutHandler = null;
		}
	}

	/**
	 * Public API for users to cleanup - onDestroy recommanded
	 */
	public void destroy() {
		// Ad listeners are detached before adsManager.destroy(), and the player callback is
		// removed before the player reference is dropped.
		if (viewabilitySession != null) {
			viewabilitySession.b();
			viewabilitySession = null;
		}
		removeAllViews();
		cancelTimeout();
		adUiContainer = null;
		if (videoPlayer != null) {
			videoPlayer.removePlayerCallback(playerCallback);
			playerCallback = null;
		}
		if (adDisplayContainer != null) {
			adDisplayContainer.setPlayer(null);
			adDisplayContainer = null;
		}
		videoAdPlayer = null;
		videoPlayer = null;
		contentProgressProvider = null;
		adEventListener = null;
		contentCompleteListener = null;
		if (adsManager != null) {
			if (adErrorHandler != null) {
				adsManager.removeAdErrorListener(adErrorHandler);
				adErrorHandler = null;
			}
			if (adEventHandler != null) {
				adsManager.removeAdEventListener(adEventHandler);
				adEventHandler = null;
			}
			if (viewabilityTracker != null) {
				adsManager.removeAdEventListener(viewabilityTracker);
				adsManager.removeAdErrorListener(viewabilityTracker);
			}
			adsManager.destroy();
			adsManager = null;
		}
	}

	/**
	 * By default this view has a ContentVideoView inside to show the content
	 * video. This method replaces it with a custom view and the VideoPlayer
	 * implementation which controls it.
	 * 
	 * @param view
	 * @param videoPlayer
	 */
	public void setCustomVideoPlayer(View view, VideoPlayer videoPlayer) {
		setup(getContext(), view, videoPlayer);
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * Sets the ad language and recreates the ads loader with it.
	 * 
	 * @param language
	 */
	public void setLanguage(String language) {
		this.language = language;
		initAdsLoader(language);
	}

	/**
	 * Timeout value expressed in milliseconds.
	 * 
	 * @return the timeout value which was configured
	 */
	public int getAdTimeout() {
		return adTimeout;
	}

	/**
	 * Sets up a timeout which will trigger the timeout callback when no ad
	 * event arrives in time after the ad request.
	 * 
	 * @param adTimeout
	 *            to disable it, use -1 otherwise it needs to be a positive
	 *            value expressed in milliseconds
	 * @throws IllegalArgumentException
	 */
	public void setAdTimeout(int adTimeout) throws IllegalArgumentException {
		// Valid values are -1 or above 0; 0 and values like -5 throw.
		if (adTimeout < -1 || adTimeout == 0) {
			throw new IllegalArgumentException(
					"Invalid timeout value. To disable timeout use -1, otherwise a positive number representing milliseconds");
		}
		this.adTimeout = adTimeout;

	}

	// Public Utils & APIs
	public void resume() {
		// Seeks to the saved position first. Plays the player directly when in ad mode, when ads
		// finished or when no ads manager exists; otherwise resumes the paused ad.
		restorePosition();
		if (contentPlaying || adsFinished || adsManager == null) {
			if (videoPlayer != null) {
				videoPlayer.play();
			}
		} else {
			contentPlaying = true;
			adsManager.resume();
		}
	}

	/**
	 * Resumes only the ad. Use case : used when custom pause on touch listener
	 * is set in video ads.
	 */
	public void resumeAd() {
		if (!adsFinished && adsManager != null) {
			adsManager.resume();
		}
	}

	public boolean adsFinished() {
		return adsFinished;
	}

	public ViewGroup getAdUiContainer() {
		return adUiContainer;
	}

	public VideoAdPlayer getVideoAdPlayer() {
		return videoAdPlayer;
	}

	public ContentProgressProvider getContentProgressProvider() {
		return contentProgressProvider;
	}

	/**
	 * Sets the listener notified when the content video completes.
	 * 
	 * @param listener
	 */
	public void setOnContentCompleteListener(OnContentCompleteListener listener) {
		contentCompleteListener = listener;
	}

	/**
	 * Callback which allows the container to get reports from Ad SDK to adapt
	 * as wished
	 * 
	 * @param addEventListener
	 */
	public void setOnAdEventListener(OnAdEvent addEventListener) {
		this.adEventListener = addEventListener;
	}

	/**
	 * The content video path needs to be set to for being able to replay the
	 * video after the pre-rolls
	 * 
	 * @param contentVideoUrl
	 */
	public void setContentVideoPath(String contentVideoUrl) {
		contentVideoPath = contentVideoUrl;
	}

	/**
	 * The pre-roll url to be used to display pre-roll videos. This enables
	 * changing the ad url in different rounds.
	 * 
	 * @param adTagUrl
	 */
	public void setAdTagUrl(String adTagUrl) {
		this.adTagUrl = adTagUrl;
	}

	/**
	 * Saves the current position of the video.
	 */
	public void savePosition() {
		// Only positive positions are kept, so a reading of 0 never overwrites an earlier one.
		if (videoPlayer.getCurrentPosition() > 0) {
			savedPosition = videoPlayer.getCurrentPosition();
		}
	}

	/**
	 * Use it to restore playing the video at the last saved location.
	 */
	public void restorePosition() {
		videoPlayer.seekTo(savedPosition);
	}

	/**
	 * Request and play ads. Without network the no network callback is
	 * triggered. Nothing is requested without a content video path.<br>
	 * Criteria for request: adTag needs to be present, otherwise no ads are
	 * displayed and the content video is played.
	 */
	public void requestAndPlayAds() {
		if (!AdUtils.isNetworkAvailable(getContext())) {
			if (adEventListener != null) {
				adEventListener.onAdNoNetwork();
			}
		} else {
			// If video path is null, we shouldn't request ads...
			if (!TextUtils.isEmpty(contentVideoPath)) {
				// A previous ads manager is destroyed before a new request so only one reports
				// events.
				if (adsManager != null) {
					adsManager.destroy();
				}
				adsLoader.contentComplete();
				// With no ad tag the content plays at once.
				if (TextUtils.isEmpty(adTagUrl)) {
					resumeFromAd();
				} else {
					// Create the ads request.
					adDisplayContainer = imaSdkFactory
							.createAdDisplayContainer();
					adDisplayContainer.setPlayer(getVideoAdPlayer());
					adDisplayContainer.setAdContainer(getAdUiContainer());
					AdsRequest request = imaSdkFactory.createAdsRequest();
					request.setAdTagUrl(adTagUrl);
					request.setAdDisplayContainer(adDisplayContainer);
					request.setContentProgressProvider(getContentProgressProvider());
					adsLoader.requestAds(request);
					// Start the timeout once the request is sent
					cancelTimeout();
					// -1 disables the timeout. The timer starts only after requestAds, so it
					// measures how long the SDK takes to respond.
					if (adTimeout != -1 && adTimeout > 0) {
						timeoutHandler = new Handler(Looper.getMainLooper());
						timeoutHandler.postDelayed(timeoutRunnable, adTimeout);
					}
				}
			}
		}
	}

	public boolean isUserAdPauseEnabled() {
		return userAdPauseEnabled;
	}

	/**
	 * By default if touching the video view, it will pause/ resume the ad if
	 * enabled.
	 * 
	 * @param enableUserAdPause
	 *            by default is enabled
	 */
	public void setEnableUserAdPause(boolean enableUserAdPause) {
		userAdPauseEnabled = enableUserAdPause;
		clearTouchListener();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (isInEditMode()) {
			String message = "Video will appear here";
			final Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTextSize(40);
			final float textWidth = paint.measureText(message);
			// Centers the text: the baseline sits at half height plus half of |ascent+descent|.
			// With ascent -30 and descent 8 it lands 11 px below centre.
			canvas.drawText(message, (this.getMeasuredWidth() - textWidth) / 2,
					(float) this.getMeasuredHeight() / 2
							+ Math.abs(paint.descent() + paint.ascent()) / 2,
					paint);
		}
	}

	private void startViewability() {
		if (viewabilityEnabled) {
			if (sdkSettings == null) {
				// Created once and reused for later sessions.
				sdkSettings = new h("3.5.2", false);
			}
			if (viewabilitySession != null) {
				viewabilitySession.b();
			}
			viewabilitySession = c_2.c(
					this.getContext(), sdkSettings);
			// Requires the view's context to be an Activity; any other context throws
			// ClassCastException here.
			viewabilitySession.a(this, (Activity) this.getContext());
		}
	}

	private boolean isViewabilityEnabled(Context context) {
		// Enabled unless the preference is stored as false.
		return context.getSharedPreferences("Configuration.Viewability",
				Context.MODE_PRIVATE).getBoolean(
				"Viewability.IAS", true);
	}

	private class AdsLoadedHandler implements AdsLoader.AdsLoadedListener {
		@Override
		public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
			// Publishers should call adsManager.addAdEventListener(this) to
			// receive ad events.
			adsManager = adsManagerLoadedEvent.getAdsManager();
			// Old handlers are removed before new ones are added, so a repeated load does not
			// deliver each event twice.
			if (adErrorHandler != null) {
				adsManager.removeAdErrorListener(adErrorHandler);
			}
			adErrorHandler = new AdErrorHandler();
			adsManager.addAdErrorListener(adErrorHandler);
			if (adEventHandler != null) {
				adsManager.removeAdEventListener(adEventHandler);
			}
			if (viewabilityTracker != null) {
				adsManager.removeAdErrorListener(viewabilityTracker);
				adsManager.removeAdEventListener(viewabilityTracker);
			}
			if (viewabilitySession != null) {
				viewabilityTracker = new ViewabilityTracker(viewabilitySession.d());
				adsManager.addAdErrorListener(viewabilityTracker);
				adsManager.addAdEventListener(viewabilityTracker);
			}
			adEventHandler = new AdEventHandler();
			adsManager.addAdEventListener(adEventHandler);
			// Initialize the ads manager.
			adsManager.init();
		}
	}

	private class AdEventHandler implements AdEvent.AdEventListener {
		@Override
		public void onAdEvent(AdEvent event) {
			// Any ad event shows the SDK responded, so the timeout stops first.
			cancelTimeout();
			if (adEventListener != null) {
				adEventListener.onAdEvent(event);
			}
			switch (event.getType()) {
			case LOADED:
				// Ads start as soon as they load, and adsFinished is reset for this round.
				adsFinished = false;
				adsManager.start();
				break;
			case CONTENT_PAUSE_REQUESTED:
				// AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately
				// before a video ad is played.
				pauseForAd();
				break;
			case CONTENT_RESUME_REQUESTED:
				// AdEvent.AdEventType.CONTENT_RESUME_REQUESTED is fired when the
				// ad is completed and you should start playing your content.
				resumeFromAd();
				break;
			case PAUSED:
				contentPlaying = false;
				break;
			case RESUMED:
				contentPlaying = true;
				break;
			case ALL_ADS_COMPLETED:
				// The manager is released here, so resume() sees null and plays the player.
				if (adsManager != null) {
					adsManager.destroy();
					adsManager = null;
				}
				contentPlaying = false;
				adsFinished = true;
				break;
			case SKIPPED:
				contentPlaying = false;
				adsFinished = true;
				break;
			default:
				break;
			}
		}
	}

	private class AdErrorHandler implements
			com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener {
		@Override
		public void onAdError(AdErrorEvent adErrorEvent) {
			// On any ad error the app is told first, then the content plays instead.
			cancelTimeout();
			if (adEventListener != null) {
				adEventListener.onAdError(adErrorEvent);
			}
			resumeFromAd();
		}
	}
}
