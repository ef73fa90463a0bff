/*
 * Outgoing animation: the tilt about the X axis grows from 0 to -getDegrees(), because the PI
 * factors cancel. A Y shift of -centerY·t is applied both before and after the tilt, so the view
 * is untransformed at t=0. The result pivots about (centerX, centerY).
 */
package com.garrotor.droid.lockerroom.animation;

import android.graphics.Matrix;
import android.view.animation.Transformation;

public class BottomRotateDownAnimation extends BaseAnimation {
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {		
		super.applyTransformation(interpolatedTime, t);
		
		float radian = (float) (interpolatedTime * Math.PI * -getDegrees() / Math.PI);
		
		final Matrix matrix = t.getMatrix();
		
		camera.save();
		camera.translate(0, -centerY* interpolatedTime, 0);
				
		camera.rotateX(radian);
		
		camera.translate(0, -centerY * interpolatedTime, 0);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);

	}
}
