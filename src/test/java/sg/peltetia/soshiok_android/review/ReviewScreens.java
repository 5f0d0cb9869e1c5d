package sg.peltetia.soshiok_android.review;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.review.ReviewListArticlesFragment;
import sg.peltetia.soshiok_android.model.MComment;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewer;

/** What the review tests do on the app's screens. */
final class ReviewScreens {
	private static int users;

	private ReviewScreens() {
	}

	static ReviewListArticlesFragment openReviews(ContentActivity activity) {
		AppRobot.openMenu(activity, "Reviews");
		return AppRobot.shown(activity, ReviewListArticlesFragment.class);
	}

	/** The review titles or reviewer names of the list's rows (not its section headers), in order. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().isEnabled(i) ? list.getAdapter().getItem(i) : null;
			if (o instanceof MReview)
				out.add(((MReview) o).getTitle());
			else if (o instanceof MReviewer)
				out.add(((MReviewer) o).getCriticName());
		}
		return out;
	}

	static List<String> comments(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof MComment)
				out.add(((MComment) list.getAdapter().getItem(i)).getContent());
		return out;
	}

	static List<MReview> reviews(ListView list) {
		List<MReview> out = new ArrayList<MReview>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof MReview)
				out.add((MReview) list.getAdapter().getItem(i));
		return out;
	}

	static ListView awaitRows(Fragment f, int id, int count) {
		ListView l = AppRobot.list(f, id);
		AppRobot.await(() -> rows(l).size() == count);
		return l;
	}

	static void tapRow(ListView list, String title) {
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
			Object o = list.getAdapter().isEnabled(pos) ? list.getAdapter().getItem(pos) : null;
			if (o instanceof MReview && title.equals(((MReview) o).getTitle())
					|| o instanceof MReviewer && title.equals(((MReviewer) o).getCriticName())) {
				list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
				AppRobot.idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Drags the list back to its top, then down past the refresh header, and lets go. */
	static void pullToRefresh(Fragment f, int id) {
		PullToRefreshListView ptr = (PullToRefreshListView) f.getView().findViewById(id);
		ListView list = ptr.getRefreshableView();
		for (int n = 0; n < 20 && list.getFirstVisiblePosition() > 0; n++)
			drag(list, 5, list.getHeight() - 5);
		drag(ptr, 10, 1000);
	}

	/** Drags the list up, slowly, until its last row shows: that asks for the next page. */
	static void scrollToEnd(ListView list) {
		for (int n = 0; n < 20 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; n++)
			drag(list, list.getHeight() - 5, 5);
	}

	private static void drag(View v, int from, int to) {
		float x = v.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		int step = from < to ? 5 : -5;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int y = from + step; from < to ? y <= to : y >= to; y += step)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, to, 0));
		AppRobot.idle();
	}

	static View popup() {
		AppRobot.idle();
		return AppRobot.popup();
	}

	/** A new account on the back-end, so likes and bookmarks of other tests don't count. */
	static String newUser() throws Exception {
		String email = "critic" + (++users) + "." + System.nanoTime() + "@mail.example";
		String body = "user[email]=" + email + "&user[password]=secret1&user[password_confirmation]=secret1"
				+ "&user[first_name]=Rev&user[last_name]=Reader";
		HttpURLConnection c = (HttpURLConnection) new URL("http://backend-app.example/api/users/register").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		assertTrue(c.getResponseCode() == 200);
		return email;
	}

	/** Answers the login popup that an action opens. */
	static void logInThroughPopup(String email) {
		AppRobot.idle();
		AppRobot.logInThroughPopup(email, "secret1");
	}
}
