package sg.peltetia.soshiok_android.readerschoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.peltetia.soshiok_android.AppRobot.text;
import static sg.peltetia.soshiok_android.AppRobot.type;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.BookmarkFragment;
import sg.peltetia.soshiok_android.fragment.menu.RightMenuSearchPlaceFragment;
import sg.peltetia.soshiok_android.fragment.readerschoice.ReaderChoiceCreateEditFragment;
import sg.peltetia.soshiok_android.fragment.readerschoice.ReaderChoiceCreateFragment;
import sg.peltetia.soshiok_android.fragment.readerschoice.ReaderChoiceDetailFragment;
import sg.peltetia.soshiok_android.fragment.readerschoice.ReaderChoiceSubViewFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.RestaurantMapFragment;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.UserUtility;

/** A reader's choice entry, and creating one. */
@RunWith(RobolectricTestRunner.class)
public class ReadersChoiceTest {

	private static final String RC = "http://backend-app.example/api/reader_choices";

	private static JSONObject entry(ContentActivity activity, String id) throws Exception {
		return new JSONObject(ReadersChoiceRobot.get(RC + "/" + id + "?token=" + UserUtility.getUser(activity).getToken()));
	}

	/** Opens the entry through the Bookmarks screen; it is loaded there by its id. */
	private static ReaderChoiceDetailFragment openBookmarked(ContentActivity activity, String id) {
		tapBookmarked(activity, id);
		return AppRobot.shown(activity, ReaderChoiceDetailFragment.class);
	}

	/** Bookmarks the entry and taps it on the Bookmarks screen; the looper has not run since. */
	private static void tapBookmarked(ContentActivity activity, String id) {
		boolean[] done = new boolean[1];
		SoshiokVolley.getVnvClient().bookmarkObject(activity, "readerschoice", id, r -> done[0] = true, null);
		AppRobot.await(() -> done[0]);
		AppRobot.openMenu(activity, "Bookmarks");
		PullToRefreshListView list = (PullToRefreshListView) AppRobot.shown(activity, BookmarkFragment.class)
				.getView().findViewById(R.id.listBookmarks);
		AppRobot.await(() -> list.getRefreshableView().getAdapter().getCount() > 1
				&& list.getRefreshableView().getAdapter().getItem(1) instanceof sg.peltetia.soshiok_android.model.MReadersChoice);
		list.getRefreshableView().performItemClick(null, 1, 0);
	}

	@Test
	public void detailShowsTheEntryAndLikesRatesBookmarksAndSharesIt() throws Exception {
		ContentActivity activity = ReadersChoiceRobot.launchLoggedIn();
		ReaderChoiceDetailFragment detail = openBookmarked(activity, "903");
		View v = detail.getView();
		JSONObject before = entry(activity, "903");
		AppRobot.await(() -> text(v, R.id.tvResInfo).contains("Katong Laksa House"));
		assertEquals("By " + before.getString("author_name"), text(v, R.id.tvName));
		assertTrue(text(v, R.id.btnLocation).contains("49 East Coast Road"));
		assertTrue(text(v, R.id.tvDateTime).endsWith(before.getString("created_at")));
		assertEquals(activity.getString(R.string.comment) + " (" + before.getInt("comments_count") + ")", text(v, R.id.tvTitleCmt));

		detail.onOptionsItemSelected(new ActionMenuItem(activity, 0, 0, 0, 0, "Like"));
		AppRobot.await(() -> {
			try {
				return entry(activity, "903").getBoolean("liked");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// the rating goes to this reader's choice, not to a review with the same id
		v.findViewById(R.id.btnRating).performClick();
		View rating = AppRobot.popup();
		((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(2);
		rating.findViewById(R.id.btnRating).performClick();
		AppRobot.await(() -> {
			try {
				return entry(activity, "903").getInt("rate_count") == before.getInt("rate_count") + 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// it was bookmarked: the star takes the bookmark off
		detail.onOptionsItemSelected(new ActionMenuItem(activity, 0, 2, 0, 0, "Bookmark"));
		AppRobot.await(() -> {
			try {
				return !entry(activity, "903").getBoolean("bookmarked");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		detail.onOptionsItemSelected(new ActionMenuItem(activity, 0, 4, 0, 0, "Share Facebook"));
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(share.getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
		assertTrue(share.getDataString().contains(android.net.Uri.encode(before.getString("image_url"))));

		// the full map opens at the OneMap x,y of the entry's static map
		v.findViewById(R.id.ibLocation).performClick();
		RestaurantMapFragment map = AppRobot.shown(activity, RestaurantMapFragment.class);
		String center = android.net.Uri.parse(before.getString("static_map_url")).getQueryParameter("center");
		String url = shadowOf(AppRobot.find(map.getView(), android.webkit.WebView.class)).getLastLoadedUrl();
		assertTrue(url, url.contains("x:" + center.split(",")[0] + ",y:" + center.split(",")[1]));
		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();
		detail = AppRobot.shown(activity, ReaderChoiceDetailFragment.class);

		detail.getView().findViewById(R.id.btnReview).performClick();
		View sub = AppRobot.shown(activity, ReaderChoiceSubViewFragment.class).getView();
		assertEquals(before.getString("headline"), text(sub, R.id.tvTitle));
		assertEquals(View.VISIBLE, sub.findViewById(R.id.layoutSectionReview).getVisibility());
		sub.findViewById(R.id.btnSectionRestaurant).performClick();
		assertEquals(View.VISIBLE, sub.findViewById(R.id.layoutSectionRestaurant).getVisibility());
		assertEquals("Katong Laksa House", text(sub, R.id.tvResName));
		sub.findViewById(R.id.btnSectionComment).performClick();
		AppRobot.idle();
		assertEquals(View.GONE, sub.findViewById(R.id.layoutSectionRestaurant).getVisibility());
		assertEquals(View.VISIBLE, sub.findViewById(R.id.subViewContent).getVisibility());
	}

	@Test
	public void turningTheDeviceKeepsTheEntryItsRestaurantAndTheValuesBeingEdited() throws Exception {
		ContentActivity activity = ReadersChoiceRobot.launchLoggedIn();
		String headline = entry(activity, "903").getString("headline");
		ReaderChoiceDetailFragment detail = openBookmarked(activity, "903");
		AppRobot.await(() -> text(detail.getView(), R.id.tvResInfo).contains("Katong Laksa House"));
		AppRobot.tap(detail, R.id.tvResInfo);
		AppRobot.shown(activity, ReaderChoiceSubViewFragment.class);
		activity = AppRobot.turn(activity);
		View sub = AppRobot.shown(activity, ReaderChoiceSubViewFragment.class).getView();
		assertEquals(headline, text(sub, R.id.tvTitle));
		assertEquals(View.VISIBLE, sub.findViewById(R.id.layoutSectionRestaurant).getVisibility());
		assertEquals("Katong Laksa House", text(sub, R.id.tvResName));

		activity.onBackPressed();
		AppRobot.idle();
		View again = AppRobot.shown(activity, ReaderChoiceDetailFragment.class).getView();
		AppRobot.await(() -> text(again, R.id.tvResInfo).contains("Katong Laksa House"));
		activity.onBackPressed();
		AppRobot.idle();
		PullToRefreshListView list = (PullToRefreshListView) AppRobot.shown(activity, BookmarkFragment.class)
				.getView().findViewById(R.id.listBookmarks);
		AppRobot.await(() -> list.getRefreshableView().getAdapter().getCount() > 1);

		String edited = "Supper crab " + System.nanoTime();
		edit(activity, openCreate(activity), edited, "Geylang Hor Fun").getView().findViewById(R.id.btnEdit).performClick();
		AppRobot.shown(activity, ReaderChoiceCreateEditFragment.class);
		activity = AppRobot.turn(activity);
		View form = AppRobot.shown(activity, ReaderChoiceCreateEditFragment.class).getView();
		assertEquals(edited, text(form, R.id.etHeadline));
		assertEquals("Geylang Hor Fun", text(form, R.id.etRestaurantName));
		assertEquals(4f, ((RatingBar) form.findViewById(R.id.ratingRCEdit)).getRating(), 0.01f);
		form.findViewById(R.id.ibRCOK).performClick();
		AppRobot.idle();
		assertEquals(7, ((ViewPager) AppRobot.shown(activity, ReaderChoiceCreateFragment.class).getView()
				.findViewById(R.id.pagerSlides)).getAdapter().getCount());
		activity = AppRobot.turn(activity);
		assertEquals("Geylang Hor Fun", text(AppRobot.shown(activity, ReaderChoiceCreateFragment.class).getView(), R.id.tvRestaurant));
	}

	private static ReaderChoiceCreateFragment openCreate(ContentActivity activity) {
		AppRobot.openMenu(activity, "Readers' Choice");
		return AppRobot.shown(activity, ReaderChoiceCreateFragment.class);
	}

	private static RightMenuSearchPlaceFragment placeMenu(ContentActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof RightMenuSearchPlaceFragment)
				return (RightMenuSearchPlaceFragment) f;
		throw new AssertionError("no place search menu");
	}

	/** Searches Foursquare in the right menu and picks the first place; returns its row text. */
	private static String pickPlace(ContentActivity activity, ReaderChoiceCreateFragment create, String query) {
		create.getView().findViewById(R.id.btnLocation).performClick();
		View menu = placeMenu(activity).getView();
		ReadersChoiceRobot.search(menu, R.id.etSearchPlace, query);
		ListView places = (ListView) menu.findViewById(R.id.list_place);
		AppRobot.await(() -> places.getAdapter() != null && places.getAdapter().getCount() > 0);
		String row = ReadersChoiceRobot.rows(places);
		places.performItemClick(null, 0, 0);
		AppRobot.idle();
		return row;
	}

	private static ReaderChoiceCreateFragment edit(ContentActivity activity, ReaderChoiceCreateFragment create,
			String headline, String restaurant) {
		create.getView().findViewById(R.id.btnEdit).performClick();
		View form = AppRobot.shown(activity, ReaderChoiceCreateEditFragment.class).getView();
		type(form, R.id.etHeadline, headline);
		type(form, R.id.etRestaurantName, restaurant);
		type(form, R.id.etReview, "Smoky hor fun, cooked to order.");
		((RatingBar) form.findViewById(R.id.ratingRCEdit)).setRating(4);
		form.findViewById(R.id.ibRCOK).performClick();
		AppRobot.idle();
		return AppRobot.shown(activity, ReaderChoiceCreateFragment.class);
	}

	@Test
	public void createPostsTheEntryWhichThenShowsInTheList() throws Exception {
		ContentActivity activity = ReadersChoiceRobot.launchLoggedIn();
		ReaderChoiceCreateFragment create = openCreate(activity);
		assertEquals(7, ((ViewPager) create.getView().findViewById(R.id.pagerSlides)).getAdapter().getCount());
		String headline = "Hor fun at midnight " + System.nanoTime();
		create = edit(activity, create, headline, "Geylang Hor Fun");
		assertEquals("Geylang Hor Fun", text(create.getView(), R.id.tvRestaurant));
		AppRobot.idle();
		assertEquals(4f, ((RatingBar) create.getView().findViewById(R.id.ratingSlide02)).getRating(), 0.01f);
		String place = pickPlace(activity, create, "Laksa");
		String address = text(create.getView(), R.id.tvLocation);
		assertTrue(place.contains(address));

		create.getView().findViewById(R.id.btnPost).performClick();
		ReaderChoiceDetailFragment detail = AppRobot.shown(activity, ReaderChoiceDetailFragment.class);
		assertTrue(text(detail.getView(), R.id.tvResInfo).contains("Geylang Hor Fun"));
		JSONObject newest = new JSONArray(ReadersChoiceRobot.get(RC + "?page=1")).getJSONObject(0);
		assertEquals(headline, newest.getString("headline"));
		assertEquals(address, newest.getString("address"));
		assertTrue(newest.getString("image_url").length() > 0);
	}

	@Test
	public void postAndShareSendsThePhotoToFacebookFirst() throws Exception {
		ContentActivity activity = ReadersChoiceRobot.launchLoggedIn();
		String headline = "Shared chicken rice " + System.nanoTime();
		ReaderChoiceCreateFragment create = edit(activity, openCreate(activity), headline, "Tian Tian");
		pickPlace(activity, create, "");
		create.getView().findViewById(R.id.btnShareFacebook).performClick();
		View fb = AppRobot.popup();
		fb.findViewById(R.id.btnShare).performClick();
		AppRobot.shown(activity, ReaderChoiceDetailFragment.class);
		assertEquals(headline, new JSONArray(ReadersChoiceRobot.get(RC + "?page=1")).getJSONObject(0).getString("headline"));
	}

	@Test
	public void postNeedsARestaurantAPlaceAndALogin() throws Exception {
		ContentActivity activity = AppRobot.launch();
		ReaderChoiceCreateFragment create = openCreate(activity);
		create.getView().findViewById(R.id.btnPost).performClick();
		AppRobot.awaitToast(activity.getString(R.string.rc_create_need_restaurant));
		create = edit(activity, create, "", "Some Stall");
		// an empty headline falls back to the default one
		create.getView().findViewById(R.id.btnEdit).performClick();
		View form = AppRobot.shown(activity, ReaderChoiceCreateEditFragment.class).getView();
		assertEquals("", text(form, R.id.etHeadline));
		form.findViewById(R.id.ibRCCancel).performClick();
		create = AppRobot.shown(activity, ReaderChoiceCreateFragment.class);
		create.getView().findViewById(R.id.btnPost).performClick();
		AppRobot.awaitToast(activity.getString(R.string.rc_create_need_location));
		// ready, but nobody is logged in: the login popup comes first
		pickPlace(activity, create, "");
		create.getView().findViewById(R.id.btnPost).performClick();
		assertTrue(AppRobot.popup().findViewById(R.id.etEmail) != null);
		// logging in there posts the entry, drawn on slides that now name the reader
		AppRobot.logInThroughPopup("demo@food-portal.example", "makan123");
		AppRobot.shown(activity, ReaderChoiceDetailFragment.class);
	}

	@Test
	public void leavingBeforeTheEntryOrThePostIsAnsweredKeepsTheAppGoing() throws Exception {
		ContentActivity activity = ReadersChoiceRobot.launchLoggedIn();
		// the entry is loaded by its id, and Back comes before the answer
		tapBookmarked(activity, "903");
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.onBackPressed();
		AppRobot.runFor(1500);
		AppRobot.shown(activity, BookmarkFragment.class);

		String headline = "Late kaya toast " + System.nanoTime();
		ReaderChoiceCreateFragment create = edit(activity, openCreate(activity), headline, "Ya Kun");
		pickPlace(activity, create, "");
		// Home is opened before the post is answered, and the answer still says it is posted
		create.getView().findViewById(R.id.btnPost).performClick();
		AppRobot.openMenu(activity, "Home");
		AppRobot.awaitToast(activity.getString(R.string.rc_create_posted));
		assertEquals(headline, new JSONArray(ReadersChoiceRobot.get(RC + "?page=1")).getJSONObject(0).getString("headline"));
	}

	@Test
	public void placeSearchUsesFacebookOnceAuthorised() throws Exception {
		ContentActivity activity = AppRobot.launch();
		// near Ah Hock Chilli Crab House: Facebook finds places within 1 km
		ReadersChoiceRobot.gps(1.3052, 103.9301);
		ReaderChoiceCreateFragment create = openCreate(activity);
		AppRobot.await(() -> create.getLocationX() != 0);
		create.getView().findViewById(R.id.btnLocation).performClick();
		View menu = placeMenu(activity).getView();
		menu.findViewById(R.id.rbFacebook).performClick();
		AppRobot.idle();
		AppRobot.awaitToast("Authentication Facebook Success");
		assertTrue(((android.widget.RadioButton) menu.findViewById(R.id.rbFacebook)).isChecked());
		ReadersChoiceRobot.search(menu, R.id.etSearchPlace, "Crab");
		ListView places = (ListView) menu.findViewById(R.id.list_place);
		AppRobot.await(() -> places.getAdapter() != null && places.getAdapter().getCount() > 0);
		assertTrue(ReadersChoiceRobot.rows(places).contains("Ah Hock Chilli Crab House"));
		// a search that finds nothing leaves the places shown, and they can still be picked
		ReadersChoiceRobot.search(menu, R.id.etSearchPlace, "zzqq");
		AppRobot.awaitToast("Not Found");
		places.performItemClick(null, 0, 0);
		AppRobot.idle();
		assertEquals("Singapore", text(create.getView(), R.id.tvLocation));
	}
}
