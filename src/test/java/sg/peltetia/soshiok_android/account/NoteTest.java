package sg.peltetia.soshiok_android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.HomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.ProfileFragment;
import sg.peltetia.soshiok_android.fragment.menu.RightMenuNoteFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeArticleFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeSubViewFragment;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.UserUtility;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

	private static JSONObject backEndNote(ContentActivity activity, String recipeId) throws Exception {
		String url = "http://backend-app.example/api/personal_notes/get_pnotes?recipe_id=" + recipeId + "&token="
				+ UserUtility.getUser(activity).getToken();
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** Taps the recipe's note button, waits for the note to load and saves the new text. */
	private static void editNote(ContentActivity activity, Fragment recipe, String before, String after) {
		recipe.getView().findViewById(R.id.ibNote).performClick();
		PopupWindow popup = AppRobot.popupWindow();
		View form = popup.getContentView();
		// the buttons work once the saved note has loaded
		AppRobot.await(() -> form.findViewById(R.id.ibSave).hasOnClickListeners());
		assertEquals(before, AppRobot.text(form, R.id.etContent));
		AppRobot.type(form, R.id.etContent, after);
		int saved = Collections.frequency(AppRobot.toasts(), "Note saved");
		form.findViewById(R.id.ibSave).performClick();
		AppRobot.await(() -> Collections.frequency(AppRobot.toasts(), "Note saved") > saved);
		assertFalse(popup.isShowing());
	}

	@Test
	public void editANoteFromTheProfile() throws Exception {
		ContentActivity activity = AppRobot.launch();
		AppRobot.logIn(activity, AccountRobot.newUser("Hui", "Min"), AccountRobot.PASSWORD);
		boolean[] done = new boolean[1];
		SoshiokVolley.getVnvClient().writeRecipeNote(activity, "502", "Beef Rendang", "Use coconut milk", "",
				r -> done[0] = true, null);
		AppRobot.await(() -> done[0]);

		AppRobot.openMenu(activity, "Profile");
		View profile = AppRobot.shown(activity, ProfileFragment.class).getView();
		profile.findViewById(R.id.tv_recipe_notes).performClick();
		PullToRefreshListView list = (PullToRefreshListView) profile.findViewById(R.id.listing);
		AccountRobot.awaitRow(list, "Use coconut milk");
		ListView rows = list.getRefreshableView();
		rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
		RecipeArticleFragment recipe = AppRobot.shown(activity, RecipeArticleFragment.class);
		AppRobot.await(() -> AppRobot.viewText(recipe.getView()).contains("Beef Rendang"));

		editNote(activity, recipe, "Use coconut milk", "Use less coconut milk");
		assertEquals("Use less coconut milk", backEndNote(activity, "502").optString("content"));
		RightMenuNoteFragment menu = (RightMenuNoteFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(RightMenuNoteFragment.TAG);
		AppRobot.await(() -> menu.getView() != null);
		assertEquals("Use less coconut milk", AppRobot.text(menu.getView(), R.id.etNote));

		// leaving for Home drops the profile underneath: it is not rebuilt, and no answer reaches it after
		AppRobot.openMenu(activity, "Home");
		AppRobot.shown(activity, HomeFragment.class);
		AppRobot.runFor(1500);
		AppRobot.shown(activity, HomeFragment.class);
	}

	@Test
	public void aRecipeWithoutANoteThenAnEmptyNote() throws Exception {
		ContentActivity activity = AccountRobot.userWithBookmarks("recipe", "501");
		RecipeArticleFragment recipe = AccountRobot.openBookmarkedRecipe(activity, "Hainanese Chicken Rice");
		editNote(activity, recipe, "", "Ginger paste");
		assertEquals("Ginger paste", backEndNote(activity, "501").optString("content"));
		editNote(activity, recipe, "Ginger paste", "");
		assertEquals("failed", backEndNote(activity, "501").optString("status"));
	}

	@Test
	public void turningTheDeviceAfterSavingANoteKeepsTheRecipeSectionAndBackShowsTheRecipe() throws Exception {
		ContentActivity activity = AccountRobot.userWithBookmarks("recipe", "501");
		AppRobot.tap(AccountRobot.openBookmarkedRecipe(activity, "Hainanese Chicken Rice"), R.id.btnSummary);
		editNote(activity, AppRobot.shown(activity, RecipeSubViewFragment.class), "", "Ginger paste");
		activity = AppRobot.turn(activity);

		assertEquals("Hainanese Chicken Rice", AppRobot.text(AppRobot.shown(activity, RecipeSubViewFragment.class), R.id.tv_title));
		activity.onBackPressed();
		AppRobot.idle();
		RecipeArticleFragment recipe = AppRobot.shown(activity, RecipeArticleFragment.class);
		AppRobot.await(() -> AppRobot.viewText(recipe.getView()).contains("Hainanese Chicken Rice"));
	}
}
