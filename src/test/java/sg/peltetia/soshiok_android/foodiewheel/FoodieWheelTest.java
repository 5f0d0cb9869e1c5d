/*
 * Runs the Foodie Wheel screen on a faked GPS fix and checks the cuisine labels, spinning to a
 * restaurant and opening it, the empty answer for a far location, the price and rating filters,
 * and the popup shown on the third spin. The tests drive time by hand: prepare clears leftover
 * animators, settle idles the main looper in 100 ms steps until a condition holds, and the After
 * method advances the looper and waits for the serial AsyncTask executor to drain. spin flings the
 * needle with a down and an up event and reports whether a result or a toast followed.
 */
package sg.peltetia.soshiok_android.foodiewheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.gson.JsonObject;
import com.nineoldandroids.animation.ValueAnimator;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.foodiewheel.FoodieWheelFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantDetailFragment;

@RunWith(RobolectricTestRunner.class)
public class FoodieWheelTest {

	private ContentActivity activity;
	private FoodieWheelFragment wheel;

	@Before
	public void prepare() {
		// A test that ended mid-animation leaves its animators listed with their frame loop gone,
		// and while any are listed the animation library starts no new loop.
		ValueAnimator.clearAllAnimations();
	}

	private void openWheelAt(double lat, double lng) {
		// The fix is set on the application's LocationManager before launch, so the wheel finds a
		// recent GPS location as soon as it opens.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Foodie Wheel");
		wheel = AppRobot.shown(activity, FoodieWheelFragment.class);
		// Waits for the cuisine labels to be placed, then runs one more second of looper time so
		// that work scheduled after the labels also finishes.
		settle(() -> labels() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Lets the wheel's animations (see prepare) and its sounds, played one after another in the background, end. */
	@After
	public void endAnimationsAndSounds() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		CountDownLatch played = new CountDownLatch(1);
		// The latch task is queued on the serial executor behind any sound tasks, so its countdown
		// means those have run; the wait is capped at 60 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(played::countDown);
		assertTrue(played.await(60, TimeUnit.SECONDS));
	}

	/** Runs the main looper with the clock moving (the wheel's animations) until the condition holds. */
	private void settle(BooleanSupplier condition) {
		// Wall-clock limit of 20 seconds. Each round moves the looper clock by 100 ms and sleeps
		// 10 ms, so background threads can post their results.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The condition is checked again after the loop, so a timeout fails with a message instead
		// of returning quietly.
		assertTrue("timed out", condition.getAsBoolean());
	}

	private int labels() {
		ViewGroup main = (ViewGroup) wheel.getView().findViewById(R.id.main);
		int n = 0;
		for (int i = 0; i < main.getChildCount(); i++) {
			// Only TextView children of the main layout are counted; these are the cuisine labels
			// the other checks rely on.
			n += main.getChildAt(i) instanceof TextView ? 1 : 0;
		}
		return n;
	}

	private Button result() {
		return (Button) wheel.getView().findViewById(R.id.btnRestaurantSelected);
	}

	/** Flings the wheel; true when a restaurant is shown, false when the app says none was found. */
	private boolean spin() {
		// The toast count taken before the fling lets a new toast be told apart from earlier ones.
		final int toasts = ShadowToast.shownToastCount();
		View glossy = ((ViewGroup) wheel.getView().findViewById(R.id.needle)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A down at y 50 and an up at y 400 100 ms later make a fast downward fling on the first
		// child of the needle.
		glossy.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		glossy.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// A spin ends either with a new toast (nothing found) or with the result button faded
		// fully in to alpha 1.
		settle(() -> ShadowToast.shownToastCount() > toasts || result().getAlpha() == 1f);
		return ShadowToast.shownToastCount() == toasts;
	}

	private static JsonObject restaurantNamed(String name) {
		// Looks the name up in the store's restaurant list; an unknown name fails the test, so the
		// shown result must come from that list.
		for (JsonObject r : Store.get().list("restaurants")) {
			if (Store.str(r, "name").equals(name))
				return r;
		}
		throw new AssertionError("no restaurant " + name);
	}

	@Test
	public void cuisinesFillTheWheel() {
		openWheelAt(1.3048, 103.8318);
		assertEquals(Store.get().list("cuisines").size(), wheel.cuisines.size());
		ViewGroup main = (ViewGroup) wheel.getView().findViewById(R.id.main);
		assertEquals("Chinese", ((TextView) main.getChildAt(1)).getText().toString());
		// The label count is bounded by the number of cuisines rather than equal to it.
		assertTrue(labels() <= wheel.cuisines.size());
	}

	@Test
	public void spinShowsARestaurantWhoseDetailOpensAndTheWheelIsThereAgain() {
		openWheelAt(1.3048, 103.8318);
		assertTrue(spin());
		String name = result().getText().toString();
		restaurantNamed(name);
		result().performClick();
		WTERestaurantDetailFragment detail = AppRobot.shown(activity, WTERestaurantDetailFragment.class);
		// The detail shows the same restaurant the button named. After popping back, the wheel is
		// fetched again and its labels are awaited before the second spin.
		assertEquals(name, detail.restaurant.getName());
		activity.getSupportFragmentManager().popBackStackImmediate();
		wheel = AppRobot.shown(activity, FoodieWheelFragment.class);
		settle(() -> labels() > 0);
		assertTrue(spin());
	}

	@Test
	public void nothingInRangeIsSaid() {
		// A far-off fix combined with the smallest range setting leaves no restaurant within
		// reach.
		openWheelAt(1.45, 104.2);
		SeekBar range = (SeekBar) activity.findViewById(R.id.skLocationRange);
		range.setProgress(1);
		assertEquals("<1km", ((TextView) activity.findViewById(R.id.tvLocationRange)).getText().toString());
		assertTrue(!spin());
		assertTrue(ShadowToast.showedCustomToast("No Nearly Restaurant", R.id.tvMessage));
	}

	@Test
	public void filterPriceLimitsTheNextSpin() {
		openWheelAt(1.3048, 103.8318);
		// A hand-built menu item titled Filter opens the secondary sliding menu, which holds the
		// price and rating bars.
		wheel.onOptionsItemSelected(new ActionMenuItem(activity, 0, 0, 0, 0, "Filter"));
		assertTrue(activity.getSlidingMenu().isSecondaryMenuShowing());
		SeekBar price = (SeekBar) activity.findViewById(R.id.skPriceRange);
		SeekBar rating = (SeekBar) activity.findViewById(R.id.skRatingRange);
		TextView priceLabel = (TextView) activity.findViewById(R.id.tvPriceRange);
		TextView ratingLabel = (TextView) activity.findViewById(R.id.tvRatingRange);
		// The labels follow the bar progress: price 10 is the top band and price 1 the lowest,
		// while rating 0 clears the rating label.
		price.setProgress(10);
		assertEquals("More than $100", priceLabel.getText().toString());
		rating.setProgress(1);
		assertEquals(">1 star", ratingLabel.getText().toString());
		rating.setProgress(3);
		assertEquals(">3 stars", ratingLabel.getText().toString());
		rating.setProgress(0);
		assertEquals("", ratingLabel.getText().toString());
		price.setProgress(1);
		assertEquals("$10 and below", priceLabel.getText().toString());
		boolean found = false;
		// A spin may find nothing under the price limit and return false, so up to twelve spins
		// are tried before the test fails.
		for (int i = 0; i < 12 && !found; i++) {
			found = spin();
		}
		assertTrue(found);
		// The store's average_price for the chosen restaurant must be within the limit of 10.
		assertTrue(Store.num(restaurantNamed(result().getText().toString()), "average_price") <= 10);

		result().performClick();
		AppRobot.shown(activity, WTERestaurantDetailFragment.class);
		activity.getSupportFragmentManager().popBackStackImmediate();
		AppRobot.shown(activity, FoodieWheelFragment.class);
		AppRobot.idle();
		// Back from the detail, the price bar and its label keep the chosen value.
		assertEquals(1, ((SeekBar) activity.findViewById(R.id.skPriceRange)).getProgress());
		assertEquals("$10 and below", ((TextView) activity.findViewById(R.id.tvPriceRange)).getText().toString());
	}

	@Test
	public void everyThirdSpinTeasesWithAnAlarmMessage() {
		openWheelAt(1.3048, 103.8318);
		spin();
		spin();
		// No popup appears after two spins; the third spin shows one whose message text is not
		// empty.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		spin();
		PopupWindow alarm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(alarm);
		assertTrue(((TextView) alarm.getContentView().findViewById(R.id.tvMessage)).getText().length() > 0);
	}
}
