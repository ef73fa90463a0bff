/*
 * Incoming animation: the tilt about X shrinks from getDegrees() to 0 as (1-t)·getDegrees(),
 * because the PI factors cancel. A Y shift of centerY·(1-t) is applied only before the tilt, so at
 * t=1 the view rests untransformed about (centerX, centerY).
 */
package com.garrotor.droid.lockerroom.animation;

import android.graphics.Matrix;
import android.view.animation.Transformation;

public class RotateDownAnimation extends BaseAnimation {	

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {		
		super.applyTransformation(interpolatedTime, t);
		
		float radian = (float) ((1-interpolatedTime) * Math.PI * getDegrees() / Math.PI);
		final Matrix matrix = t.getMatrix();

		camera.save();
		camera.translate(0, centerY * (1 - interpolatedTime), 0);
		camera.rotateX(radian);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);

	}
}
