package sg.peltetia.soshiok_android.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.peltetia.soshiok_android.AppRobot.list;
import static sg.peltetia.soshiok_android.AppRobot.logInThroughPopup;
import static sg.peltetia.soshiok_android.AppRobot.tap;
import static sg.peltetia.soshiok_android.AppRobot.text;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.base.CommentFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeArticleFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeSubViewFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipesDetailFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipesFragment;
import sg.peltetia.soshiok_android.model.MComment;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MRecipeGroup;

@RunWith(RobolectricTestRunner.class)
public class RecipeJobsTest {

	private ContentActivity activity;
	private RecipesFragment recipes;

	@Before
	public void openRecipes() {
		activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Recipes");
		recipes = AppRobot.shown(activity, RecipesFragment.class);
		final ListView groups = list(recipes, R.id.lvRecipes);
		AppRobot.await(() -> groups.getAdapter().getCount() > 0);
	}

	private static float density() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		AppRobot.idle();
	}

	private static String title(Object o) {
		return o instanceof MRecipe ? ((MRecipe) o).getTitle()
				: o instanceof MRecipeGroup ? ((MRecipeGroup) o).getTypeName() : null;
	}

	/** Taps the (last) row showing the given title: a list may count headers before its rows. */
	private static void tapRow(ListView list, String title) {
		ListAdapter a = list.getAdapter();
		for (int i = a.getCount() - 1; i >= 0; i--) {
			if (title.equals(title(a.getItem(i)))) {
				list.performItemClick(null, i, a.getItemId(i));
				AppRobot.idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String t = title(list.getAdapter().getItem(i));
			if (t != null && !out.contains(t))
				out.add(t);
		}
		return out;
	}

	private ListView awaitRows(Fragment f, int id, final int atLeast) {
		final ListView l = list(f, id);
		AppRobot.await(() -> titles(l).size() >= atLeast);
		return l;
	}

	private RecipeArticleFragment openRecipe(String group, String title) {
		tapRow(list(recipes, R.id.lvRecipes), group);
		RecipesDetailFragment d = AppRobot.shown(activity, RecipesDetailFragment.class);
		tapRow(awaitRows(d, R.id.listRecipeArticles, 1), title);
		return AppRobot.shown(activity, RecipeArticleFragment.class);
	}

	// ---- the groups, their index and a group's recipes ----

	@Test
	public void cuisineGroupsAreSortedIndexedAndOpenTheirRecipes() {
		ListView groups = list(recipes, R.id.lvRecipes);
		assertEquals(Arrays.asList("Chinese", "Indian", "Malay", "Peranakan", "Western"), titles(groups));
		assertEquals(Arrays.asList("#", "C", "I", "M", "P", "W"),
				Arrays.asList(((SectionIndexer) groups.getAdapter()).getSections()));
		// touching "W" on the index bar brings the Western header, the 9th row, into view
		assertTrue(groups.getLastVisiblePosition() < 8);
		float step = (groups.getHeight() - 8 * density()) / 6;
		touch(groups, MotionEvent.ACTION_DOWN, groups.getWidth() - 12 * density(), 4 * density() + step * 5.5f);
		touch(groups, MotionEvent.ACTION_UP, groups.getWidth() - 12 * density(), 4 * density() + step * 5.5f);
		assertTrue(groups.getFirstVisiblePosition() <= 8 && groups.getLastVisiblePosition() >= 8);

		tapRow(groups, "Malay");
		RecipesDetailFragment malay = AppRobot.shown(activity, RecipesDetailFragment.class);
		assertEquals("Malay", text(malay, R.id.recipesGroupName));
		assertEquals(Arrays.asList("Sambal Kangkong", "Chicken Curry Puffs", "Nasi Lemak", "Mee Siam", "Beef Rendang"),
				titles(awaitRows(malay, R.id.listRecipeArticles, 5)));
		tapRow(list(malay, R.id.listRecipeArticles), "Beef Rendang");
		RecipeArticleFragment article = AppRobot.shown(activity, RecipeArticleFragment.class);
		assertEquals("Beef Rendang", text(article, R.id.tvTitlePlace));
		assertEquals("By Rahim Osman", text(article, R.id.tvAuthor));
		assertEquals("Makan Weekly", text(article, R.id.tvPublisher));
		assertTrue(shadowOf((WebView) article.getView().findViewById(R.id.wvShortSummary))
				.getLastLoadDataWithBaseURL().data.contains("deeply spiced curry"));
	}

	// ---- the mode tabs, paging and refresh ----

	@Test
	public void modeTabsShowColumnsPublicationsAndAllRecipesWithPaging() {
		tap(recipes, R.id.btnColumn);
		ListView publishers = awaitRows(recipes, R.id.listPublisher, 3);
		assertEquals(Arrays.asList("Weeknight Dinners", "Sweet Treats", "Festive Feasts"), titles(publishers));
		assertEquals(activity.getString(R.string.text_column), text(recipes, R.id.tvTitle));
		assertEquals(View.GONE, recipes.getView().findViewById(R.id.layout_recipe_groups).getVisibility());

		tap(recipes, R.id.btnPublication);
		AppRobot.await(() -> titles(list(recipes, R.id.listPublisher)).contains("Hawker Herald"));
		assertEquals(3, titles(publishers).size());
		assertEquals(activity.getString(R.string.text_publication), text(recipes, R.id.tvTitle));

		tapRow(publishers, "Hawker Herald");
		RecipesDetailFragment group = AppRobot.shown(activity, RecipesDetailFragment.class);
		assertEquals("Hawker Herald", text(group, R.id.recipesGroupName));
		assertEquals(6, titles(awaitRows(group, R.id.listRecipeArticles, 6)).size());
		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();

		recipes = AppRobot.shown(activity, RecipesFragment.class);
		tap(recipes, R.id.btnViewAll);
		ListView all = awaitRows(recipes, R.id.listRecipeArticles, 10);
		assertEquals(10, titles(all).size());
		assertEquals("Sambal Kangkong", titles(all).get(0));
		// the last row loads the next page
		AppRobot.scrollToEnd(recipes.getView().findViewById(R.id.listRecipeArticles));
		AppRobot.await(() -> titles(list(recipes, R.id.listRecipeArticles)).size() == 18);
		// pull to refresh starts again from the first page
		AppRobot.pullToRefresh(recipes.getView().findViewById(R.id.listRecipeArticles));
		AppRobot.await(() -> titles(list(recipes, R.id.listRecipeArticles)).size() == 10);

		tapRow(all, "Nasi Lemak");
		assertEquals("Nasi Lemak", text(AppRobot.shown(activity, RecipeArticleFragment.class), R.id.tvTitlePlace));
	}

	// ---- search ----

	@Test
	public void searchListsTheMatchingRecipesAndKeepsPagingAfterReturning() {
		AppRobot.search(activity, "curry");
		RecipesDetailFragment found = AppRobot.shown(activity, RecipesDetailFragment.class);
		assertEquals("Search result for \"curry\"", text(found, R.id.recipesGroupName));
		assertEquals(Arrays.asList("Chicken Curry Puffs", "Dhal Curry", "Fish Head Curry"),
				titles(awaitRows(found, R.id.listRecipeArticles, 3)));

		AppRobot.search(activity, "a");
		final ListView rows = awaitRows(found, R.id.listRecipeArticles, 10);
		assertEquals(10, titles(rows).size());
		tapRow(rows, titles(rows).get(0));
		AppRobot.shown(activity, RecipeArticleFragment.class);
		activity.getSupportFragmentManager().popBackStack();
		found = AppRobot.shown(activity, RecipesDetailFragment.class);
		// after coming back the next page is added, not the first one again
		final ListView back = list(found, R.id.listRecipeArticles);
		AppRobot.scrollToEnd(found.getView().findViewById(R.id.listRecipeArticles));
		AppRobot.await(() -> titles(back).size() == 15);
	}

	@Test
	public void searchWithoutMatchSaysSo() {
		AppRobot.search(activity, "durian");
		RecipesDetailFragment found = AppRobot.shown(activity, RecipesDetailFragment.class);
		AppRobot.await(() -> ShadowToast.showedCustomToast("No result found", R.id.tvMessage));
		assertEquals(0, titles(list(found, R.id.listRecipeArticles)).size());
	}

	@Test
	public void searchInAGroupAndCancelBringsTheGroupBack() {
		tapRow(list(recipes, R.id.lvRecipes), "Indian");
		RecipesDetailFragment indian = AppRobot.shown(activity, RecipesDetailFragment.class);
		final ListView rows = awaitRows(indian, R.id.listRecipeArticles, 3);
		AppRobot.search(activity, "tarik");
		AppRobot.await(() -> titles(rows).equals(Arrays.asList("Teh Tarik")));
		activity.getSupportActionBar().getCustomView().findViewById(R.id.ibIconSearch).performClick();
		assertEquals(Arrays.asList("Teh Tarik", "Dhal Curry", "Fish Head Curry"), titles(rows));
		assertEquals("Indian", text(indian, R.id.recipesGroupName));
	}

	// ---- the recipe's sections ----

	/** The note's popup once it shows and can save (a login popup shows until the back-end has answered). */
	private static View awaitNotePopup() {
		View[] note = new View[1];
		AppRobot.await(() -> {
			android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			note[0] = p != null && p.isShowing() ? p.getContentView() : null;
			return note[0] != null && note[0].findViewById(R.id.ibSave) != null && note[0].findViewById(R.id.ibSave).hasOnClickListeners();
		});
		return note[0];
	}

	private static Fragment section(RecipeSubViewFragment sub) {
		AppRobot.idle();
		return sub.getChildFragmentManager().findFragmentById(R.id.subViewContent);
	}

	@Test
	public void sectionTabsShowSummaryIngredientsAndMethod() {
		RecipeArticleFragment article = openRecipe("Chinese", "Hainanese Chicken Rice");
		tap(article, R.id.btnMethod);
		RecipeSubViewFragment sub = AppRobot.shown(activity, RecipeSubViewFragment.class);
		assertTrue(sub.getView().findViewById(R.id.btnSectionMethod).isSelected());
		ListView steps = list(section(sub), R.id.lvMethod);
		assertEquals(3, steps.getAdapter().getCount());
		assertTrue(((TextView) steps.getChildAt(0).findViewById(R.id.tvMethod)).getText().toString().startsWith("Poach"));
		steps.getChildAt(1).findViewById(R.id.ivMethod).performClick();
		assertTrue(AppRobot.popup().findViewById(R.id.viewMethod) != null);

		// opened on Method, the Summary tab still switches
		tap(sub, R.id.btnSectionSummary);
		Fragment summary = section(sub);
		assertTrue(sub.getView().findViewById(R.id.btnSectionSummary).isSelected());
		assertEquals("Hainanese Chicken Rice", text(summary, R.id.tv_title));
		assertEquals("Test Kitchen", text(summary, R.id.tv_author).substring(3));
		assertEquals("Friday, Jan 02, 2015", text(summary, R.id.tv_date_time));

		tap(sub, R.id.btnSectionIngredients);
		ListView ingredients = list(section(sub), R.id.lvIngredients);
		assertEquals(7, ingredients.getAdapter().getCount());
		View header = ingredients.getAdapter().getView(3, null, ingredients);
		assertEquals("Rice", ((TextView) header.findViewById(R.id.ingredientsGroup)).getText().toString());
		View row = ingredients.getAdapter().getView(4, null, ingredients);
		row.findViewById(R.id.checkDone).performClick();
		assertTrue(((CheckBox) ingredients.getAdapter().getView(4, null, ingredients)
				.findViewById(R.id.checkDone)).isChecked());
	}

	@Test
	public void turningTheDeviceKeepsEachSectionTheRecipeAndItsGroupShowing() {
		openRecipe("Chinese", "Hainanese Chicken Rice");
		tap(AppRobot.shown(activity, RecipeArticleFragment.class), R.id.btnSummary);
		activity = AppRobot.turn(activity);
		RecipeSubViewFragment sub = AppRobot.shown(activity, RecipeSubViewFragment.class);
		assertEquals("Hainanese Chicken Rice", text(sub, R.id.tv_title));
		assertEquals("Friday, Jan 02, 2015", text(section(sub), R.id.tv_date_time));
		activity.onBackPressed();
		AppRobot.idle();

		tap(AppRobot.shown(activity, RecipeArticleFragment.class), R.id.btnIngredients);
		activity = AppRobot.turn(activity);
		assertEquals(7, list(section(AppRobot.shown(activity, RecipeSubViewFragment.class)), R.id.lvIngredients).getAdapter().getCount());
		activity.onBackPressed();
		AppRobot.idle();

		tap(AppRobot.shown(activity, RecipeArticleFragment.class), R.id.btnMethod);
		activity = AppRobot.turn(activity);
		assertEquals(3, list(section(AppRobot.shown(activity, RecipeSubViewFragment.class)), R.id.lvMethod).getAdapter().getCount());
		activity.onBackPressed();
		AppRobot.idle();

		assertEquals("Hainanese Chicken Rice", text(AppRobot.shown(activity, RecipeArticleFragment.class), R.id.tvTitlePlace));
		activity.onBackPressed();
		AppRobot.idle();
		RecipesDetailFragment group = AppRobot.shown(activity, RecipesDetailFragment.class);
		assertEquals("Chinese", text(group, R.id.recipesGroupName));
		assertTrue(titles(awaitRows(group, R.id.listRecipeArticles, 1)).contains("Hainanese Chicken Rice"));
	}

	// ---- like, bookmark, share, comment ----

	@Test
	public void likeBookmarkShareAndCommentOnARecipe() {
		RecipeArticleFragment article = openRecipe("Western", "Roti John");
		int likes = Integer.parseInt(text(article, R.id.tvCountLike));
		tap(article, R.id.ibLike);
		// the like waits for a login
		logInThroughPopup("kavitha@mail.example", "curryleaf");
		final RecipeArticleFragment a = article;
		AppRobot.await(() -> text(a, R.id.tvCountLike).equals(String.valueOf(likes + 1)));
		tap(article, R.id.ibLike);
		assertTrue(ShadowToast.showedCustomToast("Previously Liked!", R.id.tvMessage));

		tap(article, R.id.ibBookmark);
		AppRobot.await(() -> ShadowToast.showedCustomToast("Bookmarked", R.id.tvMessage));
		assertEquals(View.VISIBLE, a.getView().findViewById(R.id.imgBookmarked).getVisibility());
		tap(article, R.id.ibBookmark);
		AppRobot.await(() -> a.getView().findViewById(R.id.imgBookmarked).getVisibility() == View.GONE);

		tap(article, R.id.ibShare);
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		tap(article, R.id.ibShare);
		assertFalse(share.isShowing());

		int comments = Integer.parseInt(text(article, R.id.tvCountCmt));
		tap(article, R.id.ibComment);
		CommentFragment comment = AppRobot.shown(activity, CommentFragment.class);
		String said = "Made this on Sunday with leftover baguette; the egg and mince held up well.";
		((EditText) comment.getView().findViewById(R.id.tfCompose)).setText(said);
		tap(comment, R.id.btnSend);
		final ListView commentList = list(comment, R.id.listComment);
		AppRobot.await(() -> {
			for (int i = 0; i < commentList.getAdapter().getCount(); i++) {
				Object o = commentList.getAdapter().getItem(i);
				if (o instanceof MComment && said.equals(((MComment) o).getContent()))
					return true;
			}
			return false;
		});
		activity.getSupportFragmentManager().popBackStack();
		final RecipeArticleFragment back = AppRobot.shown(activity, RecipeArticleFragment.class);
		AppRobot.await(() -> text(back, R.id.tvCountCmt).equals(String.valueOf(comments + 1)));
	}

	// ---- the personal note ----

	@Test
	public void noteIsReadAndSavedThroughTheBackEnd() {
		RecipeArticleFragment article = openRecipe("Indian", "Teh Tarik");
		tap(article, R.id.btnIngredients);
		RecipeSubViewFragment sub = AppRobot.shown(activity, RecipeSubViewFragment.class);
		tap(sub, R.id.ibNote);
		logInThroughPopup("kavitha@mail.example", "curryleaf");
		final View[] note = new View[1];
		note[0] = awaitNotePopup();
		assertEquals("", ((EditText) note[0].findViewById(R.id.etContent)).getText().toString());
		((EditText) note[0].findViewById(R.id.etContent)).setText("Pull it higher");
		note[0].findViewById(R.id.ibSave).performClick();
		AppRobot.await(() -> ShadowToast.showedCustomToast("Note saved", R.id.tvMessage));
		assertEquals(R.drawable.icon_bar_note_highlight,
				shadowOf(((ImageButton) sub.getView().findViewById(R.id.ibNote)).getDrawable()).getCreatedFromResId());

		tap(sub, R.id.ibNote);
		note[0] = awaitNotePopup();
		assertEquals("Pull it higher", ((EditText) note[0].findViewById(R.id.etContent)).getText().toString());
		// saving an empty note removes it
		((EditText) note[0].findViewById(R.id.etContent)).setText("");
		note[0].findViewById(R.id.ibSave).performClick();
		AppRobot.await(() -> shadowOf(((ImageButton) sub.getView().findViewById(R.id.ibNote)).getDrawable())
				.getCreatedFromResId() == R.drawable.icon_bar_note);
	}
}
