/*
 * Shows one dish and the restaurants that serve it. A header holds the dish image, name and place
 * count, and below it restaurant rows are built by hand inside a pull-to-refresh scroll view.
 * getAllRestaurant advances the page counter and asks for that page by dish id. The success
 * listener fetches presenter details for the returned ids, merges them in and rebuilds the rows,
 * while the error listener rolls the counter back. The restaurants list outlives the view, so
 * onResume can redraw rows without a request, and search submissions open a restaurant list
 * screen.
 */
package sg.peltetia.soshiok_android.fragment.wheretoeat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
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
import sg.peltetia.soshiok_android.model.MDish;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * Build through the MDish constructor. After a re-creation the no-arg constructor creates
 * restaurants and dish comes back from the saved state; onCreateView, findViews and onResume all
 * dereference both.
 */
@SuppressLint("ValidFragment")
public class WTEDishDetailFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchMenuListener {
	public static final String TAG = "WTEDishDetailFragment";
	/**
	 * True until the first onCreateView that has a dish, so pageAT is built from pagePre once even
	 * when the view is created again after returning from the back stack.
	 */
	private boolean isFirst = true;
	private LinearLayout llAds;
	private TextView tvDishName, tvPlacesCount;
	private ImageView ivThumb;
	private PullToRefreshScrollView svRestaurants;

	/**
	 * Set by the constructor or restored in onCreate; the header and the request by dish id read
	 * it with no null check.
	 */
	private MDish dish;
	/**
	 * Restaurants loaded so far across all pages, in request order; it survives view recreation,
	 * which is why onResume can redraw from it.
	 */
	private List<MRestaurant> restaurants;
	private LinearLayout dishesDetail;
	private TextView tvNameRes, tvCuisineType;
	private ImageLoadingListener animateFirstListener;

	public WTEDishDetailFragment() {
		restaurants = new ArrayList<MRestaurant>();
		// Keeps the tracking page in effect when the fragment is built; onCreateView adds the dish
		// name to it.
		pagePre = pageAT;

	}

	public WTEDishDetailFragment(MDish dish) {
		restaurants = new ArrayList<MRestaurant>();
		this.dish = dish;
		pagePre = pageAT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills dish only when it is still unset, as it is after re-creation through the no-arg
		// constructor.
		if (savedInstanceState != null && dish == null) {
			dish = (MDish) savedInstanceState.getSerializable("dish");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("dish", dish);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (isFirst && this.dish != null) {
			isFirst = false;
			pageAT = ATTagging.createPage(pagePre, this.dish.getName());
			paramsAT.clear();
		}
		NetRating.trackingEvent("Enter Dish_Details_View " + this.dish.getName(), mContext);
		View view = inflater.inflate(R.layout.wte_dish_list_detail_fragment, null);
		setHasOptionsMenu(true);
		findViews(view);
		// Create the view and add WhereToEat Ad
		adView = createAdView(ConstantAds.ADSIZE_320X50, "/5908/SoShiok_Android/WhereToEat", new AdsLoaded() {
			@Override
			public void onLoaded() {
				isHeadingAdLoaded = true;
				if (adView.getVisibility() != View.GONE) {
					llAds.addView(adView);
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// Both branches show the "Dishes" title and the same search hint, with this fragment as
		// listener; they differ in which argument carries the title and in the flag beside it.
		if (isShowBackButton) {
			showCustomActionBar(false, "Dishes", null, false, false, this, "Search for Restaurants...");
		} else {
			showCustomActionBar(false, null, "Dishes", true, false, this, "Search for Restaurants...");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty list means nothing has loaded yet, so the next page is requested; otherwise the
		// rows lost with the old view are rebuilt from memory.
		if (restaurants.isEmpty()) {
			getAllRestaurant();
		} else {
			// refresh the 'restaurant' view
			dishesDetail.removeAllViews();
			for (MRestaurant mRes : restaurants) {
				addViewChild(R.layout.wte_dish_detail_row_fragment, mRes);
			}
		}
		if (dish != null) {
			// The flag computed from the login check is true only when the user is not logged in.
			ATTagging.tagCustomVariable(mContext, "Dishes::" + pageAT + "::WhereToEat_SubListing_Page", "7", " ", " ", "1",
					UserUtility.isLogin(mContext) ? false : true, true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when no view was ever created.
		if (dishesDetail != null) {
			dishesDetail.removeAllViews();
		}
	}

	private void findViews(View view) {
		llAds = (LinearLayout) view.findViewById(R.id.llAds);
		animateFirstListener = new AnimateFirstDisplayListener();
		ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
		tvDishName = (TextView) view.findViewById(R.id.tvName);
		tvPlacesCount = (TextView) view.findViewById(R.id.tvPlacesCount);
		// dish must be set before this runs; e.g. a total count of 12 shows "12 places".
		imageLoader.displayImage(dish.getFeaturedImage(), ivThumb, options, animateFirstListener);
		tvDishName.setText(dish.getName());
		tvPlacesCount.setText(new StringBuilder().append(dish.getTotalCount()).append(" places").toString());
		tvDishName.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvPlacesCount.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		svRestaurants = (PullToRefreshScrollView) view.findViewById(R.id.svRestaurants);
		dishesDetail = (LinearLayout) view.findViewById(R.id.dishesDetail);

		svRestaurants.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// With page at 0 and the list empty, getAllRestaurant asks for page 1, which the
				// success listener treats as a fresh start.
				page = 0;
				restaurants.clear();
				getAllRestaurant();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Asks for the page after the last one requested, to be appended.
				getAllRestaurant();
			}

		});
	}

	public void addViewChild(int layout, final MRestaurant res) {
		LayoutInflater infaInflater = LayoutInflater.from(mContext);
		// Inflated against dishesDetail so the row takes that parent's layout parameters, but
		// attached only at the end, after its text and click handler are set.
		View row = infaInflater.inflate(layout, dishesDetail, false);
		// These two fields are reassigned for every row, so they point only at the latest row.
		tvNameRes = (TextView) row.findViewById(R.id.tvNameRes);
		tvCuisineType = (TextView) row.findViewById(R.id.tvCuisineType);

		tvNameRes.setText(TextRefineUtil.refineString(res.getName()));
		// The location line keeps the layout's text when the value is null or the literal text
		// "null".
		if (res.getLocation() != null && !res.getLocation().equals("null")) {
			tvCuisineType.setText(TextRefineUtil.refineString(res.getLocation()));
		}

		tvNameRes.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvCuisineType.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ATTagging.tagClicks(mContext, "res: " + res.getName() + " button is clicked",
						"19", "", ATParams.clicType.navigation);
				goToWTEDetail(res);
			}
		});
		dishesDetail.addView(row);
	}

	/**
	 * Retrieves all restaurants on page
	 */
	public void getAllRestaurant() {
		showProgressBar(true);
		// The counter moves before the request, so the listeners read it as the page just asked
		// for; e.g. after pages 1 and 2, a pull-up asks for page 3.
		page += 1;
		SoshiokVolley.getSfClient().getRestaurantsByDishId(dish.getId(), page, getListener(), getErrorListener());
	}

	/**
	 * Handle get restaurants success
	 */
	private Response.Listener<JSONObject> getListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// Each page takes two requests: the parsed restaurants wait in tmpRestaurants
				// until presenter details for their ids arrive, and the progress bar stays up
				// across both.
				final List<MRestaurant> tmpRestaurants = DataParsingController.parseRestaurantsArrayData(json);
				String ids = MRestaurant.getIdsFromRestaurants(tmpRestaurants);
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "where_to_eat", ids,
						new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray jsonArr) {
								showProgressBar(false);
								try {
									MRestaurant.mergeVnvRestaurantInfo(tmpRestaurants, jsonArr);
									// Page 1 is a fresh load, so earlier entries are dropped;
									// later pages append.
									if (page == 1) {
										restaurants.clear();
									}
									// Every row is removed and each restaurant redrawn, so a new
									// page rebuilds the whole list rather than adding only its
									// rows.
									dishesDetail.removeAllViews();
									restaurants.addAll(tmpRestaurants);
									for (MRestaurant mRes : restaurants) {
										addViewChild(R.layout.wte_dish_detail_row_fragment, mRes);
									}
									svRestaurants.onRefreshComplete();
								} catch (SoshiokException e) {
									e.printStackTrace();
									svRestaurants.onRefreshComplete();
									ToastUtility.showToastWithImage(mContext, -1, "Failed to load restaurants", 0);
								}

							}
						}, getErrorListener());
			}
		};
	}

	/**
	 * Handle get restaurants fail
	 */
	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				// Also serves the presenter-details request, so a failure at either step lands
				// here.
				Log.e("Connection Failed", "Connection Failed => " + err.getMessage() + " stack trace: " + err.getStackTrace());
				VolleyErrorHelper.getMessage(err, mContext);
				ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", 0);
				showProgressBar(false);
				// The requested page was not loaded, so the next request asks for it again.
				page -= 1;
				svRestaurants.onRefreshComplete();
			}
		};
	}

	/**
	 * Navigate to restaurant detail screen
	 */
	private void goToWTEDetail(MRestaurant mRestaurant) {
		// Navigation needs a ContentActivity host; otherwise a row click only records its tag.
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			activity.switchContent(new WTERestaurantDetailFragment(mRestaurant), true);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true tells the SearchView the submit was handled here.
		switchContent(new WTERestaurantListFragment(query), true);
		hideSoftKeyboard();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQuerySubmit(String query) {
		// Unlike onQueryTextSubmit, this records search tags first and does not hide the keyboard.
		ATTagging.sendTag(mContext, "InternalSearch", "2", true);
		ATTagging.tagSearch(mContext, query, "2", "", ATParams.clicType.navigation);
		switchContent(new WTERestaurantListFragment(query), true);
		return true;
	}

	@Override
	public boolean onSearchOpen() {
		return false;
	}

	@Override
	public boolean onSearchCancel() {
		return false;
	}

}
