/*
 * Clips an ImageView's drawing to a circle. The circle's path is rebuilt whenever the view's size
 * changes, and onDraw applies it as a clip around the normal image drawing.
 */
package sg.peltetia.soshiok_android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cut to the largest circle that fits the view (avatars).
 */
public class CircleImage extends ImageView {
	private final Path clip = new Path();

	public CircleImage(Context context) {
		super(context);
	}

	public CircleImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clip.reset();
		// Example: a 200 by 100 view gets a circle centred at (100, 50) with radius 50, so the
		// circle touches the shorter sides.
		clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring the canvas keeps the circular clip from affecting anything drawn
		// after the image.
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
