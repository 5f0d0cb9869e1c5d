package sg.peltetia.soshiok_android.wheretoeat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;


import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantDetailFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WhereToEatFragment;
import sg.peltetia.soshiok_android.model.MCuisine;
import sg.peltetia.soshiok_android.model.MDish;
import sg.peltetia.soshiok_android.model.MRestaurant;

/** What the tests of Where to Eat do on the app's screens. */
final class Wte {

	private Wte() {
	}

	static WhereToEatFragment open(ContentActivity activity) {
		AppRobot.openMenu(activity, "Where to Eat");
		return AppRobot.shown(activity, WhereToEatFragment.class);
	}

	static int visibility(Fragment f, int id) {
		return f.getView().findViewById(id).getVisibility();
	}

	static String name(Object o) {
		return o instanceof MDish ? ((MDish) o).getName() : o instanceof MCuisine ? ((MCuisine) o).getType()
				: o instanceof MRestaurant ? ((MRestaurant) o).getName() : null;
	}

	/** Names of the rows in list order (a section header stands for the row below it). */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		Object last = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (name(o) != null && o != last)
				out.add(name(o));
			last = o;
		}
		return out;
	}

	static List<String> awaitRows(final ListView list, final int atLeast) {
		AppRobot.await(() -> list.getAdapter() != null && rows(list).size() >= atLeast);
		return rows(list);
	}

	static int position(ListView list, String name) {
		for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
			if (name.equals(name(list.getAdapter().getItem(i))))
				return i;
		}
		throw new AssertionError("no row " + name + " in " + rows(list));
	}

	static void tapRow(ListView list, String name) {
		int i = position(list, name);
		list.performItemClick(null, i, list.getAdapter().getItemId(i));
		AppRobot.idle();
	}

	/** Opens the restaurant's detail from a list and waits until its view was counted. */
	static WTERestaurantDetailFragment openDetail(ContentActivity activity, ListView list, String name) {
		final MRestaurant r = (MRestaurant) list.getAdapter().getItem(position(list, name));
		final int before = r.getViewsCount();
		tapRow(list, name);
		WTERestaurantDetailFragment d = AppRobot.shown(activity, WTERestaurantDetailFragment.class);
		AppRobot.await(() -> r.getViewsCount() > before);
		return d;
	}

	static void back(ContentActivity activity) {
		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();
	}

	static PopupWindow popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p != null && p.isShowing());
		return p;
	}

	/** Gives the device's GPS the given fix (null: GPS on but no fix yet), or turns GPS off. */
	static void gps(boolean on, Location fix) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, on);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}
}
