/*
 * Base fragment for weather screens. It remembers the screen orientation and a custom location
 * string across recreation through the saved-state bundle. It switches between a progress
 * container and a content container with fade animations. It passes scroll offsets to the subclass
 * only when they change, and hands location prompts and activity results to a
 * LocationDialogHandler. Subclasses call super.onVCreateView to restore state, then inflate their
 * own layout and assign contentContainer, progressContainer and forecastScrollView. The handler is
 * created in onVCreate and used in onVResume and onVActivityResult, so those two need onVCreate to
 * have run first.
 */
package com.garrotor.droid.lockerroom.v2.weather;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.LocationDialogHandler;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;

/**
 * A helper class with some common functionality for weather api fragments.
 */
public abstract class VerveWeatherFragment extends VerveFragment implements WeatherDataListener {

    /**
     * Saved-state keys. The orientation saved here becomes isOrientationPreviousPortrait in the
     * recreated instance, so a subclass can compare it with isOrientationNowPortrait to detect a
     * rotation.
     */
    private static final String KEY_ORIENTATION_PORTRAIT = "orientation_portrait";
    private static final String KEY_CUSTOM_LOCATION = "SAVED_STATE_CUSTOM_LOCATION";

    protected boolean isPaused = false;

    protected View contentContainer;
    protected View progressContainer;

    protected boolean isOrientationNowPortrait;
    protected boolean isOrientationPreviousPortrait;

    /**
     * Starts true, so an initial setContentShown(true) does nothing; the progress view appears
     * only after setContentShown(false).
     */
    protected boolean contentShown = true; // Default Value

    protected ScrollView forecastScrollView = null;

    /**
     * Last offset passed to setOffsets. It starts at 0, so setScrollableOffset(0) on a fresh
     * instance does not call setOffsets.
     */
    protected int scrollableOffset = 0;
    /**
     * Custom location. A non-null, non-empty value makes isPseudoUrl return true.
     */
    protected String pseudoUrl = null;

    LocationDialogHandler locationDialogHandler;

    /**
     * Returns null until a subclass assigns forecastScrollView.
     */
    public View getViewForTouchInteraction() {
        return forecastScrollView;
    }

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        locationDialogHandler = new LocationDialogHandler();
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isOrientationNowPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_ORIENTATION_PORTRAIT)) {
                isOrientationPreviousPortrait = savedInstanceState.getBoolean(KEY_ORIENTATION_PORTRAIT);
            } else {
                // No saved orientation, so the orientation is treated as unchanged.
                isOrientationPreviousPortrait = isOrientationNowPortrait;
            }
            if (savedInstanceState.containsKey(KEY_CUSTOM_LOCATION)) {
                // A restored value overwrites anything set earlier through setPseudoUrl. A null
                // saved value still counts as present, so it resets pseudoUrl to null.
                pseudoUrl = savedInstanceState.getString(KEY_CUSTOM_LOCATION);
            }
        }

        // Returns no view. Subclasses supply the layout after calling super.
        return null;
    }

    protected void setContentShown(boolean shown) {
        // Repeating the current state skips the animations. Null containers are skipped, so only
        // the flag changes.
        if (contentShown != shown) {
            contentShown = shown;

            if (contentShown) {

                if (progressContainer != null) {
                    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out);
                    progressContainer.startAnimation(fadeOut);
                    progressContainer.setVisibility(View.GONE);
                }

                if (contentContainer != null) {
                    Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in);
                    contentContainer.startAnimation(fadeIn);
                    contentContainer.setVisibility(View.VISIBLE);
                }
            } else {
                if (progressContainer != null) {
                    Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in);
                    progressContainer.startAnimation(fadeIn);
                    progressContainer.setVisibility(View.VISIBLE);
                }

                if (contentContainer != null) {
                    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out);
                    contentContainer.startAnimation(fadeOut);
                    contentContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);
        // Stores the current orientation, which the next instance reads as the previous one.
        outState.putBoolean(KEY_ORIENTATION_PORTRAIT, isOrientationNowPortrait);
        outState.putString(KEY_CUSTOM_LOCATION, pseudoUrl);
    }

    public void setScrollableOffset(int offsetY) {
        // Forwards changes only. For calls with 0, 40, 40, setOffsets runs once, with 40.
        if (offsetY != scrollableOffset) {
            scrollableOffset = offsetY;
            setOffsets(scrollableOffset);
        }
    }

    public void setPseudoUrl(String pseudoUrl) {
        this.pseudoUrl = pseudoUrl;
    }

    protected boolean isPseudoUrl() {
        // Null and "" both mean no custom location.
        return !TextUtils.isEmpty(pseudoUrl);
    }

    @Override
    public void onVResume() {
        super.onVResume();
        // Runs the location check on every resume.
        locationDialogHandler.handleLocation(getActivity());
    }

    @Override
    public void onVActivityResult(int requestCode, int resultCode, Intent data) {
        // The handler sees the result before the superclass does.
        this.locationDialogHandler.handleActivityResult(requestCode, resultCode, data);
        super.onVActivityResult(requestCode, resultCode, data);
    }

    /**
     * Subclass applies the scroll offset to its own views.
     */
    protected abstract void setOffsets(int offsetY);

    public abstract void refreshWeatherData();

    protected abstract void refreshData(boolean fromUser);

    protected abstract void refreshView();
}
