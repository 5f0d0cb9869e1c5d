/*
 * Shows a paged, name-sorted, sectioned list of restaurants: either every restaurant or the
 * results of a text search, chosen by isSearchMode. A load raises page and sends one request. Its
 * listener parses the JSON and collects the restaurant ids. It then sends a second request whose
 * reply is merged into the parsed restaurants before they reach the shared restaurants list; page
 * 1 replaces the list and later pages append. Pull-to-refresh and query submission reset page to 0
 * first. Reaching the last row loads the next page, and any failure lowers page again so that page
 * is retried.
 */
package sg.peltetia.soshiok_android.fragment.menu;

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
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantDetailFragment;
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

@SuppressLint("ValidFragment")
public class GlobalSearchRestaurantsResultListFragment extends BaseFragment
		implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

	/**
	 * Backing list for RestaurantAdapter; getView and onItemClick also index it directly, and
	 * sorting through the adapter reorders this same list.
	 */
	private List<MRestaurant> restaurants;
	private RestaurantAdapter adapter;
	private RefreshIndexableListView lvRestaurants;
	private RestaurantSectionAdapter adapterSection;
	private String query;
	/**
	 * Number of the last page requested; a fresh load sets it to 0 so the next request asks for
	 * page 1, which also clears old rows.
	 */
	private int page = 0;
	private LinearLayout llAds;
	/**
	 * Selects whether loads call searchRestaurants with query or getAllRestaurants, and whether
	 * the options menu with its search box is shown.
	 */
	private boolean isSearchMode;

	public GlobalSearchRestaurantsResultListFragment() {
		isSearchMode = false;
	}

	/**
	 * The query is kept in a field, not fragment arguments, so onSaveInstanceState must store it
	 * for onCreate to restore after recreation through the no-argument constructor.
	 */
	public GlobalSearchRestaurantsResultListFragment(String query) {
		this.query = query;
		isSearchMode = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores state only when no query was passed in, so a query given to the constructor is
		// not overwritten by saved state.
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
		// A new list is made each time the view is built, and findViews wraps it in new adapters,
		// so rows from an earlier view are dropped.
		restaurants = new ArrayList<MRestaurant>();
		if (isSearchMode) {
			setHasOptionsMenu(false);
		} else {
			setHasOptionsMenu(true);
		}
		View view = inflater.inflate(
				R.layout.global_searchresult_list_fragment, null);
		findViews(view);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView because it needs the adapter created in findViews.
		sortAdapterWithAlphabet();
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(false, null, "Restaurants", false);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		final SearchView searchView = new SearchView(
				actionBar.getThemedContext());
		menu.add(0, 0, 0, "Search").setIcon(R.drawable.icon_search)
				.setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Looks up the item just added so the expand listener can be attached to it.
		MenuItem menuSearch = menu.findItem(menu.getItem(0).getItemId());

		searchView.setQueryHint("Search for restaurant...");
		searchView.setOnQueryTextListener(this);

		// On Ice Cream Sandwich and later, collapsing the search box leaves search mode and
		// reloads all restaurants from page 1; older versions only clear the flag in onClose and
		// reload nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			menuSearch
					.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionExpand(
								MenuItem actionViewMenuItem) {
							return true;
						}

						@Override
						public boolean onMenuItemActionCollapse(
								MenuItem actionViewMenuItem) {
							adapter.notifyDataSetChanged();
							if (isSearchMode) {
								isSearchMode = false;
								page = 0;
								getAllRestaurant();
							}
							return true;
						}
					});
		} else {
			searchView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ATTagging.tagClicks(mContext,
							"search view button is clicked", "5", "",
							ATParams.clicType.navigation);
				}
			});
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {

				@Override
				public boolean onClose() {
					adapter.notifyDataSetChanged();
					isSearchMode = false;
					return false;
				}
			});
		}

		// Passing true submits the query, which calls onQueryTextSubmit and starts a page-1 search
		// for a query carried in through the constructor or saved state.
		if (query != null) {
			searchView.setQuery(query, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// With an empty list and no query, loads all restaurants; otherwise, in search mode,
		// reruns the search from page 1, so returning to the fragment refreshes results.
		if (restaurants.size() == 0 && TextUtils.isEmpty(query)) {
			getAllRestaurant();
		} else {
			if (isSearchMode) {
				page = 0;
				getSearchResult();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("GlobalSearchResultListFragment", "onStrop");
		showCustomActionBar(false, null, "Search Results", true, false, null,
				null);
	}

	private void findViews(View view) {
		llAds = (LinearLayout) view.findViewById(R.id.llAds);

		tvModeView = (TextView) view.findViewById(R.id.header);
		tvModeView.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));

		lvRestaurants = (RefreshIndexableListView) view
				.findViewById(R.id.lvRestaurants);
		// The ArrayAdapter is wrapped by the section adapter, which adds headers from the
		// sectionizer; the list view shows only the wrapper.
		adapter = new RestaurantAdapter(mContext, R.layout.wte_content_fragment,
				restaurants);
		adapterSection = new RestaurantSectionAdapter(mContext, adapter,
				R.layout.section_header, R.id.title,
				new NumericAndAlphabetSectionizer());
		lvRestaurants.setAdapter(adapterSection);
		lvRestaurants.setOnItemClickListener(this);

		lvRestaurants
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<IndexableListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<IndexableListView> refreshView) {
						// Clears rows and resets page before reloading, so the reload fetches page
						// 1 in the current mode.
						page = 0;
						restaurants.clear();
						adapter.notifyDataSetChanged();
						if (isSearchMode) {
							getSearchResult();
						} else {
							getAllRestaurant();
						}
					}
				});

		lvRestaurants
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Each call asks for the page after the current one, because the loaders
						// raise page before sending.
						if (isSearchMode) {
							getSearchResult();
						} else {
							getAllRestaurant();
						}

					}
				});
	}

	/**
	 * Raises page before the request; for example, after a refresh page goes from 0 to 1, and the
	 * page-1 response replaces the list.
	 */
	public void getAllRestaurant() {
		showProgressBar(true);
		page++;
		SoshiokVolley.getSfClient().getAllRestaurants(page, getListener(),
				getErrorListener());
	}

	public void getSearchResult() {
		showProgressBar(true);
		page++;
		SoshiokVolley.getSfClient().searchRestaurants(mContext, query, page,
				getSearchListener(), getErrorListener());
	}

	/**
	 * Orders by trimmed name with String.compareTo, which is case-sensitive, so "Zen" sorts before
	 * "apple".
	 */
	public void sortAdapterWithAlphabet() {
		adapter.sort(new Comparator<MRestaurant>() {

			@Override
			public int compare(MRestaurant lhs, MRestaurant rhs) {
				return lhs.getName().trim().compareTo(rhs.getName().trim());
			}
		});
		adapter.notifyDataSetChanged();
	}

	private Response.Listener<JSONObject> getListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				// The progress bar is hidden when the first reply arrives, while the merge request
				// is still pending.
				showProgressBar(false);
				final List<MRestaurant> restaurantsTmp = DataParsingController
						.parseRestaurantsArrayData(json);
				String ids = MRestaurant.getIdsFromRestaurants(restaurantsTmp);

				Log.e("WTERestaurantList", "" + ids);
				Log.e("WTERestaurantList", "List size: "
						+ restaurantsTmp.size());

				// The list changes only after this second call returns and its data is merged. If
				// the merge throws SoshiokException, this page is not added, refresh completion is
				// still signalled, and the page is requested again on the next load.
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(
						mContext, "where_to_eat", ids,
						new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray jsonArr) {
								try {
									MRestaurant.mergeVnvRestaurantInfo(
											restaurantsTmp, jsonArr);

									// Page 1 replaces the rows; later pages are appended and the
									// whole list is re-sorted, so new rows are spread among old
									// ones by name rather than placed at the end.
									if (page == 1) {
										restaurants.clear();
									}

									restaurants.addAll(restaurantsTmp);
									sortAdapterWithAlphabet();
									lvRestaurants.onRefreshComplete();
								} catch (SoshiokException e) {
									e.printStackTrace();
									page--;
									lvRestaurants.onRefreshComplete();
								}
							}
						}, getErrorListener());
			}
		};
	}

	/**
	 * Same two-request chain as getListener, but parses search-shaped data and tells the user when
	 * nothing was found.
	 */
	private Response.Listener<JSONObject> getSearchListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);

				final List<MRestaurant> restaurantsTmp = DataParsingController
						.parseRestaurantsSearchData(json);
				String ids = MRestaurant.getIdsFromRestaurants(restaurantsTmp);

				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(
						mContext, "where_to_eat", ids,
						new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray jsonArr) {
								try {
									MRestaurant.mergeVnvRestaurantInfo(
											restaurantsTmp, jsonArr);

									if (page == 1) {
										restaurants.clear();
									}

									restaurants.addAll(restaurantsTmp);
									sortAdapterWithAlphabet();
									lvRestaurants.onRefreshComplete();

									// Tested after the merge and sort, so the toast appears when
									// the merged list is empty, for example when page 1 of a
									// search returns no restaurants.
									if (restaurants == null
											|| restaurants.size() == 0) {
										ToastUtility.showToastWithImage(
												mContext, -1,
												"No result found",
												Toast.LENGTH_SHORT);
									}
								} catch (SoshiokException e) {
									e.printStackTrace();
									page--;
									lvRestaurants.onRefreshComplete();
								}
							}
						}, getErrorListener());
			}
		};
	}

	/**
	 * Used by both the first request and the merge request; lowering page means the next load asks
	 * for the same page again, so a failure at page 3 leaves page at 2 and the next load retries
	 * 3.
	 */
	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Hide the progress bar
				showProgressBar(false);
				page--;
				lvRestaurants.onRefreshComplete();
				Log.e("Connection Failed", "Connection Failed => "
						+ error.getMessage() + " stack trace: "
						+ error.getStackTrace());

				VolleyErrorHelper.getMessage(error, mContext);

				ToastUtility.showToastWithImage(mContext, -1,
						"Connection Failed", Toast.LENGTH_SHORT);
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id reported by the list is used as the index into restaurants for both the tag
		// and the detail screen.
		ATTagging.tagClicks(mContext, "Restaurant Article: "
				+ restaurants.get((int) id).getName() + " button is clicked",
				"7", "", ATParams.clicType.navigation);
		goToWTEDetail(restaurants.get((int) id));
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Resets all paging state and clears the rows before a page-1 search; returning true marks
		// the submit as handled here.
		this.query = query;
		isSearchMode = true;
		page = 0;
		restaurants.clear();
		adapter.notifyDataSetChanged();
		getSearchResult();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the search view; results change only on submit.
		return false;
	}

	private void goToWTEDetail(MRestaurant mRestaurant) {
		// Opens the detail screen only when hosted by ContentActivity; in any other host the click
		// does nothing.
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			activity.switchContentByAddingInsteadOfReplacing(
					new WTERestaurantDetailFragment(mRestaurant), true);
		}
	}

	/**
	 * Row adapter over restaurants; rows are inflated from wte_restaurant_row rather than the
	 * layout id passed to the constructor.
	 */
	public class RestaurantAdapter extends ArrayAdapter<MRestaurant> {

		private Context ctx;
		private RestaurantHolder holder;

		public RestaurantAdapter(Context context, int resource,
				List<MRestaurant> objects) {
			super(context, resource, objects);
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Log.v("haha", "row=convertview = " + row);
			MRestaurant restaurant = restaurants.get(position);

			// A new row caches its text views in a holder stored as the row tag, with fonts set
			// once; a recycled row reuses that holder.
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = inflater.inflate(R.layout.wte_restaurant_row, parent,
						false);

				holder = new RestaurantHolder();
				holder.tvName = (TextView) row.findViewById(R.id.tvNameRes);
				holder.tvAddr = (TextView) row.findViewById(R.id.tvAddr);

				holder.tvName
						.setTypeface(FontUtility.get(mContext,
								"Roboto-Bold.ttf"));
				holder.tvAddr.setTypeface(FontUtility.get(mContext,
						"Roboto-Regular.ttf"));

				row.setTag(holder);

			} else {
				holder = (RestaurantHolder) row.getTag();
			}

			if (holder != null) {
				holder.tvName.setText(TextRefineUtil.refineString(restaurant
						.getName().trim()));
				// The address is set only when the location is present and is not the literal text
				// "null"; otherwise it is cleared.
				if (restaurant.getLocation() != null
						&& !restaurant.getLocation().equals("null")) {
					holder.tvAddr.setText(TextRefineUtil.refineString(restaurant.getLocation().trim()));
				} else {
					holder.tvAddr.setText("");
				}
			}

			return row;
		}

	}

	@SuppressWarnings("rawtypes")
	public class RestaurantSectionAdapter extends SectionAdapter<MRestaurant>
			implements SectionIndexer {
		/**
		 * Index 0 is "#" for names starting with a digit; indexes 1 to 26 are the letters,
		 * matching getSections.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public RestaurantSectionAdapter(Context context,
				BaseAdapter listAdapter, int sectionHeaderLayoutId,
				int sectionTitleTextViewId,
				Sectionizer<MRestaurant> sectionizer) {
			super(context, listAdapter, sectionHeaderLayoutId,
					sectionTitleTextViewId, sectionizer);
		}

		@Override
		public int getPositionForSection(int section) {
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < getCount(); j++) {
					if (i == 0) {
						// Section "#" matches names starting with a digit
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(
									String.valueOf(((MRestaurant) getItem(j)).getName().trim()
											.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String.valueOf(((MRestaurant) getItem(j))
								.getName().trim().charAt(0)),
								String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position reports section 0.
			return 0;
		}

		@Override
		public Object[] getSections() {
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++) {
				sections[i] = String.valueOf(mSections.charAt(i));
			}
			return sections;
		}
	}

	/**
	 * Caches a row's two text views so recycled rows skip findViewById.
	 */
	public static class RestaurantHolder {
		public TextView tvName;
		public TextView tvAddr;
	}

	/**
	 * Header titles use the first character of the trimmed name, so each digit gets its own
	 * header, and case is kept, unlike the single "#" entry in the index.
	 */
	private class NumericAndAlphabetSectionizer implements
			Sectionizer<MRestaurant> {
		@Override
		public String getSectionTitleForItem(MRestaurant instance) {
			return instance.getName().trim().substring(0, 1);
		}
	}
}
