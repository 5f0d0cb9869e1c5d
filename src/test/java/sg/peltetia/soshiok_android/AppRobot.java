package sg.peltetia.soshiok_android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.activity.SplashScreenActivity;

/** Drives the app as a user does: from the launcher, through the left menu, waiting for the back-end. */
public final class AppRobot {

	private AppRobot() {
	}

	/** Starts the launcher activity and returns the ContentActivity it hands on to. */
	public static ContentActivity launch() {
		Backend.start();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(ContentActivity.class, next[0]).setup().get();
	}

	/** Taps the left-menu entry with the given text. */
	public static void openMenu(ContentActivity activity, String entry) {
		ListView menu = (ListView) activity.findViewById(R.id.lv_left_menu);
		ListAdapter adapter = menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (entry.equals(String.valueOf(adapter.getItem(i)))) {
				menu.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** The screen shown in the content frame, once it is of the given class. */
	public static <T extends Fragment> T shown(ContentActivity activity, Class<T> type) {
		await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
		T fragment = type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		assertNotNull(fragment);
		return fragment;
	}

	public static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (answers from the back-end arrive on other threads). */
	public static void await(BooleanSupplier condition) {
		Backend.await(condition);
	}
}
