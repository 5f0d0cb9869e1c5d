/*
 * Lists restaurants near the user in a pull-to-refresh list view, a page at a time.
 * getRestaurantNeayBy advances page and asks LocationUtility for the user's position, and the
 * location callback requests that page of nearby restaurants. The success listener fetches
 * presenter details for the returned ids, merges them and adds the restaurants to the list the
 * adapter reads. Pulling down starts over from page 1, reaching the last row loads the next page,
 * and failures step page back. Tapping a row opens that restaurant's detail screen.
 */
package sg.peltetia.soshiok_android.fragment.wheretoeat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.LocationUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;

public class WTENearbyFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private LinearLayout llAds;
	/**
	 * The same list object backs the adapter, so changes here show once notifyDataSetChanged is
	 * called.
	 */
	public List<MRestaurant> restaurants;
	public PullToRefreshListView lvResNearby;
	private RestaurantNearyByAdapter adapter;

	/**
	 * Number of the last page requested; 0 before any request.
	 */
	public int page = 0;
	/**
	 * True from when a request is sent in the location callback until either listener runs; it
	 * keeps the last-row listener from starting another load meanwhile.
	 */
	private boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each new view starts with an empty list and page 0, so onResume loads page 1 again.
		restaurants = new ArrayList<MRestaurant>();
		page = 0;
		View view = inflater.inflate(R.layout.wte_nearby_fragment, null);
		findViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showCustomActionBar(true, null, "Nearby Restaurants", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (restaurants.size() == 0) {
			getRestaurantNeayBy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up returns to the previous screen; true is returned for every item.
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	/**
	 * Find out all the views
	 */
	private void findViews(View view) {
		llAds = (LinearLayout) view.findViewById(R.id.llAds);
		tvModeView = (TextView) view.findViewById(R.id.tvModeView);
		tvModeView.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		lvResNearby = (PullToRefreshListView) view.findViewById(R.id.lvNearby);
		adapter = new RestaurantNearyByAdapter(mContext, R.layout.wte_nearby_row, restaurants);
		lvResNearby.setAdapter(adapter);
		lvResNearby.setOnItemClickListener(this);
		lvResNearby.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing and notifying empties the screen at once; page 0 makes the next request
				// ask for page 1.
				page = 0;
				restaurants.clear();
				adapter.notifyDataSetChanged();
				getRestaurantNeayBy();
			}
		});
		lvResNearby.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (!loading) {
					getRestaurantNeayBy();
				}
			}
		});

	}

	/**
	 * Retrieves list of Neayby restaurant
	 */
	public void getRestaurantNeayBy() {
		showProgressBar(true);
		// page is raised before the location is known, so the callback sends the new value, e.g. 2
		// becomes 3.
		page += 1;
		final LocationUtility location = new LocationUtility(mContext);
		location.setLocationInterface(new LocationUtility.LocationInterface() {
			@Override
			public void locationCallback(double lattitude, double longtitude) {
				loading = true;
				// Coordinates go out as their decimal strings, e.g. 1.35 becomes "1.35".
				SoshiokVolley.getSfClient().getRestaurantsNearBy(new StringBuilder().append(lattitude).toString(),
						new StringBuilder().append(longtitude).toString(), page, getListener(), getErrorListener());
			}
		});
		location.getUserLocation();
	}

	/**
	 * Handle get restaurants success
	 */
	private Response.Listener<JSONObject> getListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The parsed page waits for presenter details on its ids before it is merged and
				// added.
				final List<MRestaurant> restaurantsTmp = DataParsingController.parseRestaurantsArrayData(json);
				String ids = MRestaurant.getIdsFromRestaurants(restaurantsTmp);
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "where_to_eat", ids,
						new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray jsonArr) {
								showProgressBar(false);
								loading = false;
								try {
									MRestaurant.mergeVnvRestaurantInfo(restaurantsTmp, jsonArr);
									// Page 1 replaces what is shown; any later page is appended.
									if (page == 1) {
										restaurants.clear();
									}
									restaurants.addAll(restaurantsTmp);
									adapter.notifyDataSetChanged();
									lvResNearby.onRefreshComplete();
								} catch (SoshiokException e) {
									e.printStackTrace();
									// A failed merge counts as not loaded, so the next request
									// asks for the same page again.
									page -= 1;
									lvResNearby.onRefreshComplete();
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
				showProgressBar(false);
				// Covers failures of both the restaurant and the presenter request, and rolls page
				// back so the failed page is asked for again.
				page -= 1;
				loading = false;
				lvResNearby.onRefreshComplete();
				Log.e("Connection Failed", "Connection Failed => " + err.getMessage() + " stack trace: " + err.getStackTrace());
				VolleyErrorHelper.getMessage(err, mContext);
				ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", 0);
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item id, not the position, is the index: ArrayAdapter reports each item's index as
		// its id, which stays right when the list view places header rows before the items.
		ATTagging.tagClicks(mContext, "Nearby : " + restaurants.get((int) id).getName() + " button is clicked",
				"19", "", ATParams.clicType.navigation);
		goToWTEDetail(restaurants.get((int) id));
	}

	/**
	 * Navigate to restaurant detail screen
	 */
	private void goToWTEDetail(MRestaurant mRestaurant) {
		// Opens the detail screen only when hosted by ContentActivity.
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			activity.switchContent(new WTERestaurantDetailFragment(mRestaurant), true);
		}
	}

	/**
	 * Builds one row per restaurant, showing its name and distance and reusing recycled rows.
	 */
	public class RestaurantNearyByAdapter extends ArrayAdapter<MRestaurant> {

		private Context ctx;
		/**
		 * Holder of the row being bound, reassigned on every getView call.
		 */
		private RestaurantNearbyHolder holder;

		public RestaurantNearyByAdapter(Context context, int resource, List<MRestaurant> objects) {
			super(context, resource, objects);
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reads the outer restaurants list, the same list passed to the superclass.
			final MRestaurant restaurant = restaurants.get(position);
			// A new row has its views looked up and styled once and kept in its tag, so recycled
			// rows skip findViewById.
			if (row == null) {
				row = LayoutInflater.from(ctx).inflate(R.layout.wte_nearby_row, parent, false);
				holder = new RestaurantNearbyHolder();
				holder.tvName = (TextView) row.findViewById(R.id.tvNameRes);
				holder.tvDistance = (TextView) row.findViewById(R.id.tvDistance);
				holder.tvName.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
				holder.tvDistance.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				row.setTag(holder);
			} else {
				holder = (RestaurantNearbyHolder) row.getTag();
			}
			if (holder != null) {
				holder.tvName.setText(TextRefineUtil.refineString(restaurant.getName()));
				holder.tvDistance.setText(TextRefineUtil.refineString(restaurant.getDistance()));
			}
			return row;
		}
	}

	/**
	 * Caches a row's name and distance views.
	 */
	public static class RestaurantNearbyHolder {
		public TextView tvName;
		public TextView tvDistance;
	}
}
