package com.garrotor.droid.lockerroom.animation;

import android.graphics.Camera;
import android.view.animation.Animation;

/**
 * Base of the title bar's flip animations: a Camera for the 3D rotation and the centre of the
 * animated view as pivot.
 */
public class BaseAnimation extends Animation {

	private static final long DURATION = 400;
	private static final float DEGREES = 90;

	protected Camera camera;
	protected float centerX;
	protected float centerY;

	public BaseAnimation() {
		setDuration(DURATION);
		// The outgoing view stays rotated away until the layout hides it.
		setFillAfter(true);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
		centerX = width / 2f;
		centerY = height / 2f;
	}

	protected float getDegrees() {
		return DEGREES;
	}
}
