package sg.peltetia.soshiok_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import com.facebook.Session;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.urbanairship.UAirship;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.SoshiokApplication;
import sg.peltetia.soshiok_android.fragment.menu.HomeWelcomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.RightMenuActivitiesFragment;
import sg.peltetia.soshiok_android.fragment.menu.RightMenuFilterWheelFragment;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.push.inbox.RichPushSampleInboxFragment;

/**
 * The app's one screen host: the content fragments in R.id.content_frame, the left menu
 * (LeftMenuFragment) and the right menu (recent activities, the foodie wheel filter, or a fragment
 * handed in). It starts on the welcome screen; a push that opens the app shows its message in the
 * inbox.
 */
public class ContentActivity extends BaseActivityWithMenu {
	public static final String EXTRA_MESSAGE_ID = "sg.peltetia.soshiok_android.MESSAGE_ID_RECEIVED";
	public static final String TAG_WELCOME = "HOME_WELCOME";
	public static final String TAG_LOGIN = "LOGIN";
	public static final String RMENU_RECENT_ACTIVITIES = "RMENU_RECENT_ACTIVITIES";
	public static final String RMENU_FILTER_WHEEL = "RMENU_FILTER_WHEEL";

	/** Set by the login page while it shows; Back there returns to the welcome screen. */
	public static boolean isInLoginPage = false;

	/**
	 * Set just before the app opens an outside screen (browser, mail, share, ad); coming back from
	 * it then skips the re-entry splash.
	 */
	private static boolean isOnAdPresentScreen = false;

	private boolean isRightMenuSet = false;

	public static void setOnAdPresentScreen(boolean onAdPresentScreen) {
		isOnAdPresentScreen = onAdPresentScreen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		createSlidingMenu(savedInstanceState);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new HomeWelcomeFragment(), TAG_WELCOME).commit();
			showPushMessage(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showPushMessage(intent);
	}

	/** Opens the inbox on the message a notification was opened for, if the intent names one. */
	private void showPushMessage(Intent intent) {
		String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
		if (!TextUtils.isEmpty(messageId)) {
			intent.removeExtra(EXTRA_MESSAGE_ID);
			switchContent(new RichPushSampleInboxFragment(messageId), true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		UAirship.shared().getAnalytics().activityStarted(this);
		if (SoshiokApplication.takeReturnFromBackground() && !isOnAdPresentScreen) {
			startActivity(new Intent(this, ShowSplashActivity.class));
		}
		isOnAdPresentScreen = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		UAirship.shared().getAnalytics().activityStopped(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of requests a fragment started reach that fragment through the super call.
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(this, requestCode, resultCode, data);
		// Requests the activity itself started (e.g. the Google+ share, 3) go to the shown screen.
		if ((requestCode >> 16) == 0) {
			Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (content != null) {
				content.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onBackPressed() {
		SlidingMenu menu = getSlidingMenu();
		if (menu != null && menu.isMenuShowing()) {
			menu.showContent();
		} else if (isInLoginPage && isShowing(TAG_LOGIN)
				&& getSupportFragmentManager().getBackStackEntryCount() == 0) {
			isInLoginPage = false;
			switchContent(new HomeWelcomeFragment(), false, TAG_WELCOME);
		} else {
			super.onBackPressed();
		}
	}

	private boolean isShowing(String tag) {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return current != null && tag.equals(current.getTag());
	}

	public void switchContent(Fragment fragment, boolean addToBackStack) {
		switchContent(fragment, addToBackStack, false, null);
	}

	public void switchContent(Fragment fragment, boolean addToBackStack, String tag) {
		switchContent(fragment, addToBackStack, false, tag);
	}

	public void switchContent(Fragment fragment, boolean addToBackStack, boolean clearBackStack) {
		switchContent(fragment, addToBackStack, clearBackStack, null);
	}

	/**
	 * Shows fragment in place of the current screen and closes the menus. With clearBackStack the
	 * screens stacked so far are dropped first, so fragment follows the first screen; with
	 * addToBackStack, Back returns to the screen it replaced. tag names it for
	 * findFragmentByTag.
	 */
	public void switchContent(Fragment fragment, boolean addToBackStack, boolean clearBackStack, String tag) {
		hideSoftKeyboard();
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> stacked = new ArrayList<Fragment>();
		if (clearBackStack && fm.getBackStackEntryCount() > 0) {
			if (!addToBackStack) {
				// The screens underneath (but fragment) are dropped as they are: detached, the pop
				// doesn't rebuild them, the replace below removes them, and their requests are cancelled.
				FragmentTransaction detach = fm.beginTransaction();
				for (Fragment f : fm.getFragments()) {
					if (f != null && f != fragment && !f.isAdded() && f.getId() == R.id.content_frame) {
						detach.detach(f);
						stacked.add(f);
					}
				}
				detach.commit();
				SoshiokVolley.getSfClient().cancelAllRequests(this);
			}
			fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		// Screens that want another right menu (the foodie wheel's filter) set it when they show.
		setContentForRightMenu(RMENU_RECENT_ACTIVITIES);
		FragmentTransaction t = fm.beginTransaction();
		for (Fragment f : stacked) {
			t.remove(f);
		}
		t.replace(R.id.content_frame, fragment, tag);
		if (addToBackStack) {
			t.addToBackStack(tag);
		}
		t.commit();
		if (getSlidingMenu() != null) {
			getSlidingMenu().showContent();
		}
	}

	/**
	 * Shows fragment over the current screen, which stays underneath (so its state and scroll
	 * position are there again on Back).
	 */
	public void switchContentByAddingInsteadOfReplacing(Fragment fragment, boolean addToBackStack) {
		hideSoftKeyboard();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		Fragment current = fm.findFragmentById(R.id.content_frame);
		if (current != null) {
			t.hide(current);
		}
		t.add(R.id.content_frame, fragment);
		if (addToBackStack) {
			t.addToBackStack(null);
		}
		t.commit();
		if (getSlidingMenu() != null) {
			getSlidingMenu().showContent();
		}
	}

	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		IBinder token = focus != null ? focus.getWindowToken() : getWindow().getDecorView().getWindowToken();
		if (imm != null && token != null) {
			imm.hideSoftInputFromWindow(token, 0);
		}
	}

	/** The right menu frame is put in on first use; until then the sliding menu has the left one only. */
	private void prepareRightMenu() {
		if (!isRightMenuSet) {
			SlidingMenu menu = getSlidingMenu();
			menu.setMode(SlidingMenu.LEFT_RIGHT);
			menu.setSecondaryMenu(R.layout.menu_frame_right);
			isRightMenuSet = true;
		}
	}

	@Override
	public void setContentForRightMenu(String tag) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment == null) {
			if (RMENU_RECENT_ACTIVITIES.equals(tag)) {
				fragment = new RightMenuActivitiesFragment();
			} else if (RMENU_FILTER_WHEEL.equals(tag)) {
				fragment = new RightMenuFilterWheelFragment();
			} else {
				return;
			}
		}
		setContentForRightMenu(fragment, tag);
	}

	@Override
	public void setContentForRightMenu(Fragment fragment) {
		setContentForRightMenu(fragment, null);
	}

	@Override
	public void setContentForRightMenu(Fragment fragment, String tag) {
		prepareRightMenu();
		// A fragment already there (also one restored with the activity) is kept: replacing a
		// fragment with itself would remove the screens of the other frames as well.
		if (!fragment.isAdded()) {
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_right, fragment, tag).commit();
		}
		rightMenu = fragment;
		TYPE_RIGHT_MENU = tag != null ? tag : "";
	}
}
