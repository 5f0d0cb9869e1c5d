package sg.peltetia.soshiok_android.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.delivery.DeliveriesDetailFragment;
import sg.peltetia.soshiok_android.fragment.delivery.DeliveriesFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.RestaurantMapFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;
import sg.peltetia.soshiok_android.model.MDelivery;

@RunWith(RobolectricTestRunner.class)
public class DeliveriesJobsTest {
	private ContentActivity activity;
	private DeliveriesFragment screen;
	private ListView list;

	@Before
	public void openDeliveries() {
		activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Deliveries");
		screen = AppRobot.shown(activity, DeliveriesFragment.class);
		list = Ui.list(screen.getView(), R.id.list_deliveries);
		AppRobot.await(() -> Ui.rows(list) == 10);
	}

	private List<String> names() {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < Ui.rows(list); i++) {
			out.add(((MDelivery) list.getAdapter().getItem(i + list.getHeaderViewsCount())).getName());
		}
		return out;
	}

	private static List<String> served(String query) throws Exception {
		JSONArray items = new JSONArray(Ui.get("http://backend-app.example/api/deliveries" + query));
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			out.add(items.getJSONObject(i).getString("name"));
		}
		return out;
	}

	@Test
	public void tabsPageThroughTheBackEndsLists() throws Exception {
		assertEquals(served("?page=1&per_page=10"), names());
		AppRobot.scrollToEnd(screen.getView().findViewById(R.id.list_deliveries));
		List<String> both = new ArrayList<String>(served("?page=1&per_page=10"));
		both.addAll(served("?page=2&per_page=10"));
		AppRobot.await(() -> names().equals(both));

		screen.getView().findViewById(R.id.btnMostViewed).performClick();
		List<String> popular = served("?page=1&per_page=10&filter=popular");
		AppRobot.await(() -> names().equals(popular));
		screen.getView().findViewById(R.id.btnFeatured).performClick();
		List<String> featured = served("?page=1&per_page=10&filter=featured");
		AppRobot.await(() -> names().equals(featured));
		assertEquals(5, featured.size());
	}

	@Test
	public void searchFindsTheTypedTextAndCancelRestoresTheList() {
		AppRobot.scrollToEnd(screen.getView().findViewById(R.id.list_deliveries));
		AppRobot.await(() -> Ui.rows(list) == 15);
		List<String> before = names();
		AppRobot.search(activity, "dim sum");
		AppRobot.await(() -> names().equals(java.util.Arrays.asList("Orient Dim Sum Delivery")));
		Ui.closeSearch(activity);
		assertEquals(before, names());
		// the restored list pages on from where it was: its end brings no row twice
		AppRobot.scrollToEnd(screen.getView().findViewById(R.id.list_deliveries));
		AppRobot.runFor(1000);
		assertEquals(before, names());

		AppRobot.search(activity, "no such kitchen");
		AppRobot.await(() -> "No result found".equals(Ui.toast()));
		assertEquals(0, Ui.rows(list));
	}

	@Test
	public void detailShowsMapOrdersCommentsLikesBookmarksSharesAndRates() throws Exception {
		AppRobot.tapRow(list, names().indexOf("Dabao Bento"));
		DeliveriesDetailFragment detail = AppRobot.shown(activity, DeliveriesDetailFragment.class);
		View v = detail.getView();
		AppRobot.await(() -> AppRobot.text(v, R.id.tvTitlePlace).equals("Dabao Bento")
				&& v.findViewById(R.id.ibLocation).getVisibility() == View.VISIBLE);
		// the full map opens at the OneMap point of the static map, not at latitude/longitude
		v.findViewById(R.id.ibLocation).performClick();
		RestaurantMapFragment map = AppRobot.shown(activity, RestaurantMapFragment.class);
		AppRobot.await(() -> Ui.loadedUrl(map.getView()) != null);
		String[] xy = Uri.parse(new org.json.JSONObject(Ui.get("http://backend-app.example/api/deliveries/804"))
				.getString("static_map_url")).getQueryParameter("center").split(",");
		assertTrue(Ui.loadedUrl(map.getView()).contains("x:" + xy[0] + ",y:" + xy[1]));
		activity.onBackPressed();

		AppRobot.shown(activity, DeliveriesDetailFragment.class).getView().findViewById(R.id.btn_order_now).performClick();
		WebviewFragment web = AppRobot.shown(activity, WebviewFragment.class);
		AppRobot.await(() -> "http://www.food-portal.example/delivery/order/804".equals(Ui.loadedUrl(web.getView())));
		activity.onBackPressed();

		View d = AppRobot.shown(activity, DeliveriesDetailFragment.class).getView();
		Ui.openCommentsAndBack(activity, d);

		Ui.likeBookmarkShareAndRate(activity, AppRobot.shown(activity, DeliveriesDetailFragment.class).getView(), "delivery", "804");
	}

	@Test
	public void backBeforeTheDetailHasLoadedLeavesTheListShowing() {
		// the detail loads the delivery, and Back comes before the answer
		Ui.openFirstAndBackAtOnce(activity, list);
		AppRobot.shown(activity, DeliveriesFragment.class);
	}

	@Test
	public void turningTheDeviceKeepsTheDeliveryMapAndBackShowsTheDeliveryAndTheList() {
		AppRobot.tapRow(list, names().indexOf("Dabao Bento"));
		View detail = AppRobot.shown(activity, DeliveriesDetailFragment.class).getView();
		AppRobot.await(() -> AppRobot.text(detail, R.id.tvTitlePlace).equals("Dabao Bento")
				&& detail.findViewById(R.id.ibLocation).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.ibLocation).performClick();
		View before = AppRobot.shown(activity, RestaurantMapFragment.class).getView();
		AppRobot.await(() -> Ui.loadedUrl(before) != null);
		String mapUrl = Ui.loadedUrl(before);
		activity = AppRobot.turn(activity);

		View map = AppRobot.shown(activity, RestaurantMapFragment.class).getView();
		AppRobot.await(() -> mapUrl.equals(Ui.loadedUrl(map)));
		assertTrue(AppRobot.viewText(activity.getSupportActionBar().getCustomView()).contains("Dabao Bento"));
		activity.onBackPressed();
		AppRobot.idle();
		View v = AppRobot.shown(activity, DeliveriesDetailFragment.class).getView();
		AppRobot.await(() -> AppRobot.text(v, R.id.tvTitlePlace).equals("Dabao Bento"));
		activity.onBackPressed();
		AppRobot.idle();
		screen = AppRobot.shown(activity, DeliveriesFragment.class);
		list = Ui.list(screen.getView(), R.id.list_deliveries);
		AppRobot.await(() -> names().contains("Dabao Bento"));
	}

	@Test
	public void turningTheDeviceKeepsTheOrderPageAndBackShowsTheDelivery() {
		AppRobot.tapRow(list, names().indexOf("Dabao Bento"));
		View detail = AppRobot.shown(activity, DeliveriesDetailFragment.class).getView();
		AppRobot.await(() -> AppRobot.text(detail, R.id.tvTitlePlace).equals("Dabao Bento"));
		detail.findViewById(R.id.btn_order_now).performClick();
		AppRobot.shown(activity, WebviewFragment.class);
		activity = AppRobot.turn(activity);

		View web = AppRobot.shown(activity, WebviewFragment.class).getView();
		AppRobot.await(() -> "http://www.food-portal.example/delivery/order/804".equals(Ui.loadedUrl(web)));
		assertTrue(AppRobot.viewText(activity.getSupportActionBar().getCustomView()).contains("Dabao Bento"));
		activity.onBackPressed();
		AppRobot.idle();
		View v = AppRobot.shown(activity, DeliveriesDetailFragment.class).getView();
		AppRobot.await(() -> AppRobot.text(v, R.id.tvTitlePlace).equals("Dabao Bento"));
	}
}
