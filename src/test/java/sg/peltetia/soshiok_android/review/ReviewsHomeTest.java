/*
 * Robolectric tests of the reviews home list. They check the View All tab's newest-first loading,
 * paging and pull-to-refresh, the Most Read and Most Commented tabs' ordering, and the action bar
 * search with its cancel button. Each test opens the Reviews menu entry afresh. Rows are read
 * through ReviewScreens, which counts only review and critic rows, never headers.
 */
package sg.peltetia.soshiok_android.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sg.peltetia.soshiok_android.AppRobot.tap;
import static sg.peltetia.soshiok_android.review.ReviewScreens.awaitRows;
import static sg.peltetia.soshiok_android.review.ReviewScreens.reviews;
import static sg.peltetia.soshiok_android.review.ReviewScreens.rows;

import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.review.ReviewListArticlesFragment;
import sg.peltetia.soshiok_android.model.MReview;

/** The reviews home: its tabs, paging, refresh and search. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsHomeTest {
	private ContentActivity activity;
	private ReviewListArticlesFragment home;

	@Before
	public void openReviews() {
		activity = AppRobot.launch();
		home = ReviewScreens.openReviews(activity);
	}

	@Test
	public void viewAllShowsTheNewestReviewsPagesOnAndRefreshes() {
		ListView l = awaitRows(home, R.id.listReviewsArticle, 10);
		assertTrue(home.getView().findViewById(R.id.btnViewAll).isSelected());
		assertEquals("Late-night claypot", rows(l).get(0));
		assertEquals("Crab worth the mess", rows(l).get(1));

		AppRobot.scrollToEnd(home.getView().findViewById(R.id.listReviewsArticle));
		// Scrolling to the end appends the next page: 10 + 8 = 18 rows, all distinct, so the
		// second page was added rather than repeated.
		awaitRows(home, R.id.listReviewsArticle, 18);
		assertEquals(18, rows(l).stream().distinct().count());

		AppRobot.pullToRefresh(home.getView().findViewById(R.id.listReviewsArticle));
		// A refresh drops the later page and the list goes back to the first 10, newest first.
		awaitRows(home, R.id.listReviewsArticle, 10);
		assertEquals("Late-night claypot", rows(l).get(0));
	}

	@Test
	public void mostReadAndMostCommentedTabsRankTheReviews() {
		ListView l = awaitRows(home, R.id.listReviewsArticle, 10);
		List<String> newest = rows(l);
		tap(home, R.id.btnMostRead);
		// Waits for rows that differ from the newest ones, since the old rows keep the count above
		// zero until the new tab's data arrives.
		AppRobot.await(() -> rows(l).size() > 0 && !rows(l).equals(newest));
		assertTrue(home.getView().findViewById(R.id.btnMostRead).isSelected());
		List<MReview> read = reviews(l);
		// Views counts must not increase down the list; equal neighbours pass because of >=.
		for (int i = 1; i < read.size(); i++)
			assertTrue(read.get(i - 1).getViewsCount() >= read.get(i).getViewsCount());

		List<String> mostRead = rows(l);
		tap(home, R.id.btnMostComment);
		// Same wait as above, measured against the Most Read rows this time.
		AppRobot.await(() -> rows(l).size() > 0 && !rows(l).equals(mostRead));
		assertTrue(home.getView().findViewById(R.id.btnMostComment).isSelected());
		List<MReview> commented = reviews(l);
		for (int i = 1; i < commented.size(); i++)
			assertTrue(commented.get(i - 1).getCommentsCount() >= commented.get(i).getCommentsCount());
	}

	@Test
	public void searchShowsTheMatchingReviewsAndCancelBringsTheListBack() {
		ListView l = awaitRows(home, R.id.listReviewsArticle, 10);
		AppRobot.search(activity, "the old");
		AppRobot.await(() -> rows(l).size() == 2);
		// Both matches, in the order the list shows them.
		assertEquals(Arrays.asList("Breakfast of the old estate", "Nasi padang the old way"), rows(l));

		AppRobot.search(activity, "no such dish");
		// A search with no match shows a custom toast in its tvMessage view and leaves the list
		// empty.
		AppRobot.await(() -> ShadowToast.showedCustomToast("No result found", R.id.tvMessage));
		assertEquals(0, rows(l).size());

		// The search icon in the bar's custom view cancels the search; the rows are checked right
		// after the click with no wait, so the newest ten must be back at once.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.ibIconSearch).performClick();
		assertEquals(10, rows(l).size());
		assertEquals("Late-night claypot", rows(l).get(0));
	}
}
