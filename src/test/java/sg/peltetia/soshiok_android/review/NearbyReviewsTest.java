package sg.peltetia.soshiok_android.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.peltetia.soshiok_android.AppRobot.tap;
import static sg.peltetia.soshiok_android.review.ReviewScreens.awaitRows;
import static sg.peltetia.soshiok_android.review.ReviewScreens.reviews;
import static sg.peltetia.soshiok_android.review.ReviewScreens.rows;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.review.ReviewListArticlesFragment;
import sg.peltetia.soshiok_android.model.MReview;

/** The Nearby tab: reviews of the restaurants nearest to the device. */
@RunWith(RobolectricTestRunner.class)
public class NearbyReviewsTest {
	private ReviewListArticlesFragment home;
	private ShadowLocationManager gps;

	@Before
	public void openReviews() {
		gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		ContentActivity activity = AppRobot.launch();
		home = ReviewScreens.openReviews(activity);
		awaitRows(home, R.id.listReviewsArticle, 10);
	}

	@Test
	public void nearbyListsTheReviewsOfTheClosestRestaurantsFirst() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(1.2852);
		here.setLongitude(103.8327);
		here.setTime(System.currentTimeMillis());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		tap(home, R.id.btnNearby);
		ListView l = AppRobot.list(home, R.id.listReviewsArticle);
		AppRobot.await(() -> rows(l).size() == 10 && rows(l).get(0).equals("Breakfast of the old estate"));
		assertTrue(home.getView().findViewById(R.id.btnNearby).isSelected());
		assertEquals("Pasta by the river", rows(l).get(1));
		List<MReview> near = reviews(l);
		for (int i = 1; i < near.size(); i++)
			assertTrue(Double.parseDouble(near.get(i - 1).getRestaurant().getDistance())
					<= Double.parseDouble(near.get(i).getRestaurant().getDistance()));
	}

	@Test
	public void nearbyWithoutALocationSaysSo() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tap(home, R.id.btnNearby);
		assertTrue(ShadowToast.showedCustomToast("GPS is disabled", R.id.tvMessage));
		assertEquals(0, rows(AppRobot.list(home, R.id.listReviewsArticle)).size());

		// GPS on but no fix: the request gives up after its time-out
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tap(home, R.id.btnViewAll);
		awaitRows(home, R.id.listReviewsArticle, 10);
		tap(home, R.id.btnNearby);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		assertTrue(ShadowToast.showedCustomToast("Cannot get user location", R.id.tvMessage));
		assertEquals(0, rows(AppRobot.list(home, R.id.listReviewsArticle)).size());
	}
}
