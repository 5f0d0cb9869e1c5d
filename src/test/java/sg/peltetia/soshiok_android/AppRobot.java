package sg.peltetia.soshiok_android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.android.volley.RequestQueue;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.activity.SplashScreenActivity;
import sg.peltetia.soshiok_android.fragment.login.LoginPageFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeWelcomeFragment;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;

/** Drives the app as a user does: from the launcher, through the left menu, waiting for the back-end. */
public final class AppRobot {

	/** Drives the lifecycle of the ContentActivity that launch returned, e.g. to turn the device. */
	public static ActivityController<ContentActivity> contentController;
	/** The request queue of the app that the previous test launched. */
	private static RequestQueue previousQueue;

	private AppRobot() {
	}

	/** Starts the launcher activity and returns the ContentActivity it hands on to. */
	public static ContentActivity launch() {
		// each test's application makes its own queue: the previous test's app and its requests go,
		// as a process does on a device, instead of still loading the back-end
		if (previousQueue != null && previousQueue != SoshiokVolley.getRequestQueue()) {
			previousQueue.cancelAll(request -> true);
			previousQueue.stop();
		}
		previousQueue = SoshiokVolley.getRequestQueue();
		Backend.start();
		host.Device.setUp();
		// NineOldAndroids keeps running animations in static lists: one a test left running would stop the next's
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
		contentController = Robolectric.buildActivity(ContentActivity.class, next[0]).setup();
		// the splash has finished itself: it goes once the content shows, as on a device
		splash.pause().stop().destroy();
		return contentController.get();
	}

	/** Turns the device: the content activity is made again from its saved state, as Android does. */
	public static ContentActivity turn(ContentActivity activity) {
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		ContentActivity again = contentController.configurationChange(turned).get();
		idle();
		return again;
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

	/** From the welcome screen, through the login page, to home. */
	public static void logIn(ContentActivity activity, String email, String password) {
		shown(activity, HomeWelcomeFragment.class).getView().findViewById(R.id.ibLoginLogout).performClick();
		View page = shown(activity, LoginPageFragment.class).getView();
		type(page, R.id.etEmail, email);
		type(page, R.id.etPassword, password);
		page.findViewById(R.id.ibLogin).performClick();
		shown(activity, HomeFragment.class);
	}

	public static void tap(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		idle();
	}

	public static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** All texts the view shows. */
	public static String viewText(View v) {
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), b);
		}
	}

	/** The list inside a plain, pull-to-refresh or indexed pull-to-refresh list view. */
	public static ListView list(Fragment f, int id) {
		View v = f.getView().findViewById(id);
		return v instanceof ListView ? (ListView) v : (ListView) ((PullToRefreshBase<?>) v).getRefreshableView();
	}

	/** Taps the row at data index i (after the list's header views). */
	public static void tapRow(ListView list, int i) {
		int pos = i + list.getHeaderViewsCount();
		list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
		idle();
	}

	/** The first view of the type in the tree under v, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Scrolls a pull-to-refresh list to its top, drags it down past the refresh header and lets go. */
	public static void pullToRefresh(View ptr) {
		View inner = ((PullToRefreshBase<?>) ptr).getRefreshableView();
		if (inner instanceof ListView) {
			((ListView) inner).setSelection(0);
			idle();
		}
		long t = SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 40; y <= 1000; y += 40)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1000, 0));
		idle();
	}

	/** Scrolls a pull-to-refresh list to its last row and lets it come to rest there: that asks for the next page. */
	public static void scrollToEnd(View ptr) {
		PullToRefreshAdapterViewBase<?> p = (PullToRefreshAdapterViewBase<?>) ptr;
		AbsListView list = (AbsListView) p.getRefreshableView();
		int n = list.getAdapter().getCount();
		list.setSelection(n - 1);
		idle();
		p.onScroll(list, n - 1, 1, n);
		p.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
	}

	/** Opens the action bar's search field if needed, types the text and submits it with the keyboard. */
	public static void search(ContentActivity activity, String text) {
		View bar = activity.getSupportActionBar().getCustomView();
		EditText field = (EditText) bar.findViewById(R.id.etSearch);
		if (field.getVisibility() != View.VISIBLE)
			bar.findViewById(R.id.ibIconSearch).performClick();
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	/** The content of the popup window shown last; fails unless it is showing. */
	public static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p == null || !p.isShowing())
			throw new AssertionError("no popup showing");
		return p.getContentView();
	}

	/** The popup window shown last (showing or not, or null), once the main looper has run. */
	public static PopupWindow popupWindow() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Answers the login popup that an action opens. */
	public static void logInThroughPopup(String email, String password) {
		View login = popup();
		type(login, R.id.etEmail, email);
		type(login, R.id.etPassword, password);
		login.findViewById(R.id.ibLogin).performClick();
		idle();
	}

	/** Texts of the app's toasts (ToastUtility's view) shown so far; null for a toast without that view. */
	public static List<String> toasts() {
		List<String> out = new ArrayList<String>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			TextView tv = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.tvMessage);
			out.add(tv != null ? tv.getText().toString() : null);
		}
		return out;
	}

	/** Waits until the app has shown a toast with this text. */
	public static void awaitToast(String text) {
		await(() -> toasts().contains(text));
	}

	public static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for this long, so that answers due in that time come in. */
	public static void runFor(long millis) {
		long until = System.currentTimeMillis() + millis;
		await(() -> System.currentTimeMillis() > until);
	}

	/** Runs the main looper until the condition holds (answers from the back-end arrive on other threads). */
	public static void await(BooleanSupplier condition) {
		Backend.await(condition);
	}
}
