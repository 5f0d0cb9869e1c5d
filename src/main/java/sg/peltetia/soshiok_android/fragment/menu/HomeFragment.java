/*
 * Builds the home screen: a swipeable pager of featured top stories above six square menu buttons
 * and a banner ad, plus search handling. onActivityCreated seeds the pager with one empty story,
 * which renders as "Loading...", and requests the button ads; onResume requests the top stories,
 * whose listener refills the shared topStories list in place and redraws the pager. Tapping a
 * story opens a web view, or a news or review detail screen after two chained network calls, with
 * isClickTopStory ignoring further taps until a response arrives. Each button shows and opens an
 * ad when MAds.getAds returns one for its position, and otherwise its own icon and section.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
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
import sg.peltetia.soshiok_android.fragment.cheatsheet.CheatSheetsFragment;
import sg.peltetia.soshiok_android.fragment.delivery.DeliveriesFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsDetailFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipesFragment;
import sg.peltetia.soshiok_android.fragment.reservation.ReservationFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewDetailFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewListArticlesFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WhereToEatFragment;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MAds;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MTopStory;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.widget.HackyViewPageScrollView;
import sg.peltetia.soshiok_android.widget.SquareImage;

public class HomeFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		SearchView.OnQueryTextListener, SearchMenuListener, View.OnClickListener {

	/**
	 * Used as the log tag for the top stories count.
	 */
	public static final String TAG = "HomeFragment";

	/**
	 * Shows the featured stories through adapter; it is found again on every onCreateView.
	 */
	private HackyViewPageScrollView viewPager;
	private FeaturedArticleAdapter adapter;

	/**
	 * Static, so it is shared by every instance: set true in onCreateView and false in
	 * onDestroyView.
	 */
	public static boolean isVisible = false;
	/**
	 * Container the banner adView is added to once the ad has loaded.
	 */
	private LinearLayout llAds;
	private AdView adView;
	private LinearLayout mLlo;

	/**
	 * Nothing here sets this to true, so findViews registers its layout listener on each call.
	 */
	private boolean isListener = false;
	// button menu
	private SquareImage[] ivHome = new SquareImage[6];
	/**
	 * Default icons in button order, so index i belongs to ivHome[i] and to branch i in
	 * onClickItemHome.
	 */
	private List<Integer> listDrawableResources;

	/**
	 * Menu item id that onOptionsItemSelected answers by opening the sliding menu's secondary
	 * side.
	 */
	private static final int ID_MENU_RECENT_ACTIVITIES = 10;
	public final String MENU_RECENT_ACTIVITIES = "Recent Activities";

	/**
	 * Set when a story is tapped and cleared by every response or error listener, so a second tap
	 * during loading opens nothing.
	 */
	private boolean isClickTopStory = false;
	/**
	 * Set by onQuerySubmit so that onResume reopens the search view when the user comes back from
	 * the search results.
	 */
	private boolean isBackFromSearch = false;

	/**
	 * The same list object is handed to FeaturedArticleAdapter, so it must be changed in place,
	 * never reassigned, for the pager to see new stories.
	 */
	private List<MTopStory> topStories;
	private DisplayImageOptions optionsItem;

	/**
	 * Last parsed top stories; onResume fetches again while it is empty.
	 */
	private List<MTopStory> arrtopStories;
	/**
	 * Ad entries indexed by button position; getMenuAds replaces the whole list when the ads
	 * arrive.
	 */
	private List<MAds> lstAds;

	/**
	 * Sets BaseFragment's tracking fields for the "Home" page and fills the default data before
	 * any view exists.
	 */
	public HomeFragment() {
		levelAT = "1";
		pagePre = "";
		pageAT = "Home";
		paramsAT.clear();

		arrtopStories = new ArrayList<MTopStory>();
		lstAds = new ArrayList<MAds>();

		// Tells ContentActivity that the login page is no longer shown.
		ContentActivity.isInLoginPage = false;
		listDrawableResources = new ArrayList<Integer>();
		listDrawableResources.add(R.drawable.home_review_icon);
		listDrawableResources.add(R.drawable.home_news_icon);
		listDrawableResources.add(R.drawable.home_restaurant_icon);
		listDrawableResources.add(R.drawable.home_foodie_guides);
		listDrawableResources.add(R.drawable.home_recipes_icon);
		listDrawableResources.add(R.drawable.home_reservation_icon);

		// placeholder entries until the home button ads are loaded
		for (int i = 0; i < 6; i++) {
			// Each placeholder gets the type "delivery" so the list already has six entries for
			// MAds.getAds before the real ads load.
			MAds dumb = new MAds();
			dumb.setType("delivery");
			lstAds.add(dumb);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Button images use the home placeholder icon both while loading and when loading fails,
		// and are cached in memory and on disk.
		optionsItem = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.place_holder_home_icon)
				.showImageOnFail(R.drawable.place_holder_home_icon)
				.cacheInMemory(true).cacheOnDisc(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The static flag stays true until onDestroyView.
		isVisible = true;
		NetRating.trackingEvent("Enter Home_View", mContext);
		setHasOptionsMenu(true);
		// Inflated without a parent, so the root's layout params come from the parent that
		// attaches it.
		View view = inflater.inflate(R.layout.home_fragment, null);
		findViews(view); 
		// The banner loads on its own; its callback adds it to llAds only once the ad has loaded.
		adView = createAdView(ConstantAds.ADSIZE_320X50,
				"/YOUR_NETWORK_CODE/YOUR_AD_UNIT/homepage", new AdsLoaded() {
					@Override
					public void onLoaded() {
						// A View may have only one parent, so any earlier parent is cleared before
						// adding it again, or addView would throw.
						if (adView.getParent() != null)
							((ViewGroup) adView.getParent())
									.removeAllViews();
						llAds.addView(adView);
					}
				});
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) item opens the main sliding menu and the custom id opens the secondary
		// one; every item is reported as handled.
		if (item.getItemId() == ID_MENU_RECENT_ACTIVITIES) {
			getSlidingMenu().showSecondaryMenu(true);
		} else if (item.getItemId() == android.R.id.home) {
			getSlidingMenu().showMenu(true);
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Shows the custom action bar titled "Home" with a search hint; this fragment receives the
		// search callbacks.
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(true, null, "Home", false, true, this,
				"Search...");

		// findViews from onCreateView must have run first, since this uses viewPager.
		initializeData();

		getMenuAds();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Selects entry 0 in the sliding menu.
		settingSlingMenu(0);

		// Fetches only while no parsed stories exist, so returning to this screen after a
		// successful load does not fetch again.
		if (arrtopStories.size() == 0) {
			getData();
		}
		if (isBackFromSearch) {
			showSearch(this);
		}
		// Cleared after each resume so the search view reopens only once per search.
		isBackFromSearch = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isVisible = false;
	}

	/**
	 * Keeps an existing topStories list so a recreated view shows the stories already loaded, and
	 * only the first time adds one empty story to show the "Loading..." page.
	 */
	private void initializeData() {
		if (topStories == null) {
			topStories = new ArrayList<MTopStory>();
			for (int i = 0; i < 1; i++) {
				topStories.add(new MTopStory());
			}
		}
		adapter = new FeaturedArticleAdapter(topStories);
		// Keeps up to three pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(adapter);

	}

	/**
	 * Shows the progress bar until getListener or getErrorListener hides it.
	 */
	public void getData() {
		showProgressBar(true);
		
		SoshiokVolley.getSfClient().getTopStories(mContext, getListener(),
				getErrorListener());

	}

	/**
	 * The response replaces arrtopStories but refills topStories in place, because the adapter
	 * holds that list; the adapter's POSITION_NONE then makes the pager rebuild all pages.
	 */
	private Response.Listener<JSONObject> getListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				// a tap on the "Loading..." page opened nothing
				isClickTopStory = false;
				arrtopStories = DataParsingController.parseTopStories(json);
				Log.e(TAG, "Size: " + arrtopStories.size()); 
				topStories.clear();
				topStories.addAll(arrtopStories);
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Shared by the top stories, news and review requests: it hides the progress bar and allows
	 * story taps again.
	 */
	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				showProgressBar(false);
				isClickTopStory = false;
			}
		};
	}

	/**
	 * Binds the pager, the six buttons and the ad container, and gives each button its image from
	 * lstAds or its default icon.
	 */
	private void findViews(View view) {
		if (!isListener) {
			mLlo = (LinearLayout) view.findViewById(R.id.llo_home_f);
			ViewTreeObserver ovt = mLlo.getViewTreeObserver();
			ovt.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Reads the size of each child after layout; the values are not kept.
					for (int i = 0; i < mLlo.getChildCount(); i++) {
						int height = mLlo.getChildAt(i).getHeight();
						int measuredHeight = mLlo.getChildAt(i)
								.getMeasuredHeight();
					}

				}
			});
		}

		viewPager = (HackyViewPageScrollView) view
				.findViewById(R.id.pagerArticle);
		ivHome[0] = (SquareImage) view.findViewById(R.id.iv_home1);
		ivHome[1] = (SquareImage) view.findViewById(R.id.iv_home2);
		ivHome[2] = (SquareImage) view.findViewById(R.id.iv_home3);
		ivHome[3] = (SquareImage) view.findViewById(R.id.iv_home4);
		ivHome[4] = (SquareImage) view.findViewById(R.id.iv_home5);
		ivHome[5] = (SquareImage) view.findViewById(R.id.iv_home6);
		// Each button sends its clicks to onClick, which turns its id into a position.
		for (int i = 0; i < ivHome.length; i++) {
			ivHome[i].setOnClickListener(this);
			ivHome[i].setMyAnimal(true);
			initViewItemHome(ivHome[i], i);
		}
		
		llAds = (LinearLayout) view.findViewById(R.id.llAds);
	}

	/**
	 * Two chained requests: the articles by id, then the presenter info for "news" with the same
	 * id, which is merged into them before the first article opens in a detail screen.
	 */
	private void gotoNewsArticle(final String id) {
		showProgressBar(true);
		SoshiokVolley.getSfClient().getNewsByIds(id, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				try {
					final List<MNews> newsArr = DataParsingController
							.parseNewsArrayData(json);
					
					SoshiokVolley
					.getVnvClient()
					.getPresenterInforFromPeltetia(mContext,
							"news", id,
							new Response.Listener<JSONArray>() {

								@Override
								public void onResponse(
										JSONArray json) {
									try {
										showProgressBar(false);
										isClickTopStory = false;
										MNews.mergeVnvNewsInfo(newsArr, json);
										// Uses the first parsed article, so the response must hold
										// at least one.
										switchContent(new NewsDetailFragment(
												newsArr.get(0)), true, true);
									} catch (SoshiokException e) {
										e.printStackTrace();
									}
								}

							}, getErrorListener());					
				} catch (SoshiokException e) {
					e.printStackTrace();
					showProgressBar(false);
					isClickTopStory = false;
				}

			}
		}, getErrorListener());
	}

	/**
	 * Same two-step chain as gotoNewsArticle, but for reviews, using the "review" type in the
	 * presenter request.
	 */
	private void gotoReviewArticle(final String id) {
		showProgressBar(true);
		SoshiokVolley.getSfClient().getReviewsByIds(id,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject json) {
						final List<MReview> reviewArr = DataParsingController
								.parseReviewArrayData(json);
						
						SoshiokVolley
						.getVnvClient()
						.getPresenterInforFromPeltetia(mContext,
								"review", id,
								new Response.Listener<JSONArray>() {

									@Override
									public void onResponse(
											JSONArray json) {
										try {
											showProgressBar(false);
											isClickTopStory = false;
											MReview.mergeVnvReviewsInfo(reviewArr, json);
											// Uses the first parsed review, so the response must
											// hold at least one.
											switchContent(new ReviewDetailFragment(
													reviewArr.get(0)), true, true);
										} catch (SoshiokException e) {
											e.printStackTrace();
										}
									}

								}, getErrorListener());
						
				
					}
				}, getErrorListener());
	}

	/**
	 * Opens at once with no request, so the tap guard is reset before switching.
	 */
	private void gotoWebview(String url, String title) {
		isClickTopStory = false;
		switchContent(new WebviewFragment(url, title), true, true);
	}

	/**
	 * Pages over the list it is given without copying it, so changes made to topStories show after
	 * notifyDataSetChanged.
	 */
	public class FeaturedArticleAdapter extends PagerAdapter {

		private List<MTopStory> topStories;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public FeaturedArticleAdapter(List<MTopStory> articles) {
			topStories = articles;
		}

		@Override
		public int getCount() {
			return topStories.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the key and the view are the same
			// object.
			return view == object;
		}

		@Override
		public float getPageWidth(int position) {
			// Each page fills the full width of the pager.
			return 1f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.feauture_article_row, container, false);
			// An empty placeholder story has no title or image, so it shows "Loading..." with no
			// thumbnail and no ribbon.
			final MTopStory article = topStories.get(position);
			FeautureNewsHolder holder = new FeautureNewsHolder();
			holder.ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
			holder.tvTitle = (TextView) view.findViewById(R.id.tvTitlePlace);
			holder.ivRibbon = (ImageView) view.findViewById(R.id.ivRibbon);
			holder.tvTitle.setTypeface(FontUtility.get(mContext,
					"Roboto-Bold.ttf"));
			if (!TextUtils.isEmpty(article.getTitle())) {
				holder.tvTitle.setText(TextRefineUtil.refineString(article
						.getTitle()));
			} else {
				holder.tvTitle.setText("Loading...");
			}

			if (!TextUtils.isEmpty(article.getImageUrl())) {
				imageLoader.displayImage(article.getImageUrl(), holder.ivThumb,
						options, animateFirstListener);
				holder.ivThumb
						.setContentDescription("Featured article " + position);
			}

			// The ribbon is chosen by type with case ignored; any other type leaves the layout's
			// own ribbon image.
			if (!TextUtils.isEmpty(article.getType())
					&& article.getType().equalsIgnoreCase("review")) {
				holder.ivRibbon.setImageResource(R.drawable.review_ribbon);
			} else if (!TextUtils.isEmpty(article.getType())
					&& article.getType().equalsIgnoreCase("news")) {
				holder.ivRibbon.setImageResource(R.drawable.news_ribbon);
			}
			((HackyViewPageScrollView) container).addView(view);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An external URL wins over the type; otherwise "news" and "review" open their
					// detail screens by content id.
					if (!isClickTopStory) {
						isClickTopStory = true;
						if (!TextUtils.isEmpty(article.getExternalUrl())) {
							gotoWebview(article.getExternalUrl(), "News");
						} else if ("news".equalsIgnoreCase(
								article.getType())) {
							gotoNewsArticle(article.getContentId());
						} else if ("review".equalsIgnoreCase(
								article.getType())) {
							gotoReviewArticle(article.getContentId());
						}
					}
				}
			});

			return view;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader ld) {
			super.restoreState(p, ld);
		}

		@Override
		public Parcelable saveState() {
			return super.saveState();
		}

		@Override
		public int getItemPosition(Object obj) {
			// Reports every page as gone, so notifyDataSetChanged destroys and rebuilds all pages;
			// without this the "Loading..." page would stay after the stories arrive.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added.
			container.removeView((View) object);
		}
	}

	/**
	 * Holds the views of one featured page while instantiateItem fills it.
	 */
	public static class FeautureNewsHolder {
		TextView tvTitle;
		ImageView ivThumb;
		ImageView ivRibbon;
	}

	/**
	 * Same routing as onClickItemHome, but the clicked view is animated instead of ivHome[pos].
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		MAds mAds = MAds.getAds(lstAds, pos);
		if (mAds != null) {
			ContentActivity.setOnAdPresentScreen(true);
			String url = mAds.getUrl();
			// The ad's URL opens in whatever app handles ACTION_VIEW for it.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		} else {
			arg1.startAnimation(AnimationUtils
					.loadAnimation(mContext, R.anim.image_on_click));
			if (pos == 0) {
				switchContent(new ReviewListArticlesFragment(), true);
			} else if (pos == 1) {
				switchContent(new NewsFragment(), true);
			} else if (pos == 2) {
				switchContent(new WhereToEatFragment(), false, true);
			} else if (pos == 3) {
				switchContent(new CheatSheetsFragment(), false, true);
			} else if (pos == 4) {
				switchContent(new RecipesFragment(), true);
			} else if (pos == 5) {
				switchContent(new ReservationFragment(), true);
			}

		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Stores the query in BaseFragment, opens the results and hides the keyboard; unlike
		// onQuerySubmit it does not set isBackFromSearch.
		super.query = query;
		switchContent(new GlobalSearchFragment(query), true);
		hideSoftKeyboard();
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * Sets isBackFromSearch so that onResume reopens the search view after the user returns from
	 * the results.
	 */
	@Override
	public boolean onQuerySubmit(String query) {
		isBackFromSearch = true;
		super.query = query;
		switchContent(new GlobalSearchFragment(query), true);
		return true;
	}

	@Override
	public boolean onSearchCancel() {
		return false;
	}

	@Override
	public boolean onSearchOpen() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// An id that matches no button falls through with position 0 and is handled as the first
		// button.
		int pos = 0;
		switch (v.getId()) {
		case R.id.iv_home1:
			pos = 0;
			break;
		case R.id.iv_home2:
			pos = 1;
			break;
		case R.id.iv_home3:
			pos = 2;
			break;
		case R.id.iv_home4:
			pos = 3;
			break;
		case R.id.iv_home5:
			pos = 4;
			break;
		case R.id.iv_home6:
			pos = 5;
			break;

		default:
			break;
		}
		onClickItemHome(pos);
	}

	// //DISPLAY VIEW ITEM
	private void initViewItemHome(SquareImage iv, int position) {
		MAds mAds = MAds.getAds(lstAds, position);
		if (mAds != null) {
			imageLoader.displayImage(mAds.getImageUrl(), iv, optionsItem);
		} else {
			// The label is chosen by comparing the icon resource, not the position.
			iv.setImageResource(listDrawableResources.get(position));
			if (listDrawableResources.get(position).equals(
					R.drawable.home_review_icon)) {
				iv.setContentDescription("Reviews");
			} else if (listDrawableResources.get(position).equals(
					R.drawable.home_news_icon)) {
				iv.setContentDescription("Food News");
			} else if (listDrawableResources.get(position).equals(
					R.drawable.home_restaurant_icon)) {
				iv.setContentDescription("Restaurant Listing");
			} else if (listDrawableResources.get(position).equals(
					R.drawable.home_food_icon)) {
				iv.setContentDescription("Food Ads");
			} else if (listDrawableResources.get(position).equals(
					R.drawable.home_recipes_icon)) {
				iv.setContentDescription("Recipes");
			} else if (listDrawableResources.get(position).equals(
					R.drawable.home_reservation_icon)) {
				iv.setContentDescription("Table Reservations");
			}
		}
	}

	/**
	 * Position 0 to 5 opens, in order, reviews, news, where to eat, cheat sheets, recipes and
	 * reservations; any other position does nothing.
	 */
	private void onClickItemHome(int pos) {
		MAds mAds = MAds.getAds(lstAds, pos);
		if (mAds != null) {
			// Marks in ContentActivity that an ad screen is being shown before leaving the app to
			// open the ad.
			ContentActivity.setOnAdPresentScreen(true);
			String url = mAds.getUrl();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		} else {
			ivHome[pos]
					.startAnimation(AnimationUtils
							.loadAnimation(mContext, R.anim.image_on_click));
			if (pos == 0) {
				switchContent(new ReviewListArticlesFragment(), true);
			} else if (pos == 1) {
				switchContent(new NewsFragment(), true);
			} else if (pos == 2) {
				switchContent(new WhereToEatFragment(), false, true);
			} else if (pos == 3) {
				switchContent(new CheatSheetsFragment(), false, true);
			} else if (pos == 4) {
				switchContent(new RecipesFragment(), true);
			} else if (pos == 5) {
				switchContent(new ReservationFragment(), true);
			}

		}
	}
	
	/**
	 * Runs once from onActivityCreated; the callback rebuilds lstAds and redraws all six buttons.
	 */
	private void getMenuAds() {
		SoshiokVolley.getVnvClient().getAdsForHomeButton(mContext, new AjaxCallback<JSONArray>(){
			
			@Override
			public void callback(String url, JSONArray json, AjaxStatus status) {
				Gson gson = new Gson();
				// A new list replaces the placeholders, so a null or empty response leaves lstAds
				// empty.
				lstAds = new ArrayList<MAds>();
				// An entry that fails to parse is skipped, so every later ad moves up one button
				// position.
				for (int i = 0; json != null && i < json.length(); i++) {
					try {
						Log.e("HomeFragment", json.getJSONObject(i).toString());
						MAds mads = gson.fromJson(json.getJSONObject(i).toString(),
								MAds.class);
						lstAds.add(mads);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Buttons are redrawn only here, after the ad list has been replaced.
				for (int i = 0; i < ivHome.length; i++) {
					initViewItemHome(ivHome[i], i);
				}
			}
		});
		
		
	}

	/**
	 * Adapter for button menu
	 * 
	 */
	public class ButtonMenuAdapter extends ArrayAdapter<Integer> {
		/**
		 * Its own reference to the icon list given to the constructor, used when no ad exists for
		 * a row.
		 */
		private List<Integer> listDrawableResources;
		/**
		 * Holds the holder of the row being bound, taken from a new row or from the tag of a
		 * reused one.
		 */
		private ButtonMenuHolder holder;

		public ButtonMenuAdapter(Context context, int textViewResourceId,
				List<Integer> listDrawableResources) {
			super(context, textViewResourceId, listDrawableResources);
			this.listDrawableResources = listDrawableResources;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A new row is inflated and tagged with its holder; a reused row gives its holder back
			// through getTag.
			if (row == null) {
				row = LayoutInflater.from(mContext).inflate(
						R.layout.row_button_menu_home, parent, false);
				holder = new ButtonMenuHolder();

				holder.ibButtonMenu = (SquareImage) row
						.findViewById(R.id.ibMenuImg);

				row.setTag(holder);
			} else {
				holder = (ButtonMenuHolder) row.getTag();
			}

			// Reads the fragment's lstAds, so rows drawn after getMenuAds finishes show the loaded
			// ads.
			MAds mAds = MAds.getAds(lstAds, position);
			if (mAds != null) {
				imageLoader.displayImage(mAds.getImageUrl(), holder.ibButtonMenu,
						optionsItem);

			} else {
				holder.ibButtonMenu.setImageResource(listDrawableResources
						.get(position));
				if (listDrawableResources.get(position).equals(
						R.drawable.home_review_icon)) {
					holder.ibButtonMenu.setContentDescription("Reviews");
				} else if (listDrawableResources.get(position).equals(
						R.drawable.home_news_icon)) {
					holder.ibButtonMenu.setContentDescription("Food News");

				} else if (listDrawableResources.get(position).equals(
						R.drawable.home_restaurant_icon)) {
					holder.ibButtonMenu
							.setContentDescription("Restaurant Listing");

				} else if (listDrawableResources.get(position).equals(
						R.drawable.home_food_icon)) {
					holder.ibButtonMenu.setContentDescription("Food Ads");

				} else if (listDrawableResources.get(position).equals(
						R.drawable.home_recipes_icon)) {
					holder.ibButtonMenu.setContentDescription("Recipes");

				} else if (listDrawableResources.get(position).equals(
						R.drawable.home_reservation_icon)) {
					holder.ibButtonMenu
							.setContentDescription("Table Reservations");
				}
			}
			return row;
		}
	}

	/**
	 * Caches the row's image view so reused rows need no new findViewById.
	 */
	public static class ButtonMenuHolder {
		public SquareImage ibButtonMenu;
	}
}
