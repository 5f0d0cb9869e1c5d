/*
 * Robolectric tests of the rewards hub. They cover its guide pager and terms link, the login gate
 * on the Redeem tab, redeeming rewards against the account's points, and a reward's detail
 * surviving a rotation. The static helpers are shared with GameJobsTest: openRewards, logInFromTab
 * with the EMAIL account, redeemGrid, and toast, which reads the latest custom toast's text. The
 * hub shows its content as child fragments tagged REWARDS_GUIDE and REWARDS_REDEEM, and the tests
 * look them up by those tags.
 */
package sg.peltetia.soshiok_android.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.rewards.RewardsDetailFragment;
import sg.peltetia.soshiok_android.fragment.rewards.RewardsFragment;
import sg.peltetia.soshiok_android.fragment.rewards.RewardsGuideFragment;
import sg.peltetia.soshiok_android.fragment.rewards.RewardsRedeemFragment;
import sg.peltetia.soshiok_android.fragment.termsAndCondittion.TermsAndCondittionFragment;

@RunWith(RobolectricTestRunner.class)
public class RewardsJobsTest {

	/**
	 * Demo account used by both rewards test classes; any other password makes the login fail.
	 */
	static final String EMAIL = "demo@food-portal.example";
	static final String PASSWORD = "makan123";

	static RewardsFragment openRewards(ContentActivity activity) {
		AppRobot.openMenu(activity, "Rewards");
		return AppRobot.shown(activity, RewardsFragment.class);
	}

	/** Taps a tab that asks for a login first, and signs in through the login popup. */
	static void logInFromTab(RewardsFragment hub, int tab, String password) {
		// Tapping a gated tab opens the login popup; idle lets it show before the latest popup is
		// fetched.
		hub.getView().findViewById(tab).performClick();
		AppRobot.idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View v = popup.getContentView();
		((EditText) v.findViewById(R.id.etEmail)).setText(EMAIL);
		((EditText) v.findViewById(R.id.etPassword)).setText(password);
		v.findViewById(R.id.ibLogin).performClick();
	}

	static RewardsRedeemFragment redeemGrid(RewardsFragment hub) {
		logInFromTab(hub, R.id.btnRedeem, PASSWORD);
		// The redeem child fragment exists only after a successful login, so it is awaited by its
		// tag, and then its grid cells are awaited too.
		AppRobot.await(() -> hub.getChildFragmentManager().findFragmentByTag("REWARDS_REDEEM") != null);
		RewardsRedeemFragment grid = (RewardsRedeemFragment) hub.getChildFragmentManager().findFragmentByTag("REWARDS_REDEEM");
		GridView cells = (GridView) grid.getView().findViewById(R.id.gvItemRewards);
		AppRobot.await(() -> cells.getAdapter().getCount() > 0);
		return grid;
	}

	static String toast() {
		// Reads the message view of the latest toast, which is expected to be the app's custom
		// toast layout.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString();
	}

	@Test
	public void hubShowsGuideAndAsksForLoginBeforeRedeem() {
		ContentActivity activity = AppRobot.launch();
		RewardsFragment hub = openRewards(activity);
		AppRobot.idle();
		assertTrue(hub.getChildFragmentManager().findFragmentByTag("REWARDS_GUIDE") instanceof RewardsGuideFragment);
		// A failed login must leave the redeem grid absent, and a proper login afterwards must
		// still open it.
		logInFromTab(hub, R.id.btnRedeem, "wrong-password");
		AppRobot.await(() -> ShadowToast.showedCustomToast("Login failed", R.id.tvMessage));
		assertNull(hub.getChildFragmentManager().findFragmentByTag("REWARDS_REDEEM"));
		redeemGrid(hub);
	}

	@Test
	public void guideLastPageOpensTerms() {
		ContentActivity activity = AppRobot.launch();
		RewardsFragment hub = openRewards(activity);
		AppRobot.idle();
		View guide = hub.getChildFragmentManager().findFragmentByTag("REWARDS_GUIDE").getView();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.pager_explore);
		// Five guide pages, so index 4 is the last.
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		AppRobot.idle();
		View last = null;
		// The pager keeps neighbouring pages as children too, so the child whose llo_reward is
		// visible is taken as the last page; if several match, the later child wins.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.llo_reward).getVisibility() == View.VISIBLE)
				last = pager.getChildAt(i);
		}
		last.findViewById(R.id.iv_intro_click).performClick();
		AppRobot.shown(activity, TermsAndCondittionFragment.class);
	}

	/** Opens the grid's cell, accepts the terms and taps Redeem. */
	static View redeem(ContentActivity activity, RewardsRedeemFragment grid, int cell) {
		((GridView) grid.getView().findViewById(R.id.gvItemRewards)).performItemClick(null, cell, cell);
		View v = AppRobot.shown(activity, RewardsDetailFragment.class).getView();
		// the ads library finds its AdActivity declared: the slot shows no error
		assertFalse(AppRobot.viewText(v).contains("AdActivity"));
		// The first Redeem tap, with the terms not yet accepted, must be refused with the terms
		// toast; only then is the toggle checked and Redeem tapped again.
		v.findViewById(R.id.btnRedeem).performClick();
		AppRobot.idle();
		assertEquals("You must accept Terms & Conditions", toast());
		((ToggleButton) v.findViewById(R.id.tbAgree)).setChecked(true);
		v.findViewById(R.id.btnRedeem).performClick();
		return v;
	}

	static int points(View detail) {
		// For example, the text "Points: 120" yields 120.
		return Integer.parseInt(((TextView) detail.findViewById(R.id.tvPoints)).getText().toString().replace("Points: ", ""));
	}

	@Test
	public void redeemTakesThePriceOffThePointsOnlyWithTermsAndEnoughPoints() {
		ContentActivity activity = AppRobot.launch();
		RewardsRedeemFragment grid = redeemGrid(openRewards(activity));
		View cheap = redeem(activity, grid, 0);
		int before = points(cheap);
		// The price text "30 Points" would yield 30; the points view changes only after the redeem
		// completes, so the change is awaited before checking before - price.
		int price = Integer.parseInt(((TextView) cheap.findViewById(R.id.tvPrice)).getText().toString().replace(" Points", ""));
		AppRobot.await(() -> points(cheap) != before);
		assertEquals(before - price, points(cheap));

		// Back to the hub, whose redeem grid is kept, and the grid is awaited until it has at
		// least four cells.
		activity.getSupportFragmentManager().popBackStackImmediate();
		RewardsFragment hub = AppRobot.shown(activity, RewardsFragment.class);
		GridView cells = (GridView) hub.getChildFragmentManager().findFragmentByTag("REWARDS_REDEEM").getView().findViewById(R.id.gvItemRewards);
		AppRobot.await(() -> cells.getAdapter().getCount() > 3);
		// Cell 3 must cost more than the points left, so the redeem is refused and the points stay
		// at before - price.
		View dear = redeem(activity, (RewardsRedeemFragment) hub.getChildFragmentManager().findFragmentByTag("REWARDS_REDEEM"), 3);
		AppRobot.await(() -> ShadowToast.showedCustomToast("Not enough points", R.id.tvMessage));
		assertEquals(before - price, points(dear));
	}

	@Test
	public void turningTheDeviceKeepsTheRewardOpenAndBackShowsTheRewardsGuide() {
		ContentActivity activity = AppRobot.launch();
		RewardsRedeemFragment grid = redeemGrid(openRewards(activity));
		((GridView) grid.getView().findViewById(R.id.gvItemRewards)).performItemClick(null, 0, 0);
		String points = AppRobot.text(AppRobot.shown(activity, RewardsDetailFragment.class).getView(), R.id.tvPoints);
		activity = AppRobot.turn(activity);

		View v = AppRobot.shown(activity, RewardsDetailFragment.class).getView();
		// The reward in cell 0 keeps its title and the points stay as read before the turn.
		assertEquals("Kopi and kaya toast set", AppRobot.text(v, R.id.tvTitle));
		assertEquals(points, AppRobot.text(v, R.id.tvPoints));
		// Back from the detail shows the hub with its guide rather than the redeem grid.
		activity.onBackPressed();
		AppRobot.idle();
		RewardsFragment hub = AppRobot.shown(activity, RewardsFragment.class);
		View guide = hub.getChildFragmentManager().findFragmentByTag("REWARDS_GUIDE").getView();
		assertEquals(5, ((ViewPager) guide.findViewById(R.id.pager_explore)).getAdapter().getCount());
	}
}
