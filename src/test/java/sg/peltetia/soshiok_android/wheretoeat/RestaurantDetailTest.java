package sg.peltetia.soshiok_android.wheretoeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.activity.ShowGalleryReview;
import sg.peltetia.soshiok_android.fragment.base.CommentFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewDetailFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.RestaurantMapFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTECuisineDetailFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantDetailFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WhereToEatFragment;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.utility.DialogUtils;
import sg.peltetia.soshiok_android.widget.SharePopupWindow;

/** A restaurant's detail screen and what can be done on it. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantDetailTest {

	/** Opens a restaurant from the cuisine it belongs to. */
	static WTERestaurantDetailFragment detail(ContentActivity activity, String cuisine, String name) {
		WhereToEatFragment home = Wte.open(activity);
		AppRobot.tap(home, R.id.btnCuisine);
		ListView list = AppRobot.list(home, R.id.lvCategories);
		Wte.awaitRows(list, 11);
		Wte.tapRow(list, cuisine);
		list = AppRobot.list(AppRobot.shown(activity, WTECuisineDetailFragment.class), R.id.lvRestaurants);
		Wte.awaitRows(list, 1);
		return Wte.openDetail(activity, list, name);
	}

	@Test
	public void detailShowsRestaurantReviewsMapAndBooking() {
		ContentActivity activity = AppRobot.launch();
		final WTERestaurantDetailFragment d = detail(activity, "Seafood", "Ah Hock Chilli Crab House");
		assertEquals("Ah Hock Chilli Crab House", AppRobot.text(d, R.id.tvTitlePlace));
		assertEquals("Seafood, Chinese", AppRobot.text(d, R.id.tvCuisineName));
		assertEquals("1206 East Coast Parkway, #01-05, Singapore", AppRobot.text(d, R.id.tv_address));
		assertEquals("6441 2031", AppRobot.text(d, R.id.tv_phone_number));
		assertEquals("www.ah-eats.example", AppRobot.text(d, R.id.tv_website));
		assertEquals("5pm - 11pm daily", AppRobot.text(d, R.id.tvOpeningHour));

		final ViewGroup reviews = (ViewGroup) d.getView().findViewById(R.id.layoutReview);
		AppRobot.await(() -> Wte.visibility(d, R.id.btn_book_now) == View.VISIBLE && Wte.visibility(d, R.id.ibLocation) == View.VISIBLE
				&& Wte.visibility(d, R.id.tvEmptyLocation) == View.GONE && reviews.findViewById(R.id.tv_title) != null);
		assertEquals("Crab worth the mess", AppRobot.text(d, R.id.tv_title));
		assertTrue(AppRobot.text(d, R.id.tv_author).startsWith("By "));

		AppRobot.tap(d, R.id.tvPhotoGallery);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowGalleryReview.class.getName(), gallery.getComponent().getClassName());
		assertEquals(2, gallery.getStringArrayExtra("GalleryReview").length);

		AppRobot.tap(d, R.id.btn_book_now);
		WebviewFragment booking = AppRobot.shown(activity, WebviewFragment.class);
		assertEquals("http://www.food-portal.example/reservation/book/721",
				shadowOf((WebView) booking.getView().findViewById(R.id.wvContent)).getLastLoadedUrl());
		Wte.back(activity);

		final WTERestaurantDetailFragment again = AppRobot.shown(activity, WTERestaurantDetailFragment.class);
		AppRobot.await(() -> again.restaurant.getGeometryX() != null && Wte.visibility(again, R.id.ibLocation) == View.VISIBLE);
		AppRobot.tap(again, R.id.ibLocation);
		AppRobot.shown(activity, RestaurantMapFragment.class);
		Wte.back(activity);

		final WTERestaurantDetailFragment third = AppRobot.shown(activity, WTERestaurantDetailFragment.class);
		AppRobot.await(() -> third.getView().findViewById(R.id.tv_title) != null);
		ViewGroup rows = (ViewGroup) third.getView().findViewById(R.id.layoutReview);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).findViewById(R.id.tv_title) != null)
				rows.getChildAt(i).performClick();
		AppRobot.idle();
		AppRobot.shown(activity, ReviewDetailFragment.class);

		// the review loads its counts, and Back comes before the answer
		activity.onBackPressed();
		ViewGroup fourth = (ViewGroup) AppRobot.shown(activity, WTERestaurantDetailFragment.class).getView().findViewById(R.id.layoutReview);
		AppRobot.await(() -> fourth.findViewById(R.id.tv_title) != null);
		for (int i = 0; i < fourth.getChildCount(); i++)
			if (fourth.getChildAt(i).findViewById(R.id.tv_title) != null)
				fourth.getChildAt(i).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.onBackPressed();
		AppRobot.runFor(1500);
		AppRobot.shown(activity, WTERestaurantDetailFragment.class);
	}

	/** No phone, no website and no reservation: their rows and Book Now stay hidden. */
	@Test
	public void missingContactAndBookingAreHidden() {
		ContentActivity activity = AppRobot.launch();
		final WTERestaurantDetailFragment d = detail(activity, "Hawker Fare", "Tiong Bahru Chwee Kueh Stall");
		assertEquals(View.GONE, Wte.visibility(d, R.id.llo_contact_wte));
		AppRobot.await(() -> Wte.visibility(d, R.id.btn_book_now) == View.GONE);
		final WTERestaurantDetailFragment j = detail(activity, "Hawker Fare", "Jurong East Fishball Noodles");
		assertEquals(View.VISIBLE, Wte.visibility(j, R.id.llo_contact_phone_wte));
		assertEquals(View.GONE, Wte.visibility(j, R.id.tv_website));
		assertEquals(View.GONE, Wte.visibility(j, R.id.tvPhotoGallery));
		assertEquals("Post a comment", AppRobot.text(j, R.id.tvTitleCmt));
		AppRobot.await(() -> Wte.visibility(j, R.id.layoutReview) == View.GONE);
	}

	@Test
	public void likeBookmarkRateAndComment() {
		ContentActivity activity = AppRobot.launch();
		final WTERestaurantDetailFragment d = detail(activity, "Korean", "Bedok Korean BBQ");
		int likes = d.restaurant.getLikesCount();
		AppRobot.tap(d, R.id.ibLike);
		AppRobot.logInThroughPopup("marcus@mail.example", "laksa4ever");
		AppRobot.await(() -> d.restaurant.isLiked());
		assertEquals(String.valueOf(likes + 1), AppRobot.text(d, R.id.tvCountLike));
		AppRobot.tap(d, R.id.ibLike);
		AppRobot.awaitToast("Previously Liked!");
		assertEquals(String.valueOf(likes + 1), AppRobot.text(d, R.id.tvCountLike));

		AppRobot.tap(d, R.id.ibBookmark);
		AppRobot.await(() -> d.restaurant.isBookmarked());
		assertTrue(((ImageView) d.getView().findViewById(R.id.imgBookmarked)).getDrawable() != null);
		AppRobot.tap(d, R.id.ibBookmark);
		AppRobot.await(() -> Wte.visibility(d, R.id.imgBookmarked) == View.GONE);

		AppRobot.tap(d, R.id.btnRating);
		View rating = Wte.popup().getContentView();
		((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
		rating.findViewById(R.id.btnRating).performClick();
		AppRobot.await(() -> d.restaurant.getRateCount() > 0);
		assertEquals("Users' ratings (" + d.restaurant.getRateCount() + ")", AppRobot.text(d, R.id.tvUserRating));
		assertTrue(((RatingBar) d.getView().findViewById(R.id.ratingBar)).getRating() > 0);

		AppRobot.tap(d, R.id.btnComment);
		AppRobot.shown(activity, CommentFragment.class);
	}

	@Test
	public void shareCallAndWebsite() {
		ContentActivity activity = AppRobot.launch();
		WTERestaurantDetailFragment d = detail(activity, "Seafood", "Ah Hock Chilli Crab House");
		AppRobot.tap(d, R.id.ibShare);
		PopupWindow share = Wte.popup();
		assertTrue(share instanceof SharePopupWindow);
		AppRobot.tap(d, R.id.ibShare);
		assertFalse(share.isShowing());

		AppRobot.tap(d, R.id.ibPhoneCall);
		AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("6441 2031", shadowOf(call).getMessage().toString());
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRobot.idle();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:64412031", dial.getDataString());

		AppRobot.tap(d, R.id.tv_website);
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.ah-eats.example", site.getDataString());
	}

	/** Gives the restaurant several numbers, as a restaurant with more than one line has. */
	private static void phones(MRestaurant restaurant, String numbers) throws Exception {
		Field f = MRestaurant.class.getDeclaredField("phoneNumber");
		f.setAccessible(true);
		f.set(restaurant, numbers);
	}

	@Test
	public void turningTheDeviceKeepsTheRestaurantAndClosesItsPhoneDialogs() throws Exception {
		ContentActivity activity = AppRobot.launch();
		WTERestaurantDetailFragment d = detail(activity, "Seafood", "Ah Hock Chilli Crab House");
		phones(d.restaurant, "6441 2031 / 6441 2032");
		AppRobot.tap(d, R.id.ibPhoneCall);
		assertEquals("Pick a phone number", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		activity = AppRobot.turn(activity);

		d = AppRobot.shown(activity, WTERestaurantDetailFragment.class);
		assertEquals("Ah Hock Chilli Crab House", AppRobot.text(d, R.id.tvTitlePlace));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(DialogUtils.DIALOG_PICK_PHONE_NUMBER));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		AppRobot.tap(d, R.id.ibPhoneCall);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		AppRobot.idle();
		assertEquals("6441 2032", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		activity = AppRobot.turn(activity);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(DialogUtils.DIALOG_CALL));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Wte.back(activity);
		ListView list = AppRobot.list(AppRobot.shown(activity, WTECuisineDetailFragment.class), R.id.lvRestaurants);
		assertTrue(Wte.awaitRows(list, 1).contains("Ah Hock Chilli Crab House"));
	}
}
