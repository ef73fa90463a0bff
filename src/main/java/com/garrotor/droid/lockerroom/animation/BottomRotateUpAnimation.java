/*
 * Incoming animation: the tilt starts at -getDegrees() and shrinks to 0, because the PI factors
 * cancel. A Y shift of -centerY·(1-t) is applied before and after the tilt. At t=1 both terms are
 * zero, so the view ends untransformed, pivoting about (centerX, centerY).
 */
package com.garrotor.droid.lockerroom.animation;

import android.graphics.Matrix;
import android.view.animation.Transformation;

public class BottomRotateUpAnimation extends BaseAnimation {

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		
		super.applyTransformation(interpolatedTime, t);
		
		float radian = ((float) ((1-interpolatedTime) * Math.PI * -getDegrees() / Math.PI));
		
		final Matrix matrix = t.getMatrix();
		
		camera.save();
		camera.translate(0, -centerY + centerY * interpolatedTime, 0);
				
		camera.rotateX(radian);
		
		camera.translate(0, -centerY + centerY * interpolatedTime, 0);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

}
