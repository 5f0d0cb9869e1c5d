package sg.peltetia.soshiok_android.wheretoeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTECuisineDetailFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTEDishDetailFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantDetailFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantListFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WhereToEatFragment;

/** Where to Eat home, the restaurant list, and the cuisine and dish screens. */
@RunWith(RobolectricTestRunner.class)
public class WhereToEatTest {

	static List<String> sorted(List<String> names) {
		List<String> s = new ArrayList<String>(names);
		Collections.sort(s);
		return s;
	}

	@Test
	public void tabsListDishesAndCuisinesAndRowsOpenThem() {
		ContentActivity activity = AppRobot.launch();
		WhereToEatFragment home = Wte.open(activity);
		ListView list = AppRobot.list(home, R.id.lvCategories);
		List<String> dishes = Wte.awaitRows(list, 12);
		assertEquals(sorted(dishes), dishes);
		assertTrue(dishes.containsAll(Arrays.asList("Chilli Crab", "Kueh", "Satay")));

		Wte.tapRow(list, "Kueh");
		WTEDishDetailFragment dish = AppRobot.shown(activity, WTEDishDetailFragment.class);
		assertEquals("Kueh", AppRobot.text(dish, R.id.tvName));
		assertEquals("2 places", AppRobot.text(dish, R.id.tvPlacesCount));

		Wte.back(activity);
		home = AppRobot.shown(activity, WhereToEatFragment.class);
		AppRobot.tap(home, R.id.btnCuisine);
		list = AppRobot.list(home, R.id.lvCategories);
		List<String> cuisines = Wte.awaitRows(list, 11);
		assertEquals(sorted(cuisines), cuisines);
		Wte.tapRow(list, "Peranakan");
		WTECuisineDetailFragment cuisine = AppRobot.shown(activity, WTECuisineDetailFragment.class);
		assertEquals("Peranakan", AppRobot.text(cuisine, R.id.header));
	}

	/** The search of the home opens the restaurant list, whose rows carry their counters from the back-end. */
	@Test
	public void searchListsMatchingRestaurantsWithTheirCounters() {
		ContentActivity activity = AppRobot.launch();
		Wte.open(activity);
		AppRobot.search(activity, "kueh");
		WTERestaurantListFragment results = AppRobot.shown(activity, WTERestaurantListFragment.class);
		ListView list = AppRobot.list(results, R.id.lvRestaurants);
		assertEquals(Arrays.asList("Joo Chiat Kueh Kitchen", "Tiong Bahru Chwee Kueh Stall"), Wte.awaitRows(list, 2));

		int views = Wte.openDetail(activity, list, "Joo Chiat Kueh Kitchen").restaurant.getViewsCount();
		Wte.back(activity);
		results = AppRobot.shown(activity, WTERestaurantListFragment.class);
		list = AppRobot.list(results, R.id.lvRestaurants);
		Wte.awaitRows(list, 2);
		assertTrue(Wte.openDetail(activity, list, "Joo Chiat Kueh Kitchen").restaurant.getViewsCount() > views);
	}

	@Test
	public void restaurantListIndexesRefreshesAndLoadsMore() {
		ContentActivity activity = AppRobot.launch();
		Wte.open(activity);
		AppRobot.search(activity, "a");
		WTERestaurantListFragment results = AppRobot.shown(activity, WTERestaurantListFragment.class);
		final ListView list = AppRobot.list(results, R.id.lvRestaurants);
		List<String> rows = Wte.awaitRows(list, 10);
		assertEquals(sorted(rows), rows);

		// The index bar jumps to the first row of a letter, or of the nearest letter before it that has rows.
		assertTrue(list.isFastScrollEnabled());
		SectionIndexer index = (SectionIndexer) list.getAdapter();
		String sections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int t = index.getPositionForSection(sections.indexOf('T'));
		assertTrue(Wte.name(list.getAdapter().getItem(t)).startsWith("T"));
		assertEquals(t, index.getPositionForSection(sections.indexOf('V')));

		AppRobot.pullToRefresh(results.getView().findViewById(R.id.lvRestaurants));
		assertEquals(rows, Wte.awaitRows(list, rows.size()));

		AppRobot.scrollToEnd(results.getView().findViewById(R.id.lvRestaurants));
		AppRobot.await(() -> Wte.rows(list).size() > 20);
		assertEquals(sorted(Wte.rows(list)), Wte.rows(list));
	}

	@Test
	public void searchWithoutMatchSaysSo() {
		ContentActivity activity = AppRobot.launch();
		Wte.open(activity);
		AppRobot.search(activity, "zzzz");
		WTERestaurantListFragment results = AppRobot.shown(activity, WTERestaurantListFragment.class);
		AppRobot.awaitToast("No result found");
		assertEquals(0, Wte.rows(AppRobot.list(results, R.id.lvRestaurants)).size());
	}

	/** A cuisine's and a dish's restaurants carry their counters, also after a refresh. */
	@Test
	public void cuisineAndDishListTheirRestaurantsWithCounters() {
		ContentActivity activity = AppRobot.launch();
		WhereToEatFragment home = Wte.open(activity);
		AppRobot.tap(home, R.id.btnCuisine);
		ListView list = AppRobot.list(home, R.id.lvCategories);
		Wte.awaitRows(list, 11);
		Wte.tapRow(list, "Peranakan");
		WTECuisineDetailFragment cuisine = AppRobot.shown(activity, WTECuisineDetailFragment.class);
		list = AppRobot.list(cuisine, R.id.lvRestaurants);
		assertEquals(Arrays.asList("Joo Chiat Kueh Kitchen", "Katong Laksa House"), Wte.awaitRows(list, 2));
		int views = Wte.openDetail(activity, list, "Katong Laksa House").restaurant.getViewsCount();

		Wte.back(activity);
		cuisine = AppRobot.shown(activity, WTECuisineDetailFragment.class);
		final ListView again = AppRobot.list(cuisine, R.id.lvRestaurants);
		final Object before = again.getAdapter().getItem(again.getAdapter().getCount() - 1);
		AppRobot.pullToRefresh(cuisine.getView().findViewById(R.id.lvRestaurants));
		AppRobot.await(() -> Wte.rows(again).size() == 2 && again.getAdapter().getItem(again.getAdapter().getCount() - 1) != before);
		WTERestaurantDetailFragment detail = Wte.openDetail(activity, again, "Katong Laksa House");
		assertTrue(detail.restaurant.getViewsCount() > views);
		views = detail.restaurant.getViewsCount();

		Wte.back(activity);
		Wte.back(activity);
		home = AppRobot.shown(activity, WhereToEatFragment.class);
		AppRobot.tap(home, R.id.btnDishes);
		list = AppRobot.list(home, R.id.lvCategories);
		Wte.awaitRows(list, 12);
		Wte.tapRow(list, "Laksa");
		WTEDishDetailFragment dish = AppRobot.shown(activity, WTEDishDetailFragment.class);
		final ViewGroup rows = (ViewGroup) dish.getView().findViewById(R.id.dishesDetail);
		AppRobot.await(() -> rows.getChildCount() == 1);
		assertEquals("Katong Laksa House", AppRobot.text(dish, R.id.tvNameRes));
		rows.getChildAt(0).performClick();
		AppRobot.idle();
		detail = AppRobot.shown(activity, WTERestaurantDetailFragment.class);
		assertTrue(detail.restaurant.getViewsCount() >= views);
	}

	@Test
	public void turningTheDeviceKeepsTheDishAndItsRestaurantsAndBackShowsTheDishes() {
		ContentActivity activity = AppRobot.launch();
		ListView list = AppRobot.list(Wte.open(activity), R.id.lvCategories);
		Wte.awaitRows(list, 12);
		Wte.tapRow(list, "Laksa");
		final ViewGroup before = (ViewGroup) AppRobot.shown(activity, WTEDishDetailFragment.class).getView().findViewById(R.id.dishesDetail);
		AppRobot.await(() -> before.getChildCount() == 1);
		activity = AppRobot.turn(activity);

		WTEDishDetailFragment dish = AppRobot.shown(activity, WTEDishDetailFragment.class);
		assertEquals("Laksa", AppRobot.text(dish, R.id.tvName));
		final ViewGroup rows = (ViewGroup) dish.getView().findViewById(R.id.dishesDetail);
		AppRobot.await(() -> rows.getChildCount() == 1);
		assertEquals("Katong Laksa House", AppRobot.text(dish, R.id.tvNameRes));
		Wte.back(activity);
		WhereToEatFragment home = AppRobot.shown(activity, WhereToEatFragment.class);
		assertTrue(Wte.awaitRows(AppRobot.list(home, R.id.lvCategories), 12).contains("Laksa"));
	}
}
