package sg.peltetia.soshiok_android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupWindow;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.ProfileFragment;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.UserUtility;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private static JSONObject gameUser(String token) throws Exception {
		try (InputStream in = new URL("http://api.gamemaki.example/user?token=" + token).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\\\A").next());
		}
	}

	@Test
	public void profileTabsListTheUsersItems() throws Exception {
		ContentActivity activity = AppRobot.launch();
		AppRobot.logIn(activity, "marcus@mail.example", "laksa4ever");
		boolean[] done = new boolean[2];
		SoshiokVolley.getVnvClient().writeRecipeNote(activity, "503", "Dhal Curry", "Soak the dhal overnight", "",
				r -> done[0] = true, null);
		SoshiokVolley.getVnvClient().bookmarkObject(activity, "news", "402", r -> done[1] = true, null);
		AppRobot.await(() -> done[0] && done[1]);

		AppRobot.openMenu(activity, "Profile");
		View view = AppRobot.shown(activity, ProfileFragment.class).getView();
		View list = view.findViewById(R.id.listing);
		AccountRobot.awaitRow(list, "Great value set lunch");
		assertTrue(AccountRobot.listText(list).contains("Dessert heaven"));
		JSONObject game = gameUser(UserUtility.getUser(activity).getToken());
		AppRobot.await(() -> game.optString("points").equals(AppRobot.text(view, R.id.tv_owner_points)));
		assertEquals(game.optString("pointsAvailableInBundle"), AppRobot.text(view, R.id.tv_redeemable_points));
		assertEquals("Marcus Teo", AppRobot.text(view, R.id.tv_owner_name));

		view.findViewById(R.id.tv_recipe_notes).performClick();
		AccountRobot.awaitRow(list, "Soak the dhal overnight");
		view.findViewById(R.id.tv_bookmarks).performClick();
		AccountRobot.awaitRow(list, "Chilli crab festival returns to the East Coast");
	}

	@Test
	public void editProfile() throws Exception {
		String email = AccountRobot.newUser("Ben", "Lim");
		ContentActivity activity = AppRobot.launch();
		AppRobot.logIn(activity, email, AccountRobot.PASSWORD);
		AppRobot.openMenu(activity, "Profile");
		View view = AppRobot.shown(activity, ProfileFragment.class).getView();
		view.findViewById(R.id.tv_edit_profile).performClick();
		PopupWindow popup = AppRobot.popupWindow();
		View form = popup.getContentView();
		assertEquals(email, AppRobot.text(form, R.id.etEmail));
		assertEquals("Ben", AppRobot.text(form, R.id.etFirstName));
		assertEquals("Lim", AppRobot.text(form, R.id.etLastName));

		AppRobot.type(form, R.id.etFirstName, "Benjamin");
		AppRobot.type(form, R.id.etNewPassword, "newpass1");
		AppRobot.type(form, R.id.etConfirmNewPassword, "newpass2");
		form.findViewById(R.id.ibNext).performClick();
		AccountRobot.awaitDialog("Password confirmation doesn't match Password");
		assertEquals("Ben Lim", UserUtility.getUser(activity).getName());

		AppRobot.type(form, R.id.etConfirmNewPassword, "newpass1");
		form.findViewById(R.id.ibNext).performClick();
		AppRobot.awaitToast("Your profile is updated successful");
		assertFalse(popup.isShowing());
		assertEquals("Benjamin Lim", UserUtility.getUser(activity).getName());
		assertEquals("Benjamin Lim", AppRobot.text(view, R.id.tv_owner_name));

		UserUtility.logoutUser(activity);
		AppRobot.logIn(AppRobot.launch(), email, "newpass1");
	}
}
