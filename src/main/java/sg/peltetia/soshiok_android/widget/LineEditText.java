package sg.peltetia.soshiok_android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText drawn like a sheet of ruled paper: a line under every text line, also below the text
 * down to the bottom of the field (notes, tweet and post texts).
 */
public class LineEditText extends EditText {
	private final Paint linePaint = new Paint();

	public LineEditText(Context context) {
		super(context);
		init();
	}

	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LineEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(1f);
		linePaint.setColor(Color.rgb(0xC8, 0xC8, 0xC8));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineHeight = getLineHeight();
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int scrolledBottom = getHeight() + getScrollY();
		int lines = Math.max(getLineCount(), (scrolledBottom - getPaddingTop()) / Math.max(1, lineHeight));
		int baseline = getLineCount() > 0 ? getLineBounds(0, null) : getPaddingTop() + lineHeight;
		for (int i = 0; i < lines; i++) {
			float y = baseline + i * lineHeight + 2;
			canvas.drawLine(left, y, right, y, linePaint);
		}
		super.onDraw(canvas);
	}
}
