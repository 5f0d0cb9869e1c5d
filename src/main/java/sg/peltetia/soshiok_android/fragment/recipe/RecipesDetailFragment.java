/*
 * Shows a paged, pull-to-refresh list of recipes for either one recipe group or a search query,
 * and opens a recipe's detail screen when a row is tapped. Each load raises the shared page
 * counter and requests recipes through the Volley client. It then makes a second request for
 * presenter info, merges that info into the parsed recipes and appends them to the list the
 * adapter shows. A response for page 1 replaces the list, and the error listener lowers the
 * counter so the same page is asked for again. Opening search saves the list and page so that
 * cancelling can restore them.
 */
package sg.peltetia.soshiok_android.fragment.recipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MRecipeGroup;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.StringMatcher;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.IndexableListView;
import sg.peltetia.soshiok_android.widget.RefreshIndexableListView;

/**
 * State is passed through constructor fields rather than an arguments bundle. The no-argument
 * constructor is for a framework re-creation, which restores the group, query and search mode from
 * the saved state.
 */
@SuppressLint("ValidFragment")
public class RecipesDetailFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, SearchMenuListener {
	/**
	 * Backing list handed to the adapter. Response handlers change it in place and then call
	 * notifyDataSetChanged, so it must stay the same instance the adapter holds.
	 */
	private List<MRecipe> recipeArticles;
	private RecipeAdapter adapter;
	private RefreshIndexableListView lvRecipeArticles;
	private MRecipeGroup curArticle;
	/**
	 * Guards the page-name calculation so that it runs once for a group screen. Later view
	 * re-creations keep the first computed pageAT.
	 */
	private boolean isFirst = true;
	private boolean isLogin = false;
	/**
	 * Filled by onSearchOpen and read back by onSearchCancel, together with pageBackup.
	 */
	private List<MRecipe> recipeBackup;
	private TextView recipesGroupName;

	private LinearLayout layoutAds;
	private int pageBackup;

	/**
	 * The cast selects the MRecipeGroup overload, because a bare null would match both
	 * one-argument constructors. This leaves query and group unset, which lets onCreate restore
	 * them from saved state.
	 */
	public RecipesDetailFragment() {
		this((MRecipeGroup) null);
	}

	public RecipesDetailFragment(String queryString) {
		query = queryString;
		isSearchMode = true;
		recipeArticles = new ArrayList<MRecipe>();
		recipeBackup = new ArrayList<MRecipe>();
		// Captures the current pageAT before onCreateView may replace it.
		pagePre = pageAT;
	}

	public RecipesDetailFragment(MRecipeGroup article) {
		curArticle = article;
		isSearchMode = false;
		recipeArticles = new ArrayList<MRecipe>();
		recipeBackup = new ArrayList<MRecipe>();
		pagePre = pageAT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isLogin = UserUtility.isLogin(mContext);
		// Restores only when no constructor set a group or a query, which is the case when the
		// no-argument constructor was used. Fragments built with a group or a query keep their
		// constructor values.
		if (savedInstanceState != null && curArticle == null && query == null) {
			curArticle = (MRecipeGroup) savedInstanceState.getSerializable("curArticle");
			query = savedInstanceState.getString("query");
			isSearchMode = savedInstanceState.getBoolean("isSearchMode");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("curArticle", curArticle);
		outState.putString("query", query);
		outState.putBoolean("isSearchMode", isSearchMode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (curArticle != null) {
			// Fires on every view creation, not only the first.
			NetRating.trackingEvent("Enter Recipe_Listing_View "
					+ curArticle.getTypeName(), mContext);
		}
		if (isFirst) {
			if (curArticle != null) {
				isFirst = false;
				// The page name is built from pagePre and the group's type name. The AT parameters
				// are then cleared so that values from the earlier page are not carried over.
				pageAT = ATTagging.createPage(pagePre, curArticle.getTypeName());
				paramsAT.clear();
			}
		}
		View fragment = inflater
				.inflate(R.layout.recipes_detail_fragment, null);
		findViews(fragment);
		setHasOptionsMenu(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		if (curArticle != null) {
			// The label follows the group type, compared case-insensitively. Unknown types and the
			// no-group case fall back to "Recipes". isShowBackButton only moves the label to a
			// different argument position.
			if (curArticle.getType().equalsIgnoreCase("cuisine")) {
				if (isShowBackButton) {
					showCustomActionBar(false, "Cuisine", null, false, true,
							this, "Search for Recipes...");
				} else {
					showCustomActionBar(false, null, "Cuisine", true, true,
							this, "Search for Recipes...");
				}
			} else if (curArticle.getType().equalsIgnoreCase("columns")) {
				if (isShowBackButton) {
					showCustomActionBar(false, "Column", null, false, true,
							this, "Search for Recipes...");
				} else {
					showCustomActionBar(false, null, "Column", true, true,
							this, "Search for Recipes...");
				}
			} else if (curArticle.getType().equalsIgnoreCase("publication")) {
				if (isShowBackButton) {
					showCustomActionBar(false, "Publication", null, false,
							true, this, "Search for Recipes...");
				} else {
					showCustomActionBar(false, null, "Publication", true, true,
							this, "Search for Recipes...");
				}
			} else {
				if (isShowBackButton) {
					showCustomActionBar(false, "Recipes", null, false, true,
							this, "Search for Recipes...");
				} else {
					showCustomActionBar(false, null, "Recipes", true, true,
							this, "Search for Recipes...");
				}
			}
		} else {
			showCustomActionBar(false, null, "Recipes", true, true, this,
					"Search for Recipes...");
		}

		setupActionBar();
		// The ad is added to layoutAds only after it loads, and only if it has not been hidden
		// with GONE.
		adView = createAdView(ConstantAds.ADSIZE_320X50,
				"/5908/SoShiok_Android/Recipes", new AdsLoaded() {
					@Override
					public void onLoaded() {
						isHeadingAdLoaded = true;
						if (adView.getVisibility() != View.GONE) {
							layoutAds.addView(adView);
						}
					}
				});
		return fragment;
	}

	private void findViews(View fragment) {
		layoutAds = (LinearLayout) fragment.findViewById(R.id.layout_ads);
		lvRecipeArticles = (RefreshIndexableListView) fragment
				.findViewById(R.id.listRecipeArticles);
		recipesGroupName = (TextView) fragment
				.findViewById(R.id.recipesGroupName);
		recipesGroupName.setTypeface(FontUtility.get(mContext,
				"Roboto-Bold.ttf"));
		// A group screen outside search mode shows the group name.
		if (curArticle != null && !isSearchMode) {
			recipesGroupName.setText(curArticle.getTypeName());
		} else {
			recipesGroupName.setText("Search result for \"" + query + "\"");
		}
		lvRecipeArticles
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<IndexableListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<IndexableListView> refreshView) {
						// Resetting to 0 makes the fetch's own increment request page 1. The
						// page-1 response then replaces the list.
						page = 0;
						recipeArticles.clear();
						adapter.notifyDataSetChanged();
						if (isSearchMode || (curArticle == null)) {
							getSearchRecipeArticles();
						} else {
							getRecipeArticles();
						}
					}
				});

		lvRecipeArticles
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Load-more does not reset the page, so each call asks for the next page.
						// The search path is also taken when there is no group.
						if (isSearchMode || (curArticle == null)) {
							getSearchRecipeArticles();
						} else {
							getRecipeArticles();
						}
					}
				});

		adapter = new RecipeAdapter(mContext, R.layout.recipes_row,
				recipeArticles);

		lvRecipeArticles.setAdapter(adapter);
		lvRecipeArticles.setOnItemClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Every menu item returns true, so this fragment consumes all selections, not only
			// home.
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(curArticle != null){
			ATTagging.tagCustomVariable(mContext, curArticle.getType()+"::"+pageAT+"::Recipes_SubListing_Page", "8", " ", " ", "1", !UserUtility.isLogin(mContext) ? true : false, true);
		}
		// Fetches only when the list is empty, so returning from a recipe detail keeps the pages
		// already loaded. The path is chosen by query rather than by isSearchMode.
		if (recipeArticles.size() == 0) {
			if (query == null) {
				getRecipeArticles();
			} else {
				getSearchRecipeArticles();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the adapter makes late network callbacks return early, because they check for a
		// null adapter.
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}

		if (recipeBackup != null) {
			recipeBackup.clear();
			recipeBackup = null;
		}
	}

	public void getRecipeArticles() {
		showProgressBar(true);
		// Incremented before the request, and the error listener decrements it. For example, with
		// page 2 loaded, a scroll sets page to 3; a failure sets it back to 2, so the next scroll
		// requests 3 again.
		page++;
		SoshiokVolley.getSfClient().getRecipeByCuisineId(curArticle, page,
				getListener(), getErrorListener());
	}

	public void getSearchRecipeArticles() {
		showProgressBar(true);
		page++;
		SoshiokVolley.getSfClient().searchRecipes(mContext, query, page,
				getSearchListener(), getErrorListener());
	}

	/**
	 * Works like getSearchRecipeArticles but without a progress bar, and uses the given context
	 * and query. The search listener's tagging still reads the query field.
	 */
	public void new_getSearchRecipeArticles(Context pContext, String query) {
		page++;
		SoshiokVolley.getSfClient().searchRecipes(pContext, query, page,
				getSearchListener(), getErrorListener());
	}

	/**
	 * Runs in two stages: parse the recipes and collect their ids, then fetch presenter info for
	 * those ids. The progress bar is hidden only in the second stage or in the error listener, so
	 * it stays visible across both requests.
	 */
	private Response.Listener<JSONObject> getListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject json) {
				final List<MRecipe> recipes = DataParsingController
						.parseRecipesData(json);
				String ids = MRecipe.getIdsFromRecipes(recipes);
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext,"recipe", ids,
						new Response.Listener<JSONArray>() {
							@Override
							public void onResponse(JSONArray json) {
								showProgressBar(false);
								if (adapter == null) {
									return;
								}
								try {
									MRecipe.mergeVnvRecipesInfo(recipes, json);
									// Page 1 means a fresh load, either after a refresh or a new
									// query, so earlier rows are discarded instead of appended to.
									if (page == 1) {
										recipeArticles.clear();
									}
									recipeArticles.addAll(recipes);
									adapter.notifyDataSetChanged();
									lvRecipeArticles.onRefreshComplete();
								} catch (SoshiokException e) {
									e.printStackTrace();
									// A merge failure rolls back the page counter, the same way a
									// network error does.
									page--;
									lvRecipeArticles.onRefreshComplete();
									ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", 0);
								}
							}
						}, getErrorListener());

				

			}
		};
	}

	private Response.Listener<JSONObject> getSearchListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject json) {
				final List<MRecipe> recipes = DataParsingController
						.parseRecipeSearchData(json);
				String ids = MRecipe.getIdsFromRecipes(recipes);
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext,"recipe", ids,
						new Response.Listener<JSONArray>() {
							@Override
							public void onResponse(JSONArray json) {
								showProgressBar(false);
								if (adapter == null) {
									return;
								}
								try {
									MRecipe.mergeVnvRecipesInfo(recipes, json);
									if (page == 1) {
										recipeArticles.clear();
									}
									recipeArticles.addAll(recipes);
									adapter.notifyDataSetChanged();
									lvRecipeArticles.onRefreshComplete();
									// Reports the total accumulated row count, not the size of
									// this page.
									ATTagging.tagSearchWithResult(mContext,query, ""+recipeArticles.size(),"2", "", ATParams.clicType.navigation);
									
									// Checks the accumulated list, so the toast appears only when
									// the list is empty after the merge, such as an empty first
									// page.
									if(recipeArticles == null || recipeArticles.size() == 0){
										ToastUtility.showToastWithImage(mContext, -1, "No result found", 0);
									}
								} catch (SoshiokException e) {
									// Unlike the group listener, a merge failure here only logs.
									// The page counter stays advanced and the refresh indicator is
									// not completed.
									e.printStackTrace();
								}
							}
						}, getErrorListener());

				

			}
		};
	}

	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Shared by both request stages, so a failure in either stage undoes the single
				// increment made for that page.
				showProgressBar(false);
				page--;
				Log.e("Connection Failed",
						"Connection Failed => " + error.getMessage()
								+ " stack trace: " + error.getStackTrace());
				VolleyErrorHelper.getMessage(error, mContext);
				ToastUtility
						.showToastWithImage(mContext, -1, "Connection Failed", 0);
			}
		};
	}

	private void setupActionBar() {
		// Acts only inside a ContentActivity, and replaces the inherited actionBar field with that
		// activity's bar.
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			actionBar = activity.getSupportActionBar();
			actionBar.setTitle("Recipes");
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

	public class RecipeAdapter extends ArrayAdapter<MRecipe> implements
			SectionIndexer {

		private Context ctx;
		private RecipeArticlesHolder holder;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		/**
		 * Index 0, '#', stands for titles that start with a digit. Indexes 1 to 26 stand for
		 * letters.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public RecipeAdapter(Context context, int textViewResourceId,
				List<MRecipe> listEvents) {
			super(context, textViewResourceId, listEvents);
			ctx = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			// Reads recipeArticles directly, which is the same list the adapter was built with.
			MRecipe recipeArticle = recipeArticles.get(position);
			if (row == null) {
				row = LayoutInflater.from(ctx).inflate(
						R.layout.recipes_detail_row, parent, false);
				// The holder stores the looked-up views on the row's tag, so recycled rows skip
				// findViewById.
				holder = new RecipeArticlesHolder();
				holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);

				holder.tvAuthrName = (TextView) row.findViewById(R.id.tvName);
				holder.tvCountCmt = (TextView) row
						.findViewById(R.id.tvCountCmt);
				holder.tvCountView = (TextView) row
						.findViewById(R.id.tvCountView);
				holder.tvCountLike = (TextView) row
						.findViewById(R.id.tvCountLike);
				holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);

				row.setTag(holder);
			} else {
				holder = (RecipeArticlesHolder) row.getTag();
			}

			// The name comes from the author name, then the custom author, then the publisher. It
			// is set to empty otherwise, because a recycled row would keep its old text.
			if (recipeArticle.getAuthorName() != null) {
				holder.tvAuthrName.setText(recipeArticle.getAuthorName());
			} else if (recipeArticle.getCustomAuthor() != null) {
				holder.tvAuthrName.setText(recipeArticle.getCustomAuthor());
			} else if (recipeArticle.getPublisherName() != null) {
				holder.tvAuthrName.setText(recipeArticle.getPublisherName());
			} else {
				holder.tvAuthrName.setText("");
			}

			// Each count is turned into a String so that setText shows it as text.
			holder.tvCountCmt.setText(recipeArticle.getCommentsCount() + "");
			holder.tvCountView.setText(recipeArticle.getViewsCount() + "");
			holder.tvCountLike.setText(recipeArticle.getLikesCount() + "");

			if (recipeArticle.getTitle() != null) {
				holder.tvTitle.setText(recipeArticle.getTitle());
			} else {
				holder.tvTitle.setText("");
			}

			holder.tvAuthrName.setTypeface(FontUtility.get(getActivity(),
					"Roboto-Bold.ttf"));
			holder.tvTitle.setTypeface(FontUtility.get(getActivity(),
					"Roboto-Bold.ttf"));

			holder.tvCountLike.setTypeface(FontUtility.get(getActivity(),
					"Roboto-Regular.ttf"));
			holder.tvCountCmt.setTypeface(FontUtility.get(getActivity(),
					"Roboto-Regular.ttf"));
			holder.tvCountView.setTypeface(FontUtility.get(getActivity(),
					"Roboto-Regular.ttf"));
			// Loads the thumbnail with the shared loader and options, and animateFirstListener
			// handles the display callback.
			imageLoader.displayImage(recipeArticle.getFeaturedImage(),
					holder.ivThumb, options, animateFirstListener);
			return row;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Searches from the requested section down toward 0, returning the first row whose
			// title's first character matches that section. Section 0 tries the digits 0 to 9. For
			// example, section 3 ('C') with no C titles but some B titles returns the first B row.
			// It returns 0 when nothing matches.
			for (int i = sectionIndex; i >= 0; i--) {

				for (int j = 0; j < getCount(); j++) {
					if (i == 0) {
						// section "#" matches titles starting with a digit
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(
									String.valueOf(getItem(j).getTitle()
											.charAt(0)), String.valueOf(k))) {
								return j;
							}
						}
					} else {
						if (StringMatcher.match(String.valueOf(getItem(j)
								.getTitle().charAt(0)), String
								.valueOf(mSections.charAt(i)))) {
							Log.d("Index_S", getItem(j).getTitle());
							return j;
						}
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Produces one single-character string per entry of mSections, 27 in total.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
	}

	public static class RecipeArticlesHolder {
		public ImageView ivThumb;
		public TextView tvAuthrName, tvCountCmt, tvCountView, tvCountLike,
				tvTitle;

	}

	public void gotoRecipeArticle(MRecipe article) {
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			// The recipe takes the group's type before the detail screen opens; search results
			// without a group keep their own type.
			if (curArticle != null) {
				article.setType(curArticle.getType());
			}
			activity.switchContent(new RecipeArticleFragment(article, isLogin),
					true);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// ArrayAdapter reports each row's position as its id, so the id is used here as the index
		// into recipeArticles.
		ATTagging.tagClicks(mContext, "recipe article: "+ recipeArticles.get((int) id).getTitle() +" is clicked", "19","", ATParams.clicType.navigation);
		
		gotoRecipeArticle(recipeArticles.get((int) id));
	}

	// implement SearchMenuListener here
	@Override
	public boolean onQuerySubmit(String query) {
		ATTagging.sendTag(mContext,"InternalSearch", "2",true);
		// Switches to search mode and resets the page so the first result page replaces the list.
		// The list is also cleared at once so old rows vanish while the request runs.
		this.query = query;
		isSearchMode = true;
		page = 0;
		recipeArticles.clear();
		adapter.notifyDataSetChanged();
		getSearchRecipeArticles();
		recipesGroupName.setText("Search result for \"" + query + "\"");
		return true;
	}

	@Override
	public boolean onSearchCancel() {
		// Puts back the list and page saved by onSearchOpen. Search mode ends only if a query had
		// been set, and the heading returns to the group name only when there is a group.
		recipeArticles.clear();
		recipeArticles.addAll(recipeBackup);
		page = pageBackup;
		adapter.notifyDataSetChanged();

		if (!TextUtils.isEmpty(query)) {
			isSearchMode = false;
		}

		if (curArticle != null) {
			recipesGroupName.setText(curArticle.getTypeName());
		}
		return true;
	}

	@Override
	public boolean onSearchOpen() {

		// Must run before a query submit clears recipeArticles, otherwise cancelling would restore
		// an empty list.
		recipeBackup.clear();
		recipeBackup.addAll(recipeArticles);
		pageBackup = page;
		return true;
	}

}
