/*
 * Checks the Bookmarks screen against the back-end replacement. Each test makes a fresh user
 * through AccountRobot, bookmarks items on the back-end and logs in, then opens the Bookmarks menu
 * entry. Rows are then read and tapped through the inner ListView of the pull-to-refresh wrapper.
 * One test opens a bookmarked news article; the other removes a bookmark in edit mode, then loads
 * the next page.
 */
package sg.peltetia.soshiok_android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.BookmarkFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsDetailFragment;
import sg.peltetia.soshiok_android.model.MNews;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	private static ContentActivity open(String... items) throws Exception {
		ContentActivity activity = AccountRobot.userWithBookmarks(items);
		AppRobot.openMenu(activity, "Bookmarks");
		return activity;
	}

	@Test
	public void listAndOpenABookmark() throws Exception {
		// Items are type, id pairs. A reservation and a news item give two rows of different
		// kinds.
		ContentActivity activity = open("reservation", "701", "news", "401");
		PullToRefreshListView list = (PullToRefreshListView) AppRobot.shown(activity, BookmarkFragment.class)
				.getView().findViewById(R.id.listBookmarks);
		AccountRobot.awaitRow(list, "Hawker centres to get a facelift");
		assertTrue(AccountRobot.listText(list).contains("Alba Trattoria"));
		ListView rows = list.getRefreshableView();
		// Position 0 is the list's header view, so the two bookmarks sit at 1 and 2. Their order
		// is not relied on: whichever row holds the MNews is the one tapped.
		int news = rows.getAdapter().getItem(1) instanceof MNews ? 1 : 2;
		assertTrue(rows.getAdapter().getItem(news) instanceof MNews);
		rows.performItemClick(null, news, 0);
		AppRobot.shown(activity, NewsDetailFragment.class);
	}

	@Test
	public void removeABookmarkInEditModeThenLoadTheNextPage() throws Exception {
		String[] items = new String[24];
		for (int i = 0; i < 12; i++) {
			items[2 * i] = "news";
			items[2 * i + 1] = String.valueOf(401 + i);
		}
		ContentActivity activity = open(items);
		BookmarkFragment fragment = AppRobot.shown(activity, BookmarkFragment.class);
		PullToRefreshListView list = (PullToRefreshListView) fragment.getView().findViewById(R.id.listBookmarks);
		ListView rows = list.getRefreshableView();
		AccountRobot.awaitRow(list, "Young hawkers learn from the masters");
		// Twelve bookmarks are made, but the first page shows ten rows.
		assertEquals(10 + 2, rows.getAdapter().getCount()); // with the list's header and footer
		String first = ((MNews) rows.getAdapter().getItem(1)).getTitle();

		// On this screen the action bar's search icon puts the list into edit mode, as the toast
		// says. A row tap then asks for a confirmation instead of opening the article.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.ibIconSearch).performClick();
		assertEquals("Choose article to unbookmark", AccountRobot.toast());
		rows.performItemClick(null, 1, 0);
		AppRobot.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRobot.idle();
		assertEquals(9 + 2, rows.getAdapter().getCount());
		assertFalse(AccountRobot.listText(list).contains(first));
		AppRobot.shown(activity, BookmarkFragment.class);

		AppRobot.scrollToEnd(list);
		// After the next page loads the count is 12 again, ten rows plus header and footer, and
		// the removed article is still not among them.
		AppRobot.await(() -> rows.getAdapter().getCount() == 12);
		assertFalse(AccountRobot.listText(list).contains(first));
	}
}
