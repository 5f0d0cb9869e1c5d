/*
 * Robolectric tests of the critics' side of the reviews section. They cover the Reviewers tab
 * inside the reviews home, the separate reviewer list screen reached from the action bar's
 * navigation list, and a critic's reviews surviving a rotation. Each test starts from the reviews
 * home with its first ten reviews loaded. It drives the screens through AppRobot and ReviewScreens
 * and compares the rows against the back-end's fixture data. navigationList finds the action bar's
 * spinner by walking the window's view tree.
 */
package sg.peltetia.soshiok_android.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sg.peltetia.soshiok_android.AppRobot.tap;
import static sg.peltetia.soshiok_android.review.ReviewScreens.awaitRows;
import static sg.peltetia.soshiok_android.review.ReviewScreens.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.review.ReviewDetailFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewListArticlesFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewerListDetailFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewerListFragment;
import sg.peltetia.soshiok_android.widget.NavListAdapter;

/** The critics: their list and each one's reviews. */
@RunWith(RobolectricTestRunner.class)
public class ReviewersTest {
	private ContentActivity activity;
	private ReviewListArticlesFragment home;

	/**
	 * Waits for the ten newest reviews before every test, so taps in the tests don't race the
	 * first load.
	 */
	@Before
	public void openReviews() {
		activity = AppRobot.launch();
		home = ReviewScreens.openReviews(activity);
		awaitRows(home, R.id.listReviewsArticle, 10);
	}

	@Test
	public void reviewersTabListsTheCriticsByPublisherAndATapShowsTheirReviews() {
		tap(home, R.id.btnReviewers);
		// Six critic rows, section headers excluded; while they show, the reviews layout is
		// hidden.
		ListView critics = awaitRows(home, R.id.lvReviewers, 6);
		assertEquals(View.GONE, home.getView().findViewById(R.id.layout_review).getVisibility());
		assertEquals(Arrays.asList("Jonathan Ng", "Sarah Lim", "Daniel Koh", "Priya Nair", "Melissa Tan", "Rahim Osman"),
				rows(critics));
		// The first adapter position after the list's own header views is a publisher section
		// header, whose title view holds the publisher name.
		View header = critics.getAdapter().getView(critics.getHeaderViewsCount(), null, critics);
		assertEquals("Hawker Herald", ((TextView) header.findViewById(R.id.title)).getText().toString());

		// Picking a critic switches back to the reviews list, filtered to that critic's three
		// reviews, with the Reviewers tab still selected.
		ReviewScreens.tapRow(critics, "Priya Nair");
		ListView l = awaitRows(home, R.id.listReviewsArticle, 3);
		assertEquals(View.VISIBLE, home.getView().findViewById(R.id.layout_review).getVisibility());
		assertTrue(home.getView().findViewById(R.id.btnReviewers).isSelected());
		assertEquals(Arrays.asList("The prata test", "Laksa you eat with a spoon", "Kueh like grandma made"), rows(l));

		ReviewScreens.tapRow(l, "The prata test");
		// The detail screen's name line comes from the review's critic.
		assertEquals("By Priya Nair", AppRobot.text(AppRobot.shown(activity, ReviewDetailFragment.class), R.id.tvName));
	}

	@Test
	public void reviewerListScreenOpensACriticsReviews() {
		// the action bar's navigation list: its entry 1 ("Reviewers") opens the critics' own screen
		Spinner nav = navigationList(activity.getWindow().getDecorView());
		// The selected view shows the section title even though the selected position is View All
		// (2), as checked below.
		assertEquals("Reviews", ((TextView) nav.getSelectedView().findViewById(R.id.title)).getText().toString());
		SpinnerAdapter entries = nav.getAdapter();
		assertEquals(Arrays.asList("Most Commented", "Reviewers", "View All"),
				Arrays.asList(entries.getItem(0), entries.getItem(1), entries.getItem(2)));
		assertEquals("Reviewers", ((TextView) entries.getDropDownView(1, null, nav).findViewById(R.id.title)).getText().toString());
		// opening it selected View All, which left the reviews as they were
		assertEquals(2, nav.getSelectedItemPosition());
		List<String> newest = rows(AppRobot.list(home, R.id.listReviewsArticle));
		assertEquals(10, newest.size());
		assertEquals("Late-night claypot", newest.get(0));
		assertTrue(home.getView().findViewById(R.id.btnViewAll).isSelected());
		// Entry 1 replaces the home with ReviewerListFragment and puts the bar into standard
		// navigation, so the spinner is not used after this.
		nav.setSelection(1);
		AppRobot.idle();
		ReviewerListFragment list = AppRobot.shown(activity, ReviewerListFragment.class);
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());
		ListView critics = awaitRows(list, R.id.listReviewers, 6);

		ReviewScreens.tapRow(critics, "Daniel Koh");
		ReviewerListDetailFragment detail = AppRobot.shown(activity, ReviewerListDetailFragment.class);
		ListView l = awaitRows(detail, R.id.listReviewsArticle, 3);
		assertEquals(Arrays.asList("Pasta by the river", "A fish head for the table", "Eighteen hours of broth"), rows(l));

		ReviewScreens.tapRow(l, "Eighteen hours of broth");
		assertEquals("Eighteen hours of broth",
				AppRobot.text(AppRobot.shown(activity, ReviewDetailFragment.class), R.id.tvTitlePlace));
	}

	@Test
	public void turningTheDeviceKeepsACriticsReviewsAndBackShowsTheCritics() {
		// Same path as the test above, going straight to one critic's reviews.
		navigationList(activity.getWindow().getDecorView()).setSelection(1);
		AppRobot.idle();
		ListView critics = awaitRows(AppRobot.shown(activity, ReviewerListFragment.class), R.id.listReviewers, 6);
		ReviewScreens.tapRow(critics, "Daniel Koh");
		awaitRows(AppRobot.shown(activity, ReviewerListDetailFragment.class), R.id.listReviewsArticle, 3);
		// Later lookups go through the activity that turn returns, so fragments are found afresh
		// in the rebuilt screen.
		activity = AppRobot.turn(activity);

		ListView l = awaitRows(AppRobot.shown(activity, ReviewerListDetailFragment.class), R.id.listReviewsArticle, 3);
		assertEquals(Arrays.asList("Pasta by the river", "A fish head for the table", "Eighteen hours of broth"), rows(l));
		// Back from a critic's reviews must land on the critic list, not on the reviews home.
		activity.onBackPressed();
		AppRobot.idle();
		awaitRows(AppRobot.shown(activity, ReviewerListFragment.class), R.id.listReviewers, 6);
	}

	/**
	 * Depth-first search for the first Spinner whose adapter is a NavListAdapter, so other
	 * spinners in the window are passed over; returns null when none is found.
	 */
	private static Spinner navigationList(View view) {
		if (view instanceof Spinner && ((Spinner) view).getAdapter() instanceof NavListAdapter)
			return (Spinner) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Spinner found = navigationList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
