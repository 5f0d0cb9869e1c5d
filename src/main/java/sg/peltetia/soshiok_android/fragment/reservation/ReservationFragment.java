/*
 * Shows a paged list of reservations in three modes (featured, most viewed, and a view-all mode
 * that walks an alphabet index from '#' to 'Z') plus a keyword search, all feeding one shared list
 * that the row adapter draws. Each fetch goes through getReservationArticles or
 * getReservationSearchResult, which bump page before calling the network client. The matching
 * listener then appends or replaces rows. In view-all mode getPresenterInfo follows up by fetching
 * counters and flags for the ids of the rows held. Pull-to-refresh restarts at page one (in
 * view-all, one letter back), reaching the last row loads the next page, and tapping a letter or
 * tab clears rows before refetching. Opening search snapshots rows and page so cancelling can
 * restore them.
 */
package sg.peltetia.soshiok_android.fragment.reservation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * Fragment that also acts as the click listener for rows and tabs and as the search bar listener,
 * so all three kinds of input change the same paging state.
 */
@SuppressLint("ValidFragment")
public class ReservationFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, SearchMenuListener {

	/**
	 * Log tag used by the error listeners.
	 */
	private static final String TAG = "Reservation Fragment";
	private LinearLayout llAds;
	private ListView lvAlphabetQuickScroll;
	/**
	 * Draws the 27 index letters and highlights pageAlphabet; kept in step with pageAlphabet by
	 * every path that changes the letter.
	 */
	private AlphabetQuickScrollAdapter alphabetQuickScrollAdapter;
	/**
	 * Mode tabs; onClick maps them to modeView 2, 1 and 0, and setButtonState highlights whichever
	 * matches modeView.
	 */
	Button btnViewAll, btnMostViewed, btnFeatured;
	/**
	 * Set to null in onDestroy; most response listeners check for null and drop responses that
	 * arrive after that.
	 */
	private ReservationArticleAdapter adapter;
	private PullToRefreshListView lvReservations;

	/**
	 * True while pages are being appended: on first load, when the last row shows, or when a
	 * letter is skipped. A view-all pull-to-refresh sets it false for one response so that response
	 * replaces the list instead of extending it.
	 */
	private boolean isSwipeDown = true;
	/**
	 * Tapping a letter jumps view-all to that letter: position is used directly as pageAlphabet,
	 * so position 0 is '#' and position 1 is 'A'. The list is then cleared and refetched from page
	 * one.
	 */
	private AdapterView.OnItemClickListener alphabetItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			pageAT = "ViewAll";
			modeView = 2;
			pageAlphabet = position;
			page = 0;
			alphabetQuickScrollAdapter.setCurrentAphabetPage(pageAlphabet);
			lvAlphabetQuickScroll.setSelection(pageAlphabet);
			alphabetQuickScrollAdapter.notifyDataSetChanged();
			// Leaves search first so the refetched letter is not mixed with search results.
			cancelSearch();
			changeModeView(modeView);
		}
	};

	/**
	 * The adapter is built over this same list object, so every change here must be followed by
	 * adapter.notifyDataSetChanged for the rows to redraw.
	 */
	private List<MReservation> reservationArticles = new ArrayList<MReservation>();
	// backup list when search opened
	private ArrayList<MReservation> reservationsBackup = new ArrayList<MReservation>();
	/**
	 * Page count saved together with reservationsBackup, so load-more after a cancelled search
	 * continues from where browsing stopped.
	 */
	private int pageBackup = 0;

	/**
	 * Starts in view-all mode at page 0 with search off; the first getReservationArticles call
	 * moves page to 1.
	 */
	public ReservationFragment() {
		param = "view_all";
		modeView = 2;
		isSearchMode = false;
		levelAT = "12";
		pagePre = "";
		pageAT = "ViewAll";
		paramsAT.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Reservations_Listing_View", mContext);
		setHasOptionsMenu(true);
		// findViews must run before any fetch, because the fetch and its listeners use the
		// adapters and lists it creates.
		View view = inflater.inflate(R.layout.reservations_fragment, null);
		findViews(view);

		// Rows survive while the fragment instance lives, so returning to this screen reuses them
		// instead of refetching; only an empty list triggers the first load.
		if (this.reservationArticles.isEmpty()) {
			modeView = 2;
			this.getReservationArticles();
		}

		setButtonState();

		// The banner goes into llAds only once it has loaded, and only if it has not been hidden
		// in the meantime.
		adView = createAdView(ConstantAds.ADSIZE_320X50,
				"YOUR_RESERVATION_AD_UNIT_ID", new AdsLoaded() {

					@Override
					public void onLoaded() {
						isHeadingAdLoaded = true;
						if (adView.getVisibility() != View.GONE) {
							llAds.removeAllViews();
							llAds.addView(adView);
						}
					}
				});

		// The letter index is shown only in view-all mode, because only that mode pages by letter.
		if (modeView == 2) {
			lvAlphabetQuickScroll.setVisibility(View.VISIBLE);
		} else {
			lvAlphabetQuickScroll.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		actionBar.setDisplayHomeAsUpEnabled(false);
		this.showCustomActionBar(Boolean.valueOf(true), null,
				"Reservations", true, true, this, "Search for Reservations...");

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports the current tab name as part of the page label each time the screen comes back.
		ATTagging.tagCustomVariable(mContext, pageAT
				+ "::Reservations_Listing_Page", "12", " ",
				" ", "1", !UserUtility.isLogin(mContext), true);
		settingSlingMenu(1);

		// In view-all mode this restores the highlighted letter and refetches counters, so likes
		// or views changed on the detail screen show on return. Any exception from that request is
		// ignored.
		if (modeView == 2) {
			lvAlphabetQuickScroll.setVisibility(View.VISIBLE);
			alphabetQuickScrollAdapter.setCurrentAphabetPage(pageAlphabet);

			try {
				getPresenterInfo();
			} catch (Exception e) {

			}
		} else {
			lvAlphabetQuickScroll.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the adapter also empties reservationArticles, since it is the adapter's backing
		// list; nulling it makes the listeners that check adapter discard late responses.
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		if (reservationsBackup != null) {
			reservationsBackup.clear();
			reservationsBackup = null;
		}

	}

	/**
	 * Loads the next page for the current mode. page is increased before the request, so a caller
	 * that has set page to 0 gets page 1. Modes 0 and 1 return a JSON array handled by
	 * getListener; mode 2 sends pageAlphabet too and returns an object handled by
	 * getListenerNewAPI.
	 */
	public void getReservationArticles() {
		showProgressBar(true);
		this.page = this.page + 1;
		alphabetQuickScrollAdapter.setCurrentAphabetPage(pageAlphabet);
		lvAlphabetQuickScroll.setSelection(pageAlphabet);
		if (modeView == 0) {
			this.param = "featured";
			SoshiokVolley.getVnvClient().getAllReservations(mContext, param,
					this.page, this.getListener(), getErrorListener());
		} else if (modeView == 1) {
			this.param = "popular";
			SoshiokVolley.getVnvClient().getAllReservations(mContext, param,
					this.page, this.getListener(), getErrorListener());
		} else if (modeView == 2) {
			this.param = "all";
			SoshiokVolley.getVnvClient().getAllReservationsNewAPI(mContext,
					param, this.page, pageAlphabet, this.getListenerNewAPI(),
					getErrorListenerNewAPI());
		}
	}

	/**
	 * Loads the next page of search results for query. The listener only appends, so callers clear
	 * the list and set page to 0 before asking for the first page.
	 */
	public void getReservationSearchResult() {
		showProgressBar(true);
		this.page = this.page + 1;
		SoshiokVolley.getSfClient().searchReservations(mContext, query,
				this.page, this.getListenerForSearchFunctions(),
				this.getErrorListener());
	}

	/**
	 * Appends a page of search results, then tags the search with the total number of rows held so
	 * far (not just this page). The toast shows only when the total is empty.
	 */
	private Response.Listener<JSONObject> getListenerForSearchFunctions() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jObject) {
				if (adapter == null)
					return;
				showProgressBar(false);
				List<MReservation> arrTmp = DataParsingController
						.parseReservationsArrayDataNewAPI(jObject);
				((ReservationFragment) ReservationFragment.this).reservationArticles
						.addAll(arrTmp);
				((ReservationFragment) ReservationFragment.this).adapter
						.notifyDataSetChanged();
				((ReservationFragment) ReservationFragment.this).lvReservations
						.onRefreshComplete();
				Log.v("reservation", "after calling on refresh complete");
				ATTagging.tagSearchWithResult(
						ReservationFragment.this.mContext,
						query,
						""
								+ ReservationFragment.this.reservationArticles
										.size(),
						"2", "", ATParams.clicType.navigation);
				if (((ReservationFragment) ReservationFragment.this).reservationArticles == null
						|| ((ReservationFragment) ReservationFragment.this).reservationArticles
								.size() == 0) {
					ToastUtility
							.showToastWithImage(
									ReservationFragment.this.mContext,
									-1, "No result found",
									0);
				}

			}
		};
	}

	/**
	 * Handles featured and most-viewed pages. Page 1 replaces the rows, so a refresh or mode
	 * switch starts clean, and later pages append.
	 */
	private Response.Listener<JSONArray> getListener() {
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if (adapter == null)
					return;
				showProgressBar(false);
				List<MReservation> arrTmp = DataParsingController
						.parseReservationsArrayData(response);
				if (page == 1) // clear data if this is the first time fetching
								// data
				{
					reservationArticles.clear();
				}
				reservationArticles.addAll(arrTmp);
				adapter.notifyDataSetChanged();
				lvReservations.onRefreshComplete();
				if (reservationArticles == null
						|| reservationArticles.size() == 0) {
					ToastUtility.showToastWithImage(mContext,
							-1, "No result found",
							0);
				}

			}
		};
	}

	/**
	 * Handles view-all pages. While isSwipeDown is true, results are appended, and letters are
	 * skipped forward until at least 10 rows are held or 'Z' is reached. After a pull-to-refresh
	 * (isSwipeDown false) a non-empty response replaces the list, and an empty one keeps the old
	 * rows and shows a toast naming the letter. The adapter is refreshed through
	 * getPresenterInfo's listener rather than here.
	 */
	private Response.Listener<JSONObject> getListenerNewAPI() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				List<MReservation> arrTmp = DataParsingController
						.parseReservationsArrayDataNewAPI(response);
				if (isSwipeDown) {
					if (arrTmp.size() == 0) {
						// An empty letter moves on to the next one: page is reset to 0, so
						// getReservationArticles asks for page 1 of that letter. pageAlphabet
						// stops at 26, the index of 'Z'.
						if (pageAlphabet < 26) {
							pageAlphabet++;
							page = 0;
							alphabetQuickScrollAdapter
									.setCurrentAphabetPage(pageAlphabet);
							lvAlphabetQuickScroll.setSelection(pageAlphabet);
							alphabetQuickScrollAdapter.notifyDataSetChanged();
							param = "all";
							getReservationArticles();
							getPresenterInfo();
						} else {
							showProgressBar(false);
						}
					} else {
						reservationArticles.addAll(arrTmp);
						// Example: letter 'B' returns 4 rows and nothing was held before, so 4 <
						// 10 and the next letter 'C' is requested and appended in turn.
						if (reservationArticles.size() < 10
								&& pageAlphabet < 26) {
							pageAlphabet++;
							page = 0;
							alphabetQuickScrollAdapter
									.setCurrentAphabetPage(pageAlphabet);
							lvAlphabetQuickScroll.setSelection(pageAlphabet);
							alphabetQuickScrollAdapter.notifyDataSetChanged();
							getReservationArticles();
						}
						getPresenterInfo();
					}
				} else {
					// The replace-instead-of-append behaviour lasts for this one response only.
					isSwipeDown = true;
					if (arrTmp.size() > 0) {

						reservationArticles.clear();
						reservationArticles.addAll(arrTmp);
						getPresenterInfo();
					} else {
						showProgressBar(false);
						char currentCharacter = '#';

						// Index 0 is '#'; otherwise index + 64 gives the letter, e.g. pageAlphabet
						// 3 gives 67, 'C', which matches mSections.charAt(3).
						if (pageAlphabet > 0)
							currentCharacter = (char) (pageAlphabet + 65 - 1);
						ToastUtility.showToastWithImage(mContext,
								-1, "No result for \""
										+ currentCharacter + "\"",
								0);

					}
				}
				lvReservations.onRefreshComplete();
			}
		};
	}

	/**
	 * Sends the ids of all rows held, joined with commas (e.g. "12,15,20"), to fetch counters and
	 * like, comment and bookmark flags. Does nothing when the list is empty, so the progress bar
	 * and refresh indicator are then cleared elsewhere.
	 */
	private void getPresenterInfo() {
		if (reservationArticles == null || reservationArticles.size() < 1)
			return;
		String ids = "";

		for (MReservation e : reservationArticles) {
			// The first id goes in alone and each later one is prefixed with a comma.
			if (ids == "") {
				ids = e.getId();
			} else {
				ids = ids + "," + e.getId();
			}
		}
		SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext,
				"reservation", ids, getPresenterListenerNewAPI(),
				getPresenterErrorNewAPI());

	}

	/**
	 * Shared error handler for featured, popular and search requests: it hides the progress bar,
	 * logs and shows a toast. page is not rolled back here.
	 */
	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showProgressBar(false);
				Log.e("Connection Failed",
						"Connection Failed => " + error.getMessage()
								+ " stack trace: " + error.getStackTrace());
				VolleyErrorHelper.getMessage(error, mContext);
				ToastUtility.showToastWithImage(mContext,
						-1, "Connection Failed",
						0);
				Log.e(TAG, "error: " + error.getMessage());
			}
		};
	}

	/**
	 * The response array is read by index against the rows as they were when the ids were sent.
	 * The snapshot is taken when the listener is created, i.e. when getPresenterInfo runs.
	 */
	private Response.Listener<JSONArray> getPresenterListenerNewAPI() {
		// Rows in the order their ids were sent, so entries apply only to rows still in place.
		final List<MReservation> requested = new ArrayList<MReservation>(reservationArticles);
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if (adapter == null)
					return;
				showProgressBar(false);
				try {
					for (int i = 0; i < response.length(); i++) {
						// Skips entries whose row was replaced or moved since the request, e.g.
						// after a refresh cleared and refilled the list.
						if (reservationArticles.get(i) != requested.get(i))
							continue;

						((MReservation) reservationArticles.get(i))
								.setLikesCount(response.getJSONObject(i).getInt(
										"likes_count"));
						((MReservation) reservationArticles.get(i))
								.setCommentsCount(response.getJSONObject(i)
										.getInt("comments_count"));
						((MReservation) reservationArticles.get(i))
								.setViewsCount(response.getJSONObject(i)
										.getInt("views_count"));
						((MReservation) reservationArticles.get(i))
								.setRateCount(response.getJSONObject(i).getInt(
										"rate_count"));
						((MReservation) reservationArticles.get(i))
								.setRating((float) (response.getJSONObject(i)
										.getDouble("rating")));
						((MReservation) reservationArticles.get(i))
								.setLiked(response.getJSONObject(i).getBoolean(
										"liked"));
						((MReservation) reservationArticles.get(i))
								.setCommented(response.getJSONObject(i)
										.getBoolean("commented"));
						((MReservation) reservationArticles.get(i))
								.setBookmarked(response.getJSONObject(i)
										.getBoolean("bookmarked"));
						((MReservation) reservationArticles.get(i))
								.setLastCommentUserAvatar(response
										.getJSONObject(i).getString(
												"last_comment_user_avatar"));
						((MReservation) reservationArticles.get(i))
								.setLastCommentUsername(response
										.getJSONObject(i).getString(
												"last_comment_username"));
					}
				} catch (Exception e) {

				}
				adapter.notifyDataSetChanged();
				lvReservations.onRefreshComplete();
				if (reservationArticles == null
						|| reservationArticles.size() == 0) {
					ToastUtility.showToastWithImage(mContext,
							-1, "No result found",
							0);
				}
			}
		};
	}

	/**
	 * Error handler for the counters request; it behaves like the other two, so a failure still
	 * clears the progress bar.
	 */
	private Response.ErrorListener getPresenterErrorNewAPI() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showProgressBar(false);
				Log.e("Connection Failed",
						"Connection Failed => " + error.getMessage()
								+ " stack trace: " + error.getStackTrace());
				VolleyErrorHelper.getMessage(error, mContext);
				ToastUtility.showToastWithImage(mContext,
						-1, "Connection Failed",
						0);
				Log.e(TAG, "error: " + error.getMessage());
			}
		};
	}

	/**
	 * Error handler for view-all page requests.
	 */
	private Response.ErrorListener getErrorListenerNewAPI() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showProgressBar(false);
				Log.e("Connection Failed",
						"Connection Failed => " + error.getMessage()
								+ " stack trace: " + error.getStackTrace());
				VolleyErrorHelper.getMessage(error, mContext);
				ToastUtility.showToastWithImage(mContext,
						-1, "Connection Failed",
						0);
				Log.e(TAG, "error: " + error.getMessage());
			}
		};
	}

	/**
	 * Binds the tabs, the letter index and the pull-to-refresh list. The row adapter is built over
	 * reservationArticles itself.
	 */
	private void findViews(View view) {
		btnViewAll = (Button) view.findViewById(R.id.btnViewAll);
		btnMostViewed = (Button) view.findViewById(R.id.btnMostViewed);
		btnFeatured = (Button) view.findViewById(R.id.btnFeatured);
		btnViewAll.setOnClickListener(this);
		btnMostViewed.setOnClickListener(this);
		btnFeatured.setOnClickListener(this);
		llAds = (LinearLayout) view.findViewById(R.id.llAds);

		lvAlphabetQuickScroll = (ListView) view
				.findViewById(R.id.list_alphabet_quick_scroll);
		alphabetQuickScrollAdapter = new AlphabetQuickScrollAdapter();
		lvAlphabetQuickScroll.setAdapter(this.alphabetQuickScrollAdapter);
		lvAlphabetQuickScroll
				.setOnItemClickListener(alphabetItemClickListener);

		lvReservations = (PullToRefreshListView) view
				.findViewById(R.id.list_reservations);
		adapter = new ReservationArticleAdapter(mContext,
				R.layout.reservation_row, reservationArticles);
		lvReservations.setAdapter(adapter);
		lvReservations.setOnItemClickListener(this);
		// Pauses image loading while the list scrolls or flings.
		lvReservations.setOnScrollListener(new PauseOnScrollListener(
				imageLoader, true, true));
		lvReservations
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Only a view-all refresh outside search switches the next response to
						// replace mode; search and the other tabs replace rows by restarting at
						// page one.
						isSwipeDown = isSearchMode || modeView != 2;
						if (isSearchMode) {
							page = 0;
							reservationArticles.clear();
							adapter.notifyDataSetChanged();
							getReservationSearchResult();
						} else {
							if ((modeView == 2)) {
								// step back from the letter of the first shown item
								if (reservationArticles.size() > 0) {
									// Example: the first row is "Cafe", so 'C' - 65 = 2, which is
									// 'B' in mSections. If pageAlphabet is 3 it becomes 2; if it
									// is already 2 or lower it drops by one.
									char currentCharacter = ((MReservation) reservationArticles
											.get(0)).getName().charAt(0);
									// Names starting with a digit belong to index 0, '#'.
									if (currentCharacter >= '0'
											&& currentCharacter <= '9') {
										pageAlphabet = 0;
									} else if (currentCharacter > 'A') {
										if (pageAlphabet <= ((int) currentCharacter
												- 65))
											pageAlphabet--;
										else
											pageAlphabet = ((int) currentCharacter - 65);
									} else {
										// Any other first character ('A' or below 'A' but not a
										// digit) goes back to '#'.
										pageAlphabet = 0;
									}
								} else {
									// With no rows to read, step back one letter, stopping at '#'.
									if (pageAlphabet > 0)
										pageAlphabet--;
								}
								alphabetQuickScrollAdapter
										.setCurrentAphabetPage(pageAlphabet);
								lvAlphabetQuickScroll
										.setSelection(pageAlphabet);
							}
							page = 0;
							getReservationArticles();
						}
					}
				});
		// Reaching the bottom loads the next page of whatever is showing. isSwipeDown is left
		// unchanged, so view-all results are appended.
		lvReservations
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						if (isSearchMode) {
							getReservationSearchResult();
						} else {
							getReservationArticles();
						}
					}
				});

	}

	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById.
	 */
	public static class ReservationHolder {
		public TextView tvCountCmt;
		public TextView tvCountLike;
		public TextView tvCountView;
		public TextView tvTitle;
		public ImageView ivThumb;
	}

	/**
	 * id comes from ArrayAdapter.getItemId, which returns the adapter position. Unlike position,
	 * it does not count header rows the list adds, so it indexes reservationArticles directly.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ATTagging.tagClicks(mContext, "reservation detail: "
				+ reservationArticles.get((int) id).getName() + " is clicked",
				"19", "", ATParams.clicType.navigation);
		goToReservationDetail((int) id);
	}

	/**
	 * Opens the detail screen only when hosted by ContentActivity. In view-all mode the row's view
	 * count is raised by one locally first, so the list shows it on return, and the detail
	 * fragment gets the extra true argument.
	 */
	private void goToReservationDetail(int position) {
		if ((getActivity() == null) || !(getActivity() instanceof ContentActivity))
			return;
		ContentActivity activity = (ContentActivity) getActivity();
		if (modeView == 2) {
			reservationArticles.get(position)
					.setViewsCount(
							reservationArticles.get(position).getViewsCount() + 1);
			activity.switchContent(new ReservationDetailFragment(
					reservationArticles.get(position), true), true);

		} else {
			activity.switchContent(new ReservationDetailFragment(
					reservationArticles.get(position)), true);
		}
	}

	/**
	 * Row adapter over the shared reservations list; getView reads that list directly by position.
	 */
	private class ReservationArticleAdapter extends ArrayAdapter<MReservation> {

		private Context context = null;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ReservationArticleAdapter(Context context,
				int textViewResourceId, List<MReservation> articles) {
			super(context, textViewResourceId, articles);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MReservation article = reservationArticles.get(position);
			View row = convertView;
			ReservationHolder holder = null;
			// Fonts are set only when a row is first inflated; recycled rows keep them.
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater
						.inflate(R.layout.reservation_row, parent, false);
				holder = new ReservationHolder();

				holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
				holder.tvCountCmt = (TextView) row.findViewById(R.id.tvCountCmt);
				holder.tvCountLike = (TextView) row
						.findViewById(R.id.tvCountLike);
				holder.tvCountView = (TextView) row
						.findViewById(R.id.tvCountView);
				holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);
				holder.tvTitle.setTypeface(FontUtility.get(mContext,
						"Roboto-Bold.ttf"));
				holder.tvCountCmt.setTypeface(FontUtility.get(mContext,
						"Roboto-Regular.ttf"));
				holder.tvCountLike.setTypeface(FontUtility.get(mContext,
						"Roboto-Regular.ttf"));
				holder.tvCountView.setTypeface(FontUtility.get(mContext,
						"Roboto-Regular.ttf"));
				row.setTag(holder);
			} else {
				holder = (ReservationHolder) row.getTag();
			}
			holder.tvTitle.setText(article.getName());
			Log.v("adapter", "holder title text is " + holder.tvTitle.getText());
			holder.tvCountCmt.setText(article.getCommentsCount() + "");
			holder.tvCountLike.setText(article.getLikesCount() + "");
			holder.tvCountView.setText(article.getViewsCount() + "");

			// Images load asynchronously through the fragment's loader and options, with the
			// listener running the first-display animation.
			ReservationFragment.this.imageLoader.displayImage(
					article.getImageUrl(), holder.ivThumb,
					ReservationFragment.this.options, animateFirstListener);

			return row;
		}
	}

	/**
	 * Index of 27 sections, '#' then 'A' to 'Z'. Position equals pageAlphabet, so position 0 is
	 * '#' and 26 is 'Z'.
	 */
	private class AlphabetQuickScrollAdapter extends BaseAdapter {
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private int currentAphabetPage = 0;

		/**
		 * Returns the section character for the current index, e.g. index 1 gives 'A'.
		 */
		public char getCurrentAphabetPage() {
			return mSections.charAt(currentAphabetPage);
		}

		/**
		 * Redraws itself so the highlighted letter moves at once.
		 */
		public void setCurrentAphabetPage(int currentAphabetPage) {
			this.currentAphabetPage = currentAphabetPage;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mSections.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a fresh row on every call and colours the current letter with the highlight
		 * colour and the rest white.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.alphabet_quick_scroll_row,
					null);
			TextView tvCharacter = (TextView) rowView
					.findViewById(R.id.tvCharacter);
			tvCharacter.setText(mSections.charAt(position) + "");
			if (position == currentAphabetPage) {
				tvCharacter.setTextColor(0xFFFF8800);
			} else {
				tvCharacter.setTextColor(Color.WHITE);
			}

			return rowView;
		}
	}

	/**
	 * Resets page and empties the list before the fetch, so the first response for the new mode
	 * starts from an empty list. Values other than 0 to 2 just clear it.
	 */
	public void changeModeView(int modeView) {
		this.page = 0;
		reservationArticles.clear();
		adapter.notifyDataSetChanged();
		if (modeView == 0) {
			this.param = "featured";
			this.getReservationArticles();
		} else if (modeView == 1) {
			this.param = "popular";
			this.getReservationArticles();
		} else if (modeView == 2) {
			this.param = "all";
			this.getReservationArticles();
		}
	}

	/**
	 * Tab taps: each tab sets modeView and the tracking label, and view-all also restarts at '#'.
	 * The list reloads only when the mode changed or view-all was tapped, so tapping view-all
	 * again starts over from '#'.
	 */
	@Override
	public void onClick(View v) {
		v.startAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.image_on_click));
		if (v == this.btnViewAll || v == this.btnMostViewed
				|| v == this.btnFeatured) {
			int oldModeView = modeView;
			if (v == this.btnViewAll) {
				ATTagging.tagClicks(mContext, "view all clicked",
						"19", "", ATParams.clicType.navigation);
				pageAT = "ViewAll";
				this.modeView = 2;
				pageAlphabet = 0;
			} else if (v == this.btnMostViewed) {
				ATTagging.tagClicks(mContext, "most_viewed clicked",
						"19", "", ATParams.clicType.navigation);
				pageAT = "MostViewed";
				this.modeView = 1;
			} else if (v == this.btnFeatured) {
				ATTagging.tagClicks(mContext, "Featured clicked",
						"19", "", ATParams.clicType.navigation);
				pageAT = "Featured";
				this.modeView = 0;
			}

			ATTagging.tagCustomVariable(mContext, pageAT
					+ "::Reservations_Listing_Page", "12",
					" ", " ", "1", !UserUtility.isLogin(mContext), true);

			// A repeat tap on featured or most viewed does nothing beyond tagging the click.
			if (oldModeView != modeView || modeView == 2) {
				refreshBanner();
				cancelSearch();
				this.changeModeView(modeView);
				setButtonState();
				if (modeView == 2) {
					lvAlphabetQuickScroll.setVisibility(View.VISIBLE);
				} else {
					lvAlphabetQuickScroll.setVisibility(View.GONE);
				}
				// Clears the tracking parameters after the mode change.
				paramsAT.clear();
			}
		}
	}

	/**
	 * Gives the tab matching modeView the highlighted background and white text, and the other two
	 * a transparent background with gray text.
	 */
	private void setButtonState() {
		if (this.modeView == 2) {
			btnViewAll
					.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnMostViewed.setBackgroundResource(android.R.color.transparent);
			btnFeatured.setBackgroundResource(android.R.color.transparent);
			btnViewAll.setTextColor(getResources().getColor(
					android.R.color.white));
			btnMostViewed.setTextColor(getResources()
					.getColor(R.color.gray_5));
			btnFeatured.setTextColor(getResources().getColor(
					R.color.gray_5));
		} else if (this.modeView == 1) {
			btnViewAll.setBackgroundResource(android.R.color.transparent);
			btnMostViewed
					.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnFeatured.setBackgroundResource(android.R.color.transparent);
			btnViewAll.setTextColor(getResources().getColor(
					R.color.gray_5));
			btnMostViewed.setTextColor(getResources().getColor(
					android.R.color.white));
			btnFeatured.setTextColor(getResources().getColor(
					R.color.gray_5));
		} else if (this.modeView == 0) {
			btnViewAll.setBackgroundResource(android.R.color.transparent);
			btnMostViewed.setBackgroundResource(android.R.color.transparent);
			btnFeatured
					.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnViewAll.setTextColor(getResources().getColor(
					R.color.gray_5));
			btnMostViewed.setTextColor(getResources().getColor(
					R.color.gray_5));
			btnFeatured.setTextColor(getResources().getColor(
					android.R.color.white));
		}
	}

	/**
	 * Starts a new search: the rows are cleared and page is reset, so getReservationSearchResult
	 * fetches page 1 of the results. The list before search was saved earlier by onSearchOpen.
	 */
	@Override
	public boolean onQuerySubmit(String query) {
		this.query = query;
		this.isSearchMode = true;
		page = 0;
		reservationArticles.clear();
		adapter.notifyDataSetChanged();
		getReservationSearchResult();
		return true;
	}

	/**
	 * Restores the rows and page saved by onSearchOpen, so browsing resumes where it was, without
	 * a network request.
	 */
	@Override
	public boolean onSearchCancel() {
		reservationArticles.clear();

		reservationArticles.addAll(reservationsBackup);
		page = pageBackup;
		adapter.notifyDataSetChanged();
		isSearchMode = false;

		return true;
	}

	@Override
	public boolean onSearchOpen() {
		// Takes the snapshot, rows and page count, that onSearchCancel restores. Any older snapshot
		// is replaced.
		pageBackup = page;
		reservationsBackup.clear();
		reservationsBackup.addAll(reservationArticles);
		return true;
	}

}
