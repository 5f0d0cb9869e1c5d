/*
 * Helpers shared by the review tests to drive the reviews screens. They open the Reviews menu
 * entry and read list rows back as titles, critic names, comment texts or review models. They also
 * wait for a list to reach a row count, tap a row by its text, and register a fresh back-end
 * account over HTTP. Every row reader goes through the list's adapter rather than its child views,
 * so rows that are not laid out are read too. awaitRows builds on rows, and tapRow matches the
 * same enabled rows that rows reads, so any text rows returns is one tapRow can find.
 */
package sg.peltetia.soshiok_android.review;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;


import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.review.ReviewListArticlesFragment;
import sg.peltetia.soshiok_android.model.MComment;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewer;

/** What the review tests do on the app's screens. */
final class ReviewScreens {
	/**
	 * Number of accounts made so far in this run; together with the nanosecond clock it keeps each
	 * generated email distinct.
	 */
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
			// Disabled positions count as having no item, so a header row never yields a title
			// even if its item is a model.
			Object o = list.getAdapter().isEnabled(i) ? list.getAdapter().getItem(i) : null;
			if (o instanceof MReview)
				out.add(((MReview) o).getTitle());
			else if (o instanceof MReviewer)
				out.add(((MReviewer) o).getCriticName());
		}
		return out;
	}

	/**
	 * Unlike rows, this reads every position, enabled or not, and keeps only the comment items'
	 * contents, in list order.
	 */
	static List<String> comments(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof MComment)
				out.add(((MComment) list.getAdapter().getItem(i)).getContent());
		return out;
	}

	/**
	 * Also reads every position and keeps the review models themselves, so callers can compare
	 * fields such as views or comments counts.
	 */
	static List<MReview> reviews(ListView list) {
		List<MReview> out = new ArrayList<MReview>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof MReview)
				out.add((MReview) list.getAdapter().getItem(i));
		return out;
	}

	static ListView awaitRows(Fragment f, int id, int count) {
		ListView l = AppRobot.list(f, id);
		// Waits for exactly count titles or critic names, so one row too many keeps it waiting
		// just as one too few does.
		AppRobot.await(() -> rows(l).size() == count);
		return l;
	}

	static void tapRow(ListView list, String title) {
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
			Object o = list.getAdapter().isEnabled(pos) ? list.getAdapter().getItem(pos) : null;
			if (o instanceof MReview && title.equals(((MReview) o).getTitle())
					|| o instanceof MReviewer && title.equals(((MReviewer) o).getCriticName())) {
				// Only the first matching row is clicked; the idle call lets the screen it opens
				// settle before the caller looks for it.
				list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
				AppRobot.idle();
				return;
			}
		}
		// Reached when no enabled review or reviewer row carries exactly this text.
		throw new AssertionError("no row " + title);
	}

	static View popup() {
		AppRobot.idle();
		return AppRobot.popup();
	}

	/** A new account on the back-end, so likes and bookmarks of other tests don't count. */
	static String newUser() throws Exception {
		// For example, the third call in a run yields critic3.<nanoTime>@mail.example.
		String email = "critic" + (++users) + "." + System.nanoTime() + "@mail.example";
		// Form-encoded fields; the password is the same one logInThroughPopup types later.
		String body = "user[email]=" + email + "&user[password]=secret1&user[password_confirmation]=secret1"
				+ "&user[first_name]=Rev&user[last_name]=Reader";
		HttpURLConnection c = (HttpURLConnection) new URL("http://backend-app.example/api/users/register").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		// Only a 200 reply counts as registered; any other status fails the test before the email
		// is returned.
		assertTrue(c.getResponseCode() == 200);
		return email;
	}

	/** Answers the login popup that an action opens. */
	static void logInThroughPopup(String email) {
		AppRobot.idle();
		AppRobot.logInThroughPopup(email, "secret1");
	}
}
