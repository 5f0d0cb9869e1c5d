package sg.peltetia.soshiok_android.news;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.HomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeWelcomeFragment;
import sg.peltetia.soshiok_android.model.MComment;
import sg.peltetia.soshiok_android.model.MNews;

/** What the tests of this area do on the app's screens. */
final class Screens {

	private Screens() {
	}

	static HomeFragment enterHome(ContentActivity activity) {
		tap(AppRobot.shown(activity, HomeWelcomeFragment.class), R.id.ibEnter);
		return AppRobot.shown(activity, HomeFragment.class);
	}

	static void tap(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		AppRobot.idle();
	}

	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	static ListView list(Fragment f, int id) {
		return ((PullToRefreshListView) f.getView().findViewById(id)).getRefreshableView();
	}

	/** Titles of the news rows, or contents of the comment rows, in list order. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof MNews)
				out.add(((MNews) o).getTitle());
			else if (o instanceof MComment)
				out.add(((MComment) o).getContent());
		}
		return out;
	}

	static void tapRow(ListView list, String title) {
		int i = rows(list).indexOf(title);
		assertTrue("no row " + title, i >= 0);
		int pos = i + list.getHeaderViewsCount();
		list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
		AppRobot.idle();
	}

	/** Scrolls to the last row and lets the list come to rest there (as the list reports it). */
	static void scrollToEnd(PullToRefreshListView ptr) {
		ListView l = ptr.getRefreshableView();
		l.setSelection(l.getCount() - 1);
		ptr.onScroll(l, l.getCount() - 1, 1, l.getCount());
		ptr.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppRobot.idle();
	}

	/** Drags the list down from its top past the refresh header and lets go. */
	static void pullToRefresh(PullToRefreshListView ptr) {
		long t = SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 40; y <= 1000; y += 40)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1000, 0));
		AppRobot.idle();
	}

	/** Types text into the action bar's search field and submits it. */
	static void search(ContentActivity activity, String text) {
		View bar = activity.getSupportActionBar().getCustomView();
		EditText field = (EditText) bar.findViewById(R.id.etSearch);
		if (field.getVisibility() != View.VISIBLE)
			bar.findViewById(R.id.ibIconSearch).performClick();
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppRobot.idle();
	}

	/** Whether the app's own toast (ToastUtility) has shown the text. */
	static boolean toastShown(String text) {
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			View v = t.getView() == null ? null : t.getView().findViewById(R.id.tvMessage);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				return true;
		}
		return false;
	}

	static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p != null && p.isShowing());
		return p.getContentView();
	}

	/** Answers the login popup that an action opens. */
	static void logInThroughPopup(String email, String password) {
		View login = popup();
		((EditText) login.findViewById(R.id.etEmail)).setText(email);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.ibLogin).performClick();
		AppRobot.idle();
	}
}
