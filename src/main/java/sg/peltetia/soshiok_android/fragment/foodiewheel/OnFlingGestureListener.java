/*
 * Records where a touch goes down and, when it lifts, calls one of four abstract handlers chosen
 * by the longer axis of movement and its sign, only if that movement exceeds 30 pixels.
 */
package sg.peltetia.soshiok_android.fragment.foodiewheel;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * Turns a swipe on a view into one of four directions, by the longer of its two movements.
 */
public abstract class OnFlingGestureListener implements OnTouchListener {

	private static final float MIN_DISTANCE = 30;
	private float downX, downY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// Returning true on the down event is what lets this listener receive the later up
			// event.
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			// Ties go to the horizontal axis. For example, dx = -50 and dy = 20 calls
			// onRightToLeft, while dx = 10 and dy = 25 calls no handler.
			if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > MIN_DISTANCE) {
				if (dx < 0)
					onRightToLeft(event);
				else
					onLeftToRight(event);
			} else if (Math.abs(dy) > MIN_DISTANCE) {
				if (dy < 0)
					onBottomToTop(event);
				else
					onTopToBottom(event);
			}
			return true;
		}
		return false;
	}

	public abstract void onRightToLeft(MotionEvent event);

	public abstract void onLeftToRight(MotionEvent event);

	public abstract void onBottomToTop(MotionEvent event);

	public abstract void onTopToBottom(MotionEvent event);
}
