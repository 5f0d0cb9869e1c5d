package sg.peltetia.soshiok_android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.menu.LeftMenuFragment;

/**
 * Base screen that attaches a left sliding menu to the whole window and styles the action bar.
 * Subclasses call createSlidingMenu with their saved state. On a fresh start it adds a new
 * LeftMenuFragment to the menu frame, and on restore it looks up the fragment the system
 * recreated. Each time the menu opens, the open listener asks that fragment to refresh itself.
 */
public class BaseActivityWithMenu extends SherlockFragmentActivity {
	public static final String TAG = "BaseActivityWithMenu";
	private SlidingMenu slidingMenu;
	public static String TYPE_RIGHT_MENU = "";
	protected ActionBar actionBar;
	protected Fragment leftMenu;
	protected Fragment rightMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the window feature is registered before any content is
		// installed.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "on resume");
	}

	/**
	 * slidingMenu stays null until this runs, so changeTouchModeSlidingMenu and getSlidingMenu
	 * only work after a subclass has called it.
	 */
	protected void createSlidingMenu(Bundle savedInstanceState) {
		// set the Behind View
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// SLIDING_WINDOW slides the whole window, action bar included, rather than only the
		// content area.
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

		// left menu
		slidingMenu.setMode(SlidingMenu.LEFT);

		slidingMenu.setOnOpenListener(openListener);
		slidingMenu.setOnCloseListener(closeListener);

		slidingMenu.setMenu(R.layout.menu_frame_left);

		// On restore the fragment manager has already recreated the menu fragment, so replacing it
		// again would build a second instance; the existing one is fetched instead.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			leftMenu = new LeftMenuFragment();
			t.replace(R.id.menu_frame, leftMenu, "LEFT_MENU_FRM");
			t.commit();
		} else {
			leftMenu = this.getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
		}
		setContentForRightMenu("RMENU_RECENT_ACTIVITIES");

		actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_navigation_bar));
	}

	/**
	 * change touch mode for sliding menu layout
	 * 
	 * @param touchMode
	 */
	public void changeTouchModeSlidingMenu(final int touchMode) {
		// This goes through the getter, so a subclass that overrides getSlidingMenu decides which
		// menu gets the new touch mode.
		SlidingMenu menu = getSlidingMenu();
		menu.setTouchModeAbove(touchMode);
	}

	// when left menu opens -> refresh the left menu
	private SlidingMenu.OnOpenListener openListener = new SlidingMenu.OnOpenListener() {
		@Override
		public void onOpen() {
			// leftMenu is null if the restored manager found nothing in menu_frame. The cast
			// assumes that frame only ever holds a LeftMenuFragment.
			if (leftMenu != null) {
				((LeftMenuFragment) leftMenu).notifyLeftMenu();
			}
		}
	};
	private SlidingMenu.OnCloseListener closeListener = new SlidingMenu.OnCloseListener() {
		@Override
		public void onClose() {

		}
	};

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void setSlidingMenu(SlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;
	}

	/* config view for rightmenu */
	public void setContentForRightMenu(String TAG) {

	}

	public void setContentForRightMenu(Fragment fragment) {

	}

	public void setContentForRightMenu(Fragment fragment,
			String TYPE_RIGHT_MENUA) {

	}
}
