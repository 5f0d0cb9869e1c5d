/*
 * Shows one recipe's detail page: title, thumbnail, author and publisher, like/view/comment counts
 * and an HTML summary in a WebView, with a bar of like, bookmark, comment, note and share buttons.
 * The recipe either comes in through a constructor or is fetched by id in two chained requests,
 * the second merging presenter info, before fillViews fills the views. Action results come back
 * through the handle*Event callbacks, which update the shared recipe object and call initMenuBar
 * to redraw the bar icons. findViews must run before fillViews, because fillViews writes into the
 * views it looks up.
 */
package sg.peltetia.soshiok_android.fragment.recipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.at.ATParams;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.SharePopupWindow;

/**
 * The fragment keeps non-default constructors, which lint flags. Android recreates fragments
 * through the no-arg constructor, so constructor state survives only through onSaveInstanceState
 * and onCreate.
 */
@SuppressLint("ValidFragment")
public class RecipeArticleFragment extends BaseDetailFragment implements
		View.OnClickListener, BaseDetailFragment.ActionButtonListener {
	private static final String PAGE_HTML = "<html>\n"
			+ "  <style type=\"text/css\"> \n" + "   @font-face { \n"
			+ "       font-family: MyFont; \n"
			+ "       src: url(\"file:///android_asset/fonts/Roboto-Regular.ttf\") \n"
			+ "   } \n" + "   body { \n" + "       font-family: MyFont; \n"
			+ "       font-size: 14pt; \n" + "   } \n" + "  </style> \n"
			+ "  <body bgcolor=\"#ffffff\">%s" + "  </body>\n" + "</html>";
	public static final String TAG = "RecipeArticleFragment";
	private ImageView ivThumb, ivBookmarked;
	private TextView tvAuthor, tvPublisher, tvCommentCount, tvLikeCount,
			tvViewCount, tvTitle;
	private WebView wvShortSummary;
	private Button btnSummary, btnIngredients, btnMethod;
	private ImageButton ibNote, ibBookmark, ibLike, ibComment, ibShare;
	private MRecipe recipe;
	private LinearLayout layoutSummary;
	/**
	 * Guards the one-time analytics setup in fillViews, so later calls to fillViews do not rebuild
	 * pageAT or paramsAT.
	 */
	private boolean isFirst = true;
	private boolean isLogin = false;
	private String recipeId;
	/**
	 * Static, so one value is shared by every instance; it turns true once any instance is built
	 * from an id.
	 */
	public static boolean isFromRecipe = false;
	private LinearLayout layoutAds;
	/**
	 * Created on the first share tap and kept for reuse on later taps.
	 */
	SharePopupWindow sharePopup;

	/**
	 * Used when the system recreates the fragment; recipe and recipeId are then restored in
	 * onCreate.
	 */
	public RecipeArticleFragment() {
		pagePre = pageAT;
	}

	/**
	 * Leaves recipe null, so onCreateView starts a network fetch by this id.
	 */
	public RecipeArticleFragment(String id) {
		recipeId = id;
		pagePre = pageAT;
		isFromRecipe = true;
	}

	/**
	 * Takes a fully loaded recipe, so no fetch is needed before fillViews.
	 */
	public RecipeArticleFragment(MRecipe article, boolean islogin) {
		recipe = article;
		pagePre = pageAT;
		isLogin = islogin;
		Log.v("recipearticlefrag", "pagepre is " + pagePre);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when no constructor supplied data, i.e. after recreation through the
		// no-arg constructor. The saved recipe must be Serializable for this cast to work.
		if (savedInstanceState != null && recipe == null && recipeId == null) {
			recipe = (MRecipe) savedInstanceState.getSerializable("recipe");
			recipeId = savedInstanceState.getString("recipeId");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// recipeId is saved as well, so a recipe still loading by id when the fragment is saved
		// can be fetched again after recreation.
		outState.putSerializable("recipe", recipe);
		outState.putString("recipeId", recipeId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registering this fragment as the action listener routes the like, bookmark, note and
		// view results to the handle*Event methods below.
		actionListener = this;
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.recipe_article_fragment, null);
		findViews(view);
		// The ad is added to layoutAds only after it loads and only while it is not hidden; until
		// then nothing is inserted.
		adView = createAdView(ConstantAds.ADSIZE_320X50, "/5908/SoShiok_Android/Recipes",
				new BaseFragment.AdsLoaded() {

					@Override
					public void onLoaded() {
						isHeadingAdLoaded = true;
						if (adView.getVisibility() != View.GONE) {
							layoutAds.addView(adView);
						}
					}
				});

		// Load the recipe by id when only the id is known
		if (recipeId != null) {
			// With an id but no recipe, fill happens later in the fetch callback; in every other
			// case fillViews runs now and needs recipe to be set.
			if (recipe == null) {
				getMoreDataForArticle(recipeId);
			} else {
				fillViews();
			}
		} else {
			fillViews();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Up navigation is switched off here and the custom bar shows the title "Recipes";
		// setupActionBar runs last so the activity's bar gets standard navigation.
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(false, null, "Recipes", true,
				false, null, null);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		setupActionBar();
	}

	@Override
	public void onPause() {
		// Before pausing, the right menu is pointed back at the recent activities content.
		setContentForRightMenu("RMENU_RECENT_ACTIVITIES");
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home pops the back stack; the method returns true for every item, so all menu items
		// count as handled here.
		if (item.getItemId() == android.R.id.home)
			getActivity().getSupportFragmentManager().popBackStack();
		return true;
	}

	/**
	 * First request parses the recipe list; if it is non-empty, the recipe ids go to a second
	 * service whose reply is merged into the same list. A null response or empty list stops the
	 * chain with no view update.
	 */
	private void getMoreDataForArticle(String recipeId) {
		SoshiokVolley.getSfClient().getRecipeById(recipeId, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				if (json != null) {
					final List<MRecipe> lstTmp = DataParsingController
							.parseRecipesData(json);
					if (!lstTmp.isEmpty()) {
						String ids = MRecipe.getIdsFromRecipes(lstTmp);

						SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext,
								"recipe", ids, new Response.Listener<JSONArray>() {

									@Override
									public void onResponse(JSONArray jsonArr) {
										// Hidden before the merge so the progress bar also goes
										// away when merging throws.
										showProgressBar(false);
										try {
											MRecipe.mergeVnvRecipesInfo(lstTmp,
													jsonArr);
											// Only the first parsed recipe is shown; a lookup by
											// one id is expected to return that recipe.
											recipe = lstTmp.get(0);
											fillViews();
										} catch (SoshiokException e) {
											e.printStackTrace();
											ToastUtility.showToastWithImage(mContext, -1,
													"Unable to load recipe", 0);
										}
									}
								}, getErrorListener());
					}
				}

			}

		}, getErrorListener());

	}

	private void fillViews() {
		// This tracking event fires on every fillViews call, unlike the page tagging below, which
		// isFirst limits to once.
		NetRating.trackingEvent("Enter Recipe_Details_View " + recipe.getTitle(), mContext);

		if (isFirst && recipe != null) {
			isFirst = false;
			// The page name is built from the prefix captured in the constructor plus the recipe
			// title.
			pageAT = ATTagging.createPage(pagePre, recipe.getTitle());

			// init params for article
			paramsAT.clear();
			paramsAT.add(new BasicNameValuePair("3", "1"));

			if (recipe.getAuthorName() != null
					&& recipe.getAuthorName().length() > 0) {
				paramsAT.add(new BasicNameValuePair("5", recipe
						.getAuthorName()));
			}

			// Tagging Page View
			ATTagging.tagCustomVariable(
					mContext,
					recipe.getTitle() == null ? "" : pagePre + "::"
							+ recipe.getTitle(),
					"8",
					recipe.getAuthorName() == null ? "" : recipe
							.getAuthorName(),
					recipe.getArticleUrl() == null ? "" : recipe
							.getArticleUrl(), "", UserUtility.isLogin(mContext),
					true);
		}

		setCountView("recipe", recipe.getId());

		// Set data for views
		tvTitle.setText(recipe.getTitle());

		imageLoader.displayImage(recipe.getFeaturedImage(), ivThumb, options);
		getCommentCounts("recipe", recipe.getId(), tvCommentCount);
		tvLikeCount.setText(String.valueOf(recipe.getLikesCount()));
		recipe.setViewsCount(recipe.getViewsCount());
		tvViewCount.setText(String.valueOf(recipe.getViewsCount()));
		tvCommentCount.setText(String.valueOf(recipe.getCommentsCount()));

		// The literal text "null" counts as missing. Example: author "null" and custom author
		// "Chef" gives "By Chef"; with both missing the author line is hidden.
		if (!TextUtils.isEmpty(recipe.getAuthorName())
				&& !recipe.getAuthorName().equalsIgnoreCase("null")) {
			tvAuthor.setText("By " + recipe.getAuthorName());
		} else if (!TextUtils.isEmpty(recipe.getCustomAuthor())
				&& !recipe.getCustomAuthor().equalsIgnoreCase("null")) {
			tvAuthor.setText("By " + recipe.getCustomAuthor());
		} else {
			tvAuthor.setVisibility(View.GONE);
		}

		// There is no else branch here, so with both publisher values missing the TextView keeps
		// whatever text the layout gave it.
		if (!TextUtils.isEmpty(recipe.getPublisherName())
				&& !recipe.getPublisherName().equalsIgnoreCase("null")) {
			tvPublisher.setText(recipe.getPublisherName());
		} else if (!TextUtils.isEmpty(recipe.getCustomPublisher())
				&& !recipe.getCustomPublisher().equalsIgnoreCase("null")) {
			tvPublisher.setText(recipe.getCustomPublisher());
		}

		// Set Icon Bookmark for articles
		if (recipe.isBookmarked()) {
			ivBookmarked.setImageResource(R.drawable.icon_bookmark_yellow);
		}

		// Set actual data to receipe summary
		if (!TextUtils.isEmpty(recipe.getSummary())) {
			// The asset base URL is what lets the template's @font-face url load the bundled font.
			wvShortSummary
					.loadDataWithBaseURL(
							"file:///android_asset",
							String.format(PAGE_HTML, recipe.getSummary()),
							"text/html", "utf-8", null);

		} else {
			wvShortSummary.loadDataWithBaseURL(
					"file:///android_asset",
					String.format(PAGE_HTML, "No summary available"),
					"text/html", "utf-8", null);
		}

		// Syncs the bar icons with the recipe's commented, noted, liked and bookmarked flags.
		initMenuBar();
	}

	private void findViews(View view) {
		layoutAds = (LinearLayout) view.findViewById(R.id.layout_ads);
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

		tvTitle = (TextView) view.findViewById(R.id.tvTitlePlace);

		ivThumb = (ImageView) view.findViewById(R.id.ivThumb);

		tvCommentCount = (TextView) view.findViewById(R.id.tvCountCmt);
		tvLikeCount = (TextView) view.findViewById(R.id.tvCountLike);
		tvViewCount = (TextView) view.findViewById(R.id.tvCountView);

		layoutSummary = (LinearLayout) view.findViewById(R.id.layout_summary);
		// Tapping the summary area does the same as the Summary tab button.
		layoutSummary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ATTagging.tagClicks(mContext, "summary is clicked", "19", "",
						ATParams.clicType.navigation);
				gotoRecipeArticle(recipe, true, false, false);
			}
		});

		tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
		tvPublisher = (TextView) view.findViewById(R.id.tvPublisher);
		wvShortSummary = (WebView) view.findViewById(R.id.wvShortSummary);
		btnSummary = (Button) view.findViewById(R.id.btnSummary);
		btnIngredients = (Button) view.findViewById(R.id.btnIngredients);
		btnMethod = (Button) view.findViewById(R.id.btnMethod);
		ivBookmarked = (ImageView) view.findViewById(R.id.imgBookmarked);

		// Click Event for button navigation tabs
		btnSummary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ATTagging.tagClicks(mContext, "summary button is clicked", "19", "",
						ATParams.clicType.navigation);
				gotoRecipeArticle(recipe, true, false, false);
			}
		});

		btnIngredients.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ATTagging.tagClicks(mContext, "ingredients button is clicked", "19", "",
						ATParams.clicType.navigation);
				gotoRecipeArticle(recipe, false, true, false);
			}
		});

		btnMethod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ATTagging.tagClicks(mContext, "method button is clicked", "19", "",
						ATParams.clicType.navigation);
				gotoRecipeArticle(recipe, false, false, true);
			}
		});

		// Set Font
		tvAuthor.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvPublisher.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Bold.ttf"));
		tvTitle.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		btnSummary.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Bold.ttf"));
		btnIngredients.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Bold.ttf"));
		btnMethod.setTypeface(FontUtility
				.get(getActivity(), "Roboto-Bold.ttf"));
		tvLikeCount.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Regular.ttf"));
		tvCommentCount.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Regular.ttf"));
		tvViewCount.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Regular.ttf"));
	}

	@Override
	public void handleBookmarkedEvent() {
		// Model, marker image and bar icons are updated together so they stay in step after a
		// successful bookmark.
		recipe.setBookmarked(true);
		ivBookmarked.setVisibility(View.VISIBLE);
		ivBookmarked.setImageResource(R.drawable.icon_bookmark_yellow);
		initMenuBar();
	}

	@Override
	public void handleUnBookmarkedEvent() {
		recipe.setBookmarked(false);
		ivBookmarked.setImageResource(0);
		ivBookmarked.setVisibility(View.GONE);
		initMenuBar();
	}

	@Override
	public void handleLikedEvent() {
		// Counts only the first like. Example: 12 likes becomes 13, and a repeated callback leaves
		// it at 13.
		if (!recipe.isLiked()) {
			recipe.setLiked(true);
			recipe.setLikesCount(recipe.getLikesCount() + 1);
			tvLikeCount.setText(String.valueOf(recipe.getLikesCount()));
			initMenuBar();
		}
	}

	@Override
	public void handleViewEvent() {
		// Bumps the local count only; the screen shows the new value at once without reloading.
		recipe.setViewsCount(recipe.getViewsCount() + 1);
		tvViewCount.setText(String.valueOf(recipe.getViewsCount()));
	}

	@Override
	public void handleNoteEvent(boolean isWriteNote) {
		// The note flag follows the callback argument, and initMenuBar then picks the plain or
		// highlighted note icon.
		recipe.setNoted(isWriteNote);
		initMenuBar();
	}

	@Override
	public void handleErrorEvent() {

	}

	@Override
	public void onClick(View v) {
		// Taps are ignored while the recipe is still loading by id.
		if (recipe == null)
			return;
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (v == ibComment) {
			ATTagging.tagClicks(mContext, "comment button is clicked", "19", "",
					ATParams.clicType.navigation);
			goToComment(recipe.getId(), recipe.getTitle(), "recipe", recipe);
		} else if (v == ibLike) {

			ATTagging.tagClicks(mContext, "like button is clicked", "19", "",
					ATParams.clicType.navigation);
			// An already liked recipe only shows a toast and sends no request.
			if (recipe.isLiked()) {
				ToastUtility.showToastWithImage(mContext, -1,
						"Previously Liked!", 0);
			} else {
				// The icon is highlighted before the request only for a logged-in user; the count
				// itself changes later in handleLikedEvent.
				if (UserUtility.isLogin(mContext))
					ibLike.setImageResource(R.drawable.icon_bar_like_highlight);

				likeArticle("recipe", recipe.getId(), recipe.getTitle());

			}
		} else if (v == ibBookmark) {
			ATTagging.tagClicks(mContext, "bookmark button is clicked", "19", "",
					ATParams.clicType.navigation);
			// The icon flips right away, but the recipe's bookmarked flag changes only in the
			// bookmark callbacks.
			if (recipe.isBookmarked()) {
				ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
				unbookmarkArticle("recipe", recipe.getId());
			} else {
				if (UserUtility.isLogin(mContext))
					ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
				bookmarkArticle("recipe", recipe.getId());

			}
		} else if (v == ibNote) {
			ATTagging.tagClicks(mContext, "note button is clicked", "19", "",
					ATParams.clicType.navigation);

			handleRecipeNote(recipe, ibNote, inflater);
		} else if (v == ibShare) {
			ATTagging.tagClicks(mContext, "share button is clicked", "19", "",
					ATParams.clicType.navigation);
			// changeBtShare decides whether this tap opens or closes sharing. The popup is built
			// on the first open and shown on later opens, and its dismiss listener calls
			// changeBtShare again to flip the button state back.
			if (changeBtShare(ibShare)) {
				if (sharePopup == null) {
					View view = inflater.inflate(R.layout.dialog_share, null,
							false);
					sharePopup = new SharePopupWindow(
							RecipeArticleFragment.this,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT, view,
							getView());
					sharePopup.setData(recipe);

					sharePopup
							.setOnDismissListener(new PopupWindow.OnDismissListener() {

								@Override
								public void onDismiss() {
									changeBtShare(ibShare);
								}
							});
				} else
					sharePopup.show();
			} else {
				if (sharePopup != null)
					sharePopup.dismiss();
			}

		}

	}

	/**
	 * Note and bookmark icons are set both ways, while comment and like are only ever switched to
	 * highlighted, never back.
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
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
		else
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);

	}

	public void gotoRecipeArticle(MRecipe article, boolean isSummaryClicked,
			boolean isIngredientsClicked, boolean isMethodClicked) {

		// This does nothing until the recipe has loaded, or unless the fragment is attached to a
		// ContentActivity. The three flags choose which tab the sub view opens on.
		if (article != null && getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			activity.switchContent(new RecipeSubViewFragment(article,
					isSummaryClicked, isIngredientsClicked, isMethodClicked),
					true);
		}
	}

	private void setupActionBar() {
		// Replaces actionBar with the activity's support action bar, only when hosted in a
		// ContentActivity.
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			actionBar = activity.getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only passes the result to the superclass; this page adds no handling of its own.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rating results are ignored on this page, as are error events above.
	 */
	@Override
	public void handleRatingEvent(float rate, int ratedCount) {

	}
}
