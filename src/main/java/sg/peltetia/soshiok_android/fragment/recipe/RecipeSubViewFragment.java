/*
 * Shows one recipe with a three-way section switcher (summary, ingredients, method) above a child
 * fragment area, plus a bar of like, bookmark, comment, note and share buttons. The chosen section
 * is kept twice, as three booleans and as the int filter (0, 1, 2), and both are written to and
 * read back from the saved state. onCreateView inflates and wires the views, onActivityCreated
 * sets the action bar and places the first section's child fragment, and clicks change filter and
 * swap that child. Result callbacks update the recipe model, then initMenuBar repaints the icons
 * from it.
 */
package sg.peltetia.soshiok_android.fragment.recipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.at.ATParams;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.EllipsizingTextView;
import sg.peltetia.soshiok_android.widget.SharePopupWindow;

/**
 * The lint check is suppressed because of the constructor with arguments; when the framework
 * re-creates this fragment it uses the no-argument constructor, so onCreate has to rebuild the
 * fields from the saved Bundle.
 */
@SuppressLint("ValidFragment")
public class RecipeSubViewFragment extends BaseDetailFragment implements View.OnClickListener,BaseDetailFragment.ActionButtonListener {

	private Button btnSummary, btnIngredients, btnMethod;
	private ImageButton ibLike, ibBookmark, ibComment, ibShare, ibNote;

	/**
	 * With the no-argument constructor, the summary section is shown first, unless a framework
	 * re-creation restores the flags from the saved state.
	 */
	private boolean isShowSummary = true, isShowIngredients = false,
			isShowMethod = false;
	/**
	 * Set by the argument constructor or restored in onCreate; findViews reads its title, so
	 * onCreateView throws if neither has supplied it.
	 */
	private MRecipe recipe = null;
	private EllipsizingTextView tvTitle;
	private FragmentTransaction transaction;
	private RelativeLayout llSubContent;
	/**
	 * Built lazily on the first share press and reused for later presses.
	 */
	SharePopupWindow sharePopup;

	public RecipeSubViewFragment() {
	}

	public RecipeSubViewFragment(MRecipe recipe, boolean isSummary,
			boolean isIngredients, boolean isMethod) {
		this.recipe = recipe;
		this.isShowSummary = isSummary;
		this.isShowIngredients = isIngredients;
		this.isShowMethod = isMethod;
		// The first true flag wins: (false, true, false) gives 1, and all three false gives 2.
		filter = isSummary ? 0 : isIngredients ? 1 : 2;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when no recipe is held yet, so an instance that still has its constructor
		// values keeps them.
		if (savedInstanceState != null && recipe == null) {
			recipe = (MRecipe) savedInstanceState.getSerializable("recipe");
			isShowSummary = savedInstanceState.getBoolean("isShowSummary");
			isShowIngredients = savedInstanceState.getBoolean("isShowIngredients");
			isShowMethod = savedInstanceState.getBoolean("isShowMethod");
			filter = savedInstanceState.getInt("filter");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("recipe", recipe);
		outState.putBoolean("isShowSummary", isShowSummary);
		outState.putBoolean("isShowIngredients", isShowIngredients);
		outState.putBoolean("isShowMethod", isShowMethod);
		outState.putInt("filter", filter);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.recipe_subcontent, container,
				false);
		// Registers this fragment as the target of the bookmark, like, view and note callbacks
		// below.
		actionListener = this;
		findViews(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because actionBar is read from the host activity.
		actionBar.setDisplayHomeAsUpEnabled(false);

		if (isShowBackButton)
			showCustomActionBar(false, "Recipes", null, false);
		else
			showCustomActionBar(false, null, "Recipes", false);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Needs btnSummary and the other section buttons, so it must follow findViews in
		// onCreateView.
		setGroupSection(isShowSummary, isShowIngredients, isShowMethod);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			// Leaving this screen is done by popping the back stack rather than finishing the
			// activity.
			getActivity().getSupportFragmentManager().popBackStack();

		}

		// Returns true for every item, so no other handler sees any menu selection.
		return true;
	}

	private void findViews(View view) {
		llSubContent = (RelativeLayout) view.findViewById(R.id.llSubContent);
		ibLike = (ImageButton) view.findViewById(R.id.ibLike);
		ibBookmark = (ImageButton) view.findViewById(R.id.ibBookmark);
		ibComment = (ImageButton) view.findViewById(R.id.ibComment);
		ibShare = (ImageButton) view.findViewById(R.id.ibShare);
		ibNote = (ImageButton) view.findViewById(R.id.ibNote);

		ibLike.setOnClickListener(this);
		ibBookmark.setOnClickListener(this);
		ibComment.setOnClickListener(this);
		ibShare.setOnClickListener(this);
		ibNote.setOnClickListener(this);

		tvTitle = (EllipsizingTextView) view.findViewById(R.id.tv_title);
		tvTitle.setMaxLines(1);
		tvTitle.setText(TextRefineUtil.refineString(recipe.getTitle()));
		tvTitle.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Bold.ttf"));
		btnSummary = (Button) view.findViewById(R.id.btnSectionSummary);
		btnIngredients = (Button) view.findViewById(R.id.btnSectionIngredients);
		btnMethod = (Button) view.findViewById(R.id.btnSectionMethod);

		btnSummary.setOnClickListener(this);
		btnIngredients.setOnClickListener(this);
		btnMethod.setOnClickListener(this);

		btnSummary.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Bold.ttf"));
		btnIngredients.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Bold.ttf"));
		btnMethod.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Bold.ttf"));

		// Paints the action icons from the recipe flags as they are when the view is built.
		initMenuBar();
	}

	public void setGroupSection(boolean summary, boolean ingredients,
			boolean method) {
		btnSummary.setSelected(summary);
		btnIngredients.setSelected(ingredients);
		btnMethod.setSelected(method);

		// Button selection and the shown child fragment are set together from the same flags.
		showContentFragment(summary, ingredients, method);
	}

	public void showContentFragment(boolean isSummary, boolean isIngredients,
			boolean isMethod) {
		// A new transaction is begun on every call; when all three flags are false it is never
		// committed and nothing changes.
		transaction = getChildFragmentManager().beginTransaction();

		// Only the first true flag is used, in the order summary, ingredients, method; each branch
		// also records a page view.
		if (isSummary) {
			ATTagging.tagPage(mContext, "summary page", "8");
			transaction.replace(R.id.subViewContent, new SubSummaryFragment(
					recipe)).commit();
		} else if (isIngredients) {
			ATTagging.tagPage(mContext, "ingredient page", "8");
			transaction.replace(R.id.subViewContent,
					new SubIngredientsFragment(recipe)).commit();
		} else if (isMethod) {
			ATTagging.tagPage(mContext, "method page", "8");
			transaction.replace(R.id.subViewContent, new SubMethodFragment(
					recipe)).commit();
		}
	}

	@Override
	public void handleBookmarkedEvent() {
		recipe.setBookmarked(true);
		initMenuBar();
	}

	@Override
	public void handleUnBookmarkedEvent() {
		recipe.setBookmarked(false);
		initMenuBar();
	}

	@Override
	public void handleLikedEvent() {
		// Guarded so a repeated like event counts once: a count of 10 becomes 11 only on the first
		// event.
		if (!recipe.isLiked()) {
			recipe.setLiked(true);
			recipe.setLikesCount(recipe.getLikesCount() + 1);
			initMenuBar();
		}
	}
	
	@Override
	public void handleViewEvent() {
		// Only the count changes; no icon shows views, so there is no repaint.
		recipe.setViewsCount(recipe.getViewsCount()+1);	
	}

	@Override
	public void handleErrorEvent() {
		
	}
	
	@Override
	public void handleRatingEvent(float rate, int rateCount) {
		
	}
	
	@Override
	public void handleNoteEvent(boolean isWriteNote) {
		recipe.setNoted(isWriteNote);
		initMenuBar();
	}
	
	@Override
	public void onClick(View v) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (v == btnSummary || v == btnIngredients || v == btnMethod) {
			// Kept so the section is switched only when the filter really changes.
			int oldFilter = filter;
			if (v == btnSummary) {
				ATTagging.tagClicks(mContext, "summary button is clicked", "19", "",
						ATParams.clicType.navigation);
				filter = 0;
			} else if (v == btnIngredients) {
				ATTagging.tagClicks(mContext, "ingredients button is clicked", "19", "",
						ATParams.clicType.navigation);
				filter = 1;
			} else if (v == btnMethod) {
				ATTagging.tagClicks(mContext, "method button is clicked", "19", "",
						ATParams.clicType.navigation);
				filter = 2;
			}

			// Tapping the section already shown does nothing, so the child fragment is not rebuilt
			// and no second page tag is sent.
			if (oldFilter != filter)
				switchSection();
		} else if (v == ibComment) {
			ATTagging.tagClicks(mContext, "comment button is clicked", "19", "",
					ATParams.clicType.navigation);
			goToComment(recipe.getId(), recipe.getTitle(), "recipe",recipe);
		} else if (v == ibLike) {
			ATTagging.tagClicks(mContext, "like button is clicked", "19", "",
					ATParams.clicType.navigation);
			// An already liked recipe just gets a toast; nothing is sent.
			if (recipe.isLiked()) {
				ToastUtility.showToastWithImage(mContext, -1,
						"Previously Liked!", Toast.LENGTH_SHORT);
			} else {
				// The icon is highlighted ahead of the result only for a logged-in user;
				// handleLikedEvent later sets the model flag and count.
				if (UserUtility.isLogin(mContext))
					ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
				likeArticle("recipe", recipe.getId(), recipe.getTitle());
			}
		} else if (v == ibBookmark) {
			ATTagging.tagClicks(mContext, "bookmark button is clicked", "19", "",
					ATParams.clicType.navigation);
			if (recipe.isBookmarked()) {
				// The icon is reset at once, before the unbookmark result arrives, whatever the
				// login state.
				ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
				unbookmarkArticle("recipe", recipe.getId());
			} else {
				if (UserUtility.isLogin(mContext))
					ibBookmark
							.setImageResource(R.drawable.icon_bar_bookmark_highlight);
				bookmarkArticle("recipe", recipe.getId());
			}
		} else if (v == ibNote) {
			ATTagging.tagClicks(mContext, "note button is clicked", "19", "",
					ATParams.clicType.navigation);
			handleRecipeNote(recipe, ibNote, inflater);
		} else if (v == ibShare) {
			ATTagging.tagClicks(mContext, "share button is clicked", "19", "",
					ATParams.clicType.navigation);
			// The boolean from changeBtShare picks between opening and closing the popup; the
			// dismiss listener calls it again so the button state follows the popup.
			if (changeBtShare(ibShare)) {
				if (sharePopup == null) {
					View view = inflater.inflate(R.layout.dialog_share, null,
							false);

					sharePopup = new SharePopupWindow(this,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, view,
							getView());
					sharePopup.setData(recipe);
					sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							changeBtShare(ibShare);
						}
					});
				} else {
					// Later presses reuse the popup built on the first press and only show it
					// again.
					sharePopup.show();

				}
			} else {
				if (sharePopup != null)
					sharePopup.dismiss();
			}
		}
	}

	/**
	 * Maps filter to the section flags: 0 shows the summary, 1 the ingredients, 2 the method; any
	 * other value changes nothing.
	 */
	private void switchSection() {
		if (filter == 0) {
			llSubContent.setBackgroundColor(Color.TRANSPARENT);
			setGroupSection(true, false, false);
		} else if (filter == 1) {
			llSubContent.setBackgroundColor(Color.TRANSPARENT);
			setGroupSection(false, true, false);
		} else if (filter == 2) {
			llSubContent.setBackgroundColor(Color.TRANSPARENT);
			setGroupSection(false, false, true);
		}
	}

	/**
	 * Comment and like icons are only ever set to highlighted here, never back, while note and
	 * bookmark icons are set both ways; without a comment the icon keeps its layout default.
	 */
	private void initMenuBar() {
		if (recipe.isCommented())
			ibComment.setImageResource(R.drawable.icon_bar_comment_highlight);
		if (recipe.isNoted())
			ibNote.setImageResource(R.drawable.icon_bar_note_highlight);
		else
			ibNote.setImageResource(R.drawable.icon_bar_note);
		if (recipe.isLiked()) {
			ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
		}

		if (recipe.isBookmarked())
			ibBookmark
					.setImageResource(R.drawable.icon_bar_bookmark_highlight);
		else
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
	}
}
