/*
 * Shows a paged, pull-to-refresh list of news articles under three tabs (latest, most viewed, most
 * commented) and a search mode, plus banner and heading ads. Each fetch method raises page and
 * sends a first request. Its listener parses the articles and sends a second request whose
 * listener merges in more data, clears newsArticles on page 1 or appends otherwise, and redraws
 * the adapter backed by that list. modeView and isSearchMode pick which fetch runs on refresh, on
 * end of scroll and on resume, and each listener keeps the requestGeneration current when it was
 * made so answers for an earlier tab are dropped.
 */
package sg.peltetia.soshiok_android.fragment.news;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

public class NewsFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, View.OnClickListener, SearchMenuListener {

	public static final String TAG = "NewsFragment";
	/**
	 * Holds the articles parsed from the latest all-news or search response until the presenter
	 * data for them arrives in getVnvListener.
	 */
	private List<MNews> newsArr = new ArrayList<MNews>();
	/**
	 * Separate list used only by the new_getSearchResultNews path, so that path never overwrites
	 * newsArr.
	 */
	private List<MNews> new_newsArr = new ArrayList<MNews>();
	private ArrayList<MNews> new_newsArticles;
	private NewsArticleAdapter adapterNews;
	private com.handmark.pulltorefresh.library.PullToRefreshListView lstNewsArticle;
	private Button btnLatest, btnMostRead, btnMostCommented;
	private LinearLayout llAds;

	
	private AdView adView1, adView2,adView3;
	private boolean ad1Loaded = false;
	private boolean ad2Loaded = false;
	private boolean ad3Loaded = false;

	
	/**
	 * Backing list of adapterNews: clearing or filling it and then calling notifyDataSetChanged is
	 * how the list on screen changes.
	 */
	private ArrayList<MNews> newsArticles = new ArrayList<MNews>();
	
	/**
	 * Starts on the Latest tab (modeView 0), outside search; pageAT is the prefix of the analytics
	 * page name sent in onResume and onClick.
	 */
	public NewsFragment() {
		mode_view = "view_all";
		modeView = 0;
		isSearchMode = false;
		pageAT = "Latest";
	}

	/**
	 * Copies of the list and page taken in onSearchOpen and put back in onSearchCancel.
	 */
	private ArrayList<MNews> newsBackup = new ArrayList<MNews>();
	private int pageBackup = 0;

	// Raised on every tab switch so responses to requests sent for the previous tab are ignored.
	private int requestGeneration = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Tags the screen view each time the view is built, before any data is requested.
		NetRating.trackingEvent("Enter News_Listing_View", mContext);

		this.setHasOptionsMenu(true);
		this.actionBar.setDisplayHomeAsUpEnabled(false);
		
		
		
		showCustomActionBar(true, null, "News", true, true, this, "Search for News...");
		settingSlingMenu(1);
		View v = inflater.inflate(R.layout.news_fragment, null);
		findViews(v);
		
		// Marks Latest as chosen right away; onResume calls setButtonState later to match the
		// saved modeView.
		btnLatest.setSelected(true);


		loadBanner();
		return v;
	}
	
	/**
	 * Each existing heading ad view gets a new request; views not yet made by loadAds are skipped.
	 */
	private void refreshAds() {
		if (adView1 != null) {
			adView1.loadAd(new AdRequest.Builder().build());
		} 
		if (adView2 != null) {
			adView2.loadAd(new AdRequest.Builder().build());
		} 
		if (adView3 != null) {
			adView3.loadAd(new AdRequest.Builder().build());
		} 
		
	}

	protected void loadBanner() {


		// Adds the banner to llAds only after it loads; removeAllViews first keeps repeated loads
		// from stacking copies, and a banner set to GONE is not added.
		adView = createAdView(ConstantAds.ADSIZE_320X50, "YOUR_AD_UNIT_ID_REVIEWS", new AdsLoaded() {

			@Override
			public void onLoaded() {
				if(adView.getVisibility() != View.GONE) {
					llAds.removeAllViews();
					llAds.addView(adView);
				}
			}
		});

		
	
	}

	@Override
	public void onResume() {
		super.onResume();

		// The heading ads are created once; on later resumes the same three views are only asked
		// for new ads.
		if (!isHeadingAdLoaded) {
			loadAds();
		} else {
			refreshAds();
		}

		// An empty list means nothing has loaded yet (or a tab switch cleared it), so the current
		// tab reloads from page 0; a filled list is kept as it is.
		if (newsArticles.isEmpty()) {
			page = 0;
			changeModeView(modeView);
		}

		setButtonState();

		ATTagging.tagCustomVariable(mContext, pageAT + "::News_Listing_Page", "6", " ", " ", "1", !UserUtility.isLogin(mContext), true);

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling these makes the listeners' null checks drop responses that arrive after the
		// fragment is destroyed.
		if (newsArr != null) {
			newsArr.clear();
			newsArr = null;
		}
		
		if (adapterNews != null) {
			adapterNews.clear();
			adapterNews = null;
		}
		
		if (newsBackup != null) {
			newsBackup.clear();
			newsBackup = null;
		}
		
	}

	
	/**
	 * adapterNews.clear() also empties newsArticles, since the adapter wraps that same list.
	 */
	private void clearAllData() {
		
		if (newsArr != null) {
			newsArr.clear();
		}
		
		if (adapterNews != null) {
			adapterNews.clear();
		}
		
		page = 0;
	}

	/**
	 * page is raised before the request, so the first call after a reset asks for page 1;
	 * getErrorListener lowers it again if the request fails.
	 */
	public void getData() {
		page++;
		showProgressBar(true);
		mode_view = "view_all";
		SoshiokVolley.getSfClient().getAllNews(mContext, page, getListener(),
						getErrorListener());
	}


	/**
	 * Sends the ranked article list to getMostViewedListener, which then fetches the article
	 * details.
	 */
	public void getMostViewed() {
		page++;
		showProgressBar(true);
		mode_view = "most_viewed";
		SoshiokVolley.getVnvClient().getMostViewedArticle(mContext,
						"news", page,
						getMostViewedListener(), getErrorListener());
	}

	/**
	 * Same two-step flow as getMostViewed, for the most-commented ranking.
	 */
	public void getMostCommented() {
		page++;
		showProgressBar(true);
		mode_view = "most_commented";
		SoshiokVolley.getVnvClient().getMostCommentNews(mContext, page,
						getMostCommentedListener(), getErrorListener());
	}



	/**
	 * Uses the query saved by the submit handlers; the page counter is shared with the tabs, so
	 * callers reset it to 0 before a new query.
	 */
	public void getSearchResult() {
		
		Log.v("newssearch", "news search getSearchResult");
		
		page++;
		showProgressBar(true);
		SoshiokVolley.getSfClient().searchNews(query, page,
						getLocalSearchListener(), getErrorListener());
		
	}


	/**
	 * Separate search path: it does not show the progress bar and its listeners skip the
	 * generation check, storing results in new_newsArr instead of newsArr.
	 */
	public void new_getSearchResultNews(Context mContext, String query){
		page++;
		if(mContext != null) {
		SoshiokVolley.getSfClient().searchNews(query, page, new_getListener(), getErrorListener());
		}		
	}

	private Response.Listener<JSONObject> new_getListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Parses the search page and asks for presenter data for those ids;
					// new_getVnvListener finishes the merge.
					new_newsArr = DataParsingController.parseNewsArrayData(response);
					final String ids = MNews.getIdsFromNews(new_newsArr);
					SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "news", ids, new_getVnvListener(), getErrorListener());

				} catch (SoshiokException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.Listener<JSONObject> getLocalSearchListener() {
		// Holds the generation current when the request was sent; a tab switch raises
		// requestGeneration and makes this response be ignored.
		final int gen = requestGeneration;
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (gen != requestGeneration) {
					return;
				}
				try {
					
					
					// Replaces newsArr with just this page; getVnvListener later appends it to
					// newsArticles.
					newsArr = DataParsingController.parseNewsArrayData(response);

					/* Search click (News) */
					ATTagging.tagSearchWithResult(mContext, query, newsArr.size()+"", "2", "", ATParams.clicType.navigation);

					// Builds the id string from the parsed articles so the second request fetches
					// presenter data only for this page.
					final String ids = MNews.getIdsFromNews(newsArr);
					SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "news", ids, getVnvListener(), getErrorListener());

				} catch (SoshiokException e) {
					e.printStackTrace();
					// A parse failure ends the spinner and the pull-to-refresh animation here,
					// because no second request will do it.
					showProgressBar(false);
					lstNewsArticle.onRefreshComplete();
				}
			}
		};
	}

	private Response.Listener<JSONObject> getListener() {
		final int gen = requestGeneration;
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (gen != requestGeneration) {
					return;
				}
				try {
					// Same steps as getLocalSearchListener for the Latest tab, without the search
					// analytics tag.
					newsArr = DataParsingController.parseNewsArrayData(response);
					final String ids = MNews.getIdsFromNews(newsArr);

					SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "news", ids, getVnvListener(), getErrorListener());

				} catch (SoshiokException e) {
					e.printStackTrace();
					showProgressBar(false);
					lstNewsArticle.onRefreshComplete();
				}
			}
		};
	}

	private Response.Listener<JSONArray> getMostCommentedListener() {
		final int gen = requestGeneration;
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if (gen != requestGeneration) {
					return;
				}
				
				try {
					// parse array
					final List<MNews> newsTmp = DataParsingController.parseNewsArrayData(response);
					
					// The ranking gives only the articles in order; this second request fetches
					// their full details by id, which are merged into newsTmp.
					SoshiokVolley.getSfClient().getNewsByIds(newsTmp,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									
									// Checks the generation again because a tab switch can happen
									// between the first and second response; a null adapter means
									// the fragment was destroyed.
									if (gen != requestGeneration || adapterNews == null) {
										return;
									}
									showProgressBar(false);
									try {
										JSONArray dataArr = response.getJSONArray("data");
										MNews.mergeSphNewsInfo(newsTmp, dataArr);
										
										// Page 1 replaces the list and later pages append; for
										// example a pull-to-refresh sets page to 0, the fetch
										// raises it to 1, and this clears the old rows.
										if (page == 1) {
											newsArticles.clear();
										}
										for (MNews m : newsTmp) {
											newsArticles.add(m);
										}
										// Only this tab sends the listing view event again once
										// its data arrives.
										NetRating.trackingEvent(
												"Enter News_Listing_View",
												mContext);
										adapterNews.notifyDataSetChanged();
										lstNewsArticle.onRefreshComplete();

										
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (SoshiokException e) {
										e.printStackTrace();
									}
								}
							}, getErrorListener());
				} catch (SoshiokException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	private Response.Listener<JSONArray> getMostViewedListener() {
		final int gen = requestGeneration;
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if (gen != requestGeneration) {
					return;
				}
				
				try {
					// parse array
					final ArrayList<MNews> newsArr = DataParsingController.parseNewsArrayData(response);
					
					// The local newsArr shadows the field of the same name, so the most-viewed
					// path leaves the field untouched.
					SoshiokVolley.getSfClient().getNewsByIds(newsArr,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									
									// Same stale-generation and destroyed-fragment guard as the
									// most-commented listener.
									if (gen != requestGeneration || adapterNews == null) {
										return;
									}
									showProgressBar(false);
									try {
										JSONArray dataArr = response.getJSONArray("data");
										MNews.mergeSphNewsInfo(newsArr, dataArr);
										
										if (page == 1) {
											newsArticles.clear();
										}
										for (MNews m : newsArr) {
											newsArticles.add(m);
										}
										adapterNews.notifyDataSetChanged();
										lstNewsArticle.onRefreshComplete();


									} catch (JSONException e) {
										e.printStackTrace();
									} catch (SoshiokException e) {
										e.printStackTrace();
									}
								}
							}, getErrorListener());
				} catch (SoshiokException e) {
					e.printStackTrace();
				}



			}
		};
	}

	
	
	private Response.Listener<JSONArray> new_getVnvListener() {
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// Stops once onDestroy has nulled the adapter; there is no generation check on
				// this path.
				if (adapterNews == null) {
					return;
				}
				showProgressBar(false);

				try {
					MNews.mergeVnvNewsInfo(new_newsArr, response);

					// Same page 1 replace versus append rule as the main listeners, using
					// new_newsArr.
					if (page == 1) {
						newsArticles.clear();
					}
					for (MNews m : new_newsArr) {
						newsArticles.add(m);
					}

					adapterNews.notifyDataSetChanged();
					lstNewsArticle.onRefreshComplete();
					if (newsArticles == null || newsArticles.size() == 0 ) {
						ToastUtility.showToastWithImage(mContext, -1, "No result found", 0);	
					}
				} catch (SoshiokException e) {
					e.printStackTrace();
				}
			}

		};
	}
	
	
	private Response.Listener<JSONArray> getVnvListener() {
		// Keeps the generation current when the first response arrived; the null checks drop
		// responses after onDestroy.
		final int gen = requestGeneration;
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if (gen != requestGeneration || newsArr == null || adapterNews == null) {
					return;
				}
				showProgressBar(false);


				try {
					// Adds presenter data to the articles already in newsArr before they are
					// shown.
					MNews.mergeVnvNewsInfo(newsArr, response);

					if (page == 1) {
						newsArticles.clear();
					}
					for (MNews m : newsArr) {
						newsArticles.add(m);
					}

					adapterNews.notifyDataSetChanged();
					lstNewsArticle.onRefreshComplete();
					// Only an empty list after the merge shows the toast, so a later page with no
					// new rows shows nothing once earlier rows exist.
					if (newsArticles == null || newsArticles.size() == 0 ) {
						ToastUtility.showToastWithImage(mContext, -1, "No result found", 0);	
					}
				} catch (SoshiokException e) {
					e.printStackTrace();
				}
			}

		};
	}
	
	
	private Response.ErrorListener getErrorListener() {
		// Every error listener keeps the generation current when its request was made.
		final int gen = requestGeneration;
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showProgressBar(false);
				// Undoes the page++ of the failed fetch so the next scroll asks for the same page;
				// for example a failed page 3 drops page to 2, and the next fetch asks for 3
				// again. Errors from an earlier tab leave the new tab's counter alone, and page
				// never goes below 0.
				if (gen == requestGeneration && page > 0) {
					page--;
				}
				lstNewsArticle.onRefreshComplete();

				Log.e("Connection Failed","Connection Failed => "+ error.getMessage() + error.toString()+ " stack trace: "+ error.getStackTrace());
				VolleyErrorHelper.getMessage(error, mContext);
				ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", 0);
			}
		};
	}

	private void findViews(View v) {
		llAds = (LinearLayout) v.findViewById(R.id.llAds_news);
		btnLatest = (Button) v.findViewById(R.id.btnLatest);
		btnMostRead = (Button) v.findViewById(R.id.btnMostRead);
		btnMostCommented = (Button) v.findViewById(R.id.btnMostComment);
		lstNewsArticle = (PullToRefreshListView) v.findViewById(R.id.listNewsArticle);

		// The adapter gets newsArticles itself, not a copy, so every later change to that list
		// shows after notifyDataSetChanged.
		adapterNews = new NewsArticleAdapter(mContext, R.layout.news_row, newsArticles);
		lstNewsArticle.setAdapter(adapterNews);
		
		btnLatest.setOnClickListener(this);
		btnMostCommented.setOnClickListener(this);
		btnMostRead.setOnClickListener(this);
		lstNewsArticle.setOnItemClickListener(this);
		btnLatest.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnMostRead.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnMostCommented.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		// The image loader pauses while the list scrolls and flings, and resumes when it stops.
		lstNewsArticle.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		
		lstNewsArticle.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {

						refreshAds();
						// Resetting to 0 and emptying the list now makes the next fetch ask for
						// page 1 and replace the list; search mode wins over the selected tab.
						page = 0;
						newsArticles.clear();
						adapterNews.notifyDataSetChanged();
						if (isSearchMode == true) {
							getSearchResult();
						} else if (modeView == 0) {
							getData();

						} else if (modeView == 1) {
							getMostViewed();
						} else if (modeView == 2) {
							getMostCommented();

						}
					}
				});

		lstNewsArticle.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Loads the next page by raising page without clearing, so results are
						// appended to the end.
						refreshAds();
						if (isSearchMode == true) {
							getSearchResult();
						} else if (modeView == 0) {
							getData();
						} else if (modeView == 1) {
							getMostViewed();
						} else if (modeView == 2) {
							getMostCommented();
						}
					}
				});
	}

	public void loadAds() {
		// isHeadingAdLoaded becomes true only after all three ad callbacks have fired, whatever
		// their order; then the list is redrawn.
		adView1 = createAdView(ConstantAds.ADSIZE_320X206, "YOUR_AD_UNIT_ID_NEWS_HEADLINE_1", new AdsLoaded() {
			@Override
			public void onLoaded() {
				ad1Loaded = true;
				if(ad1Loaded == true && ad2Loaded == true && ad3Loaded == true) {
					isHeadingAdLoaded = true;
					adapterNews.notifyDataSetChanged();
				}
			}
		});
		adView2 = createAdView(ConstantAds.ADSIZE_320X206, "YOUR_AD_UNIT_ID_NEWS_HEADLINE_2", new AdsLoaded() {
			@Override
			public void onLoaded() {
				ad2Loaded = true;
				if(ad1Loaded == true && ad2Loaded == true && ad3Loaded == true) {
					isHeadingAdLoaded = true;
					adapterNews.notifyDataSetChanged();
				}
			}
		});
		adView3 = createAdView(ConstantAds.ADSIZE_320X206, "YOUR_AD_UNIT_ID_NEWS_HEADLINE_3", new AdsLoaded() {
			@Override
			public void onLoaded() {
				ad3Loaded = true;
				if(ad1Loaded == true && ad2Loaded == true && ad3Loaded == true) {
					isHeadingAdLoaded = true;
					adapterNews.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Row view references kept as the row's tag.
	 */
	public class NRowHolder {
		public TextView tvCountCmt, tvCountLike, tvTitle, tvCountView;
		public ImageView ivThumb;

		public LinearLayout llAds;
	}
	
	public static class NAdsHolder {
		public TextView tvTest;
	}

	private class NewsArticleAdapter extends ArrayAdapter<MNews> {
		private Context context;
		private NRowHolder holder;
		private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();

		public NewsArticleAdapter(Context context, int textViewResourceId,
				List<MNews> newsArticles) {
			super(context, textViewResourceId, newsArticles);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			// Reads newsArticles directly; it is the adapter's own list, so it matches the
			// adapter's positions.
			MNews articles = newsArticles.get(position);

			// A new holder and, for each non-null article, a newly inflated row are made on every
			// call, so convertView is not reused for article rows.
			holder = new NRowHolder();
			{
				if (articles != null) {

					row = LayoutInflater.from(context).inflate(
							R.layout.news_row, parent, false);
					holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
					holder.tvCountCmt = (TextView) row
							.findViewById(R.id.tvCountCmt);
					holder.tvCountLike = (TextView) row
							.findViewById(R.id.tvCountLike);
					holder.tvCountView = (TextView) row
							.findViewById(R.id.tvCountView);
					holder.tvTitle = (TextView) row
							.findViewById(R.id.tvTitlePlace);

					holder.tvTitle.setTypeface(FontUtility.get(context,
							"Roboto-Bold.ttf"));
					holder.tvCountCmt.setTypeface(FontUtility.get(context,
							"Roboto-Regular.ttf"));
					holder.tvCountLike.setTypeface(FontUtility.get(context,
							"Roboto-Regular.ttf"));
					holder.tvCountView.setTypeface(FontUtility.get(context,
							"Roboto-Regular.ttf"));


				}




				row.setTag(holder);
				if (articles != null) {
					holder.tvTitle.setText(articles.getTitle());

					holder.tvCountCmt.setText(""
							+ articles.getCommentsCount());
					holder.tvCountLike.setText(""
							+ articles.getLikesCount());
					holder.tvCountView.setText(""
							+ articles.getViewsCount());
					imageLoader.displayImage(
							articles.getFeaturedImage(), holder.ivThumb,
							options, animateFirstListener);
				}
			}
			return row;
		}
	}
	
	



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// The list's first position is the pull-to-refresh header, so positions are shifted by
		// one: a tap at pos 1 opens newsArticles index 0.
		MNews article = (MNews) newsArticles.get(pos - 1);
		ATTagging.tagClicks(mContext, "Article button: " + (article.getTitle()) + " is clicked", "19", "", ATParams.clicType.navigation);

		// Articles with an external link open in a web view; the rest open the in-app detail page.
		if (!TextUtils.isEmpty(article.getExternalUrl())) {
			switchContent(new WebviewFragment(article.getExternalUrl(),article.getTitle()), true, true);
		} else {
			goToNewsDetail(article);
		}
	}

	public void goToNewsDetail(MNews article) {
		// Does nothing while the fragment is detached or hosted by an activity other than
		// ContentActivity.
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity a = ((ContentActivity) getActivity());
			a.switchContent(new NewsDetailFragment(article), true);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		
		// Starts a new search from page 1 with an empty list; the list is redrawn when results
		// arrive.
		this.query = query;
		isSearchMode = true;

		page = 0;
		newsArticles.clear();
		getSearchResult();

		hideSoftKeyboard();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		
		// Returning false lets the SearchView do its default handling of text changes; no search
		// runs while typing.
		return false;
	}

	/**
	 * Only values 0, 1 and 2 start a fetch; any other value does nothing.
	 */
	public void changeModeView(int modeView) {
		
		if (modeView == 0) {
			getData();

		} else if (modeView == 1) {
			getMostViewed();

		} else if (modeView == 2) {
			getMostCommented();

		}
	}

	@Override
	public void onClick(View v) {

		// The click animation plays for any view routed here, not only the tab buttons.
		Animation anim = AnimationUtils.loadAnimation(mContext,
				R.anim.image_on_click);
		v.startAnimation(anim);

		if ((v == btnLatest) || (v == btnMostRead) || (v == btnMostCommented)) {
			int prevsModeView = modeView;
			if (v == btnLatest) {
				/* Latest btn clicked, Screen: News_Listing_Page */
				ATTagging.tagClicks(mContext, "btn latest clicked", "19", "", ATParams.clicType.navigation);
				
				
				modeView = 0;
				mode_view = "view_all";
				
				pageAT = "Latest";
		
			} else if (v == btnMostRead) {

				/* Most read btn clicked, Screen: News_Listing_Page */
				ATTagging.tagClicks(mContext, "btn most_read clicked", "19", "", ATParams.clicType.navigation);
				modeView = 1;
				mode_view = "most_viewed";
				pageAT = "MostRead";
				
	
			} else if (v == btnMostCommented) {
				/* Most commented btn clicked, Screen: News_Listing_Page */
				ATTagging.tagClicks(mContext, "btn most_commented clicked", "19", "", ATParams.clicType.navigation);
				modeView = 2;
				mode_view = "most_commented";
				pageAT = "MostCommented";
				

			}
			
			ATTagging.tagCustomVariable(mContext, pageAT + "::News_Listing_Page", "6", " ", " ", "1",!UserUtility.isLogin(mContext), true);



			// Data is reset and reloaded only when the tab really changes; tapping the selected
			// tab only sends the analytics tags. requestGeneration is raised before changeModeView
			// so the new listeners hold the new value and replies for the old tab are dropped.
			if (prevsModeView != modeView) {
				clearAllData();
				requestGeneration++;
				refreshBanner();
				cancelSearch();
				page = 0;
				setButtonState();
				changeModeView(modeView);
			}
		}
	}

	/**
	 * Exactly one tab button is selected for modeView 0, 1 or 2; other values leave the buttons
	 * unchanged.
	 */
	private void setButtonState() {
		if (modeView == 0) {
			btnLatest.setSelected(true);
			btnMostCommented.setSelected(false);
			btnMostRead.setSelected(false);
		} else if (modeView == 1) {
			btnLatest.setSelected(false);
			btnMostCommented.setSelected(false);
			btnMostRead.setSelected(true);
		} else if (modeView == 2) {
			btnLatest.setSelected(false);
			btnMostCommented.setSelected(true);
			btnMostRead.setSelected(false);
		}
	}

	@Override
	public boolean onQuerySubmit(String query) {
		
		// Unlike onQueryTextSubmit, this path also sends the internal search tag and clears the
		// rows on screen at once.
		ATTagging.sendTag(mContext,"InternalSearch", "2", true);

		
		Log.v("news", "onQuerySubmit:" +query );
		this.query = query;
		isSearchMode = true;

		page = 0;
		newsArticles.clear();
		adapterNews.notifyDataSetChanged();
		getSearchResult();
		return true;
	}

	/**
	 * Restores the list and page count copied in onSearchOpen. Articles loaded during the search are
	 * discarded.
	 */
	@Override
	public boolean onSearchCancel() {
		Log.v("news", "onSearchCancel" );
		newsArticles.clear();
		newsArticles.addAll(newsBackup);
		page = pageBackup;
		adapterNews.notifyDataSetChanged();
		// Clearing the flag sends later refreshes and scroll loads back to the selected tab's
		// fetch method.
		isSearchMode = false;
		return true;
	}

	/**
	 * The current list and page count are copied when the search box opens so onSearchCancel can put
	 * them back.
	 */
	@Override
	public boolean onSearchOpen() {
		Log.v("news", "onSearchOpen");

		// Taken before any search runs, so onSearchCancel puts back the tab's list and page as
		// they were.
		pageBackup = page;
		newsBackup.clear();
		newsBackup.addAll( newsArticles );
		
		return true;
	}
}
