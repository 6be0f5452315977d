/*
 * Works frame by frame. Each frame builds a Camera transform for the current angle and depth, then
 * shifts the matrix so the turn happens about the given centre rather than the view's top-left
 * corner.
 */
package com.admixer;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about the vertical axis through (centerX, centerY), from fromDegrees to
 * toDegrees, moving it depthZ away from the viewer on the way out (reverse) or back on the way in.
 */
class Rotate3dAnimation extends Animation {
	final float fromDegrees;
	final float toDegrees;
	final float centerX;
	final float centerY;
	final float depthZ;
	final boolean reverse;
	Camera camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera is created here rather than in the constructor, so applyTransformation
		// depends on initialize having run first, which the animation framework does.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		camera.save();
		// With depthZ 300, reverse moves the depth from 0 to 300 as time runs from 0 to 1.
		// Otherwise the depth moves from 300 back to 0.
		camera.translate(0.0f, 0.0f, depthZ * (reverse ? interpolatedTime : 1.0f - interpolatedTime));
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// preTranslate moves the centre to the origin before the rotation, and postTranslate moves
		// it back afterwards.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
