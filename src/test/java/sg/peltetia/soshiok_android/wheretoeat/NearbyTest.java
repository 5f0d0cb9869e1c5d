package sg.peltetia.soshiok_android.wheretoeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTENearbyFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantDetailFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WhereToEatFragment;
import sg.peltetia.soshiok_android.model.MRestaurant;

/** Restaurants near the device, on the home's Nearby tab and on the nearby screen. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	static void assertClosestFirst(List<String> rows, ListView list) {
		assertEquals("Tiong Bahru Chwee Kueh Stall", rows.get(0));
		double last = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof MRestaurant) {
				double d = Double.parseDouble(((MRestaurant) o).getDistance());
				assertTrue(d >= last);
				last = d;
			}
		}
	}

	@Test
	public void nearbyTabListsClosestFirstAndOpensRestaurant() {
		Wte.gps(true, Wte.at(1.2850, 103.8325));
		ContentActivity activity = AppRobot.launch();
		WhereToEatFragment home = Wte.open(activity);
		AppRobot.tap(home, R.id.btnNearby);
		ListView list = AppRobot.list(home, R.id.lvNearby);
		List<String> rows = Wte.awaitRows(list, 10);
		assertClosestFirst(rows, list);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("0.00 km - 30 Seng Poh Road, #02-05, Singapore", ((TextView) row.findViewById(R.id.tvDistance)).getText().toString());

		Wte.tapRow(list, "Robertson Quay Italian Kitchen");
		WTERestaurantDetailFragment detail = AppRobot.shown(activity, WTERestaurantDetailFragment.class);
		assertEquals("Robertson Quay Italian Kitchen", AppRobot.text(detail, R.id.tvTitlePlace));
	}

	@Test
	public void nearbyScreenLoadsMoreAndRefreshes() {
		Wte.gps(true, Wte.at(1.2850, 103.8325));
		ContentActivity activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Nearby Restaurants");
		WTENearbyFragment nearby = AppRobot.shown(activity, WTENearbyFragment.class);
		final ListView list = AppRobot.list(nearby, R.id.lvNearby);
		List<String> first = Wte.awaitRows(list, 10);
		assertClosestFirst(first, list);

		AppRobot.scrollToEnd(nearby.getView().findViewById(R.id.lvNearby));
		assertEquals(first, Wte.awaitRows(list, 20).subList(0, 10));

		AppRobot.pullToRefresh(nearby.getView().findViewById(R.id.lvNearby));
		AppRobot.await(() -> Wte.rows(list).size() == 10);
		assertEquals(first, Wte.rows(list));

		// back from a restaurant, the list starts again from the closest
		Wte.openDetail(activity, list, first.get(1));
		Wte.back(activity);
		ListView again = AppRobot.list(AppRobot.shown(activity, WTENearbyFragment.class), R.id.lvNearby);
		assertEquals(first, Wte.awaitRows(again, 10));

		// its own bar: its title, and the menu button opens the left menu again
		View bar = activity.getSupportActionBar().getCustomView();
		assertEquals("Nearby Restaurants", AppRobot.text(bar, R.id.tvTitle));
		bar.findViewById(R.id.ivMenuIcon).performClick();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void gpsOffOrNoFixIsReported() {
		Wte.gps(false, null);
		ContentActivity activity = AppRobot.launch();
		WhereToEatFragment home = Wte.open(activity);
		AppRobot.tap(home, R.id.btnNearby);
		AppRobot.awaitToast("GPS is disabled");
		assertEquals(0, Wte.rows(AppRobot.list(home, R.id.lvNearby)).size());

		Wte.gps(true, null);
		AppRobot.tap(home, R.id.btnNearby);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		AppRobot.awaitToast("Cannot get user location");
		assertEquals(0, Wte.rows(AppRobot.list(home, R.id.lvNearby)).size());
	}
}
