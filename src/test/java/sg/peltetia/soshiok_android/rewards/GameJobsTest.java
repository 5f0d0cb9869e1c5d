/*
 * Robolectric tests of the game side of rewards. They cover the profile's points against the
 * leaderboard, the winners and badges popups, the challenge photo gallery, and claiming challenge
 * codes. openLeaderboard logs in through the Rewards Profile tab with RewardsJobsTest's demo
 * account and opens the leaderboard from the profile. The last test logs in as a separate player
 * instead. Claimed codes stay spent per player, which shapes which account each test uses.
 */
package sg.peltetia.soshiok_android.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.challenge.ChallangeQRCompleteFragment;
import sg.peltetia.soshiok_android.fragment.challenge.ChallengeFragment;
import sg.peltetia.soshiok_android.fragment.leaderboard.LeaderBoardFragment;
import sg.peltetia.soshiok_android.fragment.menu.ProfileFragment;
import sg.peltetia.soshiok_android.model.MGMUser;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

	/** Rewards, Profile tab (login popup), then the profile's "check rank". */
	private static LeaderBoardFragment openLeaderboard(ContentActivity activity, View[] profile) {
		// The Profile tab asks for a login first; logInFromTab fills the popup with the shared
		// demo account.
		RewardsJobsTest.logInFromTab(RewardsJobsTest.openRewards(activity), R.id.btnProfile, RewardsJobsTest.PASSWORD);
		// The profile view goes back to the caller through the one-slot array, since the method
		// returns the board.
		profile[0] = AppRobot.shown(activity, ProfileFragment.class).getView();
		final TextView points = (TextView) profile[0].findViewById(R.id.tv_owner_points);
		// The points text is empty until the profile has loaded; waiting here keeps the later
		// comparison with the board from reading a blank.
		AppRobot.await(() -> points.getText().length() > 0);
		profile[0].findViewById(R.id.iv_check_rank).performClick();
		LeaderBoardFragment board = AppRobot.shown(activity, LeaderBoardFragment.class);
		ListView list = (ListView) board.getView().findViewById(R.id.lv_leaderboard);
		// The board's rows load asynchronously, so at least one row is awaited before returning.
		AppRobot.await(() -> list.getAdapter().getCount() > 0);
		return board;
	}

	/**
	 * Points arrive as strings and are compared as numbers, so "100" ranks above "90" where text
	 * order would not. An adapter with zero or one row passes at once.
	 */
	private static void assertRanked(ListAdapter users) {
		for (int i = 1; i < users.getCount(); i++) {
			assertTrue(Integer.parseInt(((MGMUser) users.getItem(i - 1)).getPoints()) >= Integer.parseInt(((MGMUser) users.getItem(i)).getPoints()));
		}
	}

	@Test
	public void profilePointsLeaderboardWinnersAndBadges() {
		ContentActivity activity = AppRobot.launch();
		View[] profile = new View[1];
		LeaderBoardFragment board = openLeaderboard(activity, profile);
		ListAdapter users = ((ListView) board.getView().findViewById(R.id.lv_leaderboard)).getAdapter();
		assertRanked(users);
		String name = ((TextView) profile[0].findViewById(R.id.tv_owner_name)).getText().toString();
		String points = ((TextView) profile[0].findViewById(R.id.tv_owner_points)).getText().toString();
		boolean listed = false;
		// Every board row named like the profile owner must show the same points text, and at
		// least one such row must exist.
		for (int i = 0; i < users.getCount(); i++) {
			MGMUser u = (MGMUser) users.getItem(i);
			if (u.getName().equals(name)) {
				assertEquals(u.getPoints(), points);
				listed = true;
			}
		}
		assertTrue(listed);

		board.getView().findViewById(R.id.btnWinners).performClick();
		// The winners list lives in the latest popup window, not in the board's own view.
		ListAdapter winners = ((ListView) AppRobot.popupWindow().getContentView().findViewById(R.id.lv_winners)).getAdapter();
		assertTrue(winners.getCount() > 0);
		assertRanked(winners);
		AppRobot.popupWindow().dismiss();

		board.getView().findViewById(R.id.btnBadges).performClick();
		// The badges grid only appears in the popup once it has loaded, so it is awaited, unlike
		// the winners list.
		AppRobot.await(() -> AppRobot.popupWindow().getContentView().findViewById(R.id.gvListItem) != null);
		GridView badges = (GridView) AppRobot.popupWindow().getContentView().findViewById(R.id.gvListItem);
		assertTrue(badges.getAdapter().getCount() > 0);
		// The first badge item, turned into a string, is expected to be an image file name.
		assertTrue(String.valueOf(badges.getAdapter().getItem(0)).endsWith(".png"));
	}

	@Test
	public void qrChallengeGrantsPointsAndGalleryPagesPhotos() {
		ContentActivity activity = AppRobot.launch();
		LeaderBoardFragment board = openLeaderboard(activity, new View[1]);
		board.getView().findViewById(R.id.btnChallenges).performClick();
		ChallengeFragment challenges = AppRobot.shown(activity, ChallengeFragment.class);
		View v = challenges.getView();
		GridView photos = (GridView) v.findViewById(R.id.gvPhotos);
		AppRobot.await(() -> photos.getAdapter().getCount() > 1);
		// Opens the gallery on photo 1; the pager holds every photo of the grid and starts on the
		// tapped one.
		photos.performItemClick(null, 1, 1);
		ViewPager pager = (ViewPager) AppRobot.popupWindow().getContentView().findViewById(R.id.pagerGallery);
		assertEquals(photos.getAdapter().getCount(), pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());
		AppRobot.popupWindow().dismiss();

		((EditText) v.findViewById(R.id.etCode)).setText("SOSHIOK-CHINATOWN");
		v.findViewById(R.id.btnClaim).performClick();
		ChallangeQRCompleteFragment done = AppRobot.shown(activity, ChallangeQRCompleteFragment.class);
		assertEquals("+50", ((TextView) done.getView().findViewById(R.id.tvPoints)).getText().toString());
	}

	@Test
	public void qrClaimRefusesUnknownAndRepeatedCodes() {
		ContentActivity activity = AppRobot.launch();
		LeaderBoardFragment board = openLeaderboard(activity, new View[1]);
		board.getView().findViewById(R.id.btnChallenges).performClick();
		View v = AppRobot.shown(activity, ChallengeFragment.class).getView();
		((EditText) v.findViewById(R.id.etCode)).setText("NOT-A-CHALLENGE");
		v.findViewById(R.id.btnClaim).performClick();
		// An unknown code is refused with a toast and the screen stays on the challenges.
		AppRobot.await(() -> ShadowToast.showedCustomToast("This QR code is not a challenge", R.id.tvMessage));
		((EditText) v.findViewById(R.id.etCode)).setText("SOSHIOK-GLUTTONS");
		v.findViewById(R.id.btnClaim).performClick();
		AppRobot.shown(activity, ChallangeQRCompleteFragment.class);
		// Popping the completion screen goes back to the challenges, where the same code is then
		// refused as already done.
		activity.getSupportFragmentManager().popBackStackImmediate();
		View again = AppRobot.shown(activity, ChallengeFragment.class).getView();
		((EditText) again.findViewById(R.id.etCode)).setText("SOSHIOK-GLUTTONS");
		again.findViewById(R.id.btnClaim).performClick();
		AppRobot.await(() -> ShadowToast.showedCustomToast("You have already completed this challenge", R.id.tvMessage));
	}

	@Test
	public void turningTheDeviceKeepsThePointsOfTheClaimedChallengeAndBackShowsTheChallenges() {
		// a player the other cases leave alone: each code pays once per player
		ContentActivity activity = AppRobot.launch();
		// Logs in directly rather than through a tab's popup, so the taps below reach each screen
		// without a login prompt.
		AppRobot.logIn(activity, "ben@mail.example", "kopiO2015");
		AppRobot.tap(RewardsJobsTest.openRewards(activity), R.id.btnProfile);
		AppRobot.tap(AppRobot.shown(activity, ProfileFragment.class), R.id.iv_check_rank);
		AppRobot.tap(AppRobot.shown(activity, LeaderBoardFragment.class), R.id.btnChallenges);
		View v = AppRobot.shown(activity, ChallengeFragment.class).getView();
		((EditText) v.findViewById(R.id.etCode)).setText("SOSHIOK-CHINATOWN");
		v.findViewById(R.id.btnClaim).performClick();
		AppRobot.shown(activity, ChallangeQRCompleteFragment.class);
		// The completion screen must survive the rebuild with its points text intact.
		activity = AppRobot.turn(activity);

		assertEquals("+50", AppRobot.text(AppRobot.shown(activity, ChallangeQRCompleteFragment.class), R.id.tvPoints));
		// Back from the completion screen shows the challenges again, with their photos reloaded.
		activity.onBackPressed();
		AppRobot.idle();
		GridView photos = (GridView) AppRobot.shown(activity, ChallengeFragment.class).getView().findViewById(R.id.gvPhotos);
		AppRobot.await(() -> photos.getAdapter().getCount() > 1);
	}
}
