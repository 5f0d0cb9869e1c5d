/*
 * Shows how many search hits a query has in four categories: places to eat, reviews, news and
 * recipes. Each label is also a link to that category's list. When the view is built,
 * getSearchResultData sends four count requests for each of pages 1 to 50. Each success listener
 * adds the length of its returned JSON array to a running total and rewrites its label, and the
 * shared error listener reports only the first failure. A thread started in onCreate polls
 * noResults and sends one search tag once any page had items. onDestroy cancels the requests and
 * interrupts that thread.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.ToastUtility;

/**
 * Android recreates fragments through the no-argument constructor, so a restored instance takes the
 * query passed to the other constructor from its saved state.
 */
@SuppressLint("ValidFragment")
public class GlobalSearchFragment extends BaseBookmarkFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "GlobalSearchFragment";
	/**
	 * Holds the four label texts built in onCreateView from the current totals, in the order
	 * restaurants, reviews, news, recipes.
	 */
	private String[] strSearchResults = new String[4];
	public TextView tv1;
	public TextView tv2;
	public TextView tv3;
	public TextView tv4;
	private ArrayAdapter<String> adapter;
	/**
	 * Cleared by any label click. Later responses still rewrite the labels but no longer add to
	 * the totals, so requests sent again when the view is rebuilt cannot count their pages a
	 * second time.
	 */
	private boolean canSearch = true;
	/**
	 * Reset at the start of each getSearchResultData call and set by the first failure, so one
	 * batch of 200 requests shows at most one error toast.
	 */
	private boolean errorShown = false;
	/**
	 * Running sums over every page response received so far. Being fields, they outlive the view,
	 * and onCreateView starts the labels from them.
	 */
	private int totalResCount;
	private int totalRevCount;
	private int totalNewsCount;
	private int totalRecpCount;
	private static final int MENU_ALL_RESULTS = 1;

	public GlobalSearchFragment() {
		super();
		isGlobalSearchFragment = true;
		type = 0;
	}

	public GlobalSearchFragment(String query) {
		super();
		isGlobalSearchFragment = true;
		this.query = query;
		type = 0;
	}

	/**
	 * Written by the response listeners and read by the polling thread, so it is volatile to make
	 * each write visible to that thread.
	 */
	private volatile boolean noResults = true;
	private Thread noResultsCheck;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fragment that has no query yet, such as one rebuilt by the no-argument
		// constructor, reads it back from the bundle saved in onSaveInstanceState.
		if (savedInstanceState != null && query == null) {
			query = savedInstanceState.getString("query");
		}

		// Polls rather than waits: it sleeps two seconds, then checks the flag. The flag is
		// checked after the sleep as well as in the loop condition so the tag is sent before
		// exiting. If the loop condition alone saw false, the thread would end without tagging.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				//this will check every 2 seconds the value of "noResults"
				while ( noResults ) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// onDestroy interrupts the sleep, which ends the thread without tagging
						// when no result ever arrived.
						return;
					}
					Log.v("globalsearchfrag", "in thread, noresult value checked is " + noResults);
					if ( !noResults) {
						Log.v("globalsearchfrag", "noresult false, can terminate the thread");
						ATTagging.tagSearchWithResult(mContext, query, "1", 2 + "", "", ATParams.clicType.navigation);
						break;
					}
				}
			}
		};
		noResultsCheck = new Thread(r);
		noResultsCheck.start();
		//end of thread check area
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("query", query);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Search_Global_View", mContext);
		setHasOptionsMenu(true);

		showCustomActionBar(false, null, "Search Results", true, false, null, null);

		actionBar.setNavigationMode(0);
		actionBar.setDisplayHomeAsUpEnabled(false);

		// Inflated without a parent. The fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.new_globalsearchfragment,null);

		tv1 = (TextView) view.findViewById(R.id.tvResCountResult);
		tv2 = (TextView) view.findViewById(R.id.tvRevCountResult);
		tv3 = (TextView) view.findViewById(R.id.tvNewsCountResult);
		tv4 = (TextView) view.findViewById(R.id.tvRecpCountResult);
		strSearchResults[0] = "Where To Eat (" + totalResCount + ")";
		strSearchResults[1] = "Reviews (" + totalRevCount + ")";
		strSearchResults[2] = "News (" + totalNewsCount + ")";
		strSearchResults[3] = "Recipes (" + totalRecpCount + ")";
		tv1.setText(strSearchResults[0]);
		tv2.setText(strSearchResults[1]);
		tv3.setText(strSearchResults[2]);
		tv4.setText(strSearchResults[3]);
		// Must run after tv1 to tv4 are assigned, because it attaches their listeners and then
		// starts the requests whose responses write to them.
		findViews(view);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, MENU_ALL_RESULTS, 0, "All").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home pops the back stack. Because the method returns true for every item, it also
		// consumes items it does not handle.
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		} else if (item.getItemId() == MENU_ALL_RESULTS) {
			// every kind of match in one list, not only the four counted here
			switchContent(new SearchResultFragment(query), true);
		}
		return true;
	}

	private void findViews(View view) {
		tv1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 String str = tv1.getText().toString();
				   
					// Reads only the first character after "(" in the label. For "Reviews (0)"
					// that is "0", so a toast is shown. For "Reviews (12)" it is "1", so the list
					// opens. A nonzero count never starts with 0, so one digit decides the case.
					if ( str.substring(str.indexOf("(") + 1 , str.indexOf("(") + 1 + 1).equals("0")) {
						Toast.makeText(mContext, "No Results", Toast.LENGTH_SHORT).show();
					}
					else {
						
						// Drops the count requests still pending before leaving, and the next line
						// stops any late response from changing the total.
						SoshiokVolley.getSfClient().cancelAllRequests(mContext);
						switchContent(new GlobalSearchRestaurantsResultListFragment(query), true);
						canSearch = false;
					}
				   
				
			}
		});
		tv2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 String str = tv2.getText().toString();
					if ( str.substring(str.indexOf("(") + 1 , str.indexOf("(") + 1 + 1).equals("0")) {
						Toast.makeText(mContext, "No Results", Toast.LENGTH_SHORT).show();
						
					}
					else {
						SoshiokVolley.getSfClient().cancelAllRequests(mContext);
						switchContent(new GlobalSearchReviewsResultListFragment(query), true);
						canSearch = false;
					}

				
			}
		});
		tv3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String str = tv3.getText().toString();
				
					if ( str.substring(str.indexOf("(") + 1 , str.indexOf("(") + 1 + 1).equals("0")) {
						Toast.makeText(mContext, "No Results", Toast.LENGTH_SHORT).show();
					}
					else {
						SoshiokVolley.getSfClient().cancelAllRequests(mContext);
						switchContent(new GlobalSearchNewsResultListFragment(query), true);
						canSearch = false;
					}
				
			}
		});
		tv4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String str = tv4.getText().toString();
				   
					if ( str.substring(str.indexOf("(") + 1 , str.indexOf("(") + 1 + 1).equals("0")) {
						Toast.makeText(mContext, "No Results", Toast.LENGTH_SHORT).show();
					}
					else {
						SoshiokVolley.getSfClient().cancelAllRequests(mContext);
						switchContent(new GlobalSearchRecipesResultListFragment(query), true);
						canSearch = false;
					}
				
			}
		});
		
		// Requests are sent only after all four click listeners exist. Until responses arrive,
		// each label shows the count set above.
		getSearchResultData(query);
	}

	/**
	 * Adds nothing to the base behaviour.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// page is reset on every resume, including a return from a category list.
		page = 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		goToArticle(listBookmarks.get(pos-1));
	}

	@Override
	public void getSearchResultData(String query) {
		errorShown = false;
		
		// count the results of each category over the first 50 pages
		for ( int i = 1 ; i <= 50; i++ ){

			SoshiokVolley.getSfClient().countSearchRestaurantsResults(mContext, query, i,
					new_getResListGlobalSearchListener(), new_getErrorListener());
			SoshiokVolley.getSfClient().countSearchReviewsResults(mContext, query, i,
					new_getRevListGlobalSearchListener(), new_getErrorListener());
			SoshiokVolley.getSfClient().countSearchNewsResults(mContext, query, i,
					new_getNewsListGlobalSearchListener(), new_getErrorListener());
			SoshiokVolley.getSfClient().countSearchRecipesResults(mContext, query, i,
					new_getRecpListGlobalSearchListener(), new_getErrorListener());

			}

	}
	
	public Response.Listener<String> new_getResListGlobalSearchListener() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				JSONObject joe;
				try {
					joe = new JSONObject(response);
					// Restaurant pages list their items under "article". A response without that
					// array throws JSONException, which is only printed, so that page adds nothing
					// and the label keeps its old value.
					JSONArray arr = joe.getJSONArray("article");
					int thisTotal = arr.length();
					
					// One nonempty page in any of the four categories is enough to end the polling
					// thread with a tag.
					if ( thisTotal != 0 ){
						Log.v("globalsearch", "set noresult to false");
						noResults = false;
					}
						
					if ( canSearch == true ){
						totalResCount = (totalResCount + thisTotal);
					}
					
					Log.e("count", "totalRescount = " + totalResCount);
					 // The label is rewritten even when canSearch is false, showing the frozen
					 // total.
					 tv1.setText("Where To Eat (" + totalResCount + ")");
					 
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		};
	}
	
	public Response.Listener<String> new_getRevListGlobalSearchListener() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				JSONObject joe;
				try {
					joe = new JSONObject(response);
					// Review pages, like news pages, list their items under "data", not "article".
					JSONArray arr = joe.getJSONArray("data");
					int thisTotal = arr.length();
					
					if ( thisTotal != 0 ){
						Log.v("globalsearch", "set noresult to false");
						noResults = false;
					}
						
					if ( canSearch == true ){
						totalRevCount = (totalRevCount + thisTotal);
					}
					Log.e("count", "totalRevCount = " + totalRevCount);
					 tv2.setText("Reviews (" + totalRevCount + ")");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		};
	}
	
	public Response.Listener<String> new_getNewsListGlobalSearchListener() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				JSONObject joe;
				try {
					joe = new JSONObject(response);
					JSONArray arr = joe.getJSONArray("data");
					int thisTotal = arr.length();
					
					if ( thisTotal != 0 ){
						Log.v("globalsearch", "set noresult to false");
						noResults = false;
					}
						
					if ( canSearch == true ){
						totalNewsCount = (totalNewsCount + thisTotal);
					}
					Log.e("count", "totalNewsCount = " + totalNewsCount);
					 tv3.setText("News (" + totalNewsCount + ")");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		};
	}
	
	public Response.Listener<String> new_getRecpListGlobalSearchListener() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				JSONObject joe;
				try {
					joe = new JSONObject(response);
					// Recipe pages use "article", like restaurant pages.
					JSONArray arr = joe.getJSONArray("article");
					int thisTotal = arr.length();
					
					if ( thisTotal != 0 ){
						Log.v("globalsearch", "set noresult to false");
						noResults = false;
					}
						
					if ( canSearch == true ){
						totalRecpCount = (totalRecpCount + thisTotal);
					}
					Log.e("count", "totalRecpCount = " + totalRecpCount);
					 tv4.setText("Recipes (" + totalRecpCount + ")");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
	}
	
	
	public Response.ErrorListener new_getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				// This runs once for each failed page request, so only the first failure of a
				// search shows the toast and raises the error event.
				if (errorShown) {
					return;
				}
				errorShown = true;
				// Clears the dialog and progress bar from the base class before reporting, so the
				// screen is not left in a loading state.
				hideDialog();
				showProgressBar(false);
				
				Log.e("Error", err.toString());
				
				Log.e("Connection Failed", "Connection Failed => " + err.getMessage() + " stack trace: " + err.getStackTrace());
				
				VolleyErrorHelper.getMessage(err, mContext);

				ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", Toast.LENGTH_SHORT);
				// The listener is optional. Without one, only the toast reports the failure.
				if (actionListener != null) {
					actionListener.handleErrorEvent();
				}
			}
		};
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels whatever count requests are still pending, so no listener writes to this
		// fragment's labels after it is destroyed.
		SoshiokVolley.getSfClient().cancelAllRequests(mContext);
		// Wakes the polling thread from its sleep so it returns instead of running on with
		// noResults still true.
		noResultsCheck.interrupt();
	}


	@Override
	public void switchContent(Fragment fragment, boolean isHistory) {
		// Does nothing when the fragment is detached or hosted by any activity other than
		// ContentActivity, so clicks arriving then are ignored.
		if (this.getActivity() == null || !(this.getActivity() instanceof ContentActivity)) {
			return;
		}
		ContentActivity act = ((ContentActivity) this.getActivity());
		// Passes the fragment and the history flag to ContentActivity, which carries out the
		// switch.
		act.switchContentByAddingInsteadOfReplacing(fragment, isHistory);
	}

}
