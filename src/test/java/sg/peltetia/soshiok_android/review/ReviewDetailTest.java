package sg.peltetia.soshiok_android.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.peltetia.soshiok_android.AppRobot.tap;
import static sg.peltetia.soshiok_android.AppRobot.text;
import static sg.peltetia.soshiok_android.review.ReviewScreens.awaitRows;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.activity.ShowGalleryReview;
import sg.peltetia.soshiok_android.fragment.base.CommentFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewDetailFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewListArticlesFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewSubViewFragment;
import sg.peltetia.soshiok_android.fragment.review.SubRestInfomationFragment;
import sg.peltetia.soshiok_android.fragment.review.SubReviewFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.RestaurantMapFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;
import sg.peltetia.soshiok_android.model.MReview;

/** A review: its text, restaurant, gallery and map, and its sub views. */
@RunWith(RobolectricTestRunner.class)
public class ReviewDetailTest {
	private ContentActivity activity;
	private ReviewDetailFragment detail;

	@Before
	public void openReview() {
		activity = AppRobot.launch();
		ReviewListArticlesFragment home = ReviewScreens.openReviews(activity);
		ReviewScreens.tapRow(awaitRows(home, R.id.listReviewsArticle, 10), "Crab worth the mess");
		detail = AppRobot.shown(activity, ReviewDetailFragment.class);
	}

	private Fragment section() {
		AppRobot.idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.subViewContent);
	}

	@Test
	public void reviewShowsItsSummaryRestaurantGalleryAndMap() {
		assertEquals("Crab worth the mess", text(detail, R.id.tvTitlePlace));
		assertEquals("By Melissa Tan", text(detail, R.id.tvName));
		assertEquals("The Daily Bite", text(detail, R.id.tvPushlishBy));
		WebView summary = (WebView) detail.getView().findViewById(R.id.wvReview);
		assertTrue(shadowOf(summary).getLastLoadDataWithBaseURL().data.contains("The chilli gravy is sweet"));
		assertTrue(text(detail, R.id.tvResInfo).startsWith("Ah Hock Chilli Crab House\n"));
		assertEquals("6441 2031", text(detail, R.id.tv_phone_number));
		assertEquals("Photo gallery (3)", text(detail, R.id.tvPhotoGallery));

		tap(detail, R.id.tvPhotoGallery);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowGalleryReview.class.getName(), gallery.getComponent().getClassName());
		ShowGalleryReview shown = Robolectric.buildActivity(ShowGalleryReview.class, gallery).setup().get();
		assertEquals(3, ((ViewPager) shown.findViewById(R.id.vpg_show_gallery_review)).getAdapter().getCount());
		shown.findViewById(R.id.ibt_close).performClick();
		assertTrue(shown.isFinishing());

		// the map preview shows once OneMap has given the restaurant's map position; a tap opens the full map
		View preview = detail.getView().findViewById(R.id.ibLocation);
		AppRobot.await(() -> preview.getVisibility() == View.VISIBLE);
		tap(detail, R.id.ibLocation);
		RestaurantMapFragment map = AppRobot.shown(activity, RestaurantMapFragment.class);
		String url = shadowOf((WebView) map.getView().findViewById(R.id.wvLocation)).getLastLoadedUrl();
		assertTrue(url, url.matches(".*x:[0-9.]+,y:[0-9.]+,.*"));
		// the full map shares the review it shows
		tap(map, R.id.ibShare);
		ReviewScreens.popup().findViewById(R.id.ibShareFacebook).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("reviews%2Fcrab-worth-the-mess"));
	}

	@Test
	public void bookNowAndContactsShowOnlyWhenTheRestaurantHasThem() {
		View bookNow = detail.getView().findViewById(R.id.btn_book_now);
		AppRobot.await(() -> bookNow.getVisibility() == View.VISIBLE);
		assertEquals("www.ah-eats.example", text(detail, R.id.tv_website));
		tap(detail, R.id.btn_book_now);
		WebviewFragment booking = AppRobot.shown(activity, WebviewFragment.class);
		assertEquals("http://www.food-portal.example/reservation/book/721",
				shadowOf((WebView) booking.getView().findViewById(R.id.wvContent)).getLastLoadedUrl());

		// a stall with no reservation, phone or website
		activity.getSupportFragmentManager().popBackStack();
		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();
		ListView l = AppRobot.list(AppRobot.shown(activity, ReviewListArticlesFragment.class), R.id.listReviewsArticle);
		ReviewScreens.tapRow(l, "Breakfast of the old estate");
		ReviewDetailFragment stall = AppRobot.shown(activity, ReviewDetailFragment.class);
		View preview = stall.getView().findViewById(R.id.ibLocation);
		AppRobot.await(() -> preview.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, stall.getView().findViewById(R.id.btn_book_now).getVisibility());
		assertEquals(View.GONE, stall.getView().findViewById(R.id.layContact).getVisibility());
	}

	@Test
	public void subViewsShowTheReviewTheRestaurantAndTheComments() {
		tap(detail, R.id.btnReview);
		ReviewSubViewFragment sub = AppRobot.shown(activity, ReviewSubViewFragment.class);
		SubReviewFragment review = (SubReviewFragment) section();
		assertEquals("Monday, Dec 01, 2014", text(review, R.id.tvDateTime));
		assertTrue(shadowOf((WebView) review.getView().findViewById(R.id.wvReview)).getLastLoadDataWithBaseURL().data
				.contains("Order more mantou"));

		tap(sub, R.id.btnSectionRestaurant);
		SubRestInfomationFragment restaurant = (SubRestInfomationFragment) section();
		assertTrue(sub.getView().findViewById(R.id.btnSectionRestaurant).isSelected());
		assertTrue(text(restaurant, R.id.tvResPhone).endsWith("6441 2031"));

		tap(sub, R.id.btnSectionComment);
		assertTrue(section() instanceof CommentFragment);
	}

	@Test
	public void turningTheDeviceKeepsTheReviewItsSubViewAndTheListUnderThem() {
		tap(detail, R.id.btnReview);
		activity = AppRobot.turn(activity);
		ReviewSubViewFragment sub = AppRobot.shown(activity, ReviewSubViewFragment.class);
		assertEquals("Crab worth the mess", text(sub, R.id.tvTitle));
		assertEquals("Monday, Dec 01, 2014", text(section(), R.id.tvDateTime));

		tap(sub, R.id.btnSectionRestaurant);
		activity = AppRobot.turn(activity);
		assertEquals("Crab worth the mess", text(AppRobot.shown(activity, ReviewSubViewFragment.class), R.id.tvTitle));
		// the comments the turn makes again and replaces at once still get their answer
		tap(AppRobot.shown(activity, ReviewSubViewFragment.class), R.id.btnSectionComment);
		activity = AppRobot.turn(activity);

		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();
		assertEquals("Crab worth the mess", text(AppRobot.shown(activity, ReviewDetailFragment.class), R.id.tvTitlePlace));
		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();
		assertTrue(ReviewScreens.rows(awaitRows(AppRobot.shown(activity, ReviewListArticlesFragment.class),
				R.id.listReviewsArticle, 10)).contains("Crab worth the mess"));
	}

	@Test
	public void restaurantSubViewShowsTheRestaurantsRating() {
		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();
		ReviewScreens.tapRow(AppRobot.list(AppRobot.shown(activity, ReviewListArticlesFragment.class), R.id.listReviewsArticle),
				"Satay under the stars");
		tap(AppRobot.shown(activity, ReviewDetailFragment.class), R.id.btnReview);
		tap(AppRobot.shown(activity, ReviewSubViewFragment.class), R.id.btnSectionRestaurant);
		// Lau Pa Sat's two ratings, 3 and 3.5, as its Where to Eat page shows them
		RatingBar stars = (RatingBar) section().getView().findViewById(R.id.ratingRestaurant);
		AppRobot.await(() -> stars.getRating() == 3.5f);
	}

	@Test
	public void likeBookmarkRateCommentAndShareActOnTheBackEnd() throws Exception {
		String email = ReviewScreens.newUser();
		int likes = Integer.parseInt(text(detail, R.id.tvCountLike));

		// like asks a guest to log in first, then counts; a second like is refused
		tap(detail, R.id.ibLike);
		ReviewScreens.logInThroughPopup(email);
		AppRobot.await(() -> text(detail, R.id.tvCountLike).equals(String.valueOf(likes + 1)));
		tap(detail, R.id.ibLike);
		assertTrue(ShadowToast.showedCustomToast("Previously Liked!", R.id.tvMessage));

		tap(detail, R.id.ibBookmark);
		AppRobot.await(() -> ShadowToast.showedCustomToast("Bookmarked", R.id.tvMessage));
		assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.imgBookmarked).getVisibility());

		tap(detail, R.id.rl_rate);
		View rating = ReviewScreens.popup();
		((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
		rating.findViewById(R.id.btnRating).performClick();
		AppRobot.await(() -> ShadowToast.showedCustomToast("Thanks for rating", R.id.tvMessage));
		assertTrue(text(detail, R.id.tvUserRating).matches("Users' ratings \\([1-9][0-9]*\\)"));

		tap(detail, R.id.ibShare);
		assertTrue(detail.getView().findViewById(R.id.ibShare).isSelected());
		assertTrue(ReviewScreens.popup().findViewById(R.id.ibShareFacebook) != null);

		tap(detail, R.id.btnComment);
		CommentFragment comments = (CommentFragment) section();
		String comment = "The crab was as good as this review says, and the mantou went fast too.";
		((EditText) comments.getView().findViewById(R.id.tfCompose)).setText(comment);
		tap(comments, R.id.btnSend);
		ListView l = AppRobot.list(comments, R.id.listComment);
		AppRobot.await(() -> ReviewScreens.comments(l).contains(comment));

		// the back-end kept all of it: the list brings the review back liked, bookmarked and commented
		activity.getSupportFragmentManager().popBackStack();
		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();
		ReviewListArticlesFragment home = AppRobot.shown(activity, ReviewListArticlesFragment.class);
		AppRobot.pullToRefresh(home.getView().findViewById(R.id.listReviewsArticle));
		ListView reviews = awaitRows(home, R.id.listReviewsArticle, 10);
		MReview crab = ReviewScreens.reviews(reviews).get(1);
		assertEquals("Crab worth the mess", crab.getTitle());
		assertTrue(crab.isLiked() && crab.isBookmarked() && crab.isCommented());
		assertEquals(comment, crab.getLastCommentContent());
	}
}
