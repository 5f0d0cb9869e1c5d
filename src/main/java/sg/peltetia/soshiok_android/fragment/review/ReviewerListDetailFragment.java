/*
 * Lists one reviewer's reviews page by page and opens a detail fragment when a row is tapped. Each
 * page is loaded in two requests: the reviewer's reviews are fetched and parsed, then their ids go
 * to a second service whose reply is merged in before the page is appended. Pull-to-refresh clears
 * the list and starts again from page 1; reaching the last row loads the next page unless a load
 * is running or an empty page was seen. Each refresh bumps requestGeneration, and every listener
 * captures it, so replies to requests made before the refresh are dropped.
 */
package sg.peltetia.soshiok_android.fragment.review;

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
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewer;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;

/**
 * mReviewer must come from the one-argument constructor or the saved state before onResume,
 * because getReviewsArticles reads its critic id.
 */
@SuppressLint("ValidFragment")
public class ReviewerListDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener{

	private PullToRefreshListView lvReviews;
	private ReviewsAdapter adapter;
	private List<MReview> reviews = new ArrayList<MReview>();
	/**
	 * Set while a page request is outstanding, so scrolling to the end does not fire a second
	 * request for the same page.
	 */
	private boolean isLoading;
	/**
	 * Becomes true when a page comes back empty, which stops further loads from scrolling; only a
	 * refresh clears it.
	 */
	private boolean isLastPage;
	/**
	 * Counter of refreshes; a listener whose captured value differs from it ignores its reply.
	 */
	private int requestGeneration;
	
	/**
	 * page starts at 0 because getReviewsArticles increments before requesting, so the first
	 * request is for page 1.
	 */
	public ReviewerListDetailFragment() {
		page = 0;
	}

	public ReviewerListDetailFragment(MReviewer mReviewer) {
		page = 0;
		this.mReviewer = mReviewer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && mReviewer == null) {
			mReviewer = (MReviewer) savedInstanceState.getSerializable("mReviewer");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("mReviewer", mReviewer);
	}
	
	private MReviewer mReviewer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.reviews_list_fragment, null);
		findViews(view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when nothing is held yet, so coming back from a review's detail keeps the
		// pages already loaded.
		if (reviews.size() == 0)
			getReviewsArticles();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void getReviewsArticles() {
		// The page is counted as loaded before the request is sent; each failure path subtracts
		// one. Example: with page 2 loaded, scrolling requests 3, and an error resets page to 2,
		// so the next load asks for 3 again.
		page += 1;
		isLoading = true;
		
		// load the next page of this reviewer's reviews
		SoshiokVolley.getSfClient().getReviewsByReviewer(mReviewer.getCriticId(), page, getListener(),getErrorListener());
		
		showProgressBar(true);
	}
	
	
	private Response.Listener<JSONObject> getListener(){
		// Captured when the listener is created, before the request is sent. A refresh that
		// happens while the request is in flight makes the two values differ, and the reply is
		// then ignored.
		final int generation = requestGeneration;
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject obj) {
				if (generation != requestGeneration)
					return;
				showProgressBar(false);
				// Ids of this page are sent to the presenter service, and its reply is merged into
				// the same objects. The page is appended only after the merge succeeds. If merging
				// throws, the page is not appended and is requested again on the next load.
				final List<MReview> reviewsTmp = DataParsingController.parseReviewsByReviewerData(obj);
				String strIds = MReview.getIdsFromReviews(reviewsTmp);
				Log.e("ReviewerListDetail", "object id: " + strIds);
		//get list presenter information from API
				SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "review", strIds, new Response.Listener<JSONArray>() {
					
					@Override
					public void onResponse(JSONArray response) {
						if (generation != requestGeneration)
							return;
						try
						{
							MReview.mergeVnvReviewsInfo(reviewsTmp, response);
							
							//add to adapter
							reviews.addAll(reviewsTmp);
							adapter.notifyDataSetChanged();
							lvReviews.onRefreshComplete();
							// An empty page appends nothing and marks the end of the list.
							isLastPage = reviewsTmp.isEmpty();
						}catch(SoshiokException e){
							e.printStackTrace();
							page -= 1;
							lvReviews.onRefreshComplete();
						}
						isLoading = false;
					}
				}, getErrorListener());
				
			}
		};
	}
	
	private Response.ErrorListener getErrorListener(){
		final int generation = requestGeneration;
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				if (generation != requestGeneration)
					return;
				showProgressBar(false);
				// Rolls back the page counter and clears isLoading, so the same page can be
				// requested again on the next load.
				page -= 1;
				isLoading = false;
				lvReviews.onRefreshComplete();
				Log.e("Connection Failed", "Connection Failed => " + err.getMessage() + " stack trace: " + err.getStackTrace());
				VolleyErrorHelper.getMessage(err, mContext);
				ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", 0);
			}
		};
	}
	
	private void findViews(View view) {
		lvReviews = (PullToRefreshListView) view
				.findViewById(R.id.listReviewsArticle);
		adapter = new ReviewsAdapter(mContext, R.layout.reviews_row, reviews);
		lvReviews.setAdapter(adapter);
		lvReviews.setOnItemClickListener(this);

		lvReviews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The generation is bumped before page and list are reset, so a reply still in
				// flight cannot append into the cleared list.
				requestGeneration++;
				page = 0;
				isLastPage = false;
				reviews.clear();
				adapter.notifyDataSetChanged();
				getReviewsArticles();
			}
		});

		lvReviews.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (!isLoading && !isLastPage)
					getReviewsArticles();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// ArrayAdapter uses an item's position as its id, so id indexes reviews directly, while
		// position is counted by the list view, which can include header rows.
		switchContent(new ReviewDetailFragment(reviews.get((int)id)), true);
	}

	private class ReviewsAdapter extends ArrayAdapter<MReview> {
		/**
		 * One holder field is shared across rows and is reassigned on every getView call before it
		 * is used.
		 */
		private ReviewListArticlesFragment.ReviewHolder holder;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private Context ctx;

		public ReviewsAdapter(Context context, int resource,
				List<MReview> objects) {
			super(context, resource, objects);
			ctx = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// reviews is the same list passed to the super constructor, so indexing it directly
			// matches what the adapter counts.
			MReview review = reviews.get(position);

			if (row == null) {
				row = LayoutInflater.from(ctx).inflate(R.layout.reviews_row,
						parent, false);
				holder = new ReviewListArticlesFragment.ReviewHolder();
				holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
				holder.ivAvatar = (ImageView) row.findViewById(R.id.ivTitle);
				holder.tvName = (TextView) row.findViewById(R.id.tvName);
				holder.tvCountCmt = (TextView) row
						.findViewById(R.id.tvCountCmt);
				holder.tvCountLike = (TextView) row
						.findViewById(R.id.tvCountLike);
				holder.tvCountView = (TextView) row
						.findViewById(R.id.tvCountView);
				holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);

				holder.tvTitle.setTypeface(FontUtility.get(ctx, "Oswald-Bold.ttf"));
				holder.tvCountCmt.setTypeface(FontUtility.get(ctx,"Oswald-Regular.ttf"));
				holder.tvCountLike.setTypeface(FontUtility.get(ctx,"Oswald-Regular.ttf"));
				holder.tvCountView.setTypeface(FontUtility.get(ctx,"Oswald-Regular.ttf"));
				holder.tvName.setTypeface(FontUtility.get(ctx,"Oswald-Regular.ttf"));


				row.setTag(holder);
			} else {
				holder = (ReviewListArticlesFragment.ReviewHolder) row.getTag();
			}

			// The counts are concatenated with an empty string because setText with a bare int
			// would be read as a resource id.
			holder.tvCountCmt.setText(review.getCommentsCount() + "");
			holder.tvCountLike.setText(review.getLikesCount() + "");
			holder.tvCountView.setText(review.getViewsCount() + "");
			holder.tvTitle.setText(review.getTitle());
			// TextUtils.isEmpty already returns true for null, so rows with a null or empty
			// reviewer name show a blank.
			if(review.getReviewer().getName() != null && !TextUtils.isEmpty(review.getReviewer().getName()))
			holder.tvName.setText(review.getReviewer().getName());
			else
			holder.tvName.setText("");

			imageLoader.displayImage(review.getFeaturedImage(), holder.ivThumb,
					options, animateFirstListener);
			imageLoader
					.displayImage(review.getReviewer().getAvatarUrl(),
							holder.ivAvatar, options, animateFirstListener);

			return row;
		}

	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so no menu selection falls through to other handlers.
		if (item.getItemId() == android.R.id.home) {
			  getActivity().getSupportFragmentManager().popBackStack();
		 }
		 return true;
	}
}
