/*
 * Holds an activity reference and forwards its lifecycle callbacks to empty or default hooks that
 * subclasses override. setActivity must run before onCreate, because onCreate reads the window
 * from the stored activity. Visibility is reported through onVisible and onHidden: translucent
 * activities report on start and stop, other activities on resume and pause.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class ActivityDelegate {
    private Activity activity;
    private Object intentData;

    public void onCreate(Bundle savedInstanceState) {
        // Enable hardware acceleration for the ad window
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    public void onSaveInstanceState(Bundle bundle) {
    }

    public void onRestart() {
    }

    /**
     * For a translucent activity the start/stop pair drives visibility and the resume/pause pair
     * below is skipped, so one transition never fires the hook twice.
     */
    public void onStart() {
        if (AdUtils.isTranslucentActivity(activity)) {
            onVisible();
        }
    }

    public void onResume() {
        if (!AdUtils.isTranslucentActivity(activity)) {
            onVisible();
        }
    }

    public void onPause() {
        if (!AdUtils.isTranslucentActivity(activity)) {
            onHidden();
        }
    }

    public void onStop() {
        if (AdUtils.isTranslucentActivity(activity)) {
            onHidden();
        }
    }

    /**
     * Clears the reference so the delegate does not keep the destroyed activity; getActivity
     * returns null afterwards.
     */
    public void onDestroy() {
        activity = null;
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public Object getSystemService(String key) {
        return null;
    }

    /**
     * Returns a new no-op callback on each call.
     */
    public CompletionCallback getOrientationHandler() {
        return new CompletionCallback() { @Override public void onComplete() {}};
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    protected void onVisible() {
    }

    protected void onHidden() {
    }

    public void setIntentData(Object data) {
        intentData = data;
    }

    public Object getIntentData() {
        return intentData;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void finish() {
    }

}
