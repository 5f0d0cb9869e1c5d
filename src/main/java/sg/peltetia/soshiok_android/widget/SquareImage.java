/*
 * Measurement forces the height to the measured width. While the press tint is on, a color filter
 * on the drawable follows the pressed state.
 */
package sg.peltetia.soshiok_android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView as tall as it is wide (the home screen tiles). With setMyAnimal(true) the tile darkens
 * while it is pressed.
 */
public class SquareImage extends ImageView {
	private static final int PRESSED_TINT = Color.argb(90, 0, 0, 0);
	private boolean pressAnimation = false;

	public SquareImage(Context context) {
		super(context);
	}

	public SquareImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMyAnimal(boolean pressAnimation) {
		this.pressAnimation = pressAnimation;
		// Clearing at once keeps a tile that is turned off while pressed from staying dark.
		if (!pressAnimation) {
			clearColorFilter();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is ignored: the measured width decides both sides.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (pressAnimation) {
			if (isPressed()) {
				// SRC_ATOP lays the tint only over the drawable's opaque pixels.
				setColorFilter(PRESSED_TINT, PorterDuff.Mode.SRC_ATOP);
			} else {
				clearColorFilter();
			}
		}
	}
}
