/*
 * The list hands its size, drawing and touches to one IndexScroller, which exists only while fast
 * scroll is enabled and is null otherwise. The scroller copies the labels from an adapter that
 * implements SectionIndexer and draws them over the rows. A touch on the bar is intercepted and
 * turned into a section, whose first row the list then selects; other touches reach the list as
 * usual.
 */
package sg.peltetia.soshiok_android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with an index bar down its right edge once setFastScrollEnabled(true) is called: the
 * bar lists the sections of the adapter (a SectionIndexer), and touching or dragging along it
 * jumps the list to the touched section, showing its letter large in the middle meanwhile.
 */
public class IndexableListView extends ListView {
	private IndexScroller mScroller;

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IndexScroller getmScroller() {
		return mScroller;
	}

	/**
	 * The platform fast scroller is never turned on, since super is not called. A new scroller is
	 * sized at once because onSizeChanged only reports later changes; before the first layout the
	 * size is 0 and the bar stays hidden.
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		if (enabled) {
			if (mScroller == null) {
				mScroller = new IndexScroller(getContext(), this);
				mScroller.setAdapter(getOriginalAdapter());
				mScroller.onSizeChanged(getWidth(), getHeight());
			}
		} else {
			mScroller = null;
		}
		invalidate();
	}

	@Override
	public boolean isFastScrollEnabled() {
		return mScroller != null;
	}

	/** Reads the sections again from adapter, e.g. after its items changed. */
	public void notifyIndexScroller(ListAdapter adapter) {
		if (mScroller != null) {
			mScroller.setAdapter(adapter);
			invalidate();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The scroller gets the adapter as given, not the wrapper ListView may build for header or
		// footer views, since only the given one can be a SectionIndexer.
		super.setAdapter(adapter);
		if (mScroller != null) {
			mScroller.setAdapter(adapter);
		}
	}

	private ListAdapter getOriginalAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof android.widget.WrapperListAdapter) {
			adapter = ((android.widget.WrapperListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mScroller != null) {
			mScroller.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming a touch on the bar keeps it from the rows and sends the gesture, starting with
		// ACTION_DOWN, to onTouchEvent below.
		if (mScroller != null && mScroller.contains(ev.getX(), ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mScroller != null && mScroller.onTouchEvent(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mScroller != null) {
			mScroller.onSizeChanged(w, h);
		}
	}

	/**
	 * The index bar. setHasValue(false) hides it while the list has nothing to index;
	 * setRealSectiinHasValue(letter) names the last section that has items, and the letters after
	 * it are drawn dimmed.
	 */
	public static class IndexScroller {
		private final IndexableListView listView;
		private final float density;
		private final float scaledDensity;
		private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint previewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF barRect = new RectF();
		private SectionIndexer indexer;
		private String[] sections;
		private boolean hasValue = true;
		private String realSectionHasValue;
		/**
		 * -1 while no section is picked; draw shows the preview only for 0 or more.
		 */
		private int currentSection = -1;
		private boolean indexing = false;
		private int listWidth;
		private int listHeight;

		IndexScroller(Context context, IndexableListView listView) {
			this.listView = listView;
			density = context.getResources().getDisplayMetrics().density;
			scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
			barPaint.setColor(Color.argb(64, 0, 0, 0));
			letterPaint.setTextSize(11 * scaledDensity);
			letterPaint.setTextAlign(Paint.Align.CENTER);
			previewPaint.setColor(Color.argb(160, 0, 0, 0));
			previewTextPaint.setColor(Color.WHITE);
			previewTextPaint.setTextSize(48 * scaledDensity);
			previewTextPaint.setTextAlign(Paint.Align.CENTER);
		}

		public void setHasValue(boolean hasValue) {
			this.hasValue = hasValue;
			listView.invalidate();
		}

		public void setRealSectiinHasValue(String section) {
			this.realSectionHasValue = section;
			listView.invalidate();
		}

		void setAdapter(ListAdapter adapter) {
			if (adapter instanceof SectionIndexer) {
				indexer = (SectionIndexer) adapter;
				Object[] objects = indexer.getSections();
				// A null section array leaves an empty array, so isShown keeps the bar hidden.
				sections = new String[objects == null ? 0 : objects.length];
				for (int i = 0; i < sections.length; i++) {
					sections[i] = String.valueOf(objects[i]);
				}
			} else {
				indexer = null;
				sections = null;
			}
		}

		void onSizeChanged(int w, int h) {
			listWidth = w;
			listHeight = h;
			// With density 2 and a 720×1000 list: margin 8 and width 40, so the bar spans x 672 to
			// 712 and y 8 to 992.
			float margin = 4 * density;
			float width = 20 * density;
			barRect.set(w - margin - width, margin, w - margin, h - margin);
		}

		private boolean isShown() {
			// jumpTo and draw divide by sections.length, and they run only when this holds.
			return hasValue && sections != null && sections.length > 0 && listHeight > 0;
		}

		boolean contains(float x, float y) {
			// There is no right-edge test, so the margin beside the bar also counts as the bar.
			return isShown() && x >= barRect.left && y >= barRect.top && y <= barRect.bottom;
		}

		/** Sections after the last one that has items, per setRealSectiinHasValue. */
		private int lastSectionWithValue() {
			// With no name given, every letter is bright. Otherwise the last label equal to the
			// name's first character, ignoring case, is found: for labels A to Z and "cake", 2.
			if (realSectionHasValue == null || realSectionHasValue.length() == 0) {
				return sections.length - 1;
			}
			String wanted = realSectionHasValue.substring(0, 1);
			for (int i = sections.length - 1; i >= 0; i--) {
				if (sections[i].equalsIgnoreCase(wanted)) {
					return i;
				}
			}
			// A name starting with a digit or sign is listed under the first section ("#").
			return Character.isLetter(wanted.charAt(0)) ? sections.length - 1 : 0;
		}

		void draw(Canvas canvas) {
			if (!isShown()) {
				return;
			}
			canvas.drawRoundRect(barRect, 6 * density, 6 * density, barPaint);
			// Each label gets an equal slice of the bar: 26 labels on a 984-pixel bar get about
			// 37.8 pixels each.
			float step = barRect.height() / sections.length;
			int last = lastSectionWithValue();
			// ascent is negative, so this average is negative, and subtracting it moves the
			// baseline down until the glyphs center on each slice's middle.
			float textOffset = (letterPaint.descent() + letterPaint.ascent()) / 2;
			for (int i = 0; i < sections.length; i++) {
				letterPaint.setColor(i <= last ? Color.WHITE : Color.argb(110, 255, 255, 255));
				float y = barRect.top + step * i + step / 2 - textOffset;
				canvas.drawText(sections[i], barRect.centerX(), y, letterPaint);
			}
			if (indexing && currentSection >= 0) {
				float size = 80 * density;
				float left = (listWidth - size) / 2;
				float top = (listHeight - size) / 2;
				RectF box = new RectF(left, top, left + size, top + size);
				canvas.drawRoundRect(box, 8 * density, 8 * density, previewPaint);
				float y = box.centerY() - (previewTextPaint.descent() + previewTextPaint.ascent()) / 2;
				canvas.drawText(sections[currentSection], box.centerX(), y, previewTextPaint);
			}
		}

		boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getActionMasked()) {
			// Only a press on the bar starts indexing. MOVE is then followed even outside the bar,
			// and jumpTo clamps it to the first or last section.
			case MotionEvent.ACTION_DOWN:
				if (contains(ev.getX(), ev.getY())) {
					indexing = true;
					jumpTo(ev.getY());
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (indexing) {
					jumpTo(ev.getY());
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (indexing) {
					indexing = false;
					currentSection = -1;
					listView.invalidate();
					return true;
				}
				return false;
			default:
				return indexing;
			}
		}

		private void jumpTo(float y) {
			// The cast truncates toward zero: with 37.8-pixel slices, y = barRect.top + 100 gives
			// 2.6, so section 2. Small negatives also give 0 before the clamp.
			int section = (int) ((y - barRect.top) / (barRect.height() / sections.length));
			section = Math.max(0, Math.min(sections.length - 1, section));
			// The selection changes only when the section does. getPositionForSection counts
			// adapter rows, so the list's header views are added to reach the same row.
			if (section != currentSection) {
				currentSection = section;
				int position = indexer.getPositionForSection(section);
				listView.setSelection(position + listView.getHeaderViewsCount());
			}
			listView.invalidate();
		}
	}
}
