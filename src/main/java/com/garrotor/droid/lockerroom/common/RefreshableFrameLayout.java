package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.util.Date;

/**
 * FrameLayout that has RefreshBar at the top, and moves content under the refresh bar.
 */
public class RefreshableFrameLayout extends FrameLayout {
	// the minimum time between start of refreshing and the end (in millis)
	private static final int MIN_REFRESH_DURATION_MS = 800;
	private static final int ANIMATION_DURATION_MS = 200;

	/**
	 * Callback used when view is scrolled in order to start refreshing.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	private OnRefreshListener refreshListener;
	private View scrollableView;
	/**
	 * 100000 is a sentinel start position. A move without a preceding down at the top makes the
	 * pull distance hugely negative, so the weight clamps to 0 and no refresh fires.
	 */
	private double touchStartY = 100000;
	private ProgressBar progressBar;
	private View topSpacer;
	private View bottomSpacer;
	private boolean refreshing = false;
	private long refreshStartTime = 0;
	private int viewTopOffset = 0;

	private boolean pullToRefreshEnabled = true;

	public RefreshableFrameLayout(Context context) {
		super(context);
		initViews(context);
	}

	public RefreshableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public RefreshableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Create inner views - use linear layout for refresh bar and add actual ProgressBar and two invisible
	 * un-clickable views for centering.
	 * @param context the context.
	 */
	private void initViews(Context context) {
		LinearLayout linear = new LinearLayout(context);
		linear.setGravity(Gravity.TOP);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		linear.setWeightSum(1.0f);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The refresh bar is the first child; the addView override keeps it last.
		addView(linear, params);

		topSpacer = new View(context);
		LinearLayout.LayoutParams p0 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		linear.addView(topSpacer, p0);

		progressBar = new ProgressBar(context, null, R.attr.refreshBarStyle);
		progressBar.setProgress(100);
		progressBar.setIndeterminate(false);
		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		linear.addView(progressBar, p1);

		bottomSpacer = new View(context);
		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		linear.addView(bottomSpacer, p2);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		int nrOfViews = getChildCount();
		// Appended children are inserted before the last child. The refresh bar therefore stays
		// last and is drawn above the content. The first addView, with no children, becomes index
		// -1 and appends normally.
		if (index < 0 || index == nrOfViews) {
			index = nrOfViews - 1;
		}
		super.addView(child, index, params);
	}

	/**
	 * An listener that should be notified when layout to start refreshing.
	 * @param listener the listener, may be null.
	 */
	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	/**
	 * Set the view that will be scrolled and used to calculate when scroll gesture started. AbsListView and
	 * ScrollView are checked for their scroll position.
	 * @param scrollableView - the scrolled view.
	 */
	public void setScrollableView(View scrollableView) {
		this.scrollableView = scrollableView;
	}

	/**
	 * @return true if the view is currently showing refreshing indicator, false otherwise.
	 */
	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Make the view to show indicator and start looping animation.
	 */
	public void setRefreshing() {
		if (!isRefreshing()) {
			refreshing = true;
			// Records the start so onRefreshComplete can enforce the minimum visible duration.
			refreshStartTime = new Date().getTime();
			setCenterWeight(1.0f);
		}
	}

	/**
	 * This should be called after the refreshing process is done, but if it
	 * was done too early it will be delayed and shown for a short period
	 * of time.
	 */
	public void onRefreshComplete() {
		if (isRefreshing()) {
			long timeRefreshing = new Date().getTime() - refreshStartTime;
			// For example, after 300 ms of refreshing the reset is delayed by 500 ms. After 800 ms
			// or more it runs with no delay.
			long delay = (timeRefreshing < MIN_REFRESH_DURATION_MS) ?
					(MIN_REFRESH_DURATION_MS - timeRefreshing) :
					0;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshing = false;
					refreshStartTime = 0;
					setCenterWeight(0.0f);
				}
			}, delay);
		}
	}

	public boolean isPullToRefreshEnabled() {
		return pullToRefreshEnabled;
	}

	/**
	 * Set new mode for pull to refresh. If true pull to refresh will be triggered on touch move event.
	 * @param pullToRefreshEnabled the value to be set.
	 */
	public void setPullToRefreshEnabled(boolean pullToRefreshEnabled) {
		this.pullToRefreshEnabled = pullToRefreshEnabled;
	}

	/**
	 * @return true if the scrollable view is at the top of the list and it is not scrolled, false otherwise.
	 */
	private boolean isAtTop() {
		if (!pullToRefreshEnabled) {
			return false;
		}
		// A hidden scrollable view counts as at the top. With no scrollable view set, the method
		// falls through to true.
		if (scrollableView != null && scrollableView.getVisibility() != View.VISIBLE) {
			return true;
		}
		if (scrollableView instanceof AbsListView) {
			AbsListView absListView = (AbsListView) scrollableView;
			int first = absListView.getFirstVisiblePosition();
			View view = absListView.getChildAt(first);
			int top = view == null ? 0 : view.getTop();
			// At the top only when the first item is visible and its top sits exactly at the
			// configured top offset.
			return (first == 0) && (top == viewTopOffset);
		}
		if (scrollableView instanceof ScrollView) {
			ScrollView scrollView = (ScrollView) scrollableView;
			return scrollView.getScrollY() == 0;
		}
			return true;

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!isAtTop()) {
			// Leaving the top cancels any pull in progress, so it must start again with a new down
			// event.
			touchStartY = 100000;
			if (!isRefreshing()) {
				// reset if the scrolled list was not at the top yet
				animateReset();
			}
		} else {
			// handle at the top
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartY = event.getY();
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					touchStartY = 100000;
					if (!isRefreshing()) {
						animateReset();
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (!isRefreshing()) {
						// we are scrolling down, but we can't trigger a refresh event yet
						// we need to increase the weight of the refresh bar
						int pullLength = (getHeight() - viewTopOffset) / 2;
						if (pullLength == 0) {
							// avoid using zero length value in order to prevent division by zero.
							pullLength = VerveUtils.pixFromDip(120, getContext());
							Logger.logWarning("Indeterminate height of RefreshableFrameLayout (pullLength set to 120dip).");
						}
						// limit weight of the refresh bar to 1
						if (event.getY() - touchStartY <= pullLength) {
							setCenterWeight((float) ((event.getY() - touchStartY) / pullLength));
						} else {
							// stop this event when weight is 1
							touchStartY = 100000;
							setRefreshing();
							if (refreshListener != null) {
								refreshListener.onRefresh();
							}
						}
					}
					break;
			}
		}
		super.dispatchTouchEvent(event);
		// Every event is consumed, so this layout keeps receiving the rest of the gesture even
		// when no child handled the down.
		return true;
	}

	private class CenterWeightAnimation extends Animation {

		private final float weightDelta;
		private final float startWeight;

		public CenterWeightAnimation(float startWeight, float endWeight) {
			this.startWeight = startWeight;
			this.weightDelta = endWeight - startWeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear interpolation; at interpolatedTime 0.5 from 0.6 to 0, the weight is 0.3.
			float weight = startWeight + weightDelta * interpolatedTime;
			setCenterWeight(weight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	/**
	 * Set the weight of the refresh indicator in order to move it top, bottom and the table content.
	 * @param weight - the weight, usually a value from [0.0...1.0].
	 */
	private void setCenterWeight(float weight) {
		// range check
		if (weight < 0) {
			weight = 0.0f;
		}
		if (weight > 1.0f) {
			weight = 1.0f;
		}
		LinearLayout.LayoutParams params  = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
		// Layout params are rewritten only when the weight actually changes.
		if (params.weight != weight) {
			LinearLayout.LayoutParams p0 = (LinearLayout.LayoutParams) topSpacer.getLayoutParams();
			// The spacers split the remainder so the three weights always sum to the weightSum of
			// 1. For example, weight 0.4 gives 0.3 to each spacer.
			p0.weight = (1 - weight) / 2;
			topSpacer.setLayoutParams(p0);

			LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
			p1.weight = weight;
			progressBar.setLayoutParams(p1);

			LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) bottomSpacer.getLayoutParams();
			p2.weight = (1 - weight) / 2;
			bottomSpacer.setLayoutParams(p2);

			// indeterminate only when the bar is fully expanded
			progressBar.setIndeterminate(weight == 1.0f);

			progressBar.postInvalidate();
		}
	}

	/**
	 * Animate currently used weight of the refresh indicator in order to reset its position.
	 */
	private void animateReset() {
		LinearLayout.LayoutParams params  = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
		float weight = params.weight;
		// Starts only when the bar is not already collapsed and no animation is running, so
		// repeated touch events do not restart it.
		if (weight != 0 && getAnimation() == null) {
			Animation a = new CenterWeightAnimation(weight, 0.0f);
			a.setDuration(ANIMATION_DURATION_MS);
			startAnimation(a);
		}
	}

	/**
	 * Set top offset of the view.
	 */
	public void setViewTopOffset(int padding) {
		// The same value becomes the top padding of the bar and the list-top position isAtTop
		// expects.
		progressBar.setPadding(progressBar.getPaddingLeft(), padding, progressBar.getPaddingRight(),
				progressBar.getPaddingBottom());
		viewTopOffset = padding;
	}
}
