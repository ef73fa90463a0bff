/*
 * Provides a RelativeLayout that gives an optional handler the first chance to consume every touch
 * event before normal dispatch to its children.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

class VideoPlayerContainer extends RelativeLayout {

  interface VideoPlayerContainerClickHandler{
    boolean dispatchTouchEvent(MotionEvent event);
  }

  private VideoPlayerContainerClickHandler clickHandler;

  public VideoPlayerContainer(Context context) {
    super(context);
  }

  public VideoPlayerContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public VideoPlayerContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setClickHandler(VideoPlayerContainerClickHandler clickHandler) {
    this.clickHandler = clickHandler;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The || short-circuits: when the handler returns true, super is not called and child views
    // never see the event; with no handler, or when the handler returns false, the event is
    // dispatched normally.
    return (clickHandler != null && clickHandler.dispatchTouchEvent(ev)) || super.dispatchTouchEvent(ev);
  }
}
