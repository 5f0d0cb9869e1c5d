package sg.peltetia.soshiok_android.utility;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in the given typeface (e.g. one from FontUtility), keeping the style
 * (bold / italic) the rest of the text asks for.
 */
public class SoshiokTypeSpan extends MetricAffectingSpan {
	private final Typeface typeface;

	public SoshiokTypeSpan(Typeface typeface) {
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		Typeface old = paint.getTypeface();
		int oldStyle = old != null ? old.getStyle() : Typeface.NORMAL;
		// Bold or italic the new face lacks is faked on the paint.
		int missing = oldStyle & ~typeface.getStyle();
		if ((missing & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((missing & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(typeface);
	}
}
