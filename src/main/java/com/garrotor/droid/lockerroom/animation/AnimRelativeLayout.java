/*
 * Switches between its first two children, either at once or with a paired animation in which the
 * outgoing child rotates away and the incoming one rotates in. currentChildIndex records which
 * child is meant to be shown, and two flags record which of the two animations are still running.
 * Every show method refuses to act while either flag is set, and each animation's end listener
 * clears only its own flag. The show methods return true only when they started a switch, and
 * false when there are fewer than two children, the requested child is already current, or an
 * animation is running.
 */
package com.garrotor.droid.lockerroom.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssRelativeLayout;

public class AnimRelativeLayout extends CssRelativeLayout {

	/**
	 * Both flags are set together before a transition starts; firstAnimationRunning is cleared
	 * when the incoming animation ends, and secondAnimationRunning when the outgoing one ends.
	 */
	private boolean firstAnimationRunning = false;
	private boolean secondAnimationRunning = false;
	/**
	 * Starts at 0, so the first child counts as shown until a switch to the second one happens.
	 */
	private int currentChildIndex =0;
	private boolean isAnimating(){
		return firstAnimationRunning || secondAnimationRunning;
	}	
	
	public AnimRelativeLayout(Context context) {
		super(context);
		
	}

	public AnimRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean showFirstWithoutAnimation(){
		Logger.logDebug("AnimRelativeLayout showFirstWithoutAnimation()");
		boolean result = true;
		int childCount = getChildCount();
		
		if(childCount >= 2){
			//nothing happens if current view is already shown or if any animation is running -> quick exit
			if(currentChildIndex == 0 || isAnimating()){
				result = false;
			}else {
				// The index changes before the views do, so later calls see the new state; only
				// the first child is re-enabled, while the second is just made invisible.
				currentChildIndex = 0;
				View firstChild = getChildAt(0);				
				firstChild.setVisibility(View.VISIBLE);	
				firstChild.setEnabled(true);
				View secondChild = getChildAt(1);
				secondChild.setVisibility(View.INVISIBLE);
			}
		}else{
			result = false;
		}
		
		return result;		
	}
	
	public boolean showFirst(){
		Logger.logDebug("AnimRelativeLayout showFirst()");
		boolean result = true;
		int childCount = getChildCount();
		
		if(childCount >= 2){
			//nothing happens if current view is already shown or if any animation is running -> quick exit
			if(currentChildIndex == 0 || isAnimating()){
				result = false;
			}else {
				// Both flags are raised before the animations start, so no other show call can
				// interleave until both end listeners have run.
				firstAnimationRunning = true;
				secondAnimationRunning = true;
				
				currentChildIndex = 0;
				// The outgoing child is index 1 here; createInAnimation and createOutAnimation
				// choose their animation types from that index alone.
				startChildTransition(1, currentChildIndex);
			}
		}else{
			result = false;
		}
		
		return result;		
	}
	
	public boolean showSecondWithoutAnimation(){
		Logger.logDebug("AnimRelativeLayout showSecondWithoutAnimation()");
		boolean result = true;
		int childCount = getChildCount();
		
		if(childCount >= 2){
			//nothing happens if current view is already shown or if any animation is running -> quick exit
			if(currentChildIndex == 1 || isAnimating()){
				result = false;
			}else {
				currentChildIndex = 1;
				View firstChild = getChildAt(0);				
				firstChild.setVisibility(View.INVISIBLE);	
				View secondChild = getChildAt(1);
				secondChild.setVisibility(View.VISIBLE);
				secondChild.setEnabled(true);
			}
		}else{
			result = false;
		}
		
		return result;		
	}
	
	public boolean showSecond(){
		Logger.logDebug("AnimRelativeLayout showSecond()");
		boolean result = true;
		int childCount = getChildCount();
		
		if(childCount >= 2){
			//nothing happens if current view is already shown or if any animation is running -> quick exit
			if(currentChildIndex == 1 || isAnimating()){
				result = false;
			}else {
				firstAnimationRunning = true;
				secondAnimationRunning = true;
				
				currentChildIndex = 1;
				startChildTransition(0, currentChildIndex);
			}
		}else{
			result = false;
		}
		
		return result;		
	}
	
	public boolean showNext(){
		Logger.logDebug("AnimRelativeLayout showNext()");
		boolean result = true;	
		int childCount = getChildCount();
		
		// Unlike the other show methods, this needs exactly two children and toggles whichever one
		// is current: with currentChildIndex 1 the index becomes 2, wraps to 0, and the transition
		// runs from 1 to 0.
		if(isAnimating() || childCount != 2){
			result = false;
		}else{
			firstAnimationRunning = true;
			secondAnimationRunning = true;
			
			int currentIndex = currentChildIndex;
			currentChildIndex++;
			if(currentChildIndex >= childCount){
				currentChildIndex = 0;
			}
			
			startChildTransition(currentIndex, currentChildIndex);	
		}
		
		return result;
	}
	
	private void activateView(View view){
		view.setEnabled(true);
		view.requestFocus();				
	}
	
	private void deactivateView(View view){
		view.setEnabled(false);				
	}
	/**
	 * Both children must be ViewGroups or the casts throw. When the animations start, the incoming
	 * view is enabled and focused, and the outgoing view is disabled but left visible so it can be
	 * seen animating out. Both listeners apply the same end visibility, so whichever animation
	 * finishes first already hides the outgoing view.
	 */
	private void startChildTransition(final int current, int next){
		Logger.logDebug("AnimRelativeLayout showChild - current(" + current + "), next(" + next + ")");
		
		final ViewGroup nextView =(ViewGroup) getChildAt(next);
		final ViewGroup currentView =(ViewGroup) getChildAt(current);
		
		// From index 0, the first child rotates up and out while the second rotates up from the
		// bottom; from index 1, the second rotates down from the bottom while the first rotates
		// back down to rest.
		final Animation inAnimation = createInAnimation(current);
		final Animation outAnimation = createOutAnimation(current);
				
		inAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {				
				activateView(nextView);
				nextView.setVisibility(View.VISIBLE);
				
				deactivateView(currentView);
				currentView.setVisibility(View.VISIBLE);					
			}
			
			public void onAnimationRepeat(Animation animation) {/*nothing to do*/				
			}
			
			public void onAnimationEnd(Animation animation) {
				firstAnimationRunning = false;
				
				nextView.setVisibility(View.VISIBLE);
				currentView.setVisibility(View.INVISIBLE);
				
			}
		});
			
		outAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				activateView(nextView);
				nextView.setVisibility(View.VISIBLE);
				
				deactivateView(currentView);
				currentView.setVisibility(View.VISIBLE);		
			}
			
			public void onAnimationRepeat(Animation animation) {/*nothing to do*/
			}
			
			public void onAnimationEnd(Animation animation) {			
				secondAnimationRunning = false;
				
				nextView.setVisibility(View.VISIBLE);
				currentView.setVisibility(View.INVISIBLE);								
			}
		});	
				
		// Both animations start back to back in the same call, so they run side by side.
		nextView.startAnimation(inAnimation);
		currentView.startAnimation(outAnimation);		
	}

	private Animation createOutAnimation(int current) {
		Animation result = null;
		
		if(current == 0){
			Logger.logDebug("AnimRelativeLayout out animation = RotateUpAnimation");
			result = new RotateUpAnimation();
		}else{
			Logger.logDebug("AnimRelativeLayout out animation = BottomRotateDownAnimation");
			result = new BottomRotateDownAnimation();
		}
		
		return result;
	}

	private Animation createInAnimation(int current) {
		Animation result = null;
		
		if(current == 0){
			Logger.logDebug("AnimRelativeLayout in animation = BottomRotateUpAnimation");
			result = new BottomRotateUpAnimation();
		}else{
			Logger.logDebug("AnimRelativeLayout in animation = RotateDownAnimation");
			result = new RotateDownAnimation();
		}
		
		return result;
	}
	

}
