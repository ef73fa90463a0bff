/*
 * Extends the support sliding pane so that a closed menu opens only by a drag that starts in a
 * left edge strip below a vertical offset. When the menu is open, touches on the menu pass to its
 * items, and a touch released over the content beside it closes the pane. onInterceptTouchEvent
 * sorts each gesture on ACTION_DOWN into three flags, which onTouchEvent then reads. A private
 * SlideHandler is the parent's real slide listener: it tracks whether a slide is running, reports
 * each menu open, and forwards events to any listener set by callers.
 */
package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrotor.droid.lockerroom.v2.VerveApplication;

public class VerveSlidingPanelLayout extends SlidingPaneLayout {

	/**
	 * Registered directly with the parent in setup; listeners that callers set go into this
	 * handler through the overridden setPanelSlideListener.
	 */
	private SlideHandler slideHandler;
	/**
	 * Both trigger values are compared directly with MotionEvent coordinates, so they are in
	 * pixels; until they are set they stay 0, which limits the edge strip to x <= 0.
	 */
	private int dragTriggerAreaWidth;
	private int dragTriggerOffsetY;
	private boolean slideInProgress = false;
	private boolean touchOnContent = false;
	private boolean edgeDragStarted = false;
	
	/**
	 * Right edge of the open menu in touch coordinates; while it is unset (0), every touch with x
	 * > 0 counts as a touch on the content.
	 */
	private int menuWidth;
	
	public VerveSlidingPanelLayout(Context context) {
		super(context);
		setup();
	}

	public VerveSlidingPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public VerveSlidingPanelLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	private void setup() {
		slideHandler = new SlideHandler();
		// Calls super because this class's own setPanelSlideListener override stores listeners in
		// the handler instead of registering them.
		super.setPanelSlideListener(slideHandler);
	}
	
	public void setMenuWidth(int width) {
		menuWidth = width;
	}
	
	public void setDragTriggerAreaWidth(int areaWidth) {
		dragTriggerAreaWidth = areaWidth;
	}
	
	public void setDragTriggerOffsetY(int y) {
		dragTriggerOffsetY = y;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The flags are reset only on ACTION_DOWN, so every later event of the same gesture reuses
		// the classification made here.
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			slideInProgress = false;
			touchOnContent = false;
			edgeDragStarted = false;
			if (slideHandler.isSliding()) {
				slideInProgress = true;
			} else if (isOpen()) {
				//touch on the menu should be passed straight to its children (menu items)
				if (event.getX()>menuWidth) {
					touchOnContent = true;
				}
			} else if (event.getX()<=dragTriggerAreaWidth && event.getY()>dragTriggerOffsetY) {
				edgeDragStarted = true;
			}
		}
		// Edge drags still defer to the parent's own intercept decision, while slide and content
		// touches are intercepted outright so children never receive them.
		return slideInProgress || touchOnContent || (edgeDragStarted && super.onInterceptTouchEvent(event));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a slide is running, events are consumed with no action. Moves of a content touch
		// still reach the parent, so dragging the content can slide the menu shut; only ACTION_UP
		// closes it directly.
		if (!slideInProgress) {
			if (isOpen() && touchOnContent && event.getAction()==MotionEvent.ACTION_UP) {
				//no drag in progress and the user releases the finger on the content area - close the menu
				closePane();
			} else {
				return super.onTouchEvent(event);
			}
		}
		return true;
	}
	
	@Override
	public void setPanelSlideListener(PanelSlideListener listener) {
		slideHandler.setPanelSlideListener(listener);
	}

	private class SlideHandler implements PanelSlideListener {
		private boolean sliding = false;
		private PanelSlideListener listener;
		
		public boolean isSliding() {
			return sliding;
		}
		
		public void setPanelSlideListener(PanelSlideListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void onPanelOpened(View panel) {
			sliding = false;
			if (listener != null) {
				listener.onPanelOpened(panel);
			}
			// Each open is reported through getCAPI().reportMenuOpen(); slides and closes are not
			// reported.
			VerveApplication.getInstance().getCAPI().reportMenuOpen();
		}
		
		@Override
		public void onPanelSlide(View panel, float value) {
			// Set on every slide step and cleared only on open or close, so a DOWN that arrives
			// mid-animation is treated as a slide in progress.
			sliding = true;
			if (listener != null) {
				listener.onPanelSlide(panel, value);
			}
		}
		
		@Override
		public void onPanelClosed(View panel) {
			sliding = false;
			if (listener != null) {
				listener.onPanelClosed(panel);
			}
		}
		
	}
	
}
