/*
 * Lists the food critics in a pull-to-refresh list, loaded page by page: a pull restarts at page
 * 1, and reaching the last row asks for the next page. The page field counts the last page
 * requested. Each answer is compared with the page it asked for, so answers that arrive late are
 * dropped, and failed or empty pages step the count back. Tapping a row opens
 * ReviewerListDetailFragment for that critic.
 */
package sg.peltetia.soshiok_android.fragment.review;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MReviewer;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.widget.CircleImage;

/**
 * The food critics, page by page; a tap opens that critic's reviews.
 */
public class ReviewerListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private PullToRefreshListView lvReviewers;
	private TextView tvEmpty;
	private ReviewerAdapter adapter;
	/**
	 * This is the adapter's backing list, so rows added here appear after notifyDataSetChanged.
	 */
	private List<MReviewer> reviewers = new ArrayList<MReviewer>();

	public ReviewerListFragment() {
		// Zero means nothing has been requested yet; getReviewers increments the count first, so
		// the first request is for page 1.
		page = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Reviewers_Listing_View", mContext);
		View view = inflater.inflate(R.layout.reviewer_list_fragment, container, false);
		lvReviewers = (PullToRefreshListView) view.findViewById(R.id.listReviewers);
		tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
		adapter = new ReviewerAdapter(mContext, reviewers);
		lvReviewers.setAdapter(adapter);
		lvReviewers.setEmptyView(tvEmpty);
		lvReviewers.setOnItemClickListener(this);
		lvReviewers.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 0;
				getReviewers();
			}
		});
		lvReviewers.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				getReviewers();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(true, null, "Reviewers", false);
		// Loads only when the list is empty, so returning to this screen keeps the rows and the
		// page already loaded.
		if (reviewers.isEmpty()) {
			page = 0;
			getReviewers();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		settingSlingMenu(1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	private void getReviewers() {
		page++;
		// Example: scrolling asks for page 3, then a pull resets the count and asks for page 1;
		// when page 3 answers, the count is 1, so that answer is ignored.
		final int requestedPage = page;
		showProgressBar(true);
		SoshiokVolley.getSfClient().getAllReviewers(page, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The newer request still owns the progress bar and the refresh state, so a stale
				// answer touches neither.
				if (requestedPage != page) {
					return;
				}
				showProgressBar(false);
				List<MReviewer> reviewersTmp = DataParsingController.parseReviewerArrayData(json);
				// Page 1 replaces all rows, which is what a pull to refresh shows.
				if (page == 1) {
					reviewers.clear();
				}
				// An empty later page steps the count back, so the next scroll asks for the same
				// page again: an empty page 4 leaves the count at 3.
				if (reviewersTmp.isEmpty() && page > 1) {
					page--;
				}
				reviewers.addAll(reviewersTmp);
				adapter.notifyDataSetChanged();
				lvReviewers.onRefreshComplete();
			}
		}, getErrorListener(requestedPage));
	}

	private Response.ErrorListener getErrorListener(final int requestedPage) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				showProgressBar(false);
				// Steps back only if this request is still the latest; the progress bar is hidden
				// either way.
				if (requestedPage == page) {
					page--;
				}
				lvReviewers.onRefreshComplete();
				VolleyErrorHelper.getMessage(err, mContext);
				// A duration of 0 is Toast.LENGTH_SHORT.
				ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", 0);
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ArrayAdapter ids are positions in reviewers; position counts the pull-to-refresh header.
		switchContent(new ReviewerListDetailFragment(reviewers.get((int) id)), true);
	}

	private class ReviewerAdapter extends ArrayAdapter<MReviewer> {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ReviewerAdapter(Context context, List<MReviewer> list) {
			super(context, R.layout.reviewer_row, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			MReviewer reviewer = getItem(position);
			// The font is set only when a row is inflated; recycled rows keep it.
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.reviewer_row, parent, false);
				((TextView) row.findViewById(R.id.tvName)).setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
			}
			TextView tvName = (TextView) row.findViewById(R.id.tvName);
			CircleImage ivAvatar = (CircleImage) row.findViewById(R.id.ivAvatar);
			tvName.setText(TextRefineUtil.refineString(reviewer.getCriticName()));
			// Rows are recycled, so the avatar is requested again on every bind.
			imageLoader.displayImage(reviewer.getAvatarUrl(), ivAvatar, optionsAvatar, animateFirstListener);
			return row;
		}
	}
}
