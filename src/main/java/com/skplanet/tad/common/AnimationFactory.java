/*
 * Builds the entering and leaving animations for swapping banners. createInAnimation and
 * createOutAnimation pass the type and direction to create, then withListener gives every result
 * the same 500 ms duration (0 for NONE or null) and the caller's listener. Rotate3dAnimation
 * supplies the flip and 3D-rotate types, which the platform animations lack.
 */
package com.skplanet.tad.common;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.skplanet.tad.AdView;

/**
 * 배너 교체 애니메이션을 만든다. 뷰의 크기가 정해지기 전에 만들어지므로 모두 뷰 크기에 대한 상대값을 쓴다.
 * NONE은 길이 0의 애니메이션이어서 listener의 onAnimationEnd가 바로 불린다.
 */
public class AnimationFactory {

	private static final long DURATION = 500;

	/** Rotates the view around its centre on the Y (horizontal flip) or X axis, with a Camera. */
	private static class Rotate3dAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private final boolean vertical;
		private float centerX;
		private float centerY;
		private Camera camera;

		Rotate3dAnimation(float fromDegrees, float toDegrees, boolean vertical) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.vertical = vertical;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The centre comes from the view's own size, which is known only once the framework
			// calls initialize. applyTransformation also relies on initialize having created
			// camera.
			centerX = width / 2f;
			centerY = height / 2f;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			// save and restore keep the camera's rotation from accumulating across frames, so only
			// this frame's angle reaches the matrix.
			camera.save();
			if (vertical) {
				camera.rotateX(degrees);
			} else {
				camera.rotateY(degrees);
			}
			camera.getMatrix(matrix);
			camera.restore();
			// Moving the centre to the origin before the rotation and back after it makes the view
			// turn about its centre rather than its top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	private static Animation slide(float fromX, float toX, float fromY, float toY) {
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
	}

	private static Animation create(AdView.AnimationType type, boolean in) {
		// Entering runs from 0 to 1 and leaving from 1 to 0. FADE therefore goes from invisible to
		// opaque, and ZOOM from zero size to full, and back again.
		float from = in ? 0f : 1f;
		float to = in ? 1f : 0f;
		switch (type == null ? AdView.AnimationType.NONE : type) {
		case FADE:
			return new AlphaAnimation(from, to);
		case ZOOM:
			return new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		case ROTATE:
			// The incoming view turns from -180 to 0 degrees and the outgoing one from 0 to 180,
			// so both spin the same way by half a turn.
			return new RotateAnimation(in ? -180f : 0f, in ? 0f : 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		case SLIDE_FROM_RIGHT_TO_LEFT:
			// Offsets are fractions of the view's own width or height. Entering from 1 starts one
			// full width to the right; leaving to -1 ends one width to the left.
			return in ? slide(1f, 0f, 0f, 0f) : slide(0f, -1f, 0f, 0f);
		case SLIDE_FROM_LEFT_TO_RIGHT:
			return in ? slide(-1f, 0f, 0f, 0f) : slide(0f, 1f, 0f, 0f);
		case SLIDE_FROM_BOTTOM_TO_TOP:
			return in ? slide(0f, 0f, 1f, 0f) : slide(0f, 0f, 0f, -1f);
		case SLIDE_FROM_TOP_TO_BOTTOM:
			return in ? slide(0f, 0f, -1f, 0f) : slide(0f, 0f, 0f, 1f);
		case FLIP_HORIZONTAL:
			// Entering turns from -90 to 0 degrees and leaving from 0 to 90, so the two views swap
			// while edge-on.
			return new Rotate3dAnimation(in ? -90f : 0f, in ? 0f : 90f, false);
		case FLIP_VERTICAL:
			return new Rotate3dAnimation(in ? -90f : 0f, in ? 0f : 90f, true);
		case ROTATE3D_180_HORIZONTAL:
			return new Rotate3dAnimation(in ? -180f : 0f, in ? 0f : 180f, false);
		case ROTATE3D_180_VERTICAL:
			return new Rotate3dAnimation(in ? -180f : 0f, in ? 0f : 180f, true);
		default:
			// NONE, null and any unlisted type keep the view fully opaque, so the banner simply
			// appears.
			return new AlphaAnimation(1f, 1f);
		}
	}

	private static Animation withListener(AdView.AnimationType type, boolean in, Animation.AnimationListener listener) {
		Animation animation = create(type, in);
		// For example, FADE runs for 500 ms, while NONE and null get 0 ms, so their listener ends
		// at once.
		animation.setDuration(type == null || type == AdView.AnimationType.NONE ? 0 : DURATION);
		animation.setAnimationListener(listener);
		return animation;
	}

	public static Animation createInAnimation(AdView.AnimationType type, Animation.AnimationListener listener) {
		return withListener(type, true, listener);
	}

	public static Animation createOutAnimation(AdView.AnimationType type, Animation.AnimationListener listener) {
		return withListener(type, false, listener);
	}
}
