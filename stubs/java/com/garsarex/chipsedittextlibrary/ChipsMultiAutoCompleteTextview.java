/*
 * Stand-in for the chips edit-text library's ChipsMultiAutoCompleteTextview
 * (com.garsarex.chipsedittextlibrary), which no registry serves. Addresses are separated by commas;
 * every address already ended by a comma is drawn as a chip (a rounded label). The text itself
 * stays "a@b.c, d@e.f, ", so getText() gives the addresses.
 */
package com.garsarex.chipsedittextlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class ChipsMultiAutoCompleteTextview extends MultiAutoCompleteTextView {

	private static final int CHIP_COLOR = 0xFFD6E4F0;
	private static final int CHIP_TEXT_COLOR = 0xFF222222;

	public ChipsMultiAutoCompleteTextview(Context context) {
		super(context);
		init();
	}

	public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setTokenizer(new CommaTokenizer());
		setThreshold(1);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setChips(s);
			}
		});
	}

	/** Marks each comma-ended address as a chip; the address still being typed stays plain text. */
	private void setChips(Editable text) {
		for (ChipSpan old : text.getSpans(0, text.length(), ChipSpan.class)) {
			text.removeSpan(old);
		}
		int start = 0;
		int comma;
		while ((comma = indexOf(text, ',', start)) >= 0) {
			int from = start;
			while (from < comma && Character.isWhitespace(text.charAt(from))) {
				from++;
			}
			int to = comma;
			while (to > from && Character.isWhitespace(text.charAt(to - 1))) {
				to--;
			}
			if (to > from) {
				text.setSpan(new ChipSpan(getResources().getDisplayMetrics().density), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			start = comma + 1;
		}
	}

	private static int indexOf(CharSequence s, char c, int from) {
		for (int i = from; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	/** Draws its text on a rounded background in place of the plain text. */
	static class ChipSpan extends ReplacementSpan {

		private final float padding;
		private final float radius;

		ChipSpan(float density) {
			padding = 6 * density;
			radius = 10 * density;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (fm != null) {
				paint.getFontMetricsInt(fm);
			}
			return Math.round(paint.measureText(text, start, end) + 2 * padding);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			int color = paint.getColor();
			float width = paint.measureText(text, start, end) + 2 * padding;
			paint.setColor(CHIP_COLOR);
			canvas.drawRoundRect(new RectF(x, top + 1, x + width, bottom - 1), radius, radius, paint);
			paint.setColor(CHIP_TEXT_COLOR);
			canvas.drawText(text, start, end, x + padding, y, paint);
			paint.setColor(color);
		}
	}
}
