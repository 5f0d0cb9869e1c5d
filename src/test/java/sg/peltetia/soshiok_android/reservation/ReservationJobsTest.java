package sg.peltetia.soshiok_android.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.reservation.ReservationDetailFragment;
import sg.peltetia.soshiok_android.fragment.reservation.ReservationFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.RestaurantMapFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;
import sg.peltetia.soshiok_android.model.MReservation;

@RunWith(RobolectricTestRunner.class)
public class ReservationJobsTest {
	private ContentActivity activity;
	private ReservationFragment screen;
	private ListView list;

	@Before
	public void openReservations() {
		activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Reservations");
		screen = AppRobot.shown(activity, ReservationFragment.class);
		list = Ui.list(screen.getView(), R.id.list_reservations);
		AppRobot.await(() -> Ui.rows(list) >= 10);
	}

	private List<MReservation> shown() {
		List<MReservation> out = new ArrayList<MReservation>();
		for (int i = 0; i < Ui.rows(list); i++) {
			out.add((MReservation) list.getAdapter().getItem(i + list.getHeaderViewsCount()));
		}
		return out;
	}

	private List<String> names() {
		List<String> out = new ArrayList<String>();
		for (MReservation r : shown()) {
			out.add(r.getName());
		}
		return out;
	}

	private static List<String> names(JSONArray items) throws Exception {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			out.add(items.getJSONObject(i).getString("name"));
		}
		return out;
	}

	/** Each row shows the back-end's counters of its own reservation. */
	private boolean rowsShowTheirCounters() {
		try {
			StringBuilder ids = new StringBuilder();
			for (MReservation r : shown()) {
				ids.append(ids.length() == 0 ? "" : ",").append(r.getId());
			}
			JSONArray c = Ui.counters("reservation", ids.toString());
			for (int i = 0; i < c.length(); i++) {
				View row = Ui.row(list, i);
				JSONObject o = c.getJSONObject(i);
				if (!AppRobot.text(row, R.id.tvCountView).equals(o.getString("views_count"))
						|| !AppRobot.text(row, R.id.tvCountLike).equals(o.getString("likes_count"))
						|| !AppRobot.text(row, R.id.tvCountCmt).equals(o.getString("comments_count")))
					return false;
			}
			return true;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void tab(int id, String filter) throws Exception {
		screen.getView().findViewById(id).performClick();
		List<String> expected = names(new JSONArray(Ui.get("http://backend-app.example/api/reservations?page=1&per_page=10&filter=" + filter)));
		AppRobot.await(() -> names().equals(expected));
	}

	@Test
	public void tabsPageAndShowEachRowsCounters() throws Exception {
		// View All goes letter by letter from '#' until the screen is full
		List<String> all = names();
		assertEquals("1919 Heritage Kitchen", all.get(0));
		for (int i = 1; i < all.size(); i++)
			assertTrue(all.get(i - 1).charAt(0) <= all.get(i).charAt(0));
		// a detail seen is counted; back on the list every row shows its own counters
		AppRobot.tapRow(list, 3);
		AppRobot.shown(activity, ReservationDetailFragment.class);
		activity.onBackPressed();
		AppRobot.shown(activity, ReservationFragment.class);
		AppRobot.await(this::rowsShowTheirCounters);
		int before = Ui.rows(list);
		AppRobot.scrollToEnd(screen.getView().findViewById(R.id.list_reservations));
		AppRobot.await(() -> Ui.rows(list) > before);

		tab(R.id.btnMostViewed, "popular");
		tab(R.id.btnFeatured, "featured");
		// outside View All the detail loads the reservation by its id
		String first = names().get(0);
		AppRobot.tapRow(list, 0);
		View d = AppRobot.shown(activity, ReservationDetailFragment.class).getView();
		AppRobot.await(() -> AppRobot.text(d, R.id.tvTitlePlace).equals(first) && AppRobot.text(d, R.id.btnLocation).length() > 10);
		activity.onBackPressed();
		screen = AppRobot.shown(activity, ReservationFragment.class);
		list = Ui.list(screen.getView(), R.id.list_reservations);
		tab(R.id.btnViewAll, "all");
	}

	@Test
	public void backBeforeTheDetailHasLoadedLeavesTheListShowing() throws Exception {
		// outside View All the detail loads the reservation, and Back comes before the answer
		tab(R.id.btnFeatured, "featured");
		Ui.openFirstAndBackAtOnce(activity, list);
		AppRobot.shown(activity, ReservationFragment.class);
	}

	@Test
	public void searchFindsTheTypedNameAndCancelRestoresTheList() {
		List<String> before = names();
		AppRobot.search(activity, "dim sum");
		AppRobot.await(() -> Ui.rows(list) == 2);
		assertTrue(names().contains("Orchard Dim Sum Palace") && names().contains("Harbourfront Dim Sum"));
		assertTrue(rowsShowTheirCounters());
		Ui.closeSearch(activity);
		assertEquals(before, names());

		AppRobot.search(activity, "no such place");
		AppRobot.await(() -> "No result found".equals(Ui.toast()));
		assertEquals(0, Ui.rows(list));
	}

	@Test
	public void lettersJumpAndPullDownStepsBackALetter() throws Exception {
		ListView letters = (ListView) screen.getView().findViewById(R.id.list_alphabet_quick_scroll);
		letters.performItemClick(null, 11, 0); // 'K'
		// the letters after it follow until the screen is full
		AppRobot.await(() -> Ui.rows(list) >= 10 && names().get(0).startsWith("K"));
		AppRobot.pullToRefresh(screen.getView().findViewById(R.id.list_reservations));
		AppRobot.await(() -> names().get(0).startsWith("J"));
		// no name starts with Z or Y: the list stays empty and stepping back says so
		letters.performItemClick(null, 26, 0);
		AppRobot.runFor(1500);
		assertEquals(0, Ui.rows(list));
		AppRobot.pullToRefresh(screen.getView().findViewById(R.id.list_reservations));
		AppRobot.await(() -> "No result for \"Y\"".equals(Ui.toast()));
	}

	@Test
	public void detailShowsMapBooksCommentsLikesBookmarksSharesAndRates() throws Exception {
		AppRobot.await(this::rowsShowTheirCounters);
		int i = names().indexOf("Alba Trattoria");
		AppRobot.tapRow(list, i);
		ReservationDetailFragment detail = AppRobot.shown(activity, ReservationDetailFragment.class);
		View v = detail.getView();
		AppRobot.await(() -> AppRobot.text(v, R.id.tvTitlePlace).equals("Alba Trattoria"));
		assertTrue(AppRobot.text(v, R.id.btnLocation).contains("12 Ann Siang Road"));
		// the OneMap preview comes from the projected position; the full map opens at its centre
		AppRobot.await(() -> v.findViewById(R.id.ibLocation).getVisibility() == View.VISIBLE);
		v.findViewById(R.id.ibLocation).performClick();
		RestaurantMapFragment map = AppRobot.shown(activity, RestaurantMapFragment.class);
		AppRobot.await(() -> Ui.loadedUrl(map.getView()) != null);
		assertTrue(Ui.loadedUrl(map.getView()).matches(".*x:2\\d{4}\\.\\d+,y:2\\d{4}\\.\\d+.*"));
		activity.onBackPressed();

		AppRobot.shown(activity, ReservationDetailFragment.class).getView().findViewById(R.id.btn_book_now).performClick();
		WebviewFragment web = AppRobot.shown(activity, WebviewFragment.class);
		AppRobot.await(() -> "http://www.food-portal.example/reservation/book/701".equals(Ui.loadedUrl(web.getView())));
		activity.onBackPressed();

		View d = AppRobot.shown(activity, ReservationDetailFragment.class).getView();
		Ui.openCommentsAndBack(activity, d);

		Ui.likeBookmarkShareAndRate(activity, AppRobot.shown(activity, ReservationDetailFragment.class).getView(), "reservation", "701");
	}

	@Test
	public void turningTheDeviceKeepsTheReservationAndBackShowsTheList() {
		AppRobot.tapRow(list, names().indexOf("Alba Trattoria"));
		View before = AppRobot.shown(activity, ReservationDetailFragment.class).getView();
		AppRobot.await(() -> AppRobot.text(before, R.id.tvTitlePlace).equals("Alba Trattoria"));
		activity = AppRobot.turn(activity);

		View v = AppRobot.shown(activity, ReservationDetailFragment.class).getView();
		AppRobot.await(() -> AppRobot.text(v, R.id.tvTitlePlace).equals("Alba Trattoria"));
		assertTrue(AppRobot.text(v, R.id.btnLocation).contains("12 Ann Siang Road"));
		activity.onBackPressed();
		AppRobot.idle();
		screen = AppRobot.shown(activity, ReservationFragment.class);
		list = Ui.list(screen.getView(), R.id.list_reservations);
		AppRobot.await(() -> names().contains("Alba Trattoria"));
	}
}
