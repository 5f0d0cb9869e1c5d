/*
 * Cuts long text to maxLines lines and ends the cut with an ellipsis, doing the work lazily at
 * draw time. Changes to maxLines, the typeface, the text or the size only mark the view stale, and
 * the next onDraw recomputes once through cutText. fullText holds the text as set from outside.
 * The cut text is set with programmaticChange raised, so onTextChanged does not mistake it for a
 * new full text.
 */
package sg.peltetia.soshiok_android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts text longer than its maxLines and ends the last shown line with an ellipsis.
 * The full text is kept, so a later width or maxLines change cuts it afresh.
 */
public class EllipsizingTextView extends TextView {
	private static final String ELLIPSIS = "\u2026";

	private CharSequence fullText;
	/**
	 * This field starts at 0, and cutText does nothing until setMaxLines gives it a positive
	 * value.
	 */
	private int maxLines;
	private boolean stale;
	/**
	 * This flag is only true for the duration of cutText's own setText call.
	 */
	private boolean programmaticChange;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		stale = true;
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		super.setTypeface(tf, style);
		stale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (!programmaticChange) {
			// Only text set from outside is stored as the full text, so a later recompute always
			// starts from the uncut version.
			fullText = getText();
			stale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		stale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (stale) {
			// stale is cleared before cutting. The setText inside cutText does not set it again,
			// because onTextChanged skips that call.
			stale = false;
			cutText();
		}
		super.onDraw(canvas);
	}

	private void cutText() {
		// The width available for text excludes the compound padding, which includes any compound
		// drawables.
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Before layout the width is 0 or less, so nothing is cut until the view has a real size.
		if (fullText == null || maxLines <= 0 || width <= 0) {
			return;
		}
		CharSequence shown = fullText;
		Layout layout = createLayout(shown, width);
		if (layout.getLineCount() > maxLines) {
			// getLineEnd of the last allowed line is the offset just past it. With maxLines 2, the
			// text is cut after the second line.
			int end = layout.getLineEnd(maxLines - 1);
			SpannableStringBuilder cut = new SpannableStringBuilder(fullText.subSequence(0, end));
			trimEnd(cut);
			cut.append(ELLIPSIS);
			// The ellipsis can push the last line over. Each pass deletes the character before the
			// ellipsis and trims spaces until the layout fits, and a length of 1 means only the
			// ellipsis is left.
			while (cut.length() > 1 && createLayout(cut, width).getLineCount() > maxLines) {
				cut.delete(cut.length() - 2, cut.length() - 1);
				trimEnd(cut);
			}
			shown = cut;
		}
		// Calling setText only when the text differs avoids a new layout and redraw on every draw.
		if (!shown.equals(getText())) {
			programmaticChange = true;
			try {
				// The finally block lowers the flag even if setText throws, so later outside text
				// changes are still recorded.
				setText(shown);
			} finally {
				programmaticChange = false;
			}
		}
	}

	/** Drops white space just before the ellipsis (or at the end when there is none yet). */
	private static void trimEnd(SpannableStringBuilder text) {
		int end = text.length();
		// Checks whether the last character is the ellipsis, in which case the trimming happens
		// just before it.
		boolean hasEllipsis = end > 0 && ELLIPSIS.equals(text.subSequence(end - 1, end).toString());
		int last = hasEllipsis ? end - 1 : end;
		int from = last;
		while (from > 0 && Character.isWhitespace(text.charAt(from - 1))) {
			from--;
		}
		if (from < last) {
			text.delete(from, last);
		}
	}

	private Layout createLayout(CharSequence text, int width) {
		// This builds the layout with the view's own paint and line spacing, so the line count
		// matches what the TextView would show.
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), false);
	}
}
