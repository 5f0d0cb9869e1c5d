/*
 * Shows news search results for one query in a pull-to-refresh list, loading them a page at a
 * time. Each page takes two requests: getSearchResultNews bumps page and asks for matching
 * articles, new_getListener parses them and asks for extra details by their ids, and
 * new_getVnvListener merges those details and adds the page to newsArticles, which the adapter
 * wraps. The shared page counter drives this: resume and pull-to-refresh reset it to 0, so the
 * next reply counts as page 1 and replaces the list, and the error listener rolls it back by one.
 * Tapping a row opens that article's detail screen in the hosting ContentActivity.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsDetailFragment;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;

public class GlobalSearchNewsResultListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    
    /**
     * Backing list of the adapter, filled page by page; it is cleared and appended in place, never
     * reassigned after construction, so the adapter built in findViews keeps seeing it.
     */
    private ArrayList<MNews> newsArticles;
    private ArrayList<MNews> newsBackup;
    LinearLayout layoutNews;
    private NewsArticleAdapter adapter;
    private String query;
    private PullToRefreshListView lvNews;
    /**
     * Holds the articles parsed from the latest first-step reply; each such reply overwrites it.
     */
    private List<MNews> new_newsArr = new ArrayList<MNews>();
    
    int index, top;
    View v;

    /**
     * The no-argument form leaves query null; onCreate then fills it from saved state when the
     * fragment is recreated.
     */
    public GlobalSearchNewsResultListFragment() {
        this(null);
    }

    public GlobalSearchNewsResultListFragment(String query) {
        Log.v("haha","query is" + query);
        newsArticles = new ArrayList<MNews>();
        // With isSearchMode false and mode_view set to "view_all", both the refresh and the
        // load-more listeners reach getSearchResultNews through their view_all branch.
        mode_view = "view_all";
        modeView = 0;
        newsBackup = new ArrayList<MNews>();
        isSearchMode = false;
        this.query = query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved query is used only when none came through the constructor, so a query passed
        // in is kept.
        if (savedInstanceState != null && query == null) {
            query = savedInstanceState.getString("query");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(false);
        showCustomActionBar(Boolean.valueOf(false), null, "News", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume restarts from the first page, so the first reply after resuming replaces
        // whatever list was shown.
        page = 0;
        getSearchResultNews();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Log.v("GlobalSearchResultListFragment", "onStrop");
        // Puts the shared action bar back to the Search Results title once this screen is no
        // longer visible.
        showCustomActionBar(false, null, "Search Results", true, false, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.global_searchresult_news_list_fragment, null);
        findViews(view);
        return view;
    }

    private void findViews(View view) {
        lvNews = (PullToRefreshListView) view.findViewById(R.id.listNewsArticle);
        // Pauses image loading both while the list scrolls and while it flings, so thumbnails load
        // once it settles.
        lvNews.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
        // The adapter wraps newsArticles itself, so calling notifyDataSetChanged after changing
        // that list is enough to redraw the rows.
        adapter = new NewsArticleAdapter(mContext, R.layout.news_row, newsArticles);
        lvNews.setAdapter(adapter);
        lvNews.setOnItemClickListener(this);
        lvNews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page goes to 0 because getSearchResultNews increments before requesting, making
                // this request page 1; the list is emptied at once so old rows disappear while it
                // loads.
                page = 0;
                newsArticles.clear();
                adapter.notifyDataSetChanged();
                if (isSearchMode ) {
                    getSearchResultNews();
                } else if (mode_view == "view_all") {
                    getSearchResultNews();
                }
            }
        });
        lvNews.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Page 0 means no page has been requested yet, or the first request failed and was
                // rolled back, so there is nothing to continue from.
                if (page == 0) {
                    return;
                }
                
                Log.d("BaseFragment", "on load more get news");
                
                if (isSearchMode) {
                    getSearchResultNews();
                } else if (mode_view == "view_all") {
                    getSearchResultNews();
                }
            }
        });

    }

    /**
     * Increments page before requesting, so the number sent is the page being fetched; the error
     * listener undoes it. For example, with pages 1 and 2 loaded, a failed request for page 3
     * leaves page at 2, and the next load-more asks for 3 again.
     */
    public void getSearchResultNews() {
        showProgressBar(true);
        page++;
        SoshiokVolley.getSfClient().searchNews(query, page, new_getListener(), getErrorListener());
    }
    
    /**
     * First step of a two-request chain: parse the articles, then request extra details for their
     * ids. The parsed list is handed to the second step, so each chain merges into its own list. A
     * parse failure is only logged.
     */
    private Response.Listener<JSONObject> new_getListener() {
        return new Response.Listener<JSONObject>() {
            
            @Override
            public void onResponse(JSONObject json) {
                try {
                    new_newsArr = DataParsingController.parseNewsArrayData(json);
                    final String ids = MNews.getIdsFromNews(new_newsArr);
                    
                    // Details for all parsed articles come from one call using the id string built
                    // from them; the same error listener covers this second request.
                    SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "news",
                            ids, new_getVnvListener(new_newsArr), getErrorListener());
                } catch (SoshiokException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Second step: merges the details into the list its first step parsed and appends the result.
     * page is read when the reply arrives, so a page-1 reply replaces the whole list and later pages
     * append.
     */
    private Response.Listener<JSONArray> new_getVnvListener(final List<MNews> newsArr) {
        return new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray json) {
                // Hides the progress bar before merging, so it is cleared even when the merge
                // throws.
                showProgressBar(false);
                try {
                    MNews.mergeVnvNewsInfo(newsArr, json);
                    if (page == 1) {
                        newsArticles.clear();
                    }
                    newsArticles.addAll(newsArr);
                    
                    adapter.notifyDataSetChanged();
                    // Stops the pull-to-refresh spinner whether this reply came from a pull or
                    // from load-more.
                    lvNews.onRefreshComplete();
                    
                    // The toast depends on the whole list, not this page: an empty later page
                    // after earlier results shows nothing.
                    if (newsArticles == null || newsArticles.size() == 0) {
                        ToastUtility.showToastWithImage(mContext,
                                -1, "No result found",
                                0);
                    }
                } catch (SoshiokException e) {
                    e.printStackTrace();
                }
            }
        };
    }


    private Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError err) {
                // Shared by both requests of a page, so a failure in either one rolls page back by
                // one and a retry asks for the same page.
                showProgressBar(false);
                page--;
                lvNews.onRefreshComplete();
                Log.e("Connection Failed",
                        "Connection Failed => "
                                + err.getMessage() + err.toString()
                                + " stack trace: " + err.getStackTrace());
                VolleyErrorHelper.getMessage(err, mContext);
                ToastUtility.showToastWithImage(mContext,
                        -1, "Connection Failed",
                        0);
            }
        };
    }
    

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        
        // The row id serves as the index into newsArticles; ArrayAdapter reports each item's
        // position as its id.
        goToNewsDetail(newsArticles.get((int) arg3));
        
    }

    public void goToNewsDetail(MNews news) {
        // Outside a ContentActivity the tap does nothing.
        if (getActivity() != null && getActivity() instanceof ContentActivity) {
            ContentActivity activity = (ContentActivity) getActivity();
            NewsDetailFragment fragment = new NewsDetailFragment(news);
            activity.switchContentByAddingInsteadOfReplacing(fragment, true);
        }
    }
    
    private class NewsArticleAdapter extends ArrayAdapter<MNews> {
        private Context context;
        private NRowHolder holder;
        private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();
        
        public NewsArticleAdapter(Context ctx, int textViewResourceId,
                List<MNews> articles) {
            super(ctx, textViewResourceId, articles);
            context = ctx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads from newsArticles directly; it is the same list the adapter was built on, so
            // positions match.
            final MNews articles = newsArticles.get(position);
            // A fresh holder and a freshly inflated row are made on every call; convertView is not
            // reused.
            holder = new NRowHolder();
            View row = null;
            if (articles != null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.news_row, parent, false);
                holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
                holder.tvCountCmt = (TextView) row.findViewById(R.id.tvCountCmt);
                holder.tvCountLike = (TextView) row.findViewById(R.id.tvCountLike);
                holder.tvCountView = (TextView) row.findViewById(R.id.tvCountView);
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);
                
                holder.tvTitle.setTypeface(FontUtility.get(context, "Roboto-Bold.ttf"));
                holder.tvCountCmt.setTypeface(FontUtility.get(context, "Roboto-Regular.ttf"));
                holder.tvCountLike.setTypeface(FontUtility.get(context, "Roboto-Regular.ttf"));
                holder.tvCountView.setTypeface(FontUtility.get(context, "Roboto-Regular.ttf"));
                
            } else {
                // A null entry gets an empty hidden view, and its holder's fields stay null, which
                // is why the binding below checks articles again.
                row = new View(mContext);
                row.setVisibility(View.GONE);
            }
            row.setTag(holder);

            if (articles != null) {
                holder.tvTitle.setText(articles.getTitle());
                // Counts become text through StringBuilder so the number is shown; passing an int
                // to setText would treat it as a resource id.
                holder.tvCountCmt.setText(new StringBuilder().append(articles.getCommentsCount()).toString());
                holder.tvCountLike.setText(new StringBuilder().append(articles.getLikesCount()).toString());
                holder.tvCountView.setText(new StringBuilder().append(articles.getViewsCount()).toString());
                // The thumbnail loads asynchronously with the fragment's shared image options,
                // with animateFirstListener notified as each image displays.
                imageLoader.displayImage(articles.getFeaturedImage(), holder.ivThumb, options,
                        animateFirstListener);
            }
            return row;
        }

        public class NRowHolder {
            public TextView tvTitle, tvCountCmt, tvCountLike, tvCountView;
            public ImageView ivThumb;
            public LinearLayout llAds;
        }
    }
}
