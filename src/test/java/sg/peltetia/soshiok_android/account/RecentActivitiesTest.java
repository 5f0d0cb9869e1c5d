package sg.peltetia.soshiok_android.account;

import static org.junit.Assert.assertEquals;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.RightMenuActivitiesFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeArticleFragment;
import sg.peltetia.soshiok_android.model.MRecentActivity;

@RunWith(RobolectricTestRunner.class)
public class RecentActivitiesTest {

	@Test
	public void theNewestActivityOpensItsItem() throws Exception {
		AccountRobot.userWithBookmarks("recipe", "502");
		ContentActivity activity = AppRobot.launch();
		activity.getSlidingMenu().showSecondaryMenu(false);
		RightMenuActivitiesFragment menu = (RightMenuActivitiesFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(ContentActivity.RMENU_RECENT_ACTIVITIES);
		PullToRefreshListView list = (PullToRefreshListView) menu.getView().findViewById(R.id.lv_recent_activities);
		AccountRobot.awaitRow(list, "bookmark on Beef Rendang");
		MRecentActivity newest = (MRecentActivity) list.getRefreshableView().getAdapter().getItem(1);
		assertEquals("Beef Rendang", newest.getObjectName());
		assertEquals("Siew Mei", newest.getUserName());
		list.getRefreshableView().performItemClick(null, 1, 0);
		RecipeArticleFragment recipe = AppRobot.shown(activity, RecipeArticleFragment.class);
		AppRobot.await(() -> AppRobot.viewText(recipe.getView()).contains("Beef Rendang"));
	}
}
