package sg.peltetia.soshiok_android.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Card flip between the children of a ViewAnimator: the shown child turns away around the
 * vertical axis, the next one turns in.
 */
public class AnimationFactory {
	private static final long FLIP_DURATION = 500;

	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT;

		/** Degrees the outgoing view turns to; the incoming one starts from the opposite side. */
		float endDegrees() {
			return this == LEFT_RIGHT ? 90f : -90f;
		}
	}

	/**
	 * Shows the animator's next child (the first after the last) with a flip. A single-child
	 * animator stays as it is.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		if (viewAnimator.getChildCount() < 2) {
			return;
		}
		long half = FLIP_DURATION / 2;
		Animation out = new FlipAnimation(0f, dir.endDegrees());
		out.setDuration(half);
		out.setInterpolator(new AccelerateInterpolator());
		Animation in = new FlipAnimation(-dir.endDegrees(), 0f);
		in.setDuration(half);
		in.setStartOffset(half);
		in.setInterpolator(new DecelerateInterpolator());

		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		viewAnimator.showNext();
	}

	/** Turns a view around its vertical centre line from one angle to another. */
	static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private final Camera camera = new Camera();
		private float centerX;
		private float centerY;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			setFillAfter(false);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			centerX = width / 2f;
			centerY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
