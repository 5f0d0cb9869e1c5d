/*
 * Robolectric tests of global search started from the home screen. They cover the hub of per-kind
 * match counts, each kind's result list and its paging, the all-results list, rotation, and the
 * restaurants browse mode. Expected numbers come either from fixed fixture queries such as
 * "chicken", or from asking the back-end directly through Ui.get with the query the app sends.
 * openKind waits for a kind's count label before tapping it. openFirstAndBack opens the first row
 * and comes back, leaving the list shown.
 */
package sg.peltetia.soshiok_android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.actionbarsherlock.widget.SearchView;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.GlobalSearchFragment;
import sg.peltetia.soshiok_android.fragment.menu.GlobalSearchNewsResultListFragment;
import sg.peltetia.soshiok_android.fragment.menu.GlobalSearchRecipesResultListFragment;
import sg.peltetia.soshiok_android.fragment.menu.GlobalSearchRestaurantsResultListFragment;
import sg.peltetia.soshiok_android.fragment.menu.GlobalSearchReviewsResultListFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.SearchResultFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsDetailFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeArticleFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewDetailFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantDetailFragment;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.reservation.Ui;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchJobsTest {
	/**
	 * Base URL of the content service that served() and the direct queries ask.
	 */
	private static final String SF = "http://api.food-portal.example";
	private ContentActivity activity;

	@Before
	public void openHome() {
		activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Home");
		AppRobot.shown(activity, HomeFragment.class);
	}

	/**
	 * Searching from the home screen opens the hub of per-kind counts.
	 */
	private GlobalSearchFragment searchFromHome(String text) {
		AppRobot.search(activity, text);
		return AppRobot.shown(activity, GlobalSearchFragment.class);
	}

	/**
	 * Asks for up to 100 items in one page and counts the array under key, so the result equals
	 * the real match count only while there are at most 100 matches. path must already carry a
	 * query string, because the suffix starts with "&".
	 */
	private static int served(String path, String key) throws Exception {
		return new JSONObject(Ui.get(SF + path + "&per_page=100")).getJSONArray(key).length();
	}

	@Test
	public void hubCountsTheMatchesOfEachKind() throws Exception {
		GlobalSearchFragment hub = searchFromHome("chicken");
		// Encoded as a URL query value so that the service receives the same text as the app's own
		// request.
		String q = URLEncoder.encode("chicken", "UTF-8");
		String res = "Where To Eat (" + served("/article?type_name=restaurant&search=" + q, "article") + ")";
		String rev = "Reviews (" + served("/reviews?title=" + q, "data") + ")";
		String news = "News (" + served("/news?title=" + q, "data") + ")";
		String recp = "Recipes (" + served("/article?type_name=recipe&search=" + q, "article") + ")";
		// Fixture check: news matching "chicken" is known to number two.
		assertEquals("News (2)", news);
		// All four labels must match at the same time, since each kind's count arrives separately.
		AppRobot.await(() -> AppRobot.text(hub, R.id.tvResCountResult).equals(res) && AppRobot.text(hub, R.id.tvRevCountResult).equals(rev)
				&& AppRobot.text(hub, R.id.tvNewsCountResult).equals(news) && AppRobot.text(hub, R.id.tvRecpCountResult).equals(recp));
	}

	@Test
	public void noMatchSaysSoAndStopsWaitingForResults() throws Exception {
		GlobalSearchFragment hub = searchFromHome("zzqq");
		// Read without waiting, because a kind with no match already reads (0).
		assertEquals("Where To Eat (0)", AppRobot.text(hub, R.id.tvResCountResult));
		// Tapping a kind that found nothing toasts "No Results" and stays on the hub.
		hub.getView().findViewById(R.id.tvRecpCountResult).performClick();
		assertEquals("No Results", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GlobalSearchFragment);
		// The hub's private noResultsCheck thread is read by reflection: it runs while the search
		// waits, and leaving the hub must end it.
		java.lang.reflect.Field f = GlobalSearchFragment.class.getDeclaredField("noResultsCheck");
		f.setAccessible(true);
		Thread check = (Thread) f.get(hub);
		assertTrue(check.isAlive());
		activity.onBackPressed();
		AppRobot.shown(activity, HomeFragment.class);
		AppRobot.await(() -> !check.isAlive());
	}

	/** Opens a kind's list from the hub, checks its rows, opens the first one and comes back. */
	private ListView openKind(GlobalSearchFragment hub, int label, String count, Class<? extends Fragment> listType, int listId) {
		// the label reads "(0)" until the kind's counts have come in
		AppRobot.await(() -> AppRobot.text(hub, label).endsWith(count) && !AppRobot.text(hub, label).endsWith("(0)"));
		hub.getView().findViewById(label).performClick();
		// Ui.list takes the result list out of the kind's own screen once that screen is shown.
		return Ui.list(AppRobot.shown(activity, listType).getView(), listId);
	}

	private void openFirstAndBack(ListView list, Class<? extends Fragment> listType, Class<? extends Fragment> detailType) {
		// AppRobot.tapRow picks a row by position, unlike the review helper that matches by text.
		AppRobot.tapRow(list, 0);
		AppRobot.shown(activity, detailType);
		activity.onBackPressed();
		AppRobot.shown(activity, listType);
	}

	@Test
	public void eachKindListsItsMatchesOpensOneAndComesBack() throws Exception {
		GlobalSearchFragment hub = searchFromHome("chicken");
		// opening a kind freezes the hub's counts, so all of them are in first
		GlobalSearchFragment counting = hub;
		AppRobot.await(() -> AppRobot.text(counting, R.id.tvResCountResult).equals("Where To Eat (1)")
				&& AppRobot.text(counting, R.id.tvRevCountResult).equals("Reviews (1)")
				&& AppRobot.text(counting, R.id.tvRecpCountResult).equals("Recipes (2)"));
		ListView news = openKind(hub, R.id.tvNewsCountResult, "(2)", GlobalSearchNewsResultListFragment.class, R.id.listNewsArticle);
		AppRobot.await(() -> Ui.rows(news) == 2);
		openFirstAndBack(news, GlobalSearchNewsResultListFragment.class, NewsDetailFragment.class);
		// A second back leaves the kind's list for the hub.
		activity.onBackPressed();

		hub = AppRobot.shown(activity, GlobalSearchFragment.class);
		ListView reviews = openKind(hub, R.id.tvRevCountResult, "(1)", GlobalSearchReviewsResultListFragment.class, R.id.listReviewsArticle);
		AppRobot.await(() -> Ui.rows(reviews) == 1);
		openFirstAndBack(reviews, GlobalSearchReviewsResultListFragment.class, ReviewDetailFragment.class);
		// Coming back from the detail must neither reload nor duplicate the single review row.
		assertEquals(1, Ui.rows(reviews));
		activity.onBackPressed();

		hub = AppRobot.shown(activity, GlobalSearchFragment.class);
		ListView recipes = openKind(hub, R.id.tvRecpCountResult, "(2)", GlobalSearchRecipesResultListFragment.class, R.id.gs_listRecipeArticles);
		AppRobot.await(() -> Ui.rows(recipes) == 2);
		openFirstAndBack(recipes, GlobalSearchRecipesResultListFragment.class, RecipeArticleFragment.class);
		activity.onBackPressed();

		hub = AppRobot.shown(activity, GlobalSearchFragment.class);
		ListView places = openKind(hub, R.id.tvResCountResult, "(1)", GlobalSearchRestaurantsResultListFragment.class, R.id.lvRestaurants);
		AppRobot.await(() -> Ui.rows(places) >= 1);
		openFirstAndBack(places, GlobalSearchRestaurantsResultListFragment.class, WTERestaurantDetailFragment.class);
	}

	@Test
	public void resultListPagesOnToTheNextMatches() throws Exception {
		GlobalSearchFragment hub = searchFromHome("a");
		// Passing ")" matches any label once it stops reading "(0)", since the count for "a" is
		// not fixed.
		ListView news = openKind(hub, R.id.tvNewsCountResult, ")", GlobalSearchNewsResultListFragment.class, R.id.listNewsArticle);
		AppRobot.await(() -> Ui.rows(news) == 10);
		Fragment results = AppRobot.shown(activity, GlobalSearchNewsResultListFragment.class);
		AppRobot.scrollToEnd(results.getView().findViewById(R.id.listNewsArticle));
		int all = served("/news?title=a", "data");
		// Scrolling to the end loads a second page of up to 10; for example, 14 matches give 14
		// rows and 40 give 20.
		AppRobot.await(() -> Ui.rows(news) == Math.min(all, 20));
		// Checked after the wait to prove that more than one page existed, so paging really took
		// place.
		assertTrue(all > 10);
	}

	@Test
	public void recipesListPagesOnAfterTheAppComesBackToIt() throws Exception {
		GlobalSearchFragment hub = searchFromHome("a");
		ListView recipes = openKind(hub, R.id.tvRecpCountResult, ")", GlobalSearchRecipesResultListFragment.class, R.id.gs_listRecipeArticles);
		AppRobot.await(() -> Ui.rows(recipes) == 10);
		// Drives the activity through pause, stop, restart, start and resume, as when the app
		// leaves and returns; paging must still work afterwards.
		AppRobot.contentController.pause().stop().restart().start().resume();
		AppRobot.scrollToEnd(AppRobot.shown(activity, GlobalSearchRecipesResultListFragment.class).getView().findViewById(R.id.gs_listRecipeArticles));
		int all = served("/article?type_name=recipe&search=a", "article");
		AppRobot.await(() -> Ui.rows(recipes) == Math.min(all, 20));
		assertTrue(all > 10);
	}

	@Test
	public void turningTheDeviceKeepsTheSearchedTextOfEachResultsList() throws Exception {
		ListView news = openKind(searchFromHome("chicken"), R.id.tvNewsCountResult, "(2)", GlobalSearchNewsResultListFragment.class, R.id.listNewsArticle);
		AppRobot.await(() -> Ui.rows(news) == 2);
		// The news list must come back with its two rows, so the search text survived the rebuild.
		activity = AppRobot.turn(activity);
		ListView turnedNews = Ui.list(AppRobot.shown(activity, GlobalSearchNewsResultListFragment.class).getView(), R.id.listNewsArticle);
		AppRobot.await(() -> Ui.rows(turnedNews) == 2);

		activity.onBackPressed();
		GlobalSearchFragment hub = AppRobot.shown(activity, GlobalSearchFragment.class);
		// The hub keeps its news count after the list is left.
		AppRobot.await(() -> AppRobot.text(hub, R.id.tvNewsCountResult).equals("News (2)"));
		ListView places = openKind(hub, R.id.tvResCountResult, "(1)", GlobalSearchRestaurantsResultListFragment.class, R.id.lvRestaurants);
		AppRobot.await(() -> Ui.rows(places) >= 1);
		int found = Ui.rows(places);
		activity = AppRobot.turn(activity);
		ListView turnedPlaces = Ui.list(AppRobot.shown(activity, GlobalSearchRestaurantsResultListFragment.class).getView(), R.id.lvRestaurants);
		AppRobot.await(() -> Ui.rows(turnedPlaces) == found);

		activity.onBackPressed();
		AppRobot.shown(activity, GlobalSearchFragment.class);
		// Menu item 1 opens the all-results list for the current search text.
		assertTrue(shadowOf(activity).clickMenuItem(1));
		AppRobot.shown(activity, SearchResultFragment.class);
		activity = AppRobot.turn(activity);
		ListView all = Ui.list(AppRobot.shown(activity, SearchResultFragment.class).getView(), R.id.list_search_result);
		// The all-results list's first page matches the back-end's page 1 of 10 for the same text,
		// even after the rotation.
		int expected = new JSONObject(Ui.get(SF + "/article?search=chicken&page=1&per_page=10")).getJSONArray("article").length();
		AppRobot.await(() -> Ui.rows(all) == expected);
	}

	@Test
	public void restaurantsBrowseSearchesWithWhatIsTyped() {
		// nothing in the app opens the browse mode: it is shown as a screen of its own
		activity.switchContent(new GlobalSearchRestaurantsResultListFragment(), true);
		GlobalSearchRestaurantsResultListFragment browse = AppRobot.shown(activity, GlobalSearchRestaurantsResultListFragment.class);
		ListView list = Ui.list(browse.getView(), R.id.lvRestaurants);
		AppRobot.await(() -> Ui.rows(list) >= 10);
		// The SearchView lives in the action bar and only exists once the menu is built, so it is
		// awaited before use.
		AppRobot.await(() -> AppRobot.find(activity.getWindow().getDecorView(), SearchView.class) != null);
		// Submitting "crab" narrows the browse list to two rows, and the second of them must name
		// a crab place.
		AppRobot.find(activity.getWindow().getDecorView(), SearchView.class).setQuery("crab", true);
		AppRobot.await(() -> Ui.rows(list) == 2);
		assertTrue(AppRobot.text(Ui.row(list, 1), R.id.tvNameRes).contains("Crab"));
	}

	@Test
	public void allResultsListMixesEveryKind() throws Exception {
		GlobalSearchFragment hub = searchFromHome("crab");
		AppRobot.await(() -> !AppRobot.text(hub, R.id.tvNewsCountResult).endsWith("(0)"));
		assertTrue(shadowOf(activity).clickMenuItem(1));
		SearchResultFragment all = AppRobot.shown(activity, SearchResultFragment.class);
		ListView list = Ui.list(all.getView(), R.id.list_search_result);
		int expected = new JSONObject(Ui.get(SF + "/article?search=crab&page=1&per_page=10")).getJSONArray("article").length();
		AppRobot.await(() -> Ui.rows(list) == expected);
		Set<String> kinds = new HashSet<String>();
		for (int i = 0; i < Ui.rows(list); i++) {
			// Item positions skip the list's header views; the simple class names gathered must
			// cover at least four kinds.
			kinds.add(list.getAdapter().getItem(i + list.getHeaderViewsCount()).getClass().getSimpleName());
			assertTrue(Ui.row(list, i) instanceof View);
		}
		// The kinds found are given as the failure message.
		assertTrue(kinds.toString(), kinds.size() >= 4);
		AppRobot.tapRow(list, 0);
		// Tapping the first row must replace the all-results screen with that item's own screen.
		AppRobot.await(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchResultFragment));
	}

	@Test
	public void allResultsRowsShowTheItemsCounts() throws Exception {
		searchFromHome("chicken");
		assertTrue(shadowOf(activity).clickMenuItem(1));
		ListView list = Ui.list(AppRobot.shown(activity, SearchResultFragment.class).getView(), R.id.list_search_result);
		AppRobot.await(() -> Ui.rows(list) > 0);
		// The first item after the headers is taken as news; its counters are fetched for its id,
		// and each count text on the row must match them.
		MNews news = (MNews) list.getAdapter().getItem(list.getHeaderViewsCount());
		JSONObject counts = Ui.counters("news", news.getId()).getJSONObject(0);
		assertTrue(counts.getInt("views_count") > 0);
		View row = Ui.row(list, 0);
		assertEquals(counts.getString("views_count"), AppRobot.text(row, R.id.tvCountView));
		assertEquals(counts.getString("likes_count"), AppRobot.text(row, R.id.tvCountLike));
		assertEquals(counts.getString("comments_count"), AppRobot.text(row, R.id.tvCountCmt));
	}

	@Test
	public void allResultsListPagesOnAndRefreshes() throws Exception {
		searchFromHome("a");
		assertTrue(shadowOf(activity).clickMenuItem(1));
		View all = AppRobot.shown(activity, SearchResultFragment.class).getView();
		ListView list = Ui.list(all, R.id.list_search_result);
		AppRobot.await(() -> Ui.rows(list) == 10);
		AppRobot.scrollToEnd(all.findViewById(R.id.list_search_result));
		// 10 + 10 rows after the end is reached, and back to the first 10 after a refresh.
		AppRobot.await(() -> Ui.rows(list) == 20);
		AppRobot.pullToRefresh(all.findViewById(R.id.list_search_result));
		AppRobot.await(() -> Ui.rows(list) == 10);
	}

	@Test
	public void allResultsListShowsUsersReviewsToo() {
		searchFromHome("soul");
		assertTrue(shadowOf(activity).clickMenuItem(1));
		ListView list = Ui.list(AppRobot.shown(activity, SearchResultFragment.class).getView(), R.id.list_search_result);
		// The only match for "soul" is a user's review, which the all-results list must show like
		// any other kind.
		AppRobot.await(() -> Ui.rows(list) == 1);
		assertEquals("Fishball soup for the soul", AppRobot.text(Ui.row(list, 0), R.id.tvTitle));
	}
}
