/*
 * Shows the menu entries in a list that initializeData rebuilds from the list_menu preference, or
 * from the string-array defaults. The entry at LOGIN reads Login or Logout according to the
 * current login state. Taps are dispatched by position only, so the position constants must match
 * the order of the defaults. Each choice builds or reuses a fragment and hands it to
 * ContentActivity.switchContent. Profile and Bookmarks open the login page when logged out, and
 * Logout logs out, refreshes the entries and opens login. notifyLeftMenu refreshes the entries
 * each time a sliding menu opens.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.cheatsheet.CheatSheetsFragment;
import sg.peltetia.soshiok_android.fragment.delivery.DeliveriesFragment;
import sg.peltetia.soshiok_android.fragment.explore.ExploreSoshiokFragment;
import sg.peltetia.soshiok_android.fragment.foodiewheel.FoodieWheelFragment;
import sg.peltetia.soshiok_android.fragment.login.LoginPageFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiListInvitesFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiStartedFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsFragment;
import sg.peltetia.soshiok_android.fragment.readerschoice.ReaderChoiceCreateFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipesFragment;
import sg.peltetia.soshiok_android.fragment.reservation.ReservationFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewListArticlesFragment;
import sg.peltetia.soshiok_android.fragment.rewards.RewardsFragment;
import sg.peltetia.soshiok_android.fragment.userreviewsandphotos.UserReviewsAndPhotosFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTENearbyFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WhereToEatFragment;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.push.inbox.RichPushSampleInboxFragment;
import sg.peltetia.soshiok_android.utility.AppSharedPreferences;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * The left sliding menu: the app's top-level screens, and Login or Logout last. The entry texts
 * are kept in the "list_menu" preference (a JSON array), which UserUtility.logoutUser also edits.
 * A chosen screen replaces the whole back stack.
 */
public class LeftMenuFragment extends Fragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "LeftMenuFragment";
	private static final String PREF_LIST_MENU = "list_menu";

	// Entry positions, in the order of R.array.left_menu_items.
	private static final int HOME = 0;
	private static final int NEWS = 1;
	private static final int REVIEWS = 2;
	private static final int WHERE_TO_EAT = 3;
	private static final int NEARBY_RESTAURANTS = 4;
	private static final int RECIPES = 5;
	private static final int FOODIE_GUIDES = 6;
	private static final int RESERVATIONS = 7;
	private static final int DELIVERIES = 8;
	private static final int FOODIE_WHEEL = 9;
	private static final int READERS_CHOICE = 10;
	private static final int USER_REVIEWS_AND_PHOTOS = 11;
	private static final int MAKAN_KAKI = 12;
	private static final int REWARDS = 13;
	private static final int PROFILE = 14;
	private static final int BOOKMARKS = 15;
	private static final int INBOX = 16;
	private static final int EXPLORE = 17;
	/**
	 * LOGIN is the highest index, 18, so the defaults need at least 19 entries for the set in
	 * initializeData to succeed.
	 */
	private static final int LOGIN = 18;

	/**
	 * Final and shared with the adapter, so it is only cleared and refilled, never replaced.
	 */
	private final List<String> items = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.left_menu_fragment, container, false);
		ListView lvMenu = (ListView) view.findViewById(R.id.lv_left_menu);
		adapter = new MenuAdapter(getActivity(), items);
		lvMenu.setAdapter(adapter);
		lvMenu.setOnItemClickListener(this);
		// Called after the adapter is set, so the first fill is shown; initializeData skips the
		// notify whenever adapter is still null.
		initializeData();
		return view;
	}

	/**
	 * Reads the entry texts from "list_menu" (the defaults when missing), makes the last entry
	 * match the login state and stores them back.
	 */
	public void initializeData() {
		Context context = getActivity();
		// getActivity is null while the fragment is detached; nothing is read or written then.
		if (context == null) {
			return;
		}
		SharedPreferences prefs = AppSharedPreferences.getAppSharedPrerences(context);
		List<String> saved = readItems(prefs.getString(PREF_LIST_MENU, ""));
		String[] defaults = getResources().getStringArray(R.array.left_menu_items);
		// A stored list of the wrong length, from an unreadable value or a changed defaults array,
		// is dropped whole for the defaults. For example, a stored list of 18 entries against 19
		// defaults gives the defaults.
		if (saved.size() != defaults.length) {
			saved = new ArrayList<String>(Arrays.asList(defaults));
		}
		// Only the LOGIN entry is rewritten, so it follows login and logout even when the stored
		// list is kept.
		saved.set(LOGIN, getString(UserUtility.isLogin(context) ? R.string.left_menu_logout
				: R.string.left_menu_login));
		// commit writes synchronously, so the stored list already matches before the shown entries
		// are refreshed.
		prefs.edit().putString(PREF_LIST_MENU, new JSONArray(saved).toString()).commit();

		items.clear();
		items.addAll(saved);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private static List<String> readItems(String json) {
		List<String> list = new ArrayList<String>();
		// An empty or missing preference gives an empty list, which fails the size check and leads
		// to the defaults.
		if (json == null || json.length() == 0) {
			return list;
		}
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			Log.e(TAG, "list_menu is not a JSON array: " + json);
			// Cleared so that a partly read array is not returned; the empty list again leads to
			// the defaults.
			list.clear();
		}
		return list;
	}

	/** Called when a sliding menu opens. */
	public void notifyLeftMenu() {
		// Tracking fires only in a ContentActivity whose secondary menu is not showing, but the
		// entries are refreshed in every case.
		if (getActivity() instanceof ContentActivity
				&& !((ContentActivity) getActivity()).getSlidingMenu().isSecondaryMenuShowing()) {
			NetRating.trackingEvent("Enter Menu_Side_View", getActivity());
		}
		initializeData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Context context = getActivity();
		// Read once, before the switch, so the LOGIN case acts on the state from before any
		// logout.
		boolean isLogin = UserUtility.isLogin(context);
		switch (position) {
		case HOME:
			// Reuses the fragment held under "mContent" rather than building a new home screen;
			// the cast assumes that tag holds a HomeFragment.
			HomeFragment home = (HomeFragment) getFragmentManager().findFragmentByTag("mContent");
			open(home != null ? home : new HomeFragment(), "mContent");
			break;
		case NEWS:
			open(new NewsFragment(), null);
			break;
		case REVIEWS:
			open(new ReviewListArticlesFragment(), null);
			break;
		case WHERE_TO_EAT:
			open(new WhereToEatFragment(), null);
			break;
		case NEARBY_RESTAURANTS:
			open(new WTENearbyFragment(), null);
			break;
		case RECIPES:
			open(new RecipesFragment(), null);
			break;
		case FOODIE_GUIDES:
			open(new CheatSheetsFragment(), null);
			break;
		case RESERVATIONS:
			open(new ReservationFragment(), null);
			break;
		case DELIVERIES:
			open(new DeliveriesFragment(), null);
			break;
		case FOODIE_WHEEL:
			// RightMenuFilterWheelFragment finds the wheel by this tag.
			open(new FoodieWheelFragment(), "Foodie Wheel");
			break;
		case READERS_CHOICE:
			open(new ReaderChoiceCreateFragment(), "CREATE_READERS_CHOICE");
			break;
		case USER_REVIEWS_AND_PHOTOS:
			open(new UserReviewsAndPhotosFragment(), "USER_REVIEWS_AND_PHOTOS");
			break;
		case MAKAN_KAKI:
			// Chosen by the separate Makan Kaki login state, not by the app login read above.
			if (UserUtility.isMakankakiLogin(context)) {
				open(new MakanKakiListInvitesFragment(null), null);
			} else {
				open(new MakanKakiStartedFragment(), null);
			}
			break;
		case REWARDS:
			open(new RewardsFragment(), null);
			break;
		case PROFILE:
			// Profile and Bookmarks need a logged-in user; otherwise the tap opens the login page
			// instead.
			if (isLogin) {
				open(new ProfileFragment(), "USER_PROFILE");
			} else {
				openLogin();
			}
			break;
		case BOOKMARKS:
			if (isLogin) {
				open(new BookmarkFragment(), null);
			} else {
				openLogin();
			}
			break;
		case INBOX:
			open(new RichPushSampleInboxFragment(), null);
			break;
		case EXPLORE:
			open(new ExploreSoshiokFragment(), null);
			break;
		case LOGIN:
			if (isLogin) {
				UserUtility.logoutUser(getActivity());
				// Refreshed right after logout so the entry reads Login before the login page
				// opens; when already logged out, this entry only opens the login page.
				initializeData();
			}
			openLogin();
			break;
		default:
			break;
		}
	}

	private void openLogin() {
		open(new LoginPageFragment(), ContentActivity.TAG_LOGIN);
	}

	private void open(Fragment fragment, String tag) {
		// Outside a ContentActivity, or while detached (getActivity is null), a tap does nothing.
		if (getActivity() instanceof ContentActivity) {
			((ContentActivity) getActivity()).switchContent(fragment, false, true, tag);
		}
	}

	private static class MenuAdapter extends ArrayAdapter<String> {

		MenuAdapter(Context context, List<String> items) {
			// Each row inflates left_menu_row, and ArrayAdapter puts the entry's string in
			// tv_left_menu_title.
			super(context, R.layout.left_menu_row, R.id.tv_left_menu_title, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			// The font is set only on newly inflated rows; recycled rows keep the font they
			// already have.
			if (convertView == null) {
				TextView title = (TextView) row.findViewById(R.id.tv_left_menu_title);
				title.setTypeface(FontUtility.get(getContext(), "Roboto-Bold.ttf"));
			}
			return row;
		}
	}
}
