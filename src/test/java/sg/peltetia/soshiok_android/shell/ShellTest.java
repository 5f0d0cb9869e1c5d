package sg.peltetia.soshiok_android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.explore.ExploreSoshiokFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeWelcomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.RightMenuActivitiesFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsFragment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/** The id of HomeFragment's recent-activities action. */
	private static final int RECENT_ACTIVITIES = 10;

	@Test
	public void launcherHandsOnToTheWelcomeScreen() {
		ContentActivity activity = AppRobot.launch();
		AppRobot.shown(activity, HomeWelcomeFragment.class);
	}

	@Test
	public void leftMenuOpensAScreenAndRightMenuShowsRecentActivities() {
		ContentActivity activity = AppRobot.launch();
		activity.findViewById(R.id.ibEnter).performClick();
		AppRobot.idle();
		HomeFragment home = AppRobot.shown(activity, HomeFragment.class);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame_right)
				instanceof RightMenuActivitiesFragment);
		home.onOptionsItemSelected(new ActionMenuItem(activity, 0, RECENT_ACTIVITIES, 0, 0, ""));
		assertTrue(activity.getSlidingMenu().isSecondaryMenuShowing());

		AppRobot.openMenu(activity, "News");
		AppRobot.shown(activity, NewsFragment.class);
		assertTrue(!activity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void switchContentKeepsTheBackStackOnlyWhenAsked() {
		ContentActivity activity = AppRobot.launch();
		int before = activity.getSupportFragmentManager().getBackStackEntryCount();
		activity.switchContent(new NewsFragment(), true);
		AppRobot.idle();
		assertEquals(before + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
		activity.switchContent(new ExploreSoshiokFragment(), false);
		AppRobot.idle();
		assertEquals(before + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
		AppRobot.shown(activity, ExploreSoshiokFragment.class);
	}
}
