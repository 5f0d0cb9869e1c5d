/*
 * Shows recipe listings in one of four modes held in mode_view: cuisine groups in an
 * alphabet-indexed list, columns or publications in a pull-to-refresh publisher list, or every
 * recipe article paged in another pull-to-refresh list. The mode buttons and onCreateView choose
 * which layout is visible and start the matching Volley request, and each response listener
 * refills a shared list and notifies its adapter. Cuisine, column and publication results all go
 * into recipeGroups, which both the group adapter and the publisher adapter wrap, so switching
 * mode must clear that list before the new data arrives. Article paging uses the page counter,
 * which is raised before each request and reset to 0 on refresh or mode change.
 */
package sg.peltetia.soshiok_android.fragment.recipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.Response;
import com.at.ATParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MRecipeGroup;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.StringMatcher;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.IndexableListView;
import sg.peltetia.soshiok_android.widget.SectionAdapter;
import sg.peltetia.soshiok_android.widget.Sectionizer;

/**
 * Acts as its own click listener for the mode buttons and for group rows, and as the search
 * listener for the action bar.
 */
public class RecipesFragment extends BaseDetailFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, SearchMenuListener {

	public static final String TAG = "RecipesFragment";
	/**
	 * Mode tabs; onClick compares the clicked view against these references to learn the chosen
	 * mode.
	 */
	Button btnCuisine, btnColumn, btnPublication, btnViewAll;

	// Recipes group
	private LinearLayout layoutGroup;
	/**
	 * Cuisine list; its adapter is the section adapter, which wraps groupAdapter and adds letter
	 * headers, and its fast-scroll index uses mSections.
	 */
	private IndexableListView lvRecipeGroups;
	// Recipes group adapter
	private RecipeGroupsAdapter groupAdapter;

	// Recipes articles
	private LinearLayout layoutAllRecipes;
	/**
	 * Article list for view_all mode; pulling refreshes from page 1 and reaching the last item
	 * loads the next page.
	 */
	private PullToRefreshListView lvRecipeArticles;
	// Recipe article adapter
	private RecipeAdapter recipeAdapter;

	// Publication and Column
	private LinearLayout layoutPublisher;
	/**
	 * Shared list for both column and publication modes; only the header image, title and request
	 * differ between them.
	 */
	private PullToRefreshListView lvPublisher;
	/**
	 * Header views above the publisher list, restyled in findViews and changeModeView to match
	 * column or publication mode.
	 */
	private ImageView ivThumb, ivOverlay;
	private TextView tvTitle;
	// Recipe publisher adapter
	private PublisherAdapter publisherAdapter;

	// data
	private boolean isLogin = false;
	/**
	 * Section letters for the index scroller; getSection rebuilds it from the sorted group names,
	 * and getSections and getPositionForSection read it by index, with index 0 always being '#'.
	 */
	private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Backing list for both groupAdapter and publisherAdapter; clearing either adapter empties
	 * this same list, and the adapters' getView methods index into it directly.
	 */
	private List<MRecipeGroup> recipeGroups = new ArrayList<MRecipeGroup>();

	/**
	 * Backing list for recipeAdapter; kept across view recreation, so onCreateView only fetches
	 * when it is empty.
	 */
	private List<MRecipe> recipeArticles = new ArrayList<MRecipe>();
	/**
	 * Wraps groupAdapter with section headers and is passed to the index scroller whenever the
	 * sections are rebuilt.
	 */
	private SectionAdapter<MRecipeGroup> sectionAdapter;
	private LinearLayout layoutAds;

	/**
	 * Sets the tagging level and page name used by the analytics calls, and starts with no extra
	 * tagging parameters.
	 */
	public RecipesFragment() {
		super();
		this.levelAT = "8";
		this.pagePre = "";
		this.pageAT = "Cuisine";
		paramsAT.clear();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets the tagging page name to Cuisine each time the fragment is created, whatever mode
		// was last shown.
		pageAT = "Cuisine";
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tags the listing page with the current mode name, for example
		// "Column::Recipes_Listing_Page" after the column tab was chosen.
		ATTagging.tagCustomVariable(mContext, pageAT + "::Recipes_Listing_Page", "8", " ", " ", "1", !UserUtility.isLogin(mContext),
				true);
	}

	@Override
	public void onDestroy() {
		// Clearing and nulling the adapters lets the network listeners detect a destroyed
		// fragment: they return early when their adapter is null.
		super.onDestroy();

		if (recipeAdapter != null) {
			recipeAdapter.clear();
			recipeAdapter = null;
		}

		if (groupAdapter != null) {
			groupAdapter.clear();
			groupAdapter = null;
		}

		if (publisherAdapter != null) {
			publisherAdapter.clear();
			publisherAdapter = null;
		}
	}

	/**
	 * Empties all three adapters, which empties recipeGroups and recipeArticles through them, and
	 * resets paging so the next article request asks for page 1.
	 */
	private void clearAllData() {
		if (recipeAdapter != null) {
			recipeAdapter.clear();
		}

		if (groupAdapter != null) {
			groupAdapter.clear();
		}

		if (publisherAdapter != null) {
			publisherAdapter.clear();
		}

		this.page = 0;
	}

	/**
	 * Requests a 320x50 banner; the callback swaps it into layoutAds only when the ad view is not
	 * GONE, removing old children first so repeated loads never stack two banners.
	 */
	protected void loadBanner() {
		adView = createAdView(ConstantAds.ADSIZE_320X50, "YOUR_AD_UNIT_ID",
				new BaseFragment.AdsLoaded() {
					@Override
					public void onLoaded() {
						if (adView.getVisibility() != LinearLayout.GONE) {
							layoutAds.removeAllViews();
							layoutAds.addView(adView);
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Login state is captured once here and passed to every article screen opened from this
		// list.
		isLogin = UserUtility.isLogin(mContext);
		NetRating.trackingEvent("Enter Recipe_Groups_Listing_View", mContext);

		setHasOptionsMenu(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		settingSlingMenu(1);
		showCustomActionBar(true, null, "Recipes", true, true, this,
				"Search for Recipes...");

		// findViews must run before the sort and the mode checks below, since both use the
		// adapters and layouts it creates.
		View view = inflater.inflate(R.layout.recipes_fragment, null);
		findViews(view);
		// Sorting here also rebuilds mSections and the index scroller for any groups kept from an
		// earlier view.
		sortAdapterWithAlphabet();

		loadBanner();

		// mode_view comes from the base class and may already be set; each branch fetches only
		// when its list is empty, so data kept on the fragment is reused.
		if ("view_all".equals(mode_view)) {
			layoutAllRecipes.setVisibility(View.VISIBLE);
			layoutGroup.setVisibility(View.GONE);

			if (recipeArticles.isEmpty()) {
				getAllRecipieArticles();
			}
		} else if ("publication".equals(mode_view) || "column".equals(mode_view)) {
			layoutAllRecipes.setVisibility(View.GONE);
			layoutGroup.setVisibility(View.GONE);
			layoutPublisher.setVisibility(View.VISIBLE);

			if (recipeGroups.isEmpty()) {
				if ("publication".equals(mode_view)) {
					getRecipesPublication();
				} else {
					getRecipesColumns();
				}
			}
		} else {
			if (recipeGroups.isEmpty()) {
				// Any unknown or empty mode falls back to cuisine, but only when no groups are
				// loaded yet.
				mode_view = "cuisine";
				getRecipesCuisine();
			}
		}
		// Runs after the branch above so the tab highlighted matches the mode that may have just
		// been defaulted to cuisine.
		setButtonState();

		return view;
	}

	@SuppressLint("DefaultLocale")
	private void getSection() {
		// Builds a string of the distinct leading letters in list order, starting with '#'. For
		// sorted names Asian, Cantonese, Chinese the result is "#AC": C is added once because the
		// two C names are adjacent.
		mSections = "#";
		char lastSection = '#';
		for (int j = 0; j < recipeGroups.size(); j++) {
			// Upper-cases the first character so the letters match the upper-case index; an empty
			// type name would throw here.
			char section = recipeGroups.get(j).getTypeName().toUpperCase()
					.charAt(0);

			if (section != lastSection) {
				lastSection = section;
				mSections += lastSection;
			}
		}

		// Pushes the new sections to the index scroller so its letters match the current groups.
		lvRecipeGroups.notifyIndexScroller(sectionAdapter);
	}

	/**
	 * Sorts recipeGroups in place through the adapter by case-sensitive comparison of type names,
	 * then recomputes sections; the sort must come first because getSection relies on equal
	 * letters being adjacent.
	 */
	public void sortAdapterWithAlphabet() {

		groupAdapter.sort(new Comparator<MRecipeGroup>() {
			@Override
			public int compare(MRecipeGroup lhs, MRecipeGroup rhs) {
				return lhs.getTypeName().compareTo(rhs.getTypeName());
			}
		});

		groupAdapter.notifyDataSetChanged();

		getSection();
	}	

	/****************************
	 * load data from service
	 ******************************/
	public void getRecipesCuisine() {
		// The progress bar is hidden again in the success listener; the error listener comes from
		// the base class.
		showProgressBar(true);
		SoshiokVolley.getSfClient().getRecipeCuisine(getCuisineListener(),
				getErrorListener());
	}

	private Response.Listener<JSONArray> getCuisineListener() {
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray jsonArr) {
				// A null adapter means onDestroy has run, so the response is dropped without
				// touching the views.
				if (groupAdapter == null) {
					return;
				}
				showProgressBar(false);
				// Replaces rather than appends, so a repeated or refreshed request never
				// duplicates groups.
				recipeGroups.clear();

				List<MRecipeGroup> groups = DataParsingController
						.parseRecipeCuisineData(jsonArr);

				recipeGroups.addAll(groups);
				cancelSearch();
				// Sorting notifies groupAdapter and refreshes the index, so no separate notify
				// call is needed here.
				sortAdapterWithAlphabet();
			}
		};
	}

	public void getRecipesColumns() {
		// Column results share recipeGroups with cuisine and publication; the caller clears the
		// list when switching mode.
		showProgressBar(true);
		SoshiokVolley.getSfClient().getRecipesColumn(getColumnListener(),
				getErrorListener());
	}

	private Response.Listener<JSONArray> getColumnListener() {
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray jsonArr) {
				// Checks publisherAdapter, the adapter this mode displays, to detect a destroyed
				// fragment.
				if (publisherAdapter == null) {
					return;
				}
				showProgressBar(false);
				recipeGroups.clear();

				List<MRecipeGroup> groups = DataParsingController
						.parseRecipeColumnsData(jsonArr);

				recipeGroups.addAll(groups);

				cancelSearch();
				// Column groups are shown in server order; unlike cuisine they are not sorted or
				// indexed.
				publisherAdapter.notifyDataSetChanged();
				// Ends the pull-to-refresh animation, whether the request came from a pull or a
				// mode change.
				lvPublisher.onRefreshComplete();
			}
		};
	}

	public void getRecipesPublication() {
		// Same flow as getRecipesColumns, but the publication request and parser are used.
		showProgressBar(true);
		SoshiokVolley.getSfClient().getRecipesPublication(
				getPublicationListener(), getErrorListener());
	}

	private Response.Listener<JSONArray> getPublicationListener() {
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray jsonArr) {
				if (publisherAdapter == null) {
					return;
				}
				showProgressBar(false);
				// Replaces the list so a refresh never leaves old publications mixed in.
				recipeGroups.clear();

				List<MRecipeGroup> groups = DataParsingController
						.parseRecipePublicationData(jsonArr);

				recipeGroups.addAll(groups);

				cancelSearch();
				publisherAdapter.notifyDataSetChanged();
				// Ends the pull-to-refresh animation after the new publication rows are shown.
				lvPublisher.onRefreshComplete();
			}
		};
	}

	public void getAllRecipieArticles() {
		showProgressBar(true);
		// page is raised before the request, so from 0 the first call asks for page 1, and each
		// later call for the next page.
		page++;
		SoshiokVolley.getSfClient().getAllRecipes(page,
				getAllRecipesListener(), getErrorListener());
	}

	private Response.Listener<JSONObject> getAllRecipesListener() {
		// Captures the page this request was made for; a later request may raise page again before
		// this response arrives, so the listener must not read the field.
		final int requestedPage = page;
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				cancelSearch();
				final List<MRecipe> recipes = DataParsingController
						.parseRecipesData(json);
				// Presenter info is fetched in a second request for the ids of this page, and the
				// recipes are merged with it before being shown.
				String ids = MRecipe.getIdsFromRecipes(recipes);

				// request presenter info to merge into the parsed recipes
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(
						mContext,
						"recipe",
						ids,
						new Response.Listener<JSONArray>() {
							@Override
							public void onResponse(JSONArray jsonArr) {
								showProgressBar(false);
								// Stops after hiding the progress bar if the fragment has been
								// destroyed while the second request was running.
								if (recipeAdapter == null) {
									return;
								}
								try {
									// Merging happens before the list is touched, so if it throws,
									// the current list is left as it was and only the refresh
									// animation is ended.
									MRecipe.mergeVnvRecipesInfo(recipes,
											jsonArr);

									// Page 1 replaces the list, as on pull-to-refresh or first
									// load; later pages are appended. For example, page 1 with 10
									// recipes leaves 10 rows, and page 2 with 10 more leaves 20.
									if (requestedPage == 1) {
										recipeArticles.clear();
									}

									recipeArticles.addAll(recipes);

									recipeAdapter.notifyDataSetChanged();
									lvRecipeArticles.onRefreshComplete();
								} catch (SoshiokException e) {
									e.printStackTrace();
									lvRecipeArticles.onRefreshComplete();
								}
							}
						}, getErrorListener());
			}
		};
	}

	/************************
	 * Adapter region
	 ***********************/
	public class RecipeGroupsAdapter extends ArrayAdapter<MRecipeGroup> {

		/**
		 * Context used to inflate rows.
		 */
		private Context ctx;
		/**
		 * Holds the holder of the row being bound; it is reassigned on every getView call.
		 */
		private RecipeGroupsHolder holder;
		/**
		 * Image listener passed to each thumbnail load in this adapter.
		 */
		private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();

		public RecipeGroupsAdapter(Context context, int resource,
				List<MRecipeGroup> objects) {
			super(context, resource, objects);
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reads from recipeGroups directly, the same list the adapter wraps, so sorting
			// through the adapter keeps rows and data in step.
			MRecipeGroup recipeGroup = recipeGroups.get(position);

			// Inflates and caches child views only for a new row; recycled rows reuse the holder
			// stored in the view tag.
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = inflater.inflate(R.layout.recipes_row, parent, false);

				holder = new RecipeGroupsHolder();
				holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
				holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);
				holder.tvRecipeCount = (TextView) row
						.findViewById(R.id.tv_recipe_count);

				row.setTag(holder);
			} else {
				holder = (RecipeGroupsHolder) row.getTag();
			}

			holder.tvTitle.setText(TextRefineUtil.refineString(recipeGroup
					.getTypeName()));

			// An empty or missing count shows blank text, so a recycled row never keeps another
			// group's count.
			if (!TextUtils.isEmpty(recipeGroup.getTotalRecipeCount())) {
				holder.tvRecipeCount.setText(recipeGroup.getTotalRecipeCount()
						+ " recipes");
			} else {
				holder.tvRecipeCount.setText("");
			}

			holder.tvTitle.setTypeface(FontUtility.get(mContext,
					"Roboto-Bold.ttf"));
			holder.tvRecipeCount.setTypeface(FontUtility.get(mContext,
					"Roboto-Regular.ttf"));

			// With no image URL, any pending load into this recycled view is cancelled and the
			// image cleared, so it cannot show the previous group's picture.
			if (!TextUtils.isEmpty(recipeGroup.getImageUrl())) {
				imageLoader.displayImage(recipeGroup.getImageUrl(),
						holder.ivThumb, options, animateFirstListener);
			} else {
				imageLoader.cancelDisplayTask(holder.ivThumb);
				holder.ivThumb.setImageDrawable(null);
			}
			return row;
		}
	}

	/**
	 * Views of one cuisine row, stored in the row tag for reuse.
	 */
	public static class RecipeGroupsHolder {
		public ImageView ivThumb;
		public TextView tvTitle, tvRecipeCount;
	}

	/*************************************
	 * Recipe articles
	 ****************************************/
	public class RecipeAdapter extends ArrayAdapter<MRecipe> {

		/**
		 * Context used to inflate rows.
		 */
		private Context ctx;
		/**
		 * Holds the holder of the row being bound; it is reassigned on every getView call.
		 */
		private RecipeArticlesHolder holder;
		/**
		 * Image listener passed to each featured image load.
		 */
		private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();

		public RecipeAdapter(Context context, int resource,
				List<MRecipe> objects) {
			super(context, resource, objects);
			this.ctx = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View row = convertView;
			// Reads by position from recipeArticles, the list this adapter wraps.
			MRecipe recipeArticle = recipeArticles.get(position);

			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = inflater.inflate(R.layout.recipes_detail_row, parent,
						false);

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

			if (recipeArticle.getAuthorName() != null)
				holder.tvAuthrName.setText(recipeArticle.getAuthorName());

			// Counts are turned into text by adding an empty string.
			holder.tvCountCmt
					.setText(recipeArticle.getCommentsCount() + "");
			holder.tvCountView.setText(recipeArticle.getViewsCount() + "");
			holder.tvCountLike.setText(recipeArticle.getLikesCount() + "");

			if (recipeArticle.getTitle() != null)
				holder.tvTitle.setText(recipeArticle.getTitle());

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

			// Unlike the group adapter, the featured image is always requested, with no check for
			// an empty URL.
			imageLoader.displayImage(recipeArticle.getFeaturedImage(),
					holder.ivThumb, options, animateFirstListener);
			return row;
		}
	}

	/**
	 * Shared by the article rows and the publisher rows; the publisher adapter fills only
	 * tvPublisher.
	 */
	public static class RecipeArticlesHolder {
		public TextView tvPublisher, tvCountCmt, tvCountView, tvCountLike,
				tvTitle, tvAuthrName;
		public ImageView ivThumb;
	}

	/***********************************
	 * Publisher Adapter
	 *************************************/
	public class PublisherAdapter extends ArrayAdapter<MRecipeGroup> {

		/**
		 * Context used to inflate rows.
		 */
		private Context ctx;
		/**
		 * Reuses the article holder type, of which only the publisher title view is set.
		 */
		private RecipeArticlesHolder holder;

		public PublisherAdapter(Context context, int textViewResourceId,
				List<MRecipeGroup> objects) {
			super(context, textViewResourceId, objects);
			this.ctx = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			// Indexes recipeGroups directly, the list shared with the cuisine adapter.
			MRecipeGroup mRecipeGroup = recipeGroups.get(position);

			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = inflater.inflate(R.layout.recipe_publisher_row, parent,
						false);

				holder = new RecipeArticlesHolder();
				holder.tvPublisher = (TextView) row
						.findViewById(R.id.tvPublisher);
				// The typeface is set once when the row is inflated; it stays on the recycled
				// view, so only the text is rebound below.
				holder.tvPublisher.setTypeface(FontUtility.get(getActivity(),
						"Roboto-Bold.ttf"));

				row.setTag(holder);
			} else {
				holder = (RecipeArticlesHolder) row.getTag();
			}

			holder.tvPublisher.setText(mRecipeGroup.getTypeName());

			return row;
		}
	}

	/***************************
	 * Alpha bet adapter Sectionizer Adapter
	 *****************************/

	private class NumericAndAlphabetSectionizer implements
			Sectionizer<MRecipeGroup> {
		@Override
		public String getSectionTitleForItem(final MRecipeGroup instance) {
			// Uses the first character of the group name as the header title; a lower-case name
			// gives a lower-case header.
			return instance.getTypeName().substring(0, 1);
		}
	}

	/**
	 * Section indexer for the cuisine list: section indexes map to characters of mSections, with
	 * section 0 standing for names that start with a digit.
	 */
	public class RecipesSectionAdapter extends SectionAdapter<MRecipeGroup>
			implements SectionIndexer {

		public RecipesSectionAdapter(Context context,
				BaseAdapter listAdapter, int sectionHeaderLayoutId,
				int sectionTitleTextViewId,
				Sectionizer<MRecipeGroup> sectionizer) {
			super(context, listAdapter, sectionHeaderLayoutId,
					sectionTitleTextViewId, sectionizer);
		}

		@Override
		public int getPositionForSection(int section) {

			// Starts at the requested section and steps back toward section 0 until some item
			// matches. With mSections "#AC", section 2 finds the first item matching 'C'; if none
			// does, it tries 'A', then digits.
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < getCount(); j++) {
					// Section 0 is '#', so instead of the character itself the digits 0 to 9 are
					// tried against each item's first character.
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(
									String.valueOf(((MRecipeGroup) getItem(j)).getTypeName()
											.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(
								String.valueOf(((MRecipeGroup) getItem(j)).getTypeName()
										.charAt(0)),
								String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
			}
			// Falls back to the top of the list when no section at or before the request matches.
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position reports section 0.
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Returns each character of mSections as its own one-letter string, so section index i
			// is mSections.charAt(i).
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
	}

	/****************************
	 * Action Listener
	 *******************************/
	private void findViews(View view) {
		btnCuisine = (Button) view.findViewById(R.id.btnCuisine);
		btnColumn = (Button) view.findViewById(R.id.btnColumn);
		btnPublication = (Button) view.findViewById(R.id.btnPublication);
		btnViewAll = (Button) view.findViewById(R.id.btnViewAll);

		btnCuisine.setOnClickListener(this);
		btnColumn.setOnClickListener(this);
		btnPublication.setOnClickListener(this);
		btnViewAll.setOnClickListener(this);

		btnCuisine.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnColumn.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnPublication.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnViewAll.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));

		layoutAds = (LinearLayout) view.findViewById(R.id.layout_ads);

		// layout group
		layoutGroup = (LinearLayout) view
				.findViewById(R.id.layout_recipe_groups);
		// The section adapter sits between the list and groupAdapter, so row positions in this
		// list include header rows.
		lvRecipeGroups = (IndexableListView) view.findViewById(R.id.lvRecipes);
		groupAdapter = new RecipeGroupsAdapter(mContext, R.layout.recipes_row,
				recipeGroups);
		// Built over groupAdapter so that notifying groupAdapter after a sort also refreshes the
		// sectioned view.
		sectionAdapter = new RecipesSectionAdapter(mContext, groupAdapter,
				R.layout.section_header, R.id.title,
				new NumericAndAlphabetSectionizer());

		lvRecipeGroups.setAdapter(sectionAdapter);
		lvRecipeGroups.setFastScrollEnabled(true);
		lvRecipeGroups.setOnItemClickListener(this);

		// layout all recipes
		layoutAllRecipes = (LinearLayout) view
				.findViewById(R.id.layout_all_recipes);

		lvRecipeArticles = (PullToRefreshListView) view
				.findViewById(R.id.listRecipeArticles);
		// Wraps recipeArticles; clearing this adapter empties that list too.
		recipeAdapter = new RecipeAdapter(mContext, R.layout.recipes_row,
				recipeArticles);
		lvRecipeArticles.setAdapter(recipeAdapter);
		lvRecipeArticles
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Resetting to 0 before the fetch makes the request ask for page 1, which
						// replaces the list when it arrives.
						page = 0;
						recipeAdapter.clear();
						
						getAllRecipieArticles();
					}
				});

		lvRecipeArticles.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Loads the next page on each call; page has already been raised by the
						// previous request.
						getAllRecipieArticles();
					}
				});

		lvRecipeArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View clickedView, int pos,
					long id) {
				// Subtracts one from the click position to index recipeArticles, treating position
				// 0 of the pull-to-refresh list as not an article.
				ATTagging.tagClicks(mContext, "recipe article: "
						+ recipeArticles.get(pos - 1).getTitle()
						+ " is clicked", "19", "", ATParams.clicType.navigation);
				switchContent(new RecipeArticleFragment(recipeArticles
						.get(pos - 1), isLogin), true);
			}
		});

		layoutPublisher = (LinearLayout) view
				.findViewById(R.id.layout_publisher);
		lvPublisher = (PullToRefreshListView) view
				.findViewById(R.id.listPublisher);
		ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
		ivOverlay = (ImageView) view.findViewById(R.id.ivOverlay);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);

		// Sets the header for the mode at creation time; changeModeView applies the same styling
		// when the mode later changes.
		if ("publication".equals(mode_view)) {
			ivThumb.setImageResource(R.drawable.bg_recipe_header_publication);
			tvTitle.setText(getString(R.string.text_publication));
			tvTitle.setTextColor(getResources().getColor(android.R.color.white));
			ivOverlay.setVisibility(View.VISIBLE);
		} else if ("column".equals(mode_view)) {
			ivThumb.setImageResource(R.drawable.bg_recipe_header_column);
			tvTitle.setText(getString(R.string.text_column));
			tvTitle.setTextColor(getResources().getColor(android.R.color.black));
			ivOverlay.setVisibility(View.GONE);
		}

		// Wraps the same recipeGroups list as groupAdapter, so clearing this adapter also empties
		// the cuisine data.
		publisherAdapter = new PublisherAdapter(mContext,
				R.layout.recipe_publisher_row, recipeGroups);
		lvPublisher.setAdapter(publisherAdapter);
		lvPublisher.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets page for consistency with the article list; group requests do not use it.
				page = 0;
				publisherAdapter.clear();

				if ("publication".equals(mode_view)) {
					getRecipesPublication();
				} else if ("column".equals(mode_view)) {
					getRecipesColumns();
				}
			}
		});

		// Group rows from both the cuisine list and the publisher list go to the fragment's
		// onItemClick.
		lvPublisher.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int pos,
			long id) {
		// Uses the row id, not the position, to index recipeGroups.
		ATTagging.tagClicks(mContext, "recipe article: "
				+ recipeGroups.get((int) id).getTypeName() + " is clicked",
				"19", "", ATParams.clicType.navigation);
		goToRecipeGroupDetail(recipeGroups.get((int) id));
	}

	public void goToRecipeGroupDetail(MRecipeGroup article) {
		// Does nothing unless the fragment is attached to a ContentActivity.
		if (getActivity() != null) {
			if (getActivity() instanceof ContentActivity) {
				ContentActivity activity = (ContentActivity) getActivity();
				activity.switchContent(new RecipesDetailFragment(article), true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Plays the press animation on any view routed here, before the mode check.
		Animation buttonPress = AnimationUtils.loadAnimation(mContext,
				R.anim.image_on_click);
		v.startAnimation(buttonPress);

		if (v == btnCuisine || v == btnColumn || v == btnPublication
				|| v == btnViewAll) {

			// Saved so the reload below runs only when the tap changes the mode; tapping the
			// current tab only plays the animation and tags it.
			String old_moce_ModeView = mode_view;
			if (v == btnCuisine) {
				ATTagging.tagClicks(mContext, "btn cuisine clicked", "19", "",
						ATParams.clicType.navigation);
				mode_view = "cuisine";
				pageAT = "Cuisine";
			} else if (v == btnColumn) {
				ATTagging.tagClicks(mContext, "btn column clicked", "19", "",
						ATParams.clicType.navigation);
				mode_view = "column";
				pageAT = "Column";
			} else if (v == btnPublication) {
				ATTagging.tagClicks(mContext, "btn publication clicked", "19",
						"", ATParams.clicType.navigation);
				mode_view = "publication";
				pageAT = "Publication";
			} else if (v == btnViewAll) {
				ATTagging.tagClicks(mContext, "btn viewall clicked", "19", "",
						ATParams.clicType.navigation);
				mode_view = "view_all";
				pageAT = "ViewAll";
			}
			
			// Tags the listing page under its new name even when the mode did not change.
			ATTagging.tagCustomVariable(mContext, pageAT + "::Recipes_Listing_Page", "8", " ", " ", "1", !UserUtility.isLogin(mContext),
					true);

			// only allow change when the mode view has changed.
			if (!mode_view.equals(old_moce_ModeView)) {
				// Clearing first ensures the list shared by all group modes is empty before the
				// new mode's response arrives.
				clearAllData();
				refreshBanner();
				changeModeView();
				setButtonState();
				paramsAT.clear();
			}
		}
	}

	/**
	 * Shows the one layout for the new mode, restyles the publisher header for column or
	 * publication, and starts that mode's request; an unknown mode changes nothing.
	 */
	private void changeModeView() {
		if (mode_view.equals("cuisine")) {
			layoutGroup.setVisibility(View.VISIBLE);
			layoutAllRecipes.setVisibility(View.GONE);
			layoutPublisher.setVisibility(View.GONE);
			getRecipesCuisine();
		} else if (mode_view.equals("column")) {
			layoutGroup.setVisibility(View.GONE);
			layoutAllRecipes.setVisibility(View.GONE);
			layoutPublisher.setVisibility(View.VISIBLE);
			ivThumb.setImageResource(R.drawable.bg_recipe_header_column);
			tvTitle.setText(getString(R.string.text_column));
			tvTitle.setTextColor(getResources()
					.getColor(android.R.color.black));
			ivOverlay.setVisibility(View.GONE);
			getRecipesColumns();
		} else if (mode_view.equals("publication")) {
			layoutGroup.setVisibility(View.GONE);
			layoutAllRecipes.setVisibility(View.GONE);
			layoutPublisher.setVisibility(View.VISIBLE);
			ivThumb.setImageResource(R.drawable.bg_recipe_header_publication);
			tvTitle.setText(getString(R.string.text_publication));
			tvTitle.setTextColor(getResources().getColor(android.R.color.white));
			ivOverlay.setVisibility(View.VISIBLE);
			getRecipesPublication();
		} else if (mode_view.equals("view_all")) {
			layoutGroup.setVisibility(View.GONE);
			layoutAllRecipes.setVisibility(View.VISIBLE);
			layoutPublisher.setVisibility(View.GONE);
			// page was reset by clearAllData, so this requests page 1.
			getAllRecipieArticles();
		}
	}

	/**
	 * Highlights the tab for the current mode and greys the other three; an unknown mode leaves
	 * the buttons as they are.
	 */
	private void setButtonState() {
		if ("view_all".equals(mode_view)) {
			btnViewAll.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnCuisine.setBackgroundResource(android.R.color.transparent);
			btnColumn.setBackgroundResource(android.R.color.transparent);
			btnPublication.setBackgroundResource(android.R.color.transparent);

			btnViewAll.setTextColor(getResources().getColor(
					android.R.color.white));
			btnCuisine
					.setTextColor(getResources().getColor(R.color.gray_5));
			btnColumn.setTextColor(getResources().getColor(R.color.gray_5));
			btnPublication.setTextColor(getResources().getColor(R.color.gray_5));
		} else if ("cuisine".equals(mode_view)) {
			btnViewAll.setBackgroundResource(android.R.color.transparent);
			btnCuisine.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnColumn.setBackgroundResource(android.R.color.transparent);
			btnPublication.setBackgroundResource(android.R.color.transparent);

			btnViewAll.setTextColor(getResources().getColor(R.color.gray_5));
			btnCuisine.setTextColor(getResources().getColor(
					android.R.color.white));
			btnColumn.setTextColor(getResources().getColor(R.color.gray_5));
			btnPublication.setTextColor(getResources().getColor(R.color.gray_5));
		} else if ("column".equals(mode_view)) {
			btnViewAll.setBackgroundResource(android.R.color.transparent);
			btnCuisine.setBackgroundResource(android.R.color.transparent);
			btnColumn.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnPublication.setBackgroundResource(android.R.color.transparent);

			btnViewAll.setTextColor(getResources().getColor(R.color.gray_5));
			btnCuisine.setTextColor(getResources().getColor(R.color.gray_5));
			btnColumn.setTextColor(getResources().getColor(
					android.R.color.white));
			btnPublication.setTextColor(getResources().getColor(R.color.gray_5));
		} else if ("publication".equals(mode_view)) {
			btnViewAll.setBackgroundResource(android.R.color.transparent);
			btnCuisine.setBackgroundResource(android.R.color.transparent);
			btnColumn.setBackgroundResource(android.R.color.transparent);
			btnPublication
					.setBackgroundResource(R.drawable.bg_leaderboard_header);

			btnViewAll.setTextColor(getResources().getColor(R.color.gray_5));
			btnCuisine.setTextColor(getResources().getColor(R.color.gray_5));
			btnColumn.setTextColor(getResources().getColor(R.color.gray_5));
			btnPublication.setTextColor(getResources().getColor(
					android.R.color.white));
		}
	}

	@Override
	public boolean onQuerySubmit(String query) {
		// Search is tagged before the activity check, so it is tagged even when no screen opens.
		ATTagging.sendTag(mContext, "InternalSearch", "2", true);
		
		if (getActivity() == null) {
			return false;
		} else {
			if (getActivity() instanceof ContentActivity) {
				ContentActivity activity = (ContentActivity) getActivity();
				// Opens a recipe detail screen built from the search text.
				activity.switchContent(new RecipesDetailFragment(query), true);
			}
		}
		return true;
	}

	@Override
	public boolean onSearchCancel() {
		// Search cancel and open are not handled here, so both return false.
		return false;
	}

	@Override
	public boolean onSearchOpen() {
		return false;
	}

}
