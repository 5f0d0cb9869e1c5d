package sg.peltetia.soshiok_android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.peltetia.soshiok_android.AppRobot.list;
import static sg.peltetia.soshiok_android.AppRobot.tap;
import static sg.peltetia.soshiok_android.AppRobot.text;
import static sg.peltetia.soshiok_android.news.Screens.rows;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.news.NewsDetailFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;
import sg.peltetia.soshiok_android.model.MNews;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private ContentActivity activity;
	private NewsFragment news;

	@Before
	public void openNews() {
		activity = AppRobot.launch();
		AppRobot.openMenu(activity, "News");
		news = AppRobot.shown(activity, NewsFragment.class);
	}

	private ListView awaitRows(int count) {
		ListView l = list(news, R.id.listNewsArticle);
		AppRobot.await(() -> rows(l).size() == count);
		return l;
	}

	private NewsDetailFragment openArticle(String title) {
		Screens.tapRow(list(news, R.id.listNewsArticle), title);
		return AppRobot.shown(activity, NewsDetailFragment.class);
	}

	private void back() {
		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();
		news = AppRobot.shown(activity, NewsFragment.class);
	}

	@Test
	public void latestNewsPagesOnAfterReturningFromAnArticleAndRefreshes() {
		ListView l = awaitRows(10);
		assertEquals("Craft beer pairs with local food", rows(l).get(0));
		openArticle(rows(l).get(3));
		back();
		// the list kept on return goes on with page 2, not page 1 again
		l = list(news, R.id.listNewsArticle);
		assertEquals(10, rows(l).size());
		AppRobot.scrollToEnd((PullToRefreshListView) news.getView().findViewById(R.id.listNewsArticle));
		l = awaitRows(20);
		assertEquals(20, rows(l).stream().distinct().count());

		AppRobot.pullToRefresh((PullToRefreshListView) news.getView().findViewById(R.id.listNewsArticle));
		awaitRows(10);
	}

	@Test
	public void articlesFallBackToCustomNamesOrOpenTheirOutsidePage() {
		awaitRows(10);
		NewsDetailFragment detail = openArticle("Chefs cook for charity");
		assertEquals("By Staff Writer", text(detail, R.id.tvAuthorName));
		assertEquals("The Daily Bite", text(detail, R.id.tvPublisherName));
		back();
		detail = openArticle("Where to eat during the Great Singapore Sale");
		assertEquals("By Rahim Osman", text(detail, R.id.tvAuthorName));
		assertEquals("Food Portal", text(detail, R.id.tvPublisherName));
		back();
		// an article with an outside address opens that page instead
		Screens.tapRow(list(news, R.id.listNewsArticle), "Night market returns to Geylang Serai");
		WebviewFragment page = AppRobot.shown(activity, WebviewFragment.class);
		assertEquals("http://www.food-portal.example/news/night-market-returns-to-geylang-serai",
				shadowOf((WebView) page.getView().findViewById(R.id.wvContent)).getLastLoadedUrl());
	}

	@Test
	public void mostReadAndMostCommentedTabsRankTheNews() {
		awaitRows(10);
		tap(news, R.id.btnMostRead);
		ListView l = list(news, R.id.listNewsArticle);
		AppRobot.await(() -> rows(l).size() > 0 && !rows(l).get(0).equals("Craft beer pairs with local food"));
		assertTrue(news.getView().findViewById(R.id.btnMostRead).isSelected());
		List<String> mostRead = rows(l);

		tap(news, R.id.btnMostComment);
		AppRobot.await(() -> rows(l).size() > 0 && !rows(l).equals(mostRead));
		assertTrue(news.getView().findViewById(R.id.btnMostComment).isSelected());
	}

	@Test
	public void searchShowsTheMatchingNewsAndCancelBringsTheListBack() {
		ListView l = awaitRows(10);
		AppRobot.search(activity, "hawker");
		AppRobot.await(() -> rows(l).size() > 0 && rows(l).size() < 10);
		for (String title : rows(l))
			assertTrue(title, title.toLowerCase().contains("hawker"));

		AppRobot.search(activity, "no such dish");
		AppRobot.await(() -> AppRobot.toasts().contains("No result found"));
		assertEquals(0, rows(l).size());

		activity.getSupportActionBar().getCustomView().findViewById(R.id.ibIconSearch).performClick();
		assertEquals(10, rows(l).size());
	}

	@Test
	public void articleShowsItsTextAndLikeBookmarkShareActOnTheBackEnd() {
		ListView l = awaitRows(10);
		MNews row = (MNews) l.getAdapter().getItem(rows(l).indexOf("The great chicken rice debate") + l.getHeaderViewsCount());
		int views = row.getViewsCount();
		NewsDetailFragment detail = openArticle("The great chicken rice debate");
		// opening counts a view; the comment count comes from the back-end
		AppRobot.await(() -> text(detail, R.id.tvCountView).equals(String.valueOf(views + 1)));
		AppRobot.await(() -> text(detail, R.id.tvCountCmt).equals(String.valueOf(row.getCommentsCount())));
		assertEquals("The great chicken rice debate", text(detail, R.id.tvTitlePlace));
		assertEquals("By Rahim Osman", text(detail, R.id.tvAuthorName));
		assertEquals("Makan Weekly", text(detail, R.id.tvPublisherName));
		assertEquals("Sunday, April 12, 2015", text(detail, R.id.tvPublishDate));
		WebView content = (WebView) detail.getView().findViewById(R.id.wvContentDetail);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.startsWith("<p>"));
		int likes = Integer.parseInt(text(detail, R.id.tvCountLike));

		// like asks a guest to log in first, then counts
		tap(detail, R.id.ibLike);
		AppRobot.logInThroughPopup("marcus@mail.example", "laksa4ever");
		AppRobot.await(() -> text(detail, R.id.tvCountLike).equals(String.valueOf(likes + 1)));
		tap(detail, R.id.ibLike);
		assertTrue(AppRobot.toasts().contains("Previously Liked!"));

		tap(detail, R.id.ibBookmark);
		View badge = detail.getView().findViewById(R.id.imgBookmarked);
		AppRobot.await(() -> AppRobot.toasts().contains("Bookmarked"));
		assertEquals(View.VISIBLE, badge.getVisibility());

		ImageButton share = (ImageButton) detail.getView().findViewById(R.id.ibShare);
		tap(detail, R.id.ibShare);
		assertTrue(share.isSelected());
		assertTrue(AppRobot.popup().findViewById(R.id.ibShareFacebook) != null);

		// the back-end keeps both: the refreshed list brings the article back liked and bookmarked
		back();
		AppRobot.pullToRefresh((PullToRefreshListView) news.getView().findViewById(R.id.listNewsArticle));
		awaitRows(10);
		NewsDetailFragment again = openArticle("The great chicken rice debate");
		assertEquals(String.valueOf(likes + 1), text(again, R.id.tvCountLike));
		tap(again, R.id.ibBookmark);
		AppRobot.await(() -> again.getView().findViewById(R.id.imgBookmarked).getVisibility() == View.GONE);
	}
}
