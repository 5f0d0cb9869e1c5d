package sg.peltetia.soshiok_android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.activity.SplashScreenActivity;

/** Drives the app as a user does: from the launcher, through the left menu, waiting for the back-end. */
public final class AppRobot {

	private AppRobot() {
	}

	/** Starts the launcher activity and returns the ContentActivity it hands on to. */
	public static ContentActivity launch() {
		Backend.start();
		// NineOldAndroids keeps running animations in static lists: one a test left running would stop the next's
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(ContentActivity.class, next[0]).setup().get();
	}

	/** Taps the left-menu entry with the given text. */
	public static void openMenu(ContentActivity activity, String entry) {
		ListView menu = (ListView) activity.findViewById(R.id.lv_left_menu);
		ListAdapter adapter = menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (entry.equals(String.valueOf(adapter.getItem(i)))) {
				menu.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** The screen shown in the content frame, once it is of the given class. */
	public static <T extends Fragment> T shown(ContentActivity activity, Class<T> type) {
		await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
		T fragment = type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		assertNotNull(fragment);
		return fragment;
	}

	/** Drags a pull-to-refresh view down from its top past the refresh header and lets go. */
	public static void pullToRefresh(android.view.View ptr) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f;
		ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 40; y <= 1000; y += 40)
			ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
		ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, 1000, 0));
		idle();
	}

	/** Opens the action bar's search field if needed, types the text and submits it with the keyboard. */
	public static void search(ContentActivity activity, String text) {
		android.view.View bar = activity.getSupportActionBar().getCustomView();
		android.widget.EditText field = (android.widget.EditText) bar.findViewById(R.id.etSearch);
		if (field.getVisibility() != android.view.View.VISIBLE)
			bar.findViewById(R.id.ibIconSearch).performClick();
		field.setText(text);
		field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	/** The content of the popup window shown last; fails unless it is showing. */
	public static android.view.View popup() {
		android.widget.PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p == null || !p.isShowing())
			throw new AssertionError("no popup showing");
		return p.getContentView();
	}

	public static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (answers from the back-end arrive on other threads). */
	public static void await(BooleanSupplier condition) {
		Backend.await(condition);
	}
}
