/*
 * Shows a paged, pull-to-refresh list of food delivery articles under three tabs (featured, most
 * viewed, all) plus a search mode, and opens a detail screen when a row is tapped. Tab buttons set
 * modeView, changeModeView turns it into a request parameter, and the shared page counter drives
 * both tab and search requests. Each request increments page before sending, and the response
 * listener replaces the rows on page 1 and appends them otherwise. deliveryArticles is the
 * adapter's backing list, so it is cleared and refilled in place, never reassigned while the view
 * lives. Opening search snapshots the rows and page, and cancelling puts them back.
 */
package sg.peltetia.soshiok_android.fragment.delivery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.at.ATParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;

/**
 * modeView uses 2 for all, 1 for most viewed and 0 for featured; onClick, changeModeView and
 * setButtonState all rely on this mapping.
 */
@SuppressLint("ValidFragment")
public class DeliveriesFragment extends BaseDetailFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, SearchMenuListener {

	// views
	private PullToRefreshListView lvDeliveries;
	private Button btnViewAll, btnMostViewed, btnFeatured;
	private LinearLayout llAds;

	// adapter
	private DeliveryArticleAdapter adapterDeliverires;

	// params
	private String prePageAt = "";
	/**
	 * Holds only the rows parsed from the latest response; it is replaced on every response and
	 * then merged into deliveryArticles.
	 */
	private List<MDelivery> deliveriesArr = new ArrayList<>();
	/**
	 * The same list instance is handed to the adapter in findViews, so changes here show after
	 * notifyDataSetChanged.
	 */
	private List<MDelivery> deliveryArticles = new ArrayList<>();
	/**
	 * Filled by onSearchOpen and read back by onSearchCancel.
	 */
	private ArrayList<MDelivery> deliveriesBackup = new ArrayList<>();
	private int pageBackup = 0;

	/**
	 * Starts on the all tab (modeView 2); the first load happens in onResume, because
	 * deliveryArticles is still empty then.
	 */
	public DeliveriesFragment() {
		super();
		param = "view_all";
		modeView = 2;

		isSearchMode = false;
		levelAT = "13";
		pagePre = "";
		pageAT = "ViewAll";

		paramsAT.clear();
		ATTagging.sendTag(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Deliveries_Listing_View", mContext);
		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.deliveries_fragment, null);
		findViews(view);

		// The ad view is added to llAds only once it reports loaded, and only if it was not hidden
		// in the meantime.
		adView = createAdView(ConstantAds.ADSIZE_320X50, "/YOUR_NETWORK_CODE/YOUR_AD_UNIT", new AdsLoaded() {

			@Override
			public void onLoaded() {
				isHeadingAdLoaded = true;
				if (adView.getVisibility() != View.GONE)
					llAds.addView(adView);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionBar.setDisplayHomeAsUpEnabled(false);

		showCustomActionBar(true, null, "Food Delivery", true, true, this, "Search for Deliveries...");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when there are no rows, so returning to the fragment keeps the already
		// loaded rows and page.
		if (deliveryArticles.size() == 0)
			changeModeView(modeView);
		setButtonState();
	}

	/**
	 * page is incremented before the call, so after a reset to 0 the first request asks for page
	 * 1.
	 */
	public void getDeliveriesData() {
		showProgressBar(true);
		page++;
		SoshiokVolley.getVnvClient().getAllDeliveries(mContext, param, page, getListener(), getErrorListener());
	}

	public void getDeliveriesSearchResult() {
		showProgressBar(true);
		page++;
		SoshiokVolley.getVnvClient().searchDeliveries(mContext, query, page, getListener(), getErrorListener());
	}

	/**
	 * page is read when the response arrives, not when the request was sent; page 1 replaces the
	 * rows and any later page appends to them.
	 */
	private Response.Listener<JSONArray> getListener() {
		return new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray json) {
				// After onDestroy has set the list to null, a late response is ignored instead of
				// updating a dead view.
				if (deliveryArticles == null)
					return;
				showProgressBar(false);

				deliveriesArr = DataParsingController.parseDeliveriesArrayData(json);

				if (page == 1)
					deliveryArticles.clear();

				deliveryArticles.addAll(deliveriesArr);
				adapterDeliverires.notifyDataSetChanged();
				lvDeliveries.onRefreshComplete();
				
				// The toast fires only when the whole list is still empty after merging, not when
				// a later page comes back empty.
				if(deliveryArticles == null || deliveryArticles.size()==0){
					ToastUtility.showToastWithImage(mContext, -1, "No result found", 0);
				}
			}
		};
	}

	private void findViews(View view) {
		llAds = (LinearLayout) view.findViewById(R.id.llAds);
		btnViewAll = (Button) view.findViewById(R.id.btnViewAll);
		btnMostViewed = (Button) view.findViewById(R.id.btnMostViewed);
		btnFeatured = (Button) view.findViewById(R.id.btnFeatured);

		btnViewAll.setOnClickListener(this);
		btnMostViewed.setOnClickListener(this);
		btnFeatured.setOnClickListener(this);

		lvDeliveries = (PullToRefreshListView) view.findViewById(R.id.list_deliveries);
		adapterDeliverires = new DeliveryArticleAdapter(mContext, R.layout.delivery_row, deliveryArticles);
		lvDeliveries.setAdapter(adapterDeliverires);
		lvDeliveries.setOnItemClickListener(this);
		// Pauses image loading while the list scrolls and while it flings, which keeps scrolling
		// smooth.
		lvDeliveries.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));

		lvDeliveries.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-to-refresh starts over at page 1 for whichever mode is active, search or
				// tab.
				page = 0;
				deliveryArticles.clear();
				adapterDeliverires.notifyDataSetChanged();
				if (isSearchMode) {
					getDeliveriesSearchResult();
				} else
					getDeliveriesData();
			}

		});

		lvDeliveries.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Reaching the last row loads the next page of the current mode, appending to the
				// rows already shown.
				if (isSearchMode) {
					getDeliveriesSearchResult();
				} else
					getDeliveriesData();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each list is cleared and nulled; the response listener checks deliveryArticles for null
		// for this reason.
		if (deliveriesArr != null) {
			deliveriesArr.clear();
			deliveriesArr = null;
		}

		if (deliveryArticles != null) {
			deliveryArticles.clear();
			deliveryArticles = null;
		}

		if (deliveriesBackup != null) {
			deliveriesBackup.clear();
			deliveriesBackup = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
		// ArrayAdapter reports an item's position as its id, so id indexes deliveryArticles
		// directly even when the list puts header rows ahead of it and pos would be shifted.
		ATTagging.tagClicks(mContext, "delivery article: " + deliveryArticles.get((int) id).getName() + " is clicked",
				"13", "", ATParams.clicType.navigation);
		goToDeliveryDetail(deliveryArticles.get((int) id));
	}

	private void goToDeliveryDetail(MDelivery mDelivery) {
		// Navigation only works when hosted by ContentActivity; otherwise the tap is tagged but
		// nothing opens.
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			activity.switchContent(new DeliveriesDetailFragment(mDelivery), true);
		}
	}

	/**
	 * Any pos other than 0, 1 or 2 clears the rows and resets page but sends no request.
	 */
	public void changeModeView(int pos) {
		// clear current data
		page = 0;
		deliveryArticles.clear();
		adapterDeliverires.notifyDataSetChanged();
		deliveriesArr.clear();

		if (pos == 0) {// featured
			param = "featured";
			getDeliveriesData();
		} else if (pos == 1) {// most viewed
			param = "popular";
			getDeliveriesData();
		} else if (pos == 2) {// all
			param = "all";
			getDeliveriesData();
		}
	}

	@Override
	public void onClick(View v) {
		v.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.image_on_click));
		// Taps on other views get only the click animation.
		if (v == btnViewAll || v == btnMostViewed || v == btnFeatured) {
			int oldModeView = modeView;
			if (v == btnViewAll) {
				ATTagging.tagClicks(mContext, "view all clicked", "13", "", ATParams.clicType.navigation);
				pageAT = "ViewAll";
				modeView = 2;
			} else if (v == btnMostViewed) {
				ATTagging.tagClicks(mContext, "most_view clicked", "13", "", ATParams.clicType.navigation);
				pageAT = "MostViewed";
				modeView = 1;
			} else if (v == btnFeatured) {
				ATTagging.tagClicks(mContext, "Featured clicked", "13", "", ATParams.clicType.navigation);
				pageAT = "Featured";
				modeView = 0;
			}
			// Tapping the tab that is already selected does nothing more, so it neither reloads
			// nor resends the page tag.
			if (oldModeView != modeView) {
				cancelSearch();
				changeModeView(modeView);
				setButtonState();

				paramsAT.clear();
				levelAT = "13";
				ATTagging.sendTag(mContext);
			}
		}
	}

	/**
	 * Highlights the selected tab with the header background and white text and greys out the
	 * other two; for modeView 2, for example, only btnViewAll is highlighted.
	 */
	private void setButtonState() {
		if (modeView == 2) {
			btnViewAll.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnMostViewed.setBackgroundResource(android.R.color.transparent);
			btnFeatured.setBackgroundResource(android.R.color.transparent);

			btnViewAll.setTextColor(getResources().getColor(android.R.color.white));
			btnMostViewed.setTextColor(getResources().getColor(R.color.gray_5));
			btnFeatured.setTextColor(getResources().getColor(R.color.gray_5));
		} else if (modeView == 1) {
			btnViewAll.setBackgroundResource(android.R.color.transparent);
			btnMostViewed.setBackgroundResource(R.drawable.bg_leaderboard_header);
			btnFeatured.setBackgroundResource(android.R.color.transparent);

			btnViewAll.setTextColor(getResources().getColor(R.color.gray_5));
			btnMostViewed.setTextColor(getResources().getColor(android.R.color.white));
			btnFeatured.setTextColor(getResources().getColor(R.color.gray_5));
		} else if (modeView == 0) {
			btnViewAll.setBackgroundResource(android.R.color.transparent);
			btnMostViewed.setBackgroundResource(android.R.color.transparent);
			btnFeatured.setBackgroundResource(R.drawable.bg_leaderboard_header);

			btnViewAll.setTextColor(getResources().getColor(R.color.gray_5));
			btnMostViewed.setTextColor(getResources().getColor(R.color.gray_5));
			btnFeatured.setTextColor(getResources().getColor(android.R.color.white));
		}
	}

	@Override
	public boolean onQuerySubmit(String query) {
		levelAT = "2";
		// The tab's page name is saved only on the first search, so a second search in a row does
		// not overwrite it with "InternalSearch".
		if (!isSearchMode)
			prePageAt = pageAT;
		pageAT = "InternalSearch";
		paramsAT.clear();
		ATTagging.sendTag(mContext);
		ATTagging.tagSearch(mContext, query, "2", "", ATParams.clicType.navigation);

		this.query = query;
		isSearchMode = true;
		// Resetting page to 0 makes the search request ask for page 1, and its response replaces
		// the tab rows.
		page = 0;
		deliveryArticles.clear();
		adapterDeliverires.notifyDataSetChanged();
		getDeliveriesSearchResult();
		return true;
	}

	@Override
	public boolean onSearchCancel() {
		// Restores the analytics level and page name that were in effect before the search
		// started.
		levelAT = "13";
		pageAT = prePageAt;
		deliveryArticles.clear();
		// Restores the rows saved by onSearchOpen. page is set back to the count saved there, so
		// the next last-item load continues the tab's paging.
		deliveryArticles.addAll(deliveriesBackup);
		page = pageBackup;
		adapterDeliverires.notifyDataSetChanged();
		isSearchMode = false;
		return true;
	}

	@Override
	public boolean onSearchOpen() {
		// Snapshots the current rows and page count so that cancelling a search can restore them
		// without a network call.
		pageBackup = page;
		deliveriesBackup.clear();
		deliveriesBackup.addAll(deliveryArticles);
		return true;
	}

	/**
	 * The adapter reuses row views through DeliveryHolder: views are looked up and fonts set only
	 * when a row is first inflated, while recycled rows only get their text and image rebound.
	 */
	private class DeliveryArticleAdapter extends ArrayAdapter<MDelivery> {
		private Context context;
		private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();

		public DeliveryArticleAdapter(Context ctx, int textViewResourceId, List<MDelivery> articles) {
			super(ctx, textViewResourceId, articles);
			context = ctx;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads from deliveryArticles directly, which is the same list the adapter was built
			// with, so positions match getCount.
			MDelivery article = deliveryArticles.get(position);
			DeliveryHolder holder = null;
			View row = convertView;

			if (row == null) {
				row = LayoutInflater.from(context).inflate(R.layout.delivery_row, parent, false);
				holder = new DeliveryHolder();
				holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
				holder.tvCountCmt = (TextView) row.findViewById(R.id.tvCountCmt);
				holder.tvCountLike = (TextView) row.findViewById(R.id.tvCountLike);
				holder.tvCountView = (TextView) row.findViewById(R.id.tvCountView);
				holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);
				holder.tvTitle.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
				holder.tvCountCmt.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				holder.tvCountLike.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				holder.tvCountView.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

				row.setTag(holder);
			} else {
				holder = (DeliveryHolder) row.getTag();
			}

			holder.tvTitle.setText(article.getName());
			// Counts are prefixed with an empty string so they are shown as text; passing an int
			// to setText would be taken as a resource id.
			holder.tvCountCmt.setText("" + article.getCommentsCount());
			holder.tvCountLike.setText("" + article.getLikesCount());
			holder.tvCountView.setText("" + article.getViewsCount());

			// Image loading goes through the shared loader and options, with the listener
			// animating an image the first time it is shown.
			imageLoader.displayImage(article.getImageUrl(), holder.ivThumb, options, animateFirstListener);
			return row;
		}
	}

	/**
	 * Caches one row's child views and is stored as the row's tag.
	 */
	public static class DeliveryHolder {
		public ImageView ivThumb;
		public TextView tvCountCmt;
		public TextView tvCountView;
		public TextView tvCountLike;
		public TextView tvTitle;
	}
}
