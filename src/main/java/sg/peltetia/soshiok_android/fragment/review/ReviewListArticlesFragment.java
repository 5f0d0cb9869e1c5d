/*
 * Shows a paged, pull-to-refresh list of review articles in one of several modes (all, most
 * commented, most read, nearby, by reviewer, search), plus an alphabetically sectioned list of
 * reviewers, inside a fragment that also carries banner and headline ads. Each fetch first bumps
 * the shared page counter and sends a Volley request. On success it parses the reviews, sends
 * their ids in a second request for extra details, merges those in and adds the results to the
 * reviews list that backs ReviewsAdapter; the error listener steps page back so the same page is
 * asked for again. mode_view and isSearchMode decide which fetch pull-to-refresh and load-more
 * call, and isLoadingMore stops load-more from firing again until a response or error arrives. Tab
 * buttons switch modes by clearing data and restarting at page 1, while opening and cancelling
 * search save and restore the list and page.
 */
package sg.peltetia.soshiok_android.fragment.review;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewer;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.LocationUtility;
import sg.peltetia.soshiok_android.utility.StringMatcher;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.CircleImage;
import sg.peltetia.soshiok_android.widget.SectionAdapter;
import sg.peltetia.soshiok_android.widget.Sectionizer;

/**
 * ValidFragment is suppressed because the class has a constructor taking mode_view; an instance
 * the framework recreates goes through the no-argument constructor and starts in view_all mode.
 * The fragment is also the click, query and search-menu listener for its own views, so all those
 * callbacks act on the same page, mode_view and reviews state.
 */
@SuppressLint("ValidFragment")
public class ReviewListArticlesFragment extends  BaseFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, BaseFragment.NavigationModeViewListener, View.OnClickListener, SearchMenuListener {

	private static final String TAG = "ReviewsFragment";

	/**
	 * Backing list of ReviewsAdapter; response listeners add to it, and refresh, search and mode
	 * changes clear it, so the adapter must be notified after every change.
	 */
	private List<MReview> reviews;
	private LinearLayout llAds;
	private HorizontalScrollView layHorizontal;
	private ImageButton imbNext;
	private PullToRefreshListView lvReviews;
	public PullToRefreshListView lvReviewers;
	private ReviewsAdapter adapter;
	/**
	 * Snapshot of reviews taken in onSearchOpen and put back by onSearchCancel, so cancelling a
	 * search returns to the list shown before it.
	 */
	private List<MReview> reviewsBackup = new ArrayList<MReview>();
	/**
	 * Page counter saved alongside reviewsBackup, so load-more after cancelling a search continues
	 * from the page the list had reached.
	 */
	private int pageBackup = 0;
	/**
	 * Set when load-more starts a fetch and cleared by each success or error listener; while it is
	 * true the last-item listener starts no further request.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Scroll offset at which the next arrow hides; with this default the arrow check only hides it
	 * once scrollX reaches 999990.
	 */
	private int maxWidth = 1000000;

	Button btnViewAll,btnReviewers,btnMostComment,btnMostRead,btnNearby;

	/**
	 * Backing list of ReviewerAdapter, which adapterSection wraps; reviewer row clicks index into
	 * this list directly.
	 */
	public List<MReviewer> reviewers = new ArrayList<MReviewer>();
	public ReviewerSectionAdapter adapterSection;
	public ReviewerAdapter reviewerAdapter;

	LinearLayout layoutReview,layoutReviewer;
	/**
	 * Critic id of the last tapped reviewer, reused when refresh or load-more fetch further pages
	 * in reviews_by_reviewers mode.
	 */
	String reviewerId;
	AdView adView1, adView2,adView3;

	// saved list scroll state
	int index;
	int top;
	View v;

	//auto arrow for top menu
	private boolean isCheckArrow = false;
	private Thread mThreadArrow;
	private long mTimeArrow = 0;
	/**
	 * Polls while isCheckArrow is true. At most every 200 ms it posts a UI update that shows or
	 * hides imbNext from the horizontal scroll position, and between checks it sleeps 50 ms
	 * instead of spinning. The visibility change is posted to the UI thread because views must not
	 * be touched from this worker thread. Clearing isCheckArrow ends the loop.
	 */
	private Runnable mCheckArrow = new Runnable() {
		public void run() {
			while (isCheckArrow) {
				long now = SystemClock.uptimeMillis();
				// Example: with mTimeArrow at 1000, a check at now 1150 falls to the sleep branch;
				// at 1200 it runs and mTimeArrow becomes 1200.
				if(now - mTimeArrow >= 200){
					mTimeArrow = now;
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Being within 10 px of maxWidth counts as the end; for example, with
							// maxWidth 500 the arrow hides from scrollX 490 upward.
							if(layHorizontal.getScrollX() >= maxWidth-10){
								imbNext.setVisibility(View.GONE);
							}else{
								imbNext.setVisibility(View.VISIBLE);
							}
						}
					});
				}else{
					// An interrupt from onDestroyView only cuts this sleep short; the loop
					// actually stops because isCheckArrow was cleared before the interrupt.
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Each flag is set by its own headline ad's load callback; once all three are true the heading
	 * ads count as loaded.
	 */
	boolean ad1Loaded=false;
	boolean ad2Loaded=false;
	boolean ad3Loaded=false;

	/**
	 * Starts in view_all mode at page 0, with the analytics level, previous page and page name
	 * used for tagging.
	 */
	public ReviewListArticlesFragment() {	
		reviews = new ArrayList<MReview>();
		page = 0;
		mode_view = "view_all";
		reviewers = new ArrayList<MReviewer>();
		isSearchMode = false;
		levelAT = "5";
		pagePre = "";
		pageAT = "ViewAll";
	}

	/**
	 * Same start state with a caller-chosen mode; levelAT and pagePre are set later in onResume,
	 * and pageAT is set there only for the modes it lists.
	 */
	public ReviewListArticlesFragment(String mode_view) {
		reviews = new ArrayList<MReview>();
		page = 0;
		this.mode_view = mode_view;
		reviewers = new ArrayList<MReviewer>();
		isSearchMode = false;

	}


	/**
	 * Creates the 320x50 banner; when it loads, it replaces whatever llAds holds with adView
	 * unless the ad view has been set to GONE.
	 */
	protected void loadBanner() {
		adView = createAdView(ConstantAds.ADSIZE_320X50, "YOUR_AD_UNIT_ID_REVIEWS", new AdsLoaded() {
			@Override
			public void onLoaded() {
				if(adView.getVisibility() != View.GONE){
					llAds.removeAllViews();
					llAds.addView(adView);
				}
			}
		});
	}

	/**
	 * Inflates the layout, starts the banner and wires the views; no list data is fetched here,
	 * since onResume starts the first fetch.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Reviews_Listing_View", mContext);
		this.setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.reviews_list_fragment, null);
		loadBanner();
		findViews(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hides the up arrow and shows the custom action bar titled Reviews with its search box.
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(true, null, "Reviews", true, true, this, "Search for Reviews...");
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Headline ads are requested on each resume until all three have loaded once.
		if (!isHeadingAdLoaded) {
			loadAds();
		}
		settingSlingMenu(1);
		// Data is fetched on resume only in view_all and most_commented modes, and only when the
		// list is empty, so returning from a detail screen keeps the pages already loaded.
		if (mode_view != null && mode_view.equals("most_commented")) {
			if (reviews.size() <= 0) {
				pageAT = "MostCommented";
				paramsAT.clear();
				getMostCommentReviewArticle();
			}

		} else if (mode_view != null && mode_view.equals("view_all")) {
			if (reviews.size() <= 0) {
				pageAT = "ViewAll";
				paramsAT.clear();
				ATTagging.tagCustomVariable(mContext, "ViewAll::Review_Listing_Page", "5", " ", " ","1",!UserUtility.isLogin(mContext),true);
				getReviewsArticles();
			}
		}
		setButtonStateByModeView();
		// Restores the first visible row and its pixel offset saved in onPause.
		lvReviews.getRefreshableView().setSelectionFromTop(index, top);

		levelAT = "5";
		pagePre = "";
		// Sets the analytics page name for the current mode and overwrites the value chosen above;
		// reviews_by_reviewers and modes not listed keep the previous pageAT.
		if(mode_view=="view_all"){
			pageAT = "ViewAll";
		}else if(mode_view=="most_commented"){
			pageAT = "MostComment";
		}else if(mode_view=="reviewer_list"){
			pageAT = "Reviewers";
		}else if(mode_view=="most_viewed"){
			pageAT = "MostRead";
		}else if(mode_view=="nearby"){
			pageAT = "Nearby";
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		refreshBanner();
		// Saves the first visible position and the top offset of its view (0 when no child is laid
		// out), so onResume can return to the same scroll spot.
		index = lvReviews.getRefreshableView().getFirstVisiblePosition();
		v = lvReviews.getRefreshableView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing and nulling the adapters makes late network responses return early, since each
		// success listener checks its adapter for null first.
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		if (reviewerAdapter != null) {
			reviewerAdapter.clear();
			reviewerAdapter = null;
		}
	}

	/**
	 * Empties both adapters, which also empties the reviews and reviewers lists they were built
	 * on, and resets paging so the next fetch asks for page 1.
	 */
	private void clearAllData() {
		if (adapter != null) {
			adapter.clear();
		}
		if (reviewerAdapter != null) {
			reviewerAdapter.clear();
		}
		page = 0;
	}

	@Override
	public void onDestroyView() {
		try {
			// isCheckArrow is cleared before the interrupt so the polling loop exits; any
			// exception raised here is ignored.
			isCheckArrow = false;
			mThreadArrow.interrupt();
		} catch (Exception ex) {}

		super.onDestroyView();
	}

	/**
	 * Binds views and listeners for both lists; it must run before onResume, which uses lvReviews,
	 * adapter and the tab buttons.
	 */
	private void findViews(View v) {
		// The arrow thread is only created here; once started, it runs mCheckArrow.
		mThreadArrow = new Thread(mCheckArrow);
		llAds = (LinearLayout) v.findViewById(R.id.llAds_reviews);

		imbNext = (ImageButton) v.findViewById(R.id.ibScrollNext);
		layHorizontal = (HorizontalScrollView) v.findViewById(R.id.scrollMenu);

		layoutReview=(LinearLayout)v.findViewById(R.id.layout_review);
		layoutReviewer=(LinearLayout)v.findViewById(R.id.layout_reviewer);

		btnViewAll = (Button) v.findViewById(R.id.btnViewAll);
		btnReviewers = (Button) v.findViewById(R.id.btnReviewers);
		btnMostRead = (Button) v.findViewById(R.id.btnMostRead);
		btnMostComment = (Button) v.findViewById(R.id.btnMostComment);
		btnNearby = (Button) v.findViewById(R.id.btnNearby);

		btnViewAll.setOnClickListener(this);
		btnReviewers.setOnClickListener(this);
		btnMostRead.setOnClickListener(this);
		btnMostComment.setOnClickListener(this);
		btnNearby.setOnClickListener(this);

		btnViewAll.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnReviewers.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnMostRead.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnMostComment.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnNearby.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));

		lvReviews = (PullToRefreshListView) v.findViewById(R.id.listReviewsArticle);
		// Image loading pauses while the list is scrolled or flung.
		lvReviews.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		// The adapter is built over the reviews field itself, so changes to that list appear after
		// notifyDataSetChanged.
		adapter = new ReviewsAdapter(mContext,R.layout.reviews_row,reviews);	

		lvReviews.setAdapter(adapter);
		lvReviews.setOnItemClickListener(this);
		lvReviews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh resets to page 0 and empties the list, then calls the fetch for
				// the current search or mode, which bumps page to 1.
				page = 0;
				isLoadingMore = false;
				reviews.clear();
				adapter.notifyDataSetChanged();
				refreshAds();
				if (isSearchMode) {
					getSearchResultReviews();
				} else if (mode_view == "view_all") {
					getReviewsArticles();
				} else if (mode_view == "most_commented") {
					getMostCommentReviewArticle();
				} else if (mode_view == "reviewer_list") {
					getReviewers();
				} else if (mode_view == "reviews_by_reviewers") {
					getReviewByReviewer(reviewerId);
				} else if (mode_view == "most_viewed") {
					getMostReadReviewArticle();
				} else if (mode_view =="nearby") {
					getNearbyReviews();
				}

			}
		});

		lvReviews.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// page 0 means no first page has been requested yet, so load-more waits for the
				// initial fetch; isLoadingMore blocks a second request while one is pending.
				if (page != 0 && !isLoadingMore) {
					isLoadingMore = true;
					Log.d(TAG, "on load more get reviews");
					refreshAds();
					if (isSearchMode) {
						getSearchResultReviews();
					} else if (mode_view == "view_all") {
						getReviewsArticles();
					} else if (mode_view == "most_commented") {
						getMostCommentReviewArticle();
					} else if (mode_view == "reviewer_list") {
						getReviewers();
					} else if (mode_view == "reviews_by_reviewers") {
						getReviewByReviewer(reviewerId);
					} else if (mode_view == "most_viewed") {
						getMostReadReviewArticle();
					} else if (mode_view =="nearby") {
						getNearbyReviews();
					}
				}
			}
		});

		// setup reviewer list and adapter
		lvReviewers = (PullToRefreshListView) v.findViewById(R.id.lvReviewers);
		lvReviewers.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));

		reviewerAdapter = new ReviewerAdapter(mContext, R.layout.reviewer_row, reviewers);
		adapterSection = new ReviewerSectionAdapter(mContext, reviewerAdapter,
				R.layout.section_header, R.id.title, new NumericAndAlphabetSectionizer());

		lvReviewers.setAdapter(adapterSection);
		lvReviewers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long pos) {
				layoutReview.setVisibility(View.VISIBLE);
				layoutReviewer.setVisibility(View.GONE);
				// The row id passed in as pos is used as the index into reviewers, and the same
				// item supplies the critic id and the name used for tagging.
				reviewerId = reviewers.get((int)pos).getCriticId();
				// page is reset so getReviewByReviewer requests page 1; that call also switches
				// mode_view to reviews_by_reviewers.
				page = 0;
				getReviewByReviewer(reviewerId);
				paramsAT.clear();
				pageAT="Reviewers::"+reviewers.get((int)pos).getCriticName();
				ATTagging.tagClicks(mContext, "reviewer "+reviewers.get((int)pos).getCriticName()+" button clicked","19","",ATParams.clicType.navigation);
				ATTagging.tagCustomVariable(mContext, "Reviewers::Review_SubListing_Page", "5", " ", " ","1",!UserUtility.isLogin(mContext),true);
			}

		});

		lvReviewers.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Both adapters are notified because the section adapter wraps the reviewer
				// adapter.
				page = 0;
				reviewers.clear();
				reviewerAdapter.notifyDataSetChanged();
				adapterSection.notifyDataSetChanged();
				getReviewers();
			}
		});


		lvReviewers.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Each time the last reviewer row shows, the next page is requested; unlike the
				// reviews list, no page or isLoadingMore check gates this call.
				getReviewers();
			}
		});
	}

	//Get ReviewsArticles
	public void getReviewsArticles() {
		// page is incremented before the request, so the first call after a reset asks for page 1;
		// the error listener undoes the increment if the request fails.
		page++;
		SoshiokVolley.getSfClient().getAllReviews(page, getListener(), getErrorListener());
		showProgressBar(true);
	}

	//Get MostReadReviewArticle
	public void getMostReadReviewArticle() {
		page++;
		showProgressBar(true);
		// Most-read results go through the same two-step listener as most-commented results.
		SoshiokVolley.getVnvClient().getMostReadReviews(mContext, page, getMostCommentedListener(), getErrorListener());
	}

	//get search result of reviews
	public void getSearchResultReviews() {
		// Uses the query field stored by the submit callbacks; results go through
		// getLocalSearchListener, which also tags the search.
		showProgressBar(true);
        page++;
        SoshiokVolley.getSfClient().searchReviews(query, page, getLocalSearchListener(), getErrorListener());
	}

    /**
     * Searches with the given query without storing it and without showing the progress bar, and
     * handles the results like an ordinary list page.
     */
    public void new_getSearchResultReviews(String query) {
        page++;
        SoshiokVolley.getSfClient().searchReviews(query, page, getListener(), getErrorListener());
    }

	// Get Most Comment Review Article
	public void getMostCommentReviewArticle() {
		page++;
		showProgressBar(true);
		SoshiokVolley.getVnvClient().getMostCommentReviews(mContext, page, getMostCommentedListener(), getErrorListener());
	}

	/**
	 * Two-step handler: it parses the ranking array, requests full review data for those ids, and
	 * merges it into the parsed items. On page 1 it then replaces the list and on later pages it
	 * appends, skipping reviews whose title is null.
	 */
	private Response.Listener<JSONArray> getMostCommentedListener() {

		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray json) {
				final List<MReview> reviewsTemp = DataParsingController.parseReviewArrayData(json);
				String ids = MReview.getIdsFromReviews(reviewsTemp);
				SoshiokVolley.getSfClient()
						.getReviewsByIds(ids, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject jsonObject) {
								// The response is dropped if the fragment was destroyed while the
								// request was in flight.
								if (adapter == null) {
									return;
								}
								isLoadingMore = false;
								try {
									showProgressBar(false);
									MReview.mergeSphReviewsInfo(reviewsTemp, jsonObject.getJSONArray("data"));
									// Page 1 replaces the list, so a fetch that did not clear the
									// list first still ends up showing only fresh data.
									if (page == 1) {
										reviews.clear();
									}
									for (MReview review : reviewsTemp) {
										Log.v("review", "name is "+review.getTitle());
										if (review.getTitle() != null) {
											reviews.add(review);
										}
										
									}
									adapter.notifyDataSetChanged();
									lvReviews.onRefreshComplete();
								} catch (SoshiokException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								} finally {
									// The finally block redraws and ends the refresh even when
									// merging throws, so the pull-to-refresh header is not left
									// spinning.
									adapter.notifyDataSetChanged();
									lvReviews.onRefreshComplete();
								}
							}
						}, getErrorListener());

			}
		};
	}
    
    // listener for local search
    private Response.Listener<JSONObject> getLocalSearchListener() {
        // Works like getListener, but after appending it tags the search with the query and the
        // number of reviews now listed; that count covers the whole list, not just this page.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {

                final ArrayList<MReview> reviewsTemp = DataParsingController.parseReviewArrayData(json);
                String ids = MReview.getIdsFromReviews(reviewsTemp);
                // The parsed ids are sent to a second service, and its array is merged into the
                // same MReview objects before they are shown.
                SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "review", ids, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray jsonArr) {
                        if (adapter == null) {
                            return;
                        }
                        isLoadingMore = false;
                        showProgressBar(false);
                        try {
                            MReview.mergeVnvReviewsInfo(reviewsTemp, jsonArr);
                            for (MReview review : reviewsTemp) {
                                // Results are always appended here; the callers clear reviews
                                // before requesting the first page.
                                reviews.add(review);
                                Log.v("review", "for each review, title: " + review.getTitle());
                            }
                            adapter.notifyDataSetChanged();
                            lvReviews.onRefreshComplete();
                            // tagging search with results
                            ATTagging.tagSearchWithResult(mContext, query, reviews.size()+"", "2", "", ATParams.clicType.navigation);
                            if (reviews == null || reviews.size() == 0) {
                                ToastUtility.showToastWithImage(mContext, -1, "No result found", 0);
                            }
                        } catch (SoshiokException e) {
                            e.printStackTrace();
                        }
                    }
                }, getErrorListener());
            }
        };
    }

	/**
	 * Shared two-step handler for all-reviews, by-reviewer, nearby and plain search pages: it
	 * parses the page, fetches presenter info for its ids, merges it, appends every item and shows
	 * a toast when the whole list is still empty.
	 */
	private Response.Listener<JSONObject> getListener() {

		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {

				final ArrayList<MReview> reviewsTemp = DataParsingController.parseReviewArrayData(json);
				String ids = MReview.getIdsFromReviews(reviewsTemp);
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "review", ids, new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray jsonArr) {
						if (adapter == null) {
							return;
						}
						isLoadingMore = false;
						showProgressBar(false);
						try {
							MReview.mergeVnvReviewsInfo(reviewsTemp, jsonArr);
							for (MReview review : reviewsTemp) {
								reviews.add(review);
								Log.v("review", "for each review, title: " + review.getTitle());
							}
							adapter.notifyDataSetChanged();
							lvReviews.onRefreshComplete();
							// Empty means no items across all loaded pages, so an empty later page
							// that follows a full one shows no toast.
							if (reviews == null || reviews.size() == 0) {
								ToastUtility.showToastWithImage(mContext,-1,"No result found",0);
							}
						} catch (SoshiokException e) {
							e.printStackTrace();
						}
					}

				}, getErrorListener());

			}
		};
	}

	/**
	 * Shared by every request. Rolling page back by one makes the next retry or load-more ask for
	 * the failed page again; for example, if page 3 fails, page returns to 2 and the next call
	 * requests 3. Both lists end their refresh state, since either one may have started the
	 * request.
	 */
	private Response.ErrorListener getErrorListener(){
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				Log.e("Connection Failed", "Connection Failed => " + err.getMessage() + " stack trace: " + err.getStackTrace());
				VolleyErrorHelper.getMessage(err, mContext);			
				ToastUtility.showToastWithImage(mContext,-1,"Connection Failed",0);
				// The floor at 0 keeps the counter from going negative when it had already been
				// reset.
				if (page > 0) {
					page--;
				}
				isLoadingMore = false;
				lvReviews.onRefreshComplete();
				lvReviewers.onRefreshComplete();
				showProgressBar(false);			
			}
		};

	}

	/**
	 * Creates three headline ad views; each callback marks its own flag, and only the callback
	 * that completes the set of three sets isHeadingAdLoaded and redraws the reviews list.
	 */
	public void loadAds() {
		adView1 = createAdView(ConstantAds.ADSIZE_320X206, "YOUR_AD_UNIT_ID_REVIEWS_HEADLINE1", new AdsLoaded() {
			@Override
			public void onLoaded() {
				ad1Loaded = true;
				if (ad1Loaded && ad2Loaded && ad3Loaded) {
					isHeadingAdLoaded = true;
					adapter.notifyDataSetChanged();
				}
			}
		});

		adView2 = createAdView(ConstantAds.ADSIZE_320X206, "YOUR_AD_UNIT_ID_REVIEWS_HEADLINE2", new AdsLoaded() {
			@Override
			public void onLoaded() {
				ad2Loaded = true;
				if (ad1Loaded && ad2Loaded && ad3Loaded) {
					isHeadingAdLoaded = true;
					adapter.notifyDataSetChanged();
				}
			}
		});

		adView3 = createAdView(ConstantAds.ADSIZE_320X206, "YOUR_AD_UNIT_ID_REVIEWS_HEADLINE3", new AdsLoaded() {
			@Override
			public void onLoaded() {
				ad3Loaded = true;
				if (ad1Loaded && ad2Loaded && ad3Loaded) {
					isHeadingAdLoaded = true;
					adapter.notifyDataSetChanged();
				}
			}
		});
	}


	/**
	 * Requests fresh ads for whichever headline views exist; it is called before refresh,
	 * load-more and reviewer fetches.
	 */
	private void refreshAds() {
		if(adView1 != null){
			adView1.loadAd(new AdRequest.Builder().build());
		}
		if(adView2 != null){
			adView2.loadAd(new AdRequest.Builder().build());
		}
		if(adView3 != null){
			adView3.loadAd(new AdRequest.Builder().build());
		}
	}
	/**
	 * The row id, not the position, is used to index reviews for both tagging and navigation.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		ATTagging.tagClicks(mContext, "This's reviewer: "+(reviews.get((int)id).getReviewer() == null ? "" : reviews.get((int)id).getReviewer().getName())+": "+reviews.get((int)id).getTitle()+"'sarticle button clicked","19", "" , ATParams.clicType.navigation);
		goToReviewDetail(reviews.get((int)id));		
		
	}
	
	/**
	 * Only a ContentActivity host can swap in the detail fragment; with any other activity, or
	 * none, the tap does nothing.
	 */
	public void goToReviewDetail(MReview review) {
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity ca = (ContentActivity) getActivity();
			ReviewDetailFragment frgRDetail = new ReviewDetailFragment(review);
			ca.switchContent(frgRDetail,true);
		}
	}

	/**
	 * Renders review rows; it is built over the reviews field, and getView also reads that field
	 * by position.
	 */
	private class ReviewsAdapter extends ArrayAdapter<MReview>{

		private Context ctx;
		private ReviewHolder holder;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		public ReviewsAdapter(Context context, int resource, List<MReview> objects) {
			super(context, resource, objects);
			ctx = context;
		}		

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			MReview review = reviews.get(position);
			Log.v("review", "in getview, reviews size is "+reviews.size());
			if (review != null) {
				Log.v("review", "get review is not null, pos = "+position);
			} else {
				Log.e("review", "get review is null, pos = "+position);
			}
			// A new holder, and for a non-null review a new row, is made on every call, so
			// convertView is not reused for review rows.
			holder = new ReviewHolder();
			if (review != null) {
				row = LayoutInflater.from(ctx).inflate(R.layout.reviews_row, parent, false);
				holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
				holder.ivAvatar = (ImageView) row.findViewById(R.id.ivTitle);
				holder.tvName = (TextView) row.findViewById(R.id.tvName);
				holder.tvCountCmt = (TextView) row.findViewById(R.id.tvCountCmt);
				holder.tvCountLike = (TextView) row.findViewById(R.id.tvCountLike);
				holder.tvCountView = (TextView) row.findViewById(R.id.tvCountView);
				holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);
				holder.tvTitle.setTypeface(FontUtility.get(ctx, "Roboto-Bold.ttf"));
				holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
				holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
				holder.tvCountView.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
				holder.tvName.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
			}

			row.setTag(holder);

			if (review != null) {
				holder.tvCountCmt.setText(review.getCommentsCount() + "");
				holder.tvCountLike.setText(review.getLikesCount() + "");
				holder.tvCountView.setText(review.getViewsCount() + "");
				holder.tvTitle.setText(review.getTitle());
				// Name fallback: a non-empty reviewer name, else the custom author, else the
				// custom publisher. None of this runs when the review has no reviewer, and the
				// avatar is loaded only when a reviewer is present.
				if (review.getReviewer() != null) {
					if (review.getReviewer().getName() != null && !TextUtils.isEmpty(review.getReviewer().getName())) {
						holder.tvName.setText(review.getReviewer().getName());
					} else if (review.getCustomAuthor() !=  null){
						holder.tvName.setText(review.getCustomAuthor());
					} else if (review.getCustomPublisher() != null) {
						holder.tvName.setText(review.getCustomPublisher());
					}
					imageLoader.displayImage(review.getReviewer().getAvatarUrl(), holder.ivAvatar, optionsAvatar, animateFirstListener);
				}
				imageLoader.displayImage(review.getFeaturedImage(), holder.ivThumb, options, animateFirstListener);
			}

			return row;
		}

	}

	//class holder for the reviews view
	public static class ReviewHolder {
		public ImageView ivAvatar;
		public ImageView ivThumb;
		public TextView tvTitle;
		public TextView tvName;
		public TextView tvCountView;
		public TextView tvCountLike;
		public TextView tvCountCmt;	
		public LinearLayout llAds;
	}

	//class holder for reviewer view
	public class ReviewerHolder {
		CircleImage ivAvatar;
		TextView tvName;
	}


	//on search
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Stores the query for later pages, enters search mode and restarts at page 1 before
		// fetching.
		this.query = query;
		isSearchMode = true;
		page = 0;
		reviews.clear();
        getSearchResultReviews();

		hideSoftKeyboard();
		return true;	
	}
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the search view's default handling; nothing is fetched
		// until the query is submitted.
		return false;
	}

	@Override
	public void onNavigationClick(int pos) {
		// Position 0 switches to most commented and position 2 to view all, each only when that
		// mode is not already active; position 1 records reviewer_list and hands over to
		// ReviewerListFragment without clearing reviews.
		if (pos == 0) {
			if (!mode_view.equals("most_commented")) {

				page = 0;
				isLoadingMore = false;
				reviews.clear();
				adapter.notifyDataSetChanged();
				mode_view = "most_commented";
				getMostCommentReviewArticle();
			}
		} else if (pos == 1) {

			mode_view = "reviewer_list";
			switchContent(new ReviewerListFragment(),false);

		} else if (pos == 2 && !mode_view.equals("view_all")) {

			page = 0;
			isLoadingMore = false;
			reviews.clear();
			adapter.notifyDataSetChanged();
			mode_view = "view_all";
			getReviewsArticles();
		}
	}

	/**
	 * Shows the reviewer panel only for reviewer_list and the reviews panel for the other modes,
	 * sets the tagging page name and starts the first fetch; the custom tag parameters are cleared
	 * after that call.
	 */
	private void getDataByModeView() {
		if (mode_view.equals("view_all")) {
			pageAT = "ViewAll";
			layoutReview.setVisibility(View.VISIBLE);
			layoutReviewer.setVisibility(View.GONE);
			getReviewsArticles();
		} else if (mode_view.equals("reviewer_list")) {
			pageAT = "Reviewers";
			layoutReview.setVisibility(View.GONE);
			layoutReviewer.setVisibility(View.VISIBLE);
			getReviewers();
		} else if (mode_view.equals("most_viewed")) {
			pageAT = "MostRead";
			layoutReview.setVisibility(View.VISIBLE);
			layoutReviewer.setVisibility(View.GONE);
			getMostReadReviewArticle();
		} else if (mode_view.equals("most_commented")) {
			pageAT = "MostCommented";
			layoutReview.setVisibility(View.VISIBLE);
			layoutReviewer.setVisibility(View.GONE);
			getMostCommentReviewArticle();
		} else if (mode_view.equals("nearby")) {
			pageAT = "Nearby";
			layoutReview.setVisibility(View.VISIBLE);
			layoutReviewer.setVisibility(View.GONE);
			getNearbyReviews();
		}
		paramsAT.clear();
	}
	@Override
	public void onClick(View v) {
		//load Animation when click on button menu
		v.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.image_on_click));
		// Each tab tags the click and the page view, then sets mode_view; the reload below runs
		// only when the mode actually changed, so tapping the active tab just plays the animation.
		if (v == btnViewAll || v == btnReviewers || v == btnMostRead || v == btnMostComment || v == btnNearby) {
			String oldModeView = mode_view;
			if (v == btnViewAll) {
				ATTagging.tagClicks(mContext, "btn viewall clicked", "19", "", ATParams.clicType.navigation);
				mode_view = "view_all";

				ATTagging.tagCustomVariable(mContext, "ViewAll::Review_Listing_Page", "5", " ", " ","1",!UserUtility.isLogin(mContext),true);
			} else if (v == btnReviewers) {
				ATTagging.tagClicks(mContext, "btn reviewers clicked", "19", "", ATParams.clicType.navigation);
				mode_view = "reviewer_list";

				ATTagging.tagCustomVariable(mContext, "Reviewers::Review_Listing_Page", "5", " ", " ","1",!UserUtility.isLogin(mContext),true);
			} else if (v == btnMostRead) {
				ATTagging.tagClicks(mContext, "btn most_read clicked", "19", "", ATParams.clicType.navigation);
				mode_view = "most_viewed";
				ATTagging.tagCustomVariable(mContext, "MostRead::Review_Listing_Page", "5", " ", " ","1",!UserUtility.isLogin(mContext),true);
			} else if (v == btnMostComment) {
				ATTagging.tagClicks(mContext, "btn most_comment clicked", "19", "", ATParams.clicType.navigation);
				mode_view = "most_commented";
				ATTagging.tagCustomVariable(mContext, "MostComment::Review_Listing_Page", "5", " ", " ","1",!UserUtility.isLogin(mContext),true);
			} else if (v == btnNearby) {
				ATTagging.tagClicks(mContext, "btn nearby clicked", "19", "", ATParams.clicType.navigation);
				mode_view = "nearby";
				ATTagging.tagCustomVariable(mContext, "NearBy::Review_Listing_Page", "5", " ", " ","1",!UserUtility.isLogin(mContext),true);
			}
			//redirect if the button clicked lets user in other mode
			if (oldModeView != mode_view) {
				// Data and page are reset before getDataByModeView so its fetch asks for page 1,
				// and the button highlight is then updated to follow the new mode.
				clearAllData();
				refreshBanner();
				cancelSearch();
				page = 0;
				reviews.clear();
				getDataByModeView();
				setButtonStateByModeView();
			}

		}
	}

	/**
	 * Highlights the tab for the current mode, and reviews_by_reviewers keeps the Reviewers tab
	 * selected. The arguments are in the order view all, reviewers, most read, most comment,
	 * nearby.
	 */
	private void setButtonStateByModeView() {
		if (mode_view == "view_all") {
			setButtonState(true, false, false, false, false);
		} else if (mode_view == "reviewer_list" || mode_view == "reviews_by_reviewers") {
			setButtonState(false, true, false, false, false);
		} else if (mode_view == "most_commented") {
			setButtonState(false, false, false, true, false);
		} else if (mode_view == "most_viewed") {
			setButtonState(false, false, true, false, false);
		} else if (mode_view == "nearby") {
			setButtonState(false, false, false, false, true);
		}
	}

	private void setButtonState(boolean isViewAll, boolean isReviewers, boolean isMostRead, boolean isMostComment, boolean isNearby) {
		btnViewAll.setSelected(isViewAll);
		btnReviewers.setSelected(isReviewers);
		btnMostRead.setSelected(isMostRead);
		btnMostComment.setSelected(isMostComment);
		btnNearby.setSelected(isNearby);
	}

	//	 get reviewers
	public void getReviewers() {
		// Shares the page counter with the reviews list; the listener replaces the reviewer list
		// on page 1 and appends to it otherwise.
		refreshAds();
		page++;
		showProgressBar(true);		
		SoshiokVolley.getSfClient().getAllReviewers(page, getReviewersListener(), getErrorListener());
	}
	//get listener for reviewers
	private Response.Listener<JSONObject> getReviewersListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The reviewers response is dropped if the adapter was released in onDestroy.
				if (reviewerAdapter == null) {
					return;
				}
				isLoadingMore = false;
				showProgressBar(false);
				List<MReviewer> reviewersTmp = DataParsingController.parseReviewerArrayData(json);
				Log.e("ReviewerListFrg", "page: " + page);
				if (page == 1) {
					reviewers.clear();
				}
				reviewers.addAll(reviewersTmp);
				reviewerAdapter.notifyDataSetChanged();
				adapterSection.notifyDataSetChanged();
				lvReviewers.onRefreshComplete();    
			}
		};
	}

	// get reviews by reviewer
	public void getReviewByReviewer(String reviewerId) {
		// Switching mode_view here makes later refresh and load-more calls fetch further pages for
		// this reviewer through reviewerId.
		mode_view = "reviews_by_reviewers";
		page++;
		SoshiokVolley.getSfClient().getReviewsByReviewer(reviewerId, page, getListener(), getErrorListener());
		showProgressBar(true);
	}
	//	get nearby reviews
	public void getNearbyReviews() {

		showProgressBar(true);
		LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Without the GPS provider no request is made and page is left unchanged, so the refresh,
		// progress and loading states are reset directly here.
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showProgressBar(false);
			lvReviews.onRefreshComplete();
			ToastUtility.showToastWithImage(mContext, -1, "GPS is disabled", 0);
			isLoadingMore = false;
		} else {
			// page is bumped before the location lookup and read again when the callback fires, so
			// the request uses whatever value page holds at that moment.
			page++;
			LocationUtility location = new LocationUtility(mContext);
			location.setLocationInterface(new LocationUtility.LocationInterface() {

				@Override
				public void locationCallback(double lattitude, double longtitude) {
					SoshiokVolley.getSfClient().getNearbyReviews(lattitude+"", longtitude+"",page,getListener(),getErrorListener());
				}
			});
			location.getUserLocation();
		}
	}

	@Override
	public boolean onQuerySubmit(String query) {
		// Search-menu submit: it does the same as onQueryTextSubmit, but also clears isLoadingMore
		// and redraws the emptied list before fetching.
		this.query = query;
		isSearchMode = true;
		page = 0;
		isLoadingMore = false;
		reviews.clear();
		adapter.notifyDataSetChanged();
        getSearchResultReviews();
		hideSoftKeyboard();
		return true;	
	}

	@Override
	public boolean onSearchCancel() {
		// Restores the list and page saved by onSearchOpen and leaves search mode; if onSearchOpen
		// never ran, the backup is empty and page becomes 0.
		reviews.clear();
        reviews.addAll(reviewsBackup);
        page = pageBackup;
		adapter.notifyDataSetChanged();
        
		isSearchMode = false;        
		return true;
	}

	@Override
	public boolean onSearchOpen() {
		//backup current list of reviews for local search
        reviewsBackup.clear();
        reviewsBackup.addAll(reviews);
        // Saving the page lets paging carry on from the same point once search is cancelled.
        pageBackup = page;
		return true;		
	}

	/**
	 * Reviewer rows reuse convertView: a new row and holder are made only when none is passed in,
	 * and otherwise the holder is read back from the row tag.
	 */
	public class ReviewerAdapter extends ArrayAdapter<MReviewer> {
		private Context ctx;
		private ReviewerHolder holder;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ReviewerAdapter(Context context, int textViewResourceId, List<MReviewer> listReviewer) {
			super(context, textViewResourceId, listReviewer);
			ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			MReviewer reviewer = reviewers.get(position);
			if(row == null) {
				row = LayoutInflater.from(ctx).inflate(R.layout.reviewer_row, parent, false);
				holder = new ReviewerHolder();
				holder.ivAvatar = (CircleImage) row.findViewById(R.id.ivAvatar);
				holder.tvName = (TextView) row.findViewById(R.id.tvName);
				holder.tvName.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				row.setTag(holder);
			} else {
				holder = (ReviewerHolder) row.getTag();
			}
			holder.tvName.setText(TextRefineUtil.refineString(reviewer.getCriticName()));
			imageLoader.displayImage(reviewer.getAvatarUrl(), holder.ivAvatar, optionsAvatar, animateFirstListener);

			return row;
		}		
	}	

	/**
	 * Adds fast-scroll indexing to the sectioned reviewer list over 27 sections, '#' followed by A
	 * to Z.
	 */
	public class ReviewerSectionAdapter extends SectionAdapter<MReviewer> implements SectionIndexer{

		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";		

		public ReviewerSectionAdapter(Context context, BaseAdapter listAdapter,
				int sectionHeaderLayoutId, int sectionTitleTextViewId,
				Sectionizer<MReviewer> sectionizer) {
			super(context, listAdapter, sectionHeaderLayoutId, sectionTitleTextViewId,
					sectionizer);

		}

        // section 0 ("#") matches names starting with a digit
        @Override
        public int getPositionForSection(int section) {
            // Searches from the requested section back toward '#'. For each section it returns the
            // first item whose critic name's first character StringMatcher.match pairs with that
            // letter, or for '#' with any digit 0 to 9, and it returns 0 when nothing matches.
            // Example: for section 3, 'C', with no C match but a B match at item 5, the result is
            // 5. An empty critic name throws on charAt(0).
            for(int i = section; i >= 0; i--){
                for(int j = 0; j < getCount(); j++){
                    if(i == 0) {
                        for(int k = 0; k <= 9; k++) {
                            if(StringMatcher.match(String.valueOf(((MReviewer) getItem(j)).getCriticName().charAt(0)), String.valueOf(k))) {
                                return j;
                            }
                        }
                    }else{
                        if(StringMatcher.match(String.valueOf(((MReviewer) getItem(j)).getCriticName().charAt(0)), String.valueOf(mSections.charAt(i)))){
                            return j;
                        }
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
			// Builds one single-character string per entry of mSections, 27 in all.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
		
        @Override
        public int getIndexForPosition(int position) {
            int index = super.getIndexForPosition(position);
            return  index;
        }
	}
	/**
	 * Groups reviewers under headers titled by publisher name, while the section indexing above
	 * reads the critic name.
	 */
	private class NumericAndAlphabetSectionizer implements Sectionizer<MReviewer> {

		@Override
		public String getSectionTitleForItem(MReviewer instance) {
			String title = instance.getPublisherName();
			return title;
		}
	}


}
