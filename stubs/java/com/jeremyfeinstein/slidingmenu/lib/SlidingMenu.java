/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry serves.
 * A frame that takes the activity's window content as its "above" view and shows the menu behind it
 * (on the left, or on the right in RIGHT mode) by moving the content aside; in LEFT_RIGHT mode a
 * secondary menu on the right too. No animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the library, where the content follows the finger and then glides into place, this frame
 * moves the content in one jump. The touch methods only record the down point and judge the swipe
 * on ACTION_UP, and show() sets the translation at once, so every animate argument is ignored.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int SLIDING_WINDOW = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY = 2;

	private final FrameLayout behind;
	private final FrameLayout secondaryBehind;
	private final FrameLayout above;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private float fadeDegree;
	private int showing = SHOWING_CONTENT;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	private final int touchSlop;
	private final int marginWidth;
	private float downX;
	private float downY;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		secondaryBehind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(secondaryBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
		updateVisibility();
	}

	/**
	 * Puts the window's whole content (action bar included) above the menus and this view into the
	 * window in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, and the decor view's first child is always moved, as with the
		// library's SLIDING_WINDOW; the library's SLIDING_CONTENT would move only the content
		// below the action bar.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		if (content.getBackground() == null) {
			TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			content.setBackgroundResource(a.getResourceId(0, 0));
			a.recycle();
		}
		decor.removeView(content);
		above.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int res) {
		setMenu(LayoutInflater.from(getContext()).inflate(res, behind, false));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSecondaryMenu(int res) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(res, secondaryBehind, false));
	}

	public void setSecondaryMenu(View view) {
		secondaryBehind.removeAllViews();
		secondaryBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		this.mode = mode;
		((LayoutParams) behind.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		showContent();
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset((int) getContext().getResources().getDimension(resId));
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth((int) getContext().getResources().getDimension(resId));
	}

	public void setShadowDrawable(int resId) {
		setShadowDrawable(getContext().getResources().getDrawable(resId));
	}

	public void setShadowDrawable(Drawable d) {
		shadowDrawable = d;
		invalidate();
	}

	/** Kept only: menus open and close without sliding, so there is no fade to apply. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void showMenu(boolean animate) {
		show(SHOWING_MENU);
	}

	/** Opens the right menu in LEFT_RIGHT mode; in LEFT mode there is none, so nothing changes. */
	public void showSecondaryMenu(boolean animate) {
		if (mode == LEFT_RIGHT) {
			show(SHOWING_SECONDARY);
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		show(SHOWING_CONTENT);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public boolean isMenuShowing() {
		return showing != SHOWING_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return showing == SHOWING_SECONDARY;
	}

	private void show(int what) {
		if (what == showing) {
			return;
		}
		showing = what;
		updateVisibility();
		applyOffset();
		invalidate();
		if (what == SHOWING_CONTENT) {
			if (closeListener != null) {
				closeListener.onClose();
			}
		} else if (openListener != null) {
			openListener.onOpen();
		}
	}

	private void updateVisibility() {
		behind.setVisibility(showing == SHOWING_MENU ? VISIBLE : INVISIBLE);
		secondaryBehind.setVisibility(showing == SHOWING_SECONDARY ? VISIBLE : INVISIBLE);
	}

	private int openDistance() {
		return Math.max(0, getWidth() - behindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
		behind.getLayoutParams().width = menuWidth;
		secondaryBehind.getLayoutParams().width = menuWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyOffset();
	}

	private void applyOffset() {
		if (showing == SHOWING_MENU) {
			above.setTranslationX(mode == RIGHT ? -openDistance() : openDistance());
		} else if (showing == SHOWING_SECONDARY) {
			above.setTranslationX(-openDistance());
		} else {
			above.setTranslationX(0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadowDrawable != null && shadowWidth > 0 && showing != SHOWING_CONTENT) {
			int edge = (int) above.getTranslationX();
			if (edge > 0) {
				shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
			} else {
				shadowDrawable.setBounds(getWidth() + edge, 0, getWidth() + edge + shadowWidth, getHeight());
			}
			shadowDrawable.draw(canvas);
		}
	}

	private boolean onContentStrip(float x) {
		float contentLeft = above.getTranslationX();
		return x >= contentLeft && x < contentLeft + getWidth();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// While a menu is open, the strip of content left visible closes it when touched.
			return isMenuShowing() && onContentStrip(downX);
		case MotionEvent.ACTION_MOVE:
			if (!isMenuShowing() && canOpenBySwipe()) {
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					dragging = true;
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}

	private boolean canOpenBySwipe() {
		if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		if (touchModeAbove == TOUCHMODE_MARGIN) {
			// In margin mode, a swipe may start at either screen edge in every mode, while the
			// library allows it only on the side where a menu lies: left for LEFT, right for
			// RIGHT, both for LEFT_RIGHT.
			return downX < marginWidth || downX > getWidth() - marginWidth;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			return isMenuShowing() || canOpenBySwipe();
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (isMenuShowing()) {
				showContent();
			} else if (dragging || Math.abs(dx) > touchSlop) {
				if (dx > 0 && mode != RIGHT) {
					showMenu(true);
				} else if (dx < 0 && mode == RIGHT) {
					showMenu(true);
				} else if (dx < 0) {
					showSecondaryMenu(true);
				}
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
