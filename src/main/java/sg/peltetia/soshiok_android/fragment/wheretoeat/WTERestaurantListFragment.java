/*
 * Shows a pull-to-refresh, alphabetically indexed list of restaurants, either all of them or the
 * results of a text search, and opens a detail screen when a row is tapped. Each load asks the
 * server for the next page, gets extra info for the returned ids from a second service, merges it
 * into the parsed restaurants, then adds them to the shared list and re-sorts it. One list
 * instance, restaurants, backs the row adapter, which is wrapped by the section adapter; all
 * loading, searching and restoring changes that list in place and then notifies the adapter. The
 * page counter and isSearchMode decide whether a refresh or a scroll to the end calls the
 * full-list request or the search request.
 */
package sg.peltetia.soshiok_android.fragment.wheretoeat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Comparator;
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
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.StringMatcher;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.widget.IndexableListView;
import sg.peltetia.soshiok_android.widget.RefreshIndexableListView;
import sg.peltetia.soshiok_android.widget.SectionAdapter;
import sg.peltetia.soshiok_android.widget.Sectionizer;

/**
 * Two construction paths: the no-argument one lists all restaurants, and the query one starts
 * directly in search mode with that query. A framework re-creation goes through the no-argument
 * constructor and restores query and the search mode from the saved state.
 */
@SuppressLint("ValidFragment")
public class WTERestaurantListFragment extends BaseFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener{
	private RestaurantSectionAdapter adapterSection;
	private RestaurantAdapter adapter;
	private List<MRestaurant> restaurants;
	/**
	 * Snapshot of the shown list, taken when the search action opens and copied back into
	 * restaurants when it closes, so leaving a search brings back the earlier rows without a new
	 * request.
	 */
	private List<MRestaurant> restaurantsBackup;
	private RefreshIndexableListView lvRestaurants;
	private LinearLayout llAds;
	private String query;

	/**
	 * Number of the last page requested. It is 0 before any request, and each fetch increments it
	 * before sending, so the first request after a reset asks for page 1.
	 */
	private int page = 0;

	/**
	 * Chooses which request the refresh, scroll-to-end and resume paths send; true means query is
	 * searched.
	 */
	private boolean isSearchMode;

	public WTERestaurantListFragment() {
		restaurantsBackup = new ArrayList<MRestaurant>();
		isSearchMode = false;
	}

	public WTERestaurantListFragment(String query) {
		this.query = query;
		restaurantsBackup = new ArrayList<MRestaurant>();
		isSearchMode = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The query == null check lets a query passed to the constructor win over any value in the
		// saved state.
		if (savedInstanceState != null && query == null) {
			query = savedInstanceState.getString("query");
			isSearchMode = savedInstanceState.getBoolean("isSearchMode");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("query", query);
		outState.putBoolean("isSearchMode", isSearchMode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Restaurant_Listing_View", mContext);
		// A new empty list is made here and findViews hands this same instance to the adapter, so
		// it must be set before findViews runs.
		restaurants = new ArrayList<MRestaurant>();
		// A fragment opened in search mode gets no options menu, so it has no search action of its
		// own.
		if (isSearchMode){
			setHasOptionsMenu(false);
		}else{
			setHasOptionsMenu(true);
		}

		View view = inflater.inflate(R.layout.wte_restaurant_list_fragment, null);
		findViews(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sorts whatever the list holds when the activity is ready; rows from the network are
		// sorted again as each page arrives.
		sortAdapterWithAlphabet();
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(false, null, "Restaurants", false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		SearchView searchView = new SearchView(actionBar.getThemedContext());
		menu.add(Menu.NONE, 0, Menu.NONE, "Search")
				.setIcon(R.drawable.icon_search)
				.setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The search item was the only item added, so index 0 finds it.
		MenuItem menuSearch = menu.findItem(menu.getItem(0).getItemId());

		searchView.setQueryHint("Search for restaurant...");
		searchView.setOnQueryTextListener(this);

		// Expand/collapse listeners need API 14; older devices use click/close listeners instead
		if (Build.VERSION.SDK_INT >= 14) {
			menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// Backs up the current rows before any search replaces them.
					restaurantsBackup.clear();
					restaurantsBackup.addAll(restaurants);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Restores the pre-search rows in place, so the adapter that holds this list
					// sees them after notifyDataSetChanged.
					restaurants.clear();
					restaurants.addAll(restaurantsBackup);
					adapter.notifyDataSetChanged();
					isSearchMode = false;
					return true;
				}
			});
		}else{
			searchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ATTagging.tagClicks(mContext,"search view button is clicked", "19", "", ATParams.clicType.navigation);

					restaurantsBackup.clear();
					restaurantsBackup.addAll(restaurants);
				}
			});

			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					restaurants.clear();
					restaurants.addAll(restaurantsBackup);
					adapter.notifyDataSetChanged();
					isSearchMode = false;
					return false;
				}
			});
		}

		if( query != null)
		{
			// Passing true submits the query, which runs onQueryTextSubmit and starts the search
			// for a fragment created with a query.
			searchView.setQuery(query, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// An empty list with no query means a fresh full listing: the page is reset and page 1 is
		// requested. In search mode the search is requested again from page 1. A non-empty full
		// list is kept as it is, for example when coming back from a detail screen.
		if (restaurants.size() == 0 && TextUtils.isEmpty(query)) {
			page = 0;
			getAllRestaurant();
		}else if(isSearchMode){
			page = 0;
			getSearchResult();
		}
	}

	private void findViews(View v){
		llAds = (LinearLayout) v.findViewById(R.id.llAds);
		tvModeView = (TextView) v.findViewById(R.id.header);
		tvModeView.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));

		lvRestaurants = (RefreshIndexableListView) v.findViewById(R.id.lvRestaurants);
		adapter = new RestaurantAdapter(mContext, R.layout.wte_content_fragment, restaurants);
		// Section headers come from the sectionizer, which groups rows by the first character of
		// the trimmed name.
		adapterSection = new RestaurantSectionAdapter(mContext, adapter, R.layout.section_header, R.id.title, new NumericAndAlphabetSectionizer());
		lvRestaurants.setAdapter(adapterSection);
		lvRestaurants.setOnItemClickListener(this);

		lvRestaurants.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<IndexableListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<IndexableListView> refreshView) {
				// Pull-to-refresh starts over: the page resets, the rows are cleared at once, and
				// the next fetch asks for page 1.
				page = 0;
				restaurants.clear();
				adapter.notifyDataSetChanged();
				if(isSearchMode){
					getSearchResult();
				}else{
					getAllRestaurant();
				}
			}

		});

		lvRestaurants.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Reaching the end loads the next page of whichever source is active.
				if( isSearchMode)
				{
					getSearchResult();
				}
				else
				{
					getAllRestaurant();
				}

			}
		});

	}

	public void getAllRestaurant(){
		showProgressBar(true);
		// Incremented before the request; the error listener steps it back if the request fails.
		page ++;
		SoshiokVolley.getSfClient().getAllRestaurants(page, getListener(), getErrorListener());
	}

	public void getSearchResult(){
		Toast.makeText(mContext, "getSearchResult", Toast.LENGTH_SHORT).show();
		showProgressBar(true);
		page ++;
		SoshiokVolley.getSfClient().searchRestaurants(mContext, query, page, getSearchListener(), getErrorListener());
	}

	public void sortAdapterWithAlphabet(){
		adapter.sort(new Comparator<MRestaurant>(){
			public int compare(MRestaurant lhs, MRestaurant rhs) {
				// String.compareTo orders by character code, so digits come before upper case and
				// upper case before lower case: "7 Eleven" sorts before "Ah Hock", and "Ah Hock"
				// before "ah meng".
				return  lhs.getName().trim().compareTo(rhs.getName().trim());
			}
		});
		adapter.notifyDataSetChanged();
	}


	private Response.Listener<JSONObject> getListener(){
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				// Declared final so the nested listener can merge the second service's info into
				// these same objects.
				final List<MRestaurant> restaurantsTmp = DataParsingController.parseRestaurantsArrayData(json);

				String ids = MRestaurant.getIdsFromRestaurants(restaurantsTmp);
				Log.e("WTERestaurantList", ids+"");
				Log.e("WTERestaurantList", "List size: "+restaurantsTmp.size() +"");

				// Second request, keyed by the ids of this page's restaurants; the rows are added
				// only after it answers, and its failure goes to the same error listener.
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "where_to_eat", ids, new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray jsonArr) {
						try {
							MRestaurant.mergeVnvRestaurantInfo(restaurantsTmp, jsonArr);

							// On page 1 the list is cleared again here, after the data arrives, so
							// only the new rows remain.
							if( page == 1 )
							{
								restaurants.clear();
							}
							restaurants.addAll(restaurantsTmp);

							// Sorting the whole list after adding means a later page's rows are
							// spread through the list by name rather than added at the bottom.
							sortAdapterWithAlphabet();
							lvRestaurants.onRefreshComplete();
						} catch (SoshiokException e) {
							e.printStackTrace();
							lvRestaurants.onRefreshComplete();
							ToastUtility.showToastWithImage(mContext, -1, "Failed to load restaurants", Toast.LENGTH_SHORT);
						}
					}
				}, getErrorListener());

			}	
		};
	}

	private Response.Listener<JSONObject> getSearchListener(){
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				final List<MRestaurant> restaurantsTmp = DataParsingController.parseRestaurantsSearchData(json);

				String ids = MRestaurant.getIdsFromRestaurants(restaurantsTmp);
				
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "where_to_eat", ids, new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray jsonArr) {
						try {
							MRestaurant.mergeVnvRestaurantInfo(restaurantsTmp, jsonArr);

							// A page-1 result replaces the rows, and any later page is added to
							// them, as in the full-list listener.
							if( page == 1 )
							{
								restaurants.clear();
							}
							restaurants.addAll(restaurantsTmp);
							
							sortAdapterWithAlphabet();
							lvRestaurants.onRefreshComplete();
							
							// The reported count is the size of the whole shown list after adding,
							// not only this page.
							ATTagging.tagSearchWithResult(mContext, query, "" + restaurants.size(), "2", "", ATParams.clicType.navigation); 
							
							if (restaurants == null || restaurants.size() == 0) {
								ToastUtility.showToastWithImage(mContext, -1, "No result found", Toast.LENGTH_SHORT);
							}
						} catch (SoshiokException e) {
							e.printStackTrace();
						}
					}
				}, getErrorListener());

			}	
		};
	}

	private Response.ErrorListener getErrorListener(){
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				// The list is left as it is on failure; the page counter steps back so the failed
				// page is requested again.
				if (page > 0) {
					page--;
				}
				showProgressBar(false);
				lvRestaurants.onRefreshComplete();
				Log.e("Connection Failed", "Connection Failed" + " => " + err.getMessage() + " stack trace: " + err.getStackTrace());
				VolleyErrorHelper.getMessage(err, mContext);
				ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", Toast.LENGTH_SHORT);
			}
		};
	}

	private class NumericAndAlphabetSectionizer implements Sectionizer<MRestaurant> {
		@Override
		public String getSectionTitleForItem(final MRestaurant instance) {
			String name = instance.getName().trim();
			// The section title is the first character of the trimmed name, case kept as it is.
			return name.substring(0, 1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		ATTagging.tagClicks(mContext,"Restaurant Article: "+restaurants.get((int) arg3).getName() + " button is clicked", "19", "", ATParams.clicType.navigation);
		// The list view's row id is used as the index into restaurants.
		goToWTEDetail(restaurants.get((int) arg3));
	}

	private void goToWTEDetail(MRestaurant mRestaurant){
		if (getActivity()!=null && getActivity() instanceof ContentActivity){
			ContentActivity activity = (ContentActivity) getActivity();
			activity.switchContent(new WTERestaurantDetailFragment(mRestaurant), true);
		}
	}

	/**
	 * Row adapter over the fragment's restaurants list; getView reads that list directly, and the
	 * fragment's in-place changes are shown after notifyDataSetChanged.
	 */
	public class RestaurantAdapter extends ArrayAdapter<MRestaurant>{
		private Context ctx;
		private RestaurantHolder holder;

		public RestaurantAdapter(Context context, int resource,
				List<MRestaurant> objects) {
			super(context, resource, objects);
			ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final MRestaurant restaurant = restaurants.get(position);

			// New rows are inflated once and keep their TextViews in a holder on the row's tag;
			// recycled rows reuse that holder instead of looking the views up again.
			if (row == null) {
				row = LayoutInflater.from(ctx).inflate(R.layout.wte_restaurant_row, parent, false);
				holder = new RestaurantHolder();
				holder.tvName = (TextView) row.findViewById(R.id.tvNameRes);
				holder.tvAddr = (TextView) row.findViewById(R.id.tvAddr);
				holder.tvName.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
				holder.tvAddr.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				row.setTag(holder);
			} else {
				holder = (RestaurantHolder) row.getTag();
			}

			if (holder != null) {
				holder.tvName.setText(TextRefineUtil.refineString(restaurant.getName().trim()));
				// A location that is null or the literal text "null" is shown as an empty address.
				if( restaurant.getLocation() != null && !restaurant.getLocation().equals("null"))
					holder.tvAddr.setText(TextRefineUtil.refineString(restaurant.getLocation().trim()));
				else
					holder.tvAddr.setText("");
			}
			return row;
		}
	}

	public static class RestaurantHolder {
		public TextView tvName;
		public TextView tvAddr;
	}

	public class RestaurantSectionAdapter extends
	SectionAdapter<MRestaurant> implements SectionIndexer {
		/**
		 * 27 section labels: index 0 is "#" and indexes 1 to 26 are A to Z, the same order as
		 * getSections returns them.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public RestaurantSectionAdapter(final Context context,
				final BaseAdapter listAdapter, final int sectionHeaderLayoutId,
				final int sectionTitleTextViewId,
				final Sectionizer<MRestaurant> sectionizer) {
			super(context, listAdapter, sectionHeaderLayoutId,
					sectionTitleTextViewId, sectionizer);
		}

		// Section 0 ("#") matches names starting with a digit
		@Override
		public int getPositionForSection(final int section) {
			// Walks back from the requested section to earlier ones until one has a matching row,
			// and returns the position of the first match. Asking for section 3 ("C") with no name
			// matched to C tries "B", then "A", then "#", which matches the digits 0 to 9. If
			// nothing matches, 0 is returned.
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < getCount(); j++) {
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(
									String.valueOf(((MRestaurant) getItem(j)).getName().trim().charAt(0)),
									String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(
								String.valueOf(((MRestaurant) getItem(j)).getName().trim().charAt(0)),
								String.valueOf(mSections.charAt(i)))) {
							return j;
						}
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(final int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			final String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Toast.makeText(mContext, "onQuerySubmit", Toast.LENGTH_SHORT).show();
		// A new submit replaces the query, switches to search mode and clears the rows, and
		// getSearchResult then asks for page 1.
		this.query = query;
		isSearchMode = true;
		page = 0;
		this.restaurants.clear();
		getSearchResult();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling; rows are loaded only
		// when a query is submitted.
		return false;
	}

}
