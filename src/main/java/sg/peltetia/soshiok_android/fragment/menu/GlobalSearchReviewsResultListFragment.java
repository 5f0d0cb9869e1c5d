/*
 * Shows paged review search results for a query in a pull-to-refresh list, and opens a review's
 * detail screen when a row is tapped. Each fetch increments the page counter and asks the search
 * client for that page. The success listener parses the reviews, then sends a second request for
 * presenter info keyed by their ids, merges it in, and only then adds the page to the shared
 * reviews list behind the adapter. Page 1 replaces the list, later pages extend it, and a failed
 * request rolls the page counter back. The query survives recreation through the saved instance
 * state bundle.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewDetailFragment;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;

@SuppressLint("ValidFragment")
public class GlobalSearchReviewsResultListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private PullToRefreshListView lvReviews;
    private ReviewsAdapter adapter;
    int index, top;
    private String query;
    View v;
    LinearLayout layoutReview;
    private LinearLayout llAds;
    /**
     * Number of the last page requested, where 0 means none yet; getSearchResultReviews increments
     * it before sending and the error listener decrements it, so after a failure on page 3 it
     * returns to 2 and the next load-more asks for page 3 again.
     */
    private int page =0;
    /**
     * Backing list given to the adapter and also read by getView and onItemClick; it is changed in
     * place and followed by notifyDataSetChanged, so all three stay on the same object.
     */
    private List<MReview> reviews = new ArrayList<MReview>();


    private List<MReview> reviewsBacup;


    /**
     * Used when the framework recreates the fragment; query starts null here and is restored from
     * the saved bundle in onCreate.
     */
    public GlobalSearchReviewsResultListFragment() {
        this(null);
    }

    public GlobalSearchReviewsResultListFragment(String query) {
        // Setting mode_view to "view_all" is what lets refresh and load-more reach
        // getSearchResultReviews when isSearchMode is false.
        this.mode_view = "view_all";

        reviewsBacup = new ArrayList<MReview>();
        this.query = query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a null query is replaced, so a query passed to the constructor takes precedence
        // over the saved one.
        if (savedInstanceState != null && query == null) {
            query = savedInstanceState.getString("query");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
    }

    private boolean isSearchMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        NetRating.trackingEvent("Enter Restaurant_Listing_View", mContext);
        View view = inflater.inflate(R.layout.global_searchresult_review_list_fragment, null);
        findViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(false);
        showCustomActionBar(false, null, "Reviews", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting page to 0 makes the next request ask for page 1, whose response clears the
        // list, so coming back to this screen reloads from the start instead of appending the same
        // reviews again.
        page =0;
        getSearchResultReviews();
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.v("GlobalSearchResultListFragment", "onStrop");
        // Switches the action bar title to "Search Results" when this fragment stops, replacing
        // the "Reviews" title set in onActivityCreated.
        showCustomActionBar(false, null, "Search Results", true, false, null, null);
    }

    // find Views
    private void findViews(View view) {
        layoutReview = (LinearLayout) view.findViewById(R.id.layout_review);
        lvReviews = (PullToRefreshListView) view.findViewById(R.id.listReviewsArticle);
        // The two true flags pause image loading both while the list is dragged and while it
        // flings.
        lvReviews.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
        adapter = new ReviewsAdapter(mContext, R.layout.reviews_row, reviews);

        lvReviews.setAdapter(adapter);

        lvReviews.setOnItemClickListener(this);
        //--Pull to Refresh List--
        lvReviews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh empties the list and the counter at once, so the request that
                // follows is for page 1.
                page =0;
                reviews.clear();
                adapter.notifyDataSetChanged();
                if(isSearchMode) {
                    getSearchResultReviews();
                } else {
                    if (mode_view == "view_all"){
                        getSearchResultReviews();
                    }
                }
            }
        });
        lvReviews.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
            @Override
            public void onLastItemVisible() {
                // Load-more runs only after a first page has been requested; for example, with
                // page 2 loaded, reaching the last row asks for page 3.
                if (page != 0) {
                    Log.d("BaseFragment", "on load more get reviews");
                    if (isSearchMode == true) {
                        getSearchResultReviews();
                    } else if (mode_view == "view_all") {
                        getSearchResultReviews();
                    }
                }
            }
        });
        //--END Pull to Refresh List--
    }
    /**
     * The response listener reads the page field when the response arrives, not a copy taken here,
     * so its page == 1 check sees the counter's value at that moment.
     */
    public void getSearchResultReviews(){
        showProgressBar(true);
        page++;
        SoshiokVolley.getSfClient().searchReviews(query, page, getListener(), getErrorListener());
    }

    /**
     * Get listener
     *
     * @return listener
     */
    private Response.Listener<JSONObject> getListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // The parsed reviews supply the ids for the second request, and its JSON array is
                // merged into these same objects before they are shown.
                final ArrayList<MReview> reviewsTemp = DataParsingController.parseReviewArrayData(json);
                final String ids = MReview.getIdsFromReviews(reviewsTemp);
                Log.v("ids", "ids=>" + ids);
                SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "review", ids, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArr) {
                        // The progress bar is hidden only when the second request returns; the
                        // first response leaves it showing.
                        showProgressBar(false);

                        try {
                            MReview.mergeVnvReviewsInfo(reviewsTemp, jsonArr);
                            // A first page, from a fresh load or a refresh, replaces the list; any
                            // later page is appended.
                            if (page == 1) {
                                reviews.clear();
                            }
                            reviews.addAll(reviewsTemp);
                            adapter.notifyDataSetChanged();
                            lvReviews.onRefreshComplete();
                            // The toast fires only when the whole list is empty, e.g. page 1
                            // returning no reviews; an empty later page shows nothing while
                            // earlier results remain.
                            if(reviews ==null || reviews.size() ==0) {
                                ToastUtility.showToastWithImage(mContext,
                                        -1, "No result found", 0);
                            }
                        } catch (SoshiokException e) {
                            // If merging throws, the page is not added and the refresh indicator
                            // is left as it was.
                            e.printStackTrace();
                        }

                    }
                }, getErrorListener());

            }
        };
    }

    /**
     * Get listener error
     *
     * @return listener error
     */
    private Response.ErrorListener getErrorListener() {
        // This listener serves both the search request and the presenter-info request, so a
        // failure in either undoes the page increment and discards the parsed page.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                showProgressBar(false);
                page--;
                lvReviews.onRefreshComplete();
                Log.e("Connection Failed", "Connection Failed => " + err.getMessage() + " stack trace: " + err.getStackTrace());
                VolleyErrorHelper.getMessage(err, mContext);
                ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", 0);
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The item id is used as the index because ArrayAdapter reports an item's list index as
        // its id, while pos counts from the top of the ListView, which can include header rows.
        ATTagging.tagClicks(mContext,
                "This's reviewer: " + (reviews.get((int) id).getReviewer() == null ? ""
                        : reviews.get((int) id).getReviewer().getName()) + ": "
                        + reviews.get((int) id).getTitle() + "'sarticle button clicked", "5", "",
                ATParams.clicType.navigation);
        goToReviewDetail(reviews.get((int) id));
    }

    public void goToReviewDetail(MReview review) {
        // Navigation happens only when the host is a ContentActivity; otherwise a tap only records
        // the click tag.
        if (getActivity() != null && getActivity() instanceof ContentActivity) {
            ContentActivity activity = (ContentActivity) getActivity();
            // The detail fragment is added over this one rather than replacing it, so this
            // fragment's view and list stay in place underneath.
            ReviewDetailFragment fragment = new ReviewDetailFragment(review);
            activity.switchContentByAddingInsteadOfReplacing(fragment, true);
        }
    }


    /**
     * Holds the view references of one row and is stored as that row's tag.
     */
    public static class ReviewHolder {
        //----------------------REVIEWS

        public ImageView ivThumb;

        public ImageView ivAvatar;

        public TextView tvName;

        public TextView tvCountCmt;

        public TextView tvCountLike;

        public TextView tvCountView;


        public TextView tvTitle;

        public LinearLayout llAds;
        //--------------------END REVIEWS
    }

    private class ReviewsAdapter extends ArrayAdapter<MReview> {

        private Context ctx;
        /**
         * A single listener instance is passed to every displayImage call made by this adapter.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private ReviewHolder holder;


        public ReviewsAdapter(Context context, int resource, List<MReview> objects) {
            super(context, resource, objects);

            this.ctx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for each non-null review, so the view in convertView is not
            // reused.
            View row = convertView;
            Log.v("haha", "row = convert is " + row);
            // Reads the fragment's reviews field, the same list passed to super, so positions
            // index both alike.
            final MReview review = reviews.get(position);
            holder = new ReviewHolder();
            if (review != null) {
                Log.v("haha", "review not null");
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
            } else {
                Log.v("haha", "review is null");
            }
            row.setTag(holder);
            if (review != null) {
                // Concatenating with "" turns the numeric counts into strings for setText.
                holder.tvCountCmt.setText(review.getCommentsCount() + "");
                holder.tvCountLike.setText(review.getLikesCount() + "");
                holder.tvCountView.setText(review.getViewsCount() + "");
                holder.tvTitle.setText(review.getTitle());
                if(review.getReviewer() != null) {
                    // The name falls back from the reviewer's non-empty name to the custom author,
                    // then to the custom publisher; if all are missing, the text from the layout
                    // stays.
                    if (review.getReviewer().getName() != null && !TextUtils.isEmpty(review.getReviewer().getName())) {
                        holder.tvName.setText(review.getReviewer().getName());
                    } else {
                        if (review.getCustomAuthor() != null) {
                            holder.tvName.setText(review.getCustomAuthor());
                        } else if (review.getCustomPublisher() != null) {
                            holder.tvName.setText(review.getCustomPublisher());
                        }
                    }
                    // The avatar is loaded only when a reviewer object exists, while the featured
                    // image below is loaded for every non-null review.
                    imageLoader.displayImage(review.getReviewer().getAvatarUrl(), holder.ivAvatar, optionsAvatar, animateFirstListener);
                }
                imageLoader.displayImage(review.getFeaturedImage(), holder.ivThumb, options, animateFirstListener);
            }
            return row;
        }
    }
}
