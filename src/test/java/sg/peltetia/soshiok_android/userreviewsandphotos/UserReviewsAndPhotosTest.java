package sg.peltetia.soshiok_android.userreviewsandphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.peltetia.soshiok_android.AppRobot.text;
import static sg.peltetia.soshiok_android.AppRobot.type;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.userreviewsandphotos.UserReviewsAndPhotosArticleFragment;
import sg.peltetia.soshiok_android.fragment.userreviewsandphotos.UserReviewsAndPhotosFragment;
import sg.peltetia.soshiok_android.readerschoice.ReadersChoiceRobot;

/** The users' reviews and photos, searching them, posting one and opening one. */
@RunWith(RobolectricTestRunner.class)
public class UserReviewsAndPhotosTest {

	private static final String API = "http://backend-app.example/api/review_and_photos";

	private static UserReviewsAndPhotosFragment open(ContentActivity activity) {
		AppRobot.openMenu(activity, "User Reviews & Photos");
		return AppRobot.shown(activity, UserReviewsAndPhotosFragment.class);
	}

	private static ListView list(UserReviewsAndPhotosFragment f) {
		return ((PullToRefreshListView) f.getView().findViewById(R.id.listReviewsPhotos)).getRefreshableView();
	}

	private static String titles(JSONArray items) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < items.length(); i++)
			b.append(items.getJSONObject(i).getString("title")).append('|');
		return b.toString();
	}

	private static String shownTitles(ListView l) {
		StringBuilder b = new StringBuilder();
		// row 0 is the pull-to-refresh header
		for (int i = 1; i < l.getAdapter().getCount(); i++) {
			Object item = l.getAdapter().getItem(i);
			if (item instanceof sg.peltetia.soshiok_android.model.MReviewAndPhoto)
				b.append(((sg.peltetia.soshiok_android.model.MReviewAndPhoto) item).getTitle()).append('|');
		}
		return b.toString();
	}

	@Test
	public void listSearchAndOpenComeFromTheBackEnd() throws Exception {
		ContentActivity activity = AppRobot.launch();
		UserReviewsAndPhotosFragment screen = open(activity);
		String firstPage = titles(new JSONArray(ReadersChoiceRobot.get(API + "?page=1&per_page=10")));
		AppRobot.await(() -> shownTitles(list(screen)).equals(firstPage));

		AppRobot.search(activity, "sugar");
		String found = titles(new JSONArray(ReadersChoiceRobot.get(API + "/get_search?page=1&per_page=10&q=sugar")));
		assertEquals("Fresh sugar cane|", found);
		AppRobot.await(() -> shownTitles(list(screen)).equals(found));

		list(screen).performItemClick(null, 1, 0);
		UserReviewsAndPhotosArticleFragment article = AppRobot.shown(activity, UserReviewsAndPhotosArticleFragment.class);
		assertEquals("Fresh sugar cane", text(article.getView(), R.id.tvTitle));
		assertEquals(View.GONE, article.getView().findViewById(R.id.ibClose).getVisibility());
	}

	@Test
	public void turningTheDeviceKeepsTheOpenReviewTheListUnderItAndTheSubmitForm() throws Exception {
		ContentActivity activity = ReadersChoiceRobot.launchLoggedIn();
		UserReviewsAndPhotosFragment screen = open(activity);
		String first = new JSONArray(ReadersChoiceRobot.get(API + "?page=1&per_page=10")).getJSONObject(0).getString("title");
		AppRobot.await(() -> shownTitles(list(screen)).startsWith(first + "|"));
		list(screen).performItemClick(null, 1, 0);
		AppRobot.shown(activity, UserReviewsAndPhotosArticleFragment.class);
		activity = AppRobot.turn(activity);
		assertEquals(first, text(AppRobot.shown(activity, UserReviewsAndPhotosArticleFragment.class).getView(), R.id.tvTitle));

		activity.onBackPressed();
		AppRobot.idle();
		UserReviewsAndPhotosFragment under = AppRobot.shown(activity, UserReviewsAndPhotosFragment.class);
		AppRobot.await(() -> shownTitles(list(under)).startsWith(first + "|"));
		under.getView().findViewById(R.id.btnSubmitNew).performClick();
		AppRobot.idle();
		activity = AppRobot.turn(activity);
		View form = AppRobot.shown(activity, UserReviewsAndPhotosFragment.class).getView();
		assertEquals(View.VISIBLE, form.findViewById(R.id.layoutSubmit).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.layoutList).getVisibility());
	}

	@Test
	public void postWithAPlaceFromTheLocatorThenDeleteIt() throws Exception {
		ContentActivity activity = ReadersChoiceRobot.launchLoggedIn();
		open(activity).getView().findViewById(R.id.btnSubmitNew).performClick();
		UserReviewsAndPhotosFragment form = AppRobot.shown(activity, UserReviewsAndPhotosFragment.class);
		View v = form.getView();
		String title = "Late supper " + System.nanoTime();
		type(v, R.id.etTitle, title);
		type(v, R.id.etReview, "Good bak kut teh after midnight.");

		v.findViewById(R.id.btnSend).performClick();
		AppRobot.awaitToast("Please choose a location");

		// the locator starts with a Foursquare search near the user
		v.findViewById(R.id.etLocation).performClick();
		View locator = AppRobot.popup();
		ListView places = (ListView) locator.findViewById(R.id.list_place);
		AppRobot.await(() -> places.getAdapter() != null && places.getAdapter().getCount() > 0);
		// a search that finds nothing leaves the places shown, and they can still be picked
		ReadersChoiceRobot.search(locator, R.id.etSearchPlace, "zzqq");
		AppRobot.awaitToast("Not Found");
		String place = text(places.getAdapter().getView(0, null, places), R.id.tvTitlePlace);
		places.performItemClick(null, 0, 0);
		AppRobot.idle();
		assertTrue(text(v, R.id.etLocation).startsWith(place + ". "));

		v.findViewById(R.id.btnSend).performClick();
		AppRobot.awaitToast("Please add a photo");
		pickPhoto(activity, form, v);
		v.findViewById(R.id.btnSend).performClick();
		AppRobot.awaitToast("Your review has been submitted");

		// the author sees the pending review at the top of the list and may delete it
		UserReviewsAndPhotosFragment list = AppRobot.shown(activity, UserReviewsAndPhotosFragment.class);
		AppRobot.await(() -> shownTitles(list(list)).startsWith(title + "|"));
		list(list).performItemClick(null, 1, 0);
		UserReviewsAndPhotosArticleFragment article = AppRobot.shown(activity, UserReviewsAndPhotosArticleFragment.class);
		View close = article.getView().findViewById(R.id.ibClose);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		AppRobot.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRobot.awaitToast("Delete success");
		UserReviewsAndPhotosFragment after = AppRobot.shown(activity, UserReviewsAndPhotosFragment.class);
		AppRobot.await(() -> shownTitles(list(after)).length() > 0);
		assertTrue(!shownTitles(list(after)).contains(title));
	}

	/** Answers the photo chooser with a picture file. */
	private static void pickPhoto(ContentActivity activity, UserReviewsAndPhotosFragment form, View v) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		v.findViewById(R.id.btnPhoto).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		File photo = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		AppRobot.idle();
		assertEquals(View.VISIBLE, v.findViewById(R.id.ivPhoto).getVisibility());
	}

	@Test
	public void locatorSearchesFacebookNearTheUserOnceAuthorised() throws Exception {
		ContentActivity activity = ReadersChoiceRobot.launchLoggedIn();
		// near Ah Hock Chilli Crab House: Facebook finds places within 1 km
		ReadersChoiceRobot.gps(1.3052, 103.9301);
		open(activity).getView().findViewById(R.id.btnSubmitNew).performClick();
		View v = AppRobot.shown(activity, UserReviewsAndPhotosFragment.class).getView();
		AppRobot.idle();
		v.findViewById(R.id.etLocation).performClick();
		View locator = AppRobot.popup();
		ListView places = (ListView) locator.findViewById(R.id.list_place);
		AppRobot.await(() -> places.getAdapter() != null);
		android.widget.ListAdapter foursquare = places.getAdapter();
		locator.findViewById(R.id.rbFacebook).performClick();
		AppRobot.awaitToast("Authentication Facebook Success");
		ReadersChoiceRobot.search(locator, R.id.etSearchPlace, "Crab");
		AppRobot.await(() -> places.getAdapter() != foursquare);
		places.performItemClick(null, 0, 0);
		AppRobot.idle();
		assertEquals("Ah Hock Chilli Crab House. Singapore", text(v, R.id.etLocation));
	}

	@Test
	public void submitNeedsLoginTitleAndReview() throws Exception {
		ContentActivity activity = AppRobot.launch();
		open(activity).getView().findViewById(R.id.btnSubmitNew).performClick();
		// not logged in: the login popup, not the form
		AppRobot.popup().findViewById(R.id.etEmail);
		activity = ReadersChoiceRobot.launchLoggedIn();
		open(activity).getView().findViewById(R.id.btnSubmitNew).performClick();
		View v = AppRobot.shown(activity, UserReviewsAndPhotosFragment.class).getView();
		type(v, R.id.etReview, "No title yet");
		v.findViewById(R.id.btnSend).performClick();
		AppRobot.awaitToast("Please enter a title and your review");
	}
}
