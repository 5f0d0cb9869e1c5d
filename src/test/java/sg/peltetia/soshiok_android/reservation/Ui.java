package sg.peltetia.soshiok_android.reservation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.base.CommentFragment;

/** What a user does on the list and detail screens of this area, and what the back-end holds. */
public final class Ui {

	private Ui() {
	}

	/** The list inside a pull-to-refresh view of the screen. */
	public static ListView list(View screen, int id) {
		return (ListView) ((PullToRefreshAdapterViewBase<?>) screen.findViewById(id)).getRefreshableView();
	}

	/** Number of data rows (without the pull-to-refresh header). */
	public static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row's view (laid out by the list's adapter) at data index i. */
	public static View row(ListView list, int i) {
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** Taps the first row and goes Back before the looper runs, then waits for the detail's late answer. */
	public static void openFirstAndBackAtOnce(ContentActivity activity, ListView list) {
		int row = list.getHeaderViewsCount();
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.onBackPressed();
		AppRobot.runFor(1500);
	}

	/** Opens the detail's comments and goes back once they are in: the comment screen takes no answer after it is gone. */
	public static void openCommentsAndBack(ContentActivity activity, View detail) {
		detail.findViewById(R.id.ibComment).performClick();
		CommentFragment comments = AppRobot.shown(activity, CommentFragment.class);
		AppRobot.await(() -> rows(AppRobot.list(comments, R.id.listComment)) > 0);
		activity.onBackPressed();
	}

	/**
	 * On a detail screen (type, id on the back-end): like through the login popup, once only; bookmark
	 * and unbookmark; share; rate, after which the answer's count of ratings is shown.
	 */
	public static void likeBookmarkShareAndRate(ContentActivity activity, View e, String type, String id) throws Exception {
		int likes = counters(type, id).getJSONObject(0).getInt("likes_count");
		e.findViewById(R.id.ibLike).performClick();
		AppRobot.logInThroughPopup("demo@food-portal.example", "makan123");
		AppRobot.await(() -> AppRobot.text(e, R.id.tvCountLike).equals(String.valueOf(likes + 1)));
		assertEquals(likes + 1, counters(type, id).getJSONObject(0).getInt("likes_count"));
		e.findViewById(R.id.ibLike).performClick();
		assertEquals("Previously Liked!", toast());

		e.findViewById(R.id.ibBookmark).performClick();
		AppRobot.await(() -> "Bookmarked".equals(toast()));
		assertEquals(View.VISIBLE, e.findViewById(R.id.imgBookmarked).getVisibility());
		e.findViewById(R.id.ibBookmark).performClick();
		AppRobot.await(() -> e.findViewById(R.id.imgBookmarked).getVisibility() == View.GONE);

		e.findViewById(R.id.ibShare).performClick();
		assertEquals(activity.getString(R.string.shared_not_support), toast());

		rate(e, 4);
		assertEquals(activity.getString(R.string.users_ratings) + " (" + counters(type, id).getJSONObject(0).getInt("rate_count") + ")",
				AppRobot.text(e, R.id.tvUserRating));
	}

	/** Taps the search button again, which closes the field. */
	public static void closeSearch(ContentActivity activity) {
		activity.getSupportActionBar().getCustomView().findViewById(R.id.ibIconSearch).performClick();
		AppRobot.idle();
	}

	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		if (t.getView() != null && t.getView().findViewById(R.id.tvMessage) != null) {
			return AppRobot.text(t.getView(), R.id.tvMessage);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Gives the stars in the rating popup that the detail's rate button opens. */
	public static void rate(View detail, float stars) {
		detail.findViewById(R.id.btnRating).performClick();
		View popup = AppRobot.popup();
		((android.widget.RatingBar) popup.findViewById(R.id.ratingBar)).setRating(stars);
		popup.findViewById(R.id.btnRating).performClick();
		AppRobot.await(() -> "Thanks for rating".equals(toast()));
	}

	public static String loadedUrl(View screen) {
		WebView w = AppRobot.find(screen, WebView.class);
		return w == null ? null : shadowOf(w).getLastLoadedUrl();
	}

	/** The back-end's answer to a GET (the JVM's proxy setting points it at the replacement). */
	public static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/** The counters the social back-end holds for the objects, in the order of ids. */
	public static JSONArray counters(String type, String ids) throws Exception {
		return new JSONArray(get("http://backend-app.example/api/presenter?type=" + type + "&object_ids=" + ids));
	}
}
