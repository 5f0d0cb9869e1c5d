/*
 * Shows the Where to Eat screen, with three tabs that list dishes, cuisines or restaurants near
 * the user's location. Each tab button sets modeView, and then changeModeView swaps which list is
 * visible and what adapter it uses. Dish and cuisine lists are fetched once through SoshiokVolley,
 * sorted by name and shown in lists split into sections by first letter. The nearby list is paged:
 * a GPS fix starts a request for restaurants, and a second request adds presenter info before the
 * rows are appended. The three model lists are fields shared by the response listeners, the
 * adapters and the click handlers, so every path reads and changes the same data.
 */
package sg.peltetia.soshiok_android.fragment.wheretoeat;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.actionbarsherlock.widget.SearchView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.math.BigDecimal;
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
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MCuisine;
import sg.peltetia.soshiok_android.model.MDish;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.LocationUtility;
import sg.peltetia.soshiok_android.utility.StringMatcher;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.EllipsizingTextView;
import sg.peltetia.soshiok_android.widget.IndexableListView;
import sg.peltetia.soshiok_android.widget.SectionAdapter;
import sg.peltetia.soshiok_android.widget.Sectionizer;

/**
 * The fragment is also the listener for search text, for the three tab buttons and for the custom
 * search menu, so each search path and each tab click comes back to methods here.
 */
public class WhereToEatFragment extends BaseDetailFragment implements
		SearchView.OnQueryTextListener, View.OnClickListener,
		SearchMenuListener {

	/**
	 * Created lazily by changeModeView the first time its tab is shown. Each one wraps the
	 * matching list field below.
	 */
	private CuisinesAdapter cuisineAdapter;
	private DishesAdapter dishesAdapter;
	private RestaurantNearyByAdapter nearbyAdapter;

	/**
	 * The sole store for each tab's data. Fetches start only while a list is empty, so a list that
	 * already has items is not loaded again when its tab is reopened.
	 */
	private List<MDish> dishes;
	private List<MCuisine> cuisines;
	private List<MRestaurant> nearbyRestaurants;

	private Button btnDishes;
	private Button btnCuisine;
	private Button btnNearby;
	private LinearLayout llNearby, llAds;
	private IndexableListView lvCategories;
	private PullToRefreshListView lvNearby;

	/**
	 * modeView 0 selects the Dishes tab, 1 Cuisine and 2 Nearby, so the screen opens on Dishes.
	 * pageAT starts as "Dishes" to match.
	 */
	public WhereToEatFragment() {
		levelAT = "7";
		pagePre = "";
		pageAT = "Dishes";
		paramsAT.clear();
		modeView = 0;
		dishes = new ArrayList<MDish>();
		cuisines = new ArrayList<MCuisine>();
		nearbyRestaurants = new ArrayList<MRestaurant>();
	}

	/**
	 * The banner is attached only after it reports loaded. llAds is emptied first, so calling this
	 * again replaces the old banner instead of stacking a second one.
	 */
	protected void loadBanner() {
		adView = createAdView(ConstantAds.ADSIZE_320X50,
				"/5908/SoShiok_Android/Reviews", new AdsLoaded() {
					@Override
					public void onLoaded() {
						if (adView.getVisibility() != View.GONE) {
							llAds.removeAllViews();
							llAds.addView(adView);
						}
					}
				});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.wte_content_fragment, null);
		// findView must run before changeModeView and changeButtonState, because both use the view
		// fields it fills in.
		findView(view);
		changeModeView();
		changeButtonState();
		
		loadBanner();
		return view;
	}

	private void findView(View _view) {
		llAds = (LinearLayout) _view.findViewById(R.id.llAds);
		lvCategories = (IndexableListView) _view.findViewById(R.id.lvCategories);
		llNearby = (LinearLayout) _view.findViewById(R.id.ll_nearby);
		lvNearby = (PullToRefreshListView) _view.findViewById(R.id.lvNearby);
		// Image loading pauses while the category list scrolls or flings, which keeps scrolling
		// smooth.
		lvCategories.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		lvCategories.setFastScrollEnabled(true);
		btnDishes = (Button) _view.findViewById(R.id.btnDishes);
		btnCuisine = (Button) _view.findViewById(R.id.btnCuisine);
		btnNearby = (Button) _view.findViewById(R.id.btnNearby);
		btnCuisine.setOnClickListener(this);
		btnDishes.setOnClickListener(this);
		btnNearby.setOnClickListener(this);

		lvNearby.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting to 0 means getRestaurantNearby's increment makes it 1, and the
				// listener clears the old rows when page is 1. A pull therefore replaces the list
				// instead of adding to it.
				page = 0;
				getRestaurantNearby();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		showCustomActionBar(true, null, "Where to Eat", true, true, this, "Search for Restaurants...");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tags the page view under the current tab's name. The login flag passes true when the
		// user is not logged in.
		ATTagging.tagCustomVariable(
				mContext,
				pageAT + "::" + "WhereToEat_Listing_Page",
				"7",
				" ",
				" ",
				"1",
				(!UserUtility.isLogin(mContext)) ? true : false,
				true);

		// Only the visible tab is loaded on resume, and only if its list is still empty, so
		// returning to the screen does not fetch again.
		if (modeView == 0) {
			if (dishes.isEmpty())
				getDishesList();
		} else if (modeView == 1) {
			if (cuisines.isEmpty())
				getCuisinesList();
		} else if (modeView == 2) {
			if (nearbyRestaurants.isEmpty())
				getRestaurantNearby();
		}
	}


	@Override
	public boolean onQueryTextSubmit(String query) {
		switchContent(new WTERestaurantListFragment(query), true);
		hideSoftKeyboard();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * Opens the restaurant list for the given search query
	 * param query current text in search box
	 */
	public void goToReviewDetail(String query) {
		// Nothing happens if the host activity is not a ContentActivity.
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			WTERestaurantListFragment fragment = new WTERestaurantListFragment(
					query);
			activity.switchContent(fragment, true);
		}
	}

	/**
	 * Highlights the selected tab with the header background and white text, and greys out the
	 * other two.
	 */
	private void changeButtonState() {
		if (modeView == 0) {
			btnDishes.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnCuisine.setBackgroundResource(android.R.color.transparent);
			btnNearby.setBackgroundResource(android.R.color.transparent);
			btnDishes.setTextColor(getResources().getColor(
					android.R.color.white));
			btnCuisine.setTextColor(getResources().getColor(R.color.gray_5));
			btnNearby.setTextColor(getResources().getColor(R.color.gray_5));
		} else if (modeView == 1) {
			btnDishes.setBackgroundResource(android.R.color.transparent);
			btnCuisine
					.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnNearby.setBackgroundResource(android.R.color.transparent);
			btnDishes.setTextColor(getResources().getColor(R.color.gray_5));
			btnCuisine.setTextColor(getResources().getColor(
					android.R.color.white));
			btnNearby.setTextColor(getResources().getColor(R.color.gray_5));
		} else if (modeView == 2) {
			btnDishes.setBackgroundResource(android.R.color.transparent);
			btnCuisine.setBackgroundResource(android.R.color.transparent);
			btnNearby.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnDishes.setTextColor(getResources().getColor(R.color.gray_5));
			btnCuisine.setTextColor(getResources().getColor(R.color.gray_5));
			btnNearby.setTextColor(getResources().getColor(
					android.R.color.white));
		}
	}

	/**
	 * Switches between the Dishes, Cuisine and Nearby tabs
	 */
	@Override
	public void onClick(View v) {
		// Every click, on any view, plays the press animation and closes an open search before the
		// tab checks.
		v.startAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.image_on_click));
		cancelSearch();
		// Clicking the tab that is already selected still tags the page and starts a fetch if its
		// list is empty, but the views are rebuilt only when the mode really changes.
		if (v == btnDishes || v == btnCuisine || v == btnNearby) {
			// The fetch is started before changeModeView creates this tab's adapter. The response
			// listeners sort or notify through that adapter, so they depend on it existing by the
			// time the response is handled.
			int oldModeView = modeView;
			if (v == btnDishes) {
				ATTagging.tagClicks(mContext, "btn dishes clicked", "19", "",
						ATParams.clicType.navigation);
				modeView = 0;
				if (dishes.isEmpty()) {
					getDishesList();
				}
				pageAT = "Dishes";
			} else if (v == btnCuisine) {
				ATTagging.tagClicks(mContext, "btn cuisine clicked", "19", "",
						ATParams.clicType.navigation);
				modeView = 1;
				if (cuisines.isEmpty()) {
					getCuisinesList();
				}
				pageAT = "Cuisine";
			} else if (v == btnNearby) {
				ATTagging.tagClicks(mContext, "btn nearby clicked", "19", "",
						ATParams.clicType.navigation);
				modeView = 2;
				if (nearbyRestaurants.isEmpty()) {
					getRestaurantNearby();
				}
				pageAT = "Nearby";
			}
			ATTagging.tagCustomVariable(
					mContext,
					pageAT + "::" + "WhereToEat_Listing_Page",
					"7",
					" ",
					" ",
					"1",
					(!UserUtility.isLogin(mContext)) ? true : false,
					true);

			if (oldModeView != modeView) {
				refreshBanner();
				changeModeView();
				changeButtonState();
				paramsAT.clear();
			}
		}
	}

	/**
	 * Each call builds a new section adapter around the cached inner adapter and sets a new
	 * item-click listener, since the same lvCategories list is shared by Dishes and Cuisine.
	 */
	private void changeModeView() {
		if (modeView == 0) {
			lvCategories.setVisibility(ListView.VISIBLE);
			llNearby.setVisibility(LinearLayout.GONE);
			if(dishesAdapter == null)
				dishesAdapter = new DishesAdapter(mContext, R.layout.wte_dishes_row, dishes);
			SectionAdapter<Object> sectionAdapter = new DishesSectionAdapter(
					mContext, dishesAdapter, R.layout.section_header, 
					R.id.title, new NumericAndAlphabetSectionizer());
			lvCategories.setAdapter(sectionAdapter);
			lvCategories
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The clicked dish is found by the row id the section adapter reports,
							// not by the list position.
							ATTagging.tagClicks(
									mContext,
									"Dish Article: "
											+ dishes.get((int) id).getName()
											+ " button is clicked", "19", "",
									ATParams.clicType.navigation);
							switchContent(new WTEDishDetailFragment(dishes
									.get((int) id)), true);
						}
					});
		} else if (modeView == 1) {
			lvCategories.setVisibility(ListView.VISIBLE);
			llNearby.setVisibility(LinearLayout.GONE);
			if(cuisineAdapter == null)
				cuisineAdapter = new CuisinesAdapter(mContext,R.layout.wte_cuisine_row, cuisines);
			SectionAdapter<Object> sectionAdapter = new CuisinesSectionAdapter(mContext,
					cuisineAdapter, R.layout.section_header, R.id.title,
					new NumericAndAlphabetSectionizer());
			lvCategories.setAdapter(sectionAdapter);
			lvCategories
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							ATTagging.tagClicks(
									mContext,
									"Cuisine Article: "
											+ cuisines.get((int) id)
													.getDescription()
											+ " button is clicked", "19", "",
									ATParams.clicType.navigation);
							switchContent(new WTECuisineDetailFragment(cuisines
									.get((int) id)), true);
						}
					});
		} else if (modeView == 2) {
			// Nearby uses its own pull-to-refresh list inside llNearby, so the category list is
			// hidden rather than given another adapter.
			lvCategories.setVisibility(ListView.GONE);
			llNearby.setVisibility(LinearLayout.VISIBLE);
			if(nearbyAdapter == null)
				nearbyAdapter = new RestaurantNearyByAdapter(mContext,
					R.layout.wte_nearby_row, nearbyRestaurants);
			lvNearby.setAdapter(nearbyAdapter);
			lvNearby
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							ATTagging.tagClicks(
									mContext,
									"nearby restaurant Article: "
											+ nearbyRestaurants.get((int) id)
													.getName()
											+ " button is clicked", "19", "",
									ATParams.clicType.navigation);
							goToWTEDetail(nearbyRestaurants.get((int) id));
						}
					});
		}
	}

	private void goToWTEDetail(MRestaurant mRestaurant) {
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			activity.switchContent(new WTERestaurantDetailFragment(mRestaurant),
					true);
		}
	}

	/**
	 * The spinner stays up until the success listener hides it. On failure, getErrorListener takes
	 * over.
	 */
	public void getDishesList() {
		showProgressBar(true);		
		SoshiokVolley.getSfClient().getDishes(getDishesListener(),
				getErrorListener());
	}
	
	/**
	 * The parsed list is copied into dishes and then sorted in place. The listener hides the
	 * spinner even when parsing yields no dishes.
	 */
	private Response.Listener<JSONObject> getDishesListener(){
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);			
				List<MDish> dishesTmp = DataParsingController.parseDishesArrayData(json);				
				// This replaces the list, so a second response from an overlapping request adds no
				// duplicates. onResume and onClick fetch only when the list is empty.
				dishes.clear();
				dishes.addAll(dishesTmp);
				sortDishesAdapterWithAlphabet();				
			}
		};
	}
	
	/**
	 * dishesAdapter was built over the dishes list, so sorting through the adapter also reorders
	 * dishes. getView and the click handlers read that same order.
	 */
	public void sortDishesAdapterWithAlphabet(){
		dishesAdapter.sort(new Comparator<MDish>(){
			@Override
			public int compare(MDish lhs, MDish rhs) {
				// Logs every comparison, so a list of n dishes writes on the order of n log n
				// lines.
				Log.v("dish", "lhs.getname is "+lhs.getName() + "rhs get name " + rhs.getName());
				// Dishes with a null or empty name compare equal to each other and sort ahead of
				// named dishes.
				if(lhs.getName() != null && !lhs.getName().equalsIgnoreCase("") && rhs.getName()!= null && !rhs.getName().equalsIgnoreCase(""))
					return lhs.getName().compareTo(rhs.getName());
				else
					return (TextUtils.isEmpty(lhs.getName()) ? 0 : 1) - (TextUtils.isEmpty(rhs.getName()) ? 0 : 1);
			}
		});
		dishesAdapter.notifyDataSetChanged();
	}

	/**
	 * Works like getDishesList, but for cuisines.
	 */
	public void getCuisinesList() {
		showProgressBar(true);
		SoshiokVolley.getSfClient().getCuisines(getCuisineListener(),
				getErrorListener());
	}
	
	/*
	 * sort cuisine with alphabet
	 */
	
	public void sortCuisineAdapterWithAlphabet(){
		cuisineAdapter.sort(new Comparator<MCuisine>(){
			@Override
			public int compare(MCuisine lhs, MCuisine rhs) {
				// String.compareTo is case-sensitive, so "Zen" sorts before "asian". A cuisine
				// with a null type cannot be compared here.
				return lhs.getType().compareTo(rhs.getType());
			}
		});
		cuisineAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the cuisine list with the parsed result and sorts it. The listener depends on
	 * cuisineAdapter already existing.
	 */
	private Response.Listener<JSONObject> getCuisineListener(){
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);				
				List<MCuisine> cuisinesTmp = DataParsingController.parseCuisinesArrayData(json);				
				cuisines.clear();
				cuisines.addAll(cuisinesTmp);
				sortCuisineAdapterWithAlphabet();						
			}
		};
	}

	/**
	 * Only the GPS provider is checked. When it is off, the spinner and the pull-to-refresh are
	 * ended and page is left unchanged.
	 */
	public void getRestaurantNearby() {
		showProgressBar(true);
		LocationManager lm = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gps_enabled) {
			showProgressBar(false);
			lvNearby.onRefreshComplete();
			ToastUtility.showToastWithImage(mContext,
					-1,
					"GPS is disabled",
					0);
		} else {
			// page is moved forward before the location is known. The listeners read the field
			// when they run, not the value at request time.
			page++;
			LocationUtility location = new LocationUtility(mContext);
			location.setLocationInterface(new LocationUtility.LocationInterface() {
				@Override
				public void locationCallback(double lattitude, double longtitude) {
					// Coordinates are sent as their default double-to-string text.
					SoshiokVolley.getSfClient().getRestaurantsNearBy(
							lattitude + "", longtitude + "", page,
							getNearbyRestaurantListener(),
							getNearbyErrorListener());
				}
			});
			location.getUserLocation();
		}
	}
	
	/**
	 * Handles the nearby request in two steps: it parses the restaurants, then asks a second
	 * client for presenter info by their ids. The list, adapter and spinner are updated only after
	 * that second response.
	 */
	private Response.Listener<JSONObject> getNearbyRestaurantListener(){
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				
				final List<MRestaurant> restaurantsTmp = DataParsingController.parseRestaurantsArrayData(json);
				// The ids of this page's restaurants are what the presenter-info request asks for.
				String ids = MRestaurant.getIdsFromRestaurants(restaurantsTmp);
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "where_to_eat", ids, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray jsonArr) {
						showProgressBar(false);
						try {							
							MRestaurant.mergeVnvRestaurantInfo(restaurantsTmp, jsonArr);
							
							// Page 1 means a fresh load or a pull-to-refresh, so old rows are
							// dropped. Later pages are appended.
							if(page == 1){
								nearbyRestaurants.clear();
							}
							nearbyRestaurants.addAll(restaurantsTmp);
							
							nearbyAdapter.notifyDataSetChanged();
							lvNearby.onRefreshComplete();
							// The toast checks this page's results, not the whole list, so an
							// empty later page also shows "No result found".
							if (restaurantsTmp.isEmpty()) {
								ToastUtility.showToastWithImage(mContext,
										-1,
										"No result found",
										0);
							}
						} catch (SoshiokException e) {
							// If the merge fails, this page's rows are not added and page keeps
							// its new value. Only the refresh indicator is ended.
							e.printStackTrace();
							lvNearby.onRefreshComplete();
						}
					}
				}, getNearbyErrorListener());				
								
			}
		};
	}

	/**
	 * A failed nearby load asks for the same page next time and ends the pull-to-refresh.
	 */
	private Response.ErrorListener getNearbyErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				// Undoes the increment from getRestaurantNearby, so the next call asks for the
				// same page again. This listener serves both the restaurant request and the
				// presenter-info request.
				page--;
				lvNearby.onRefreshComplete();
				getErrorListener().onErrorResponse(e);
			}
		};
	}

	/**
	 * Section titles are the first character of a dish name or cuisine type, taken as it is and
	 * without changing case.
	 */
	private class NumericAndAlphabetSectionizer implements
			Sectionizer<Object> {
		@Override
		public String getSectionTitleForItem(Object obj) {
			/* if object is dish */
			if(obj instanceof MDish && ((MDish)obj).getName() != null && !((MDish)obj).getName().equalsIgnoreCase("")){				
				return ((MDish) obj).getName().substring(0, 1);
			}
			/* if object is cuisine */
			if(obj instanceof MCuisine){			
				return ((MCuisine) obj).getType().substring(0, 1);
			}			
			
			// A dish with a null or empty name, or any other object, gets an empty title.
			return "";
		}
	}

	/**
	 * Fast-scroll index for the dish list, with "#" for names starting with a digit and then one
	 * section for each letter A to Z.
	 */
	public class DishesSectionAdapter extends
			SectionAdapter<Object> implements SectionIndexer {

		/**
		 * Index 0 is "#" and index i > 0 is the letter at i, so there are 27 sections.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public DishesSectionAdapter(Context context, BaseAdapter adapter,
				int headerLayoutId, int labelId, Sectionizer<Object> sectionizer) {
			super(context, adapter, headerLayoutId, labelId, sectionizer);
		}

		/**
		 * Looks for the first item under the requested section and falls back to earlier sections
		 * when it finds none. For example, if no dish starts with "C" (section 3), it tries "B",
		 * then "A", then the digits 0 to 9 in section 0. If nothing matches, it returns 0.
		 */
		public int getPositionForSection(int section) {
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < getCount(); j++) {
					// Section 0 stands for "#", so the first character is tested against each
					// digit 0 to 9 instead of a letter.
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (((MDish)getItem(j)).getName() != null && !((MDish)getItem(j)).getName().equalsIgnoreCase("") && StringMatcher.match(String.valueOf(((MDish) getItem(j)).getName()
									.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (((MDish)getItem(j)).getName() != null && !((MDish)getItem(j)).getName().equalsIgnoreCase("") && StringMatcher
								.match(String.valueOf(((MDish) getItem(j)).getName()
										.charAt(0)), String.valueOf(mSections
										.charAt(i)))) {
							return j;
						}
					}
				}
			}
			return 0;
		}

		/**
		 * Always returns section 0, whatever the position.
		 */
		public int getSectionForPosition(int arg0) {
			return 0;
		}

		public Object[] getSections() {
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
	}

	/**
	 * Shows one dish per row: name, number of places and thumbnail. Rows are reused through a
	 * holder stored in the row's tag.
	 */
	public class DishesAdapter extends ArrayAdapter<MDish> {
		private DishesHolder holder;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private Context ctx;

		public DishesAdapter(Context context, int resource, List<MDish> objects) {
			super(context, resource, objects);
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// Reads from the shared dishes list by position. That list is the one this adapter
			// wraps, so it is in the same order.
			MDish dish = dishes.get(position);

			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = inflater.inflate(R.layout.wte_dishes_row, parent, false);

				holder = new DishesHolder();
				holder.tvName = (TextView) row.findViewById(R.id.tvName);
				holder.tvPlaceCount = (TextView) row
						.findViewById(R.id.tvPlacesCount);
				holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);

				holder.tvName.setTypeface(FontUtility.get(mContext,
						"Roboto-Bold.ttf"));
				holder.tvPlaceCount.setTypeface(FontUtility.get(mContext,
						"Roboto-Bold.ttf"));

				row.setTag(holder);
			} else {
				holder = (DishesHolder) row.getTag();
			}

			// Fonts are set only when a row is first inflated. Recycled rows keep them and only
			// get new text and a new image.
			if (holder != null) {
				holder.tvName.setText(TextRefineUtil.refineString(dish.getName()));
				holder.tvPlaceCount.setText(TextRefineUtil.refineString(dish
						.getTotalCount()) + " places");
				imageLoader.displayImage(dish.getFeaturedImage(),
						holder.ivThumb, options, animateFirstListener);
			}

			return row;
		}

	}

	/**
	 * Works like DishesSectionAdapter, but matches on the first character of each cuisine's type
	 * and skips the null or empty check.
	 */
	public class CuisinesSectionAdapter extends
			SectionAdapter<Object> implements SectionIndexer {

		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public CuisinesSectionAdapter(Context context, BaseAdapter adapter,
				int headerLayoutId, int labelId, Sectionizer<Object> sectionizer) {
			super(context, adapter, headerLayoutId, labelId, sectionizer);
		}

		/**
		 * Uses the same fallback search as the dish index: it steps back one section at a time,
		 * and digits stand for "#". It returns 0 when nothing matches.
		 */
		public int getPositionForSection(int section) {
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < getCount(); j++) {
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String
									.valueOf(((MCuisine) getItem(j)).getType()
											.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String
								.valueOf(((MCuisine) getItem(j)).getType().charAt(0)),
								String.valueOf(mSections.charAt(i)))) {
							return j;
						}
					}
				}
			}
			return 0;
		}

		public int getSectionForPosition(int arg0) {
			return 0;
		}

		public Object[] getSections() {
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
	}

	/**
	 * Works like DishesAdapter, but shows the cuisine type and its total restaurant count.
	 */
	public class CuisinesAdapter extends ArrayAdapter<MCuisine> {
		private CuisineHolder holder;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private Context ctx;

		public CuisinesAdapter(Context context, int resource,
				List<MCuisine> objects) {
			super(context, resource, objects);
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			MCuisine cuisine = cuisines.get(position);

			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = inflater.inflate(R.layout.wte_cuisine_row, parent, false);

				holder = new CuisineHolder();
				holder.tvName = (TextView) row.findViewById(R.id.tvName);
				holder.tvPlaceCount = (TextView) row
						.findViewById(R.id.tvPlacesCount);
				holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);

				holder.tvName.setTypeface(FontUtility.get(mContext,
						"Roboto-Bold.ttf"));
				holder.tvPlaceCount.setTypeface(FontUtility.get(mContext,
						"Roboto-Bold.ttf"));

				row.setTag(holder);
			} else {
				holder = (CuisineHolder) row.getTag();
			}

			if (holder != null) {
				holder.tvName.setText(TextRefineUtil.refineString(cuisine.getType()));
				holder.tvPlaceCount.setText(TextRefineUtil.refineString(cuisine
						.getTotalRestaurantCount()) + " places");
				imageLoader.displayImage(cuisine.getFeaturedImage(),
						holder.ivThumb, options, animateFirstListener);
			}

			return row;
		}
	}

	/**
	 * Shows one nearby restaurant per row, with its name and a single line that joins the distance
	 * and the address.
	 */
	public class RestaurantNearyByAdapter extends
			ArrayAdapter<MRestaurant> {
		private RestaurantNearbyHolder holder;
		private Context ctx;

		public RestaurantNearyByAdapter(Context context, int resource,
				List<MRestaurant> objects) {
			super(context, resource, objects);
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			MRestaurant restaurant = nearbyRestaurants.get(position);
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = inflater.inflate(R.layout.wte_nearby_row, parent, false);

				holder = new RestaurantNearbyHolder();
				holder.tvName = (TextView) row.findViewById(R.id.tvNameRes);
				holder.tvDistance = (EllipsizingTextView) row
						.findViewById(R.id.tvDistance);
				// Keeps the distance and address on one line, so a long address is cut off.
				holder.tvDistance.setMaxLines(1);

				holder.tvName.setTypeface(FontUtility.get(mContext,
						"Roboto-Bold.ttf"));
				holder.tvDistance.setTypeface(FontUtility.get(mContext,
						"Roboto-Regular.ttf"));

				row.setTag(holder);
			} else {
				holder = (RestaurantNearbyHolder) row.getTag();
			}

			if (holder != null) {
				holder.tvName.setText(TextRefineUtil.refineString(restaurant.getName()));
				String des = "";

				// A null distance, or the text "null", shows as "Undefined". Any other value that
				// is not empty is rounded to two decimals.
				if (restaurant.getDistance() == null
						|| restaurant.getDistance().equals("null")) {
					des = des + "Undefined";
				} else {
					if (!TextUtils.isEmpty(restaurant.getDistance()))
						des = des + roundDistance(restaurant.getDistance(), 2);
				}

				// " km - " and the address are added only when an address exists. For example, a
				// distance of "0.456" with address X shows "0.46 km - X".
				if (restaurant.getAddress() != null
						&& !restaurant.getAddress().equals("null")) {
					des = des + " km" + " - ";
					des = des + TextRefineUtil.refineString(restaurant.getAddress());
				}
				holder.tvDistance.setText(des);
			}

			return row;
		}
	}

	public static class CuisineHolder {
		TextView tvName;
		TextView tvPlaceCount;
		ImageView ivThumb;

	}

	public static class DishesHolder {
		TextView tvName;
		TextView tvPlaceCount;
		ImageView ivThumb;

	}

	public static class RestaurantNearbyHolder {
		public TextView tvName;
		public EllipsizingTextView tvDistance;
	}

	/**
	 * Parses the text as a BigDecimal, which throws NumberFormatException for text that is not a
	 * number, and rounds half-up to the given scale. For example, "1.235" at 2 becomes 1.24 and
	 * "1.234" becomes 1.23.
	 */
	public static BigDecimal roundDistance(String d, int decimalpoint) {
		BigDecimal distance = new BigDecimal(d);
		distance = distance.setScale(decimalpoint, BigDecimal.ROUND_HALF_UP);
		return distance;

	}

	/**
	 * Like onQueryTextSubmit, but it also sends an internal-search tag before opening the results.
	 */
	@Override
	public boolean onQuerySubmit(String query) {
		// tracking OR send tag
		ATTagging.sendTag(mContext, "InternalSearch", "2", true);

		switchContent(new WTERestaurantListFragment(query), true);
		hideSoftKeyboard();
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
	
	

	/**
	 * Each adapter was built over one of the list fields, so clearing through the adapters also
	 * empties dishes, cuisines and nearbyRestaurants. Nulling the adapters makes changeModeView
	 * create new ones.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(dishesAdapter != null){
			dishesAdapter.clear();
			dishesAdapter = null;
		}
		if(cuisineAdapter != null){
			cuisineAdapter.clear();
			cuisineAdapter = null;
		}
		if(nearbyAdapter != null){
			nearbyAdapter.clear();
			nearbyAdapter = null;
		}
	}
}
