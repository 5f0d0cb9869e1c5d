package sg.peltetia.soshiok_android.fragment.foodiewheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

/**
 * Draws a wheel of equal filled pie slices whose colours cycle through colors.
 */
public class FoodieWheelView extends View {

	/** The Constant TAG. */
	private static final String TAG = "FoodieWheelView";

	/** The colors. */
	private int colors[] = { Color.parseColor(COLOR_DARK_GREEN),
			Color.parseColor(COLOR_RED), Color.parseColor(COLOR_DARK_ORANGE),
			Color.parseColor(COLOR_BRIGHT_ORANGE),
			Color.parseColor(COLOR_GREY), Color.parseColor(COLOR_BRIGHT_GREEN),

	};

	/** The start angle. */
	private float startAngle;

	/** The sweep inc. */
	private float SWEEP_INC = 0;

	/** The count arc. */
	private int countArc = 0;

	/** The oval. */
	private RectF oval;

	/** The left x cordinate. */
	private float LEFT_X_CORDINATE = 0;

	/** The top y cordinate. */
	private float TOP_Y_CORDINATE = 0;

	/** The right x cordinate. */
	private float RIGHT_X_CORDINATE = 650;

	/** The bottom y cordinate. */
	private float BOTTOM_Y_CORDINATE = 650;

	/** The size of the foodie wheel. */
	private int SIZE_OF_FOODIE_WHELL = 650;

	/** The Constant COLOR_DARK_GREEN. */
	private static final String COLOR_DARK_GREEN = "#648645";

	/** The Constant COLOR_RED. */
	private static final String COLOR_RED = "#c50000";

	/** The Constant COLOR_DARK_ORANGE. */
	private static final String COLOR_DARK_ORANGE = "#eb8d28";

	/** The Constant COLOR_BRIGHT_ORANGE. */
	private static final String COLOR_BRIGHT_ORANGE = "#f7c874";

	/** The Constant COLOR_GREY. */
	private static final String COLOR_GREY = "#766a61";

	/** The Constant COLOR_BRIGHT_GREEN. */
	private static final String COLOR_BRIGHT_GREEN = "#c0d9a4";

	/**
	 * Instantiates a new foodie wheel view.
	 * 
	 * @param ctx
	 *            the ctx
	 */
	public FoodieWheelView(Context ctx) {
		super(ctx);
		initialize();
	}

	/**
	 * Instantiates a new foodie wheel view.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param arcCount
	 *            the arc count
	 * @param wheelSize
	 *            the wheel size
	 */
	public FoodieWheelView(Context ctx, int arcCount, int wheelSize) {
		super(ctx);
		countArc = arcCount;
		// SWEEP_INC and the oval bounds belong to this wheel only.
		// Float division keeps the fraction: 7 arcs give about 51.43°
		// each. Zero arcs give Infinity.
		SWEEP_INC = (360 / (float) (countArc));
		SIZE_OF_FOODIE_WHELL = wheelSize;
		// The oval spans (0,0) to (size,size), matching the square set in onMeasure.
		RIGHT_X_CORDINATE = SIZE_OF_FOODIE_WHELL;
		BOTTOM_Y_CORDINATE = SIZE_OF_FOODIE_WHELL;
		initialize();
	}

	/**
	 * Initialize.
	 */
	private void initialize() {
		oval = new RectF(LEFT_X_CORDINATE, TOP_Y_CORDINATE, RIGHT_X_CORDINATE,
				BOTTOM_Y_CORDINATE);
		startAngle = 0;
		// A wheel built without an arc count gets a single slice.
		if (countArc == 0) {
			countArc = 1;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		for (int i = 0; i < countArc; i++) {
			// The -90 moves slice 0 from 3 o'clock to 12 o'clock, and the half-sweep offset
			// centres it there. With 4 arcs, slice 0 runs from -135 to -45. The start uses float
			// division, so with 7 arcs slice 1 starts 51.43° after slice 0.
			startAngle = ((i * 360f / countArc) - 90 - SWEEP_INC / 2);
			// With 6 colours, slice 6 reuses colors[0]. An empty array makes the modulo throw.
			drawArcs(canvas, oval, true, createPaint(i % colors.length));

		}

	}

	/**
	 * Draw arcs.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param oval
	 *            the oval
	 * @param useCenter
	 *            the use center
	 * @param paint
	 *            the paint
	 */
	private void drawArcs(Canvas canvas, RectF oval, boolean useCenter,
			Paint paint) {
		// useCenter true closes each arc to the centre as a wedge.
		canvas.drawArc(oval, startAngle, SWEEP_INC, useCenter, paint);
	}

	/**
	 * Creates the paint.
	 * 
	 * @param pos
	 *            the pos
	 * @return the paint
	 */
	private Paint createPaint(int pos) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		p.setColor(colors[pos]);
		return p;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d("onMeasure",
				widthMeasureSpec + "  " + heightMeasureSpec + "");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Overrides whatever super measured with a fixed square, whatever the specs.
		setMeasuredDimension(SIZE_OF_FOODIE_WHELL, SIZE_OF_FOODIE_WHELL);
	}

	/**
	 * Gets the colors.
	 * 
	 * @return the colors
	 */
	public int[] getColors() {
		return colors;
	}

	/**
	 * Sets the colors.
	 * 
	 * @param colors
	 *            the new colors
	 */
	public void setColors(int[] colors) {
		this.colors = colors;
	}

	/**
	 * Gets the count arc.
	 * 
	 * @return the count arc
	 */
	public int getCountArc() {
		return countArc;
	}

	/**
	 * Sets the count arc.
	 * 
	 * @param countArc
	 *            the new count arc
	 */
	public void setCountArc(int countArc) {
		this.countArc = countArc;
		// Nothing here triggers a redraw.
		SWEEP_INC = (360 / (float) (countArc));
		Log.d(TAG, "sweep angle : " + SWEEP_INC);
	}

}
