/*
 * Shows paged global search results in a pull-to-refresh list and fills in the details of each row
 * through the bookmark base class. Pages of ten are requested, and each response appends the
 * parsed items to listBookmarks (shared as listSearchResult) and pads listBookmarksSimple to the
 * same length. Each new row then either gets its simple bookmark at once or hands its absolute
 * index to a base-class detail fetch. Change notices from the base class's adapter are passed on
 * to SearchResultAdapter, which picks one of eight row layouts by model type. The field page is
 * shared by the fetch, the response handler and refresh, so refresh resets it before asking again.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewAndPhoto;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;

/**
 * The suppression permits the constructor that takes the query; on recreation the no-argument
 * constructor leaves query null and onCreate restores it.
 */
@SuppressLint("ValidFragment")
public class SearchResultFragment extends BaseBookmarkFragment implements AdapterView.OnItemClickListener{
	
	private PullToRefreshListView lvSearchResult;
	private SearchResultAdapter adapter;
	
	/**
	 * Same object as the base class's listBookmarks, so rows, detail writes and click lookups
	 * share one index space.
	 */
	private List<Object> listSearchResult;
	/**
	 * Holds only the most recently parsed page and is replaced on each response.
	 */
	private List<Object> arrSearchResult;
	private String query;
	/**
	 * Last requested page number; it is incremented before each request, so the first response
	 * sees 1.
	 */
	private int page = 0;
	
	public SearchResultFragment(){
		this(null);
	}
	
	public SearchResultFragment(String query){
		this.query = query;
		// The base class's detail fetches write into listBookmarks by position: it is the list shown.
		listSearchResult = listBookmarks;
		arrSearchResult = new ArrayList<Object>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills query only when the constructor did not, so a query passed in directly wins over
		// the saved one.
		if (savedInstanceState != null && query == null) {
			query = savedInstanceState.getString("query");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so the no-argument constructor used on recreation can recover the query in
		// onCreate.
		outState.putString("query", query);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_result_fragment, container,false);
		findView(view);
		
		return view;
	}
	
	private void findView(View view){
		lvSearchResult = (PullToRefreshListView) view.findViewById(R.id.list_search_result);
		// The adapter reads the shared list directly, so there is no copy to keep in step.
		adapter = new SearchResultAdapter(mContext, listSearchResult);
		lvSearchResult.setAdapter(adapter);
		// Hands the list view to the base class through its listing field.
		listing = lvSearchResult;
		// the base class notifies its adapter after a detail fetch; the notice is passed on to this one
		super.adapter = new BookmarkAdapter(mContext, listSearchResult);
		super.adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				adapter.notifyDataSetChanged();
			}
		});
		
		lvSearchResult.setOnItemClickListener(this);
		
		lvSearchResult.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// the rows' detail requests still under way would write into the cleared list
				SoshiokVolley.getSfClient().cancelAllRequests(mContext);
				// Reset to 0 because getSearchResultsData increments first, so the next request
				// asks for page 1 and its response clears both lists again.
				page = 0;
				listSearchResult.clear();
				getSearchResultsData();
			}
		});
		
		lvSearchResult.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Each time the last row shows, the next page is requested, since page already
				// holds the number of the previous request.
				getSearchResultsData();
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Up navigation is turned off here; the title goes into the second or third argument of
		// showCustomActionBar depending on isShowBackButton.
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		if(isShowBackButton){
			Boolean isNoti = false;
			showCustomActionBar(isNoti, "Search Result", null, false);
		}else{
			Boolean isNoti = false;
			showCustomActionBar(isNoti, null, "Search Result", false);
		}
		
		setHasOptionsMenu(true);
		// First load: page goes from 0 to 1.
		getSearchResultsData();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Only home pops the back stack, yet true is returned for every item, so no other handler
		// sees the selection.
		if (itemId == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		
		return true;
	}	
	
	private void getSearchResultsData(){
		showProgressBar(true);
		// The increment happens at request time, not on success, so after a failed request the
		// next scroll to the end asks for the page after it.
		page++;
		// Sends the query, the page number, a page size of 10, the success listener below and the
		// base class's error listener.
		SoshiokVolley.getVnvClient().getGlobalSearch(query, page, 10, getResultGlobalSearchListener(), getErrorListener());
	}
	
	private Response.Listener<JSONObject> getResultGlobalSearchListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				// arrSearchResult now holds only this page's parsed items.
				arrSearchResult = DataParsingController.parseResultGlobalSearch(json);
				
				// A first-page response replaces the whole list, which covers both the initial
				// load and a pull-to-refresh.
				if(page==1){
					listSearchResult.clear();
					listBookmarksSimple.clear();
				}
				
				// Offset of this page in the shared list; with 10 rows already shown it is 10.
				int sizeSearchResult = listSearchResult.size();
				listSearchResult.addAll(arrSearchResult);
				// Padding with nulls keeps listBookmarksSimple as long as listBookmarks, so set(i)
				// below and the base class's writes by position stay in range; for example, sizes
				// 10 and 20 append ten nulls.
				while (listBookmarksSimple.size() < listSearchResult.size()) {
					listBookmarksSimple.add(null);
				}
				
				if(!arrSearchResult.isEmpty()){
					// i is the absolute row index: with offset 10 and ten new items it runs from
					// 10 to 19, while i minus 10 picks items 0 to 9 of the page.
					for(int i=sizeSearchResult;i<arrSearchResult.size()+sizeSearchResult;i++){
						Object object = arrSearchResult.get(i-sizeSearchResult);
						
						if(object instanceof MNews){
							// News, restaurant, review and recipe rows get more detail from the
							// base class, which writes into the lists at index i.
							getMoreDataForNews(object, i);
						}else if(object instanceof MRestaurant){
							getMoreDataForRestaurant(object, i);
						}else if(object instanceof MReview){
							getMoreDataForReview(object, i);
						}else if(object instanceof MRecipe){
							getMoreDataForRecipe(object, i);
						}else if(object instanceof MReservation){
							// Reservation, delivery and review-and-photo items already carry the
							// name, image and date, so their simple bookmark is built here and
							// stored at the same index in both lists; a type with no branch, such
							// as MReadersChoice, keeps a null in listBookmarksSimple.
							MReservation reservation = (MReservation)object;
							
							MSimpleBookmark bookmrkItem = new MSimpleBookmark(reservation.getName(), reservation.getImageUrl(), reservation.getCreatedAt());
							listBookmarksSimple.set(i,  bookmrkItem);
							listBookmarks.set(i, reservation);
						
							showProgressBar( false);
						}else if(object instanceof MDelivery){
							MDelivery delivery = (MDelivery)object;
							
							MSimpleBookmark bookmrkItem = new MSimpleBookmark(delivery.getName(), delivery.getImageUrl(), delivery.getCreatedAt());
							listBookmarksSimple.set(i,  bookmrkItem);
							listBookmarks.set(i, delivery);
						
							showProgressBar( false);
						}else if(object instanceof MReviewAndPhoto){
							MReviewAndPhoto news = (MReviewAndPhoto)object;
							
							MSimpleBookmark bookmrkItem = new MSimpleBookmark(news.getTitle(), news.getImageUrl(), news.getCreatedAt());
							listBookmarksSimple.set(i,  bookmrkItem);
							listBookmarks.set(i, news);
						
							showProgressBar( false);
						}
					}
				}
				
				// One notice redraws the new page; detail fetches that finish later notify through
				// the forwarded observer.
				adapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// the pull-to-refresh header takes position 0
		goToArticle(listSearchResult.get(pos-1));
	}
	
	/**
	 * Adapter over the shared list that chooses the row layout and the bindings from the model
	 * type of each item.
	 */
	public class SearchResultAdapter extends BaseAdapter{
		
		private Context ctx;
		/**
		 * One holder field is reused across getView calls and reassigned on each; the per-row
		 * holder lives on the row's tag.
		 */
		private SearchResultHolder holder;
		private List<Object> lstData;

		/**
		 * The same listener from BaseFragment is passed to every image load in this adapter.
		 */
		private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();
		
		public SearchResultAdapter(Context mContext, List<Object> lstData){
			this.ctx = mContext;
			this.lstData = lstData;
		}
		
		@Override
		public int getViewTypeCount() {
			// view types range from 0 to 7
			return 8;
		}

		@Override
		public int getItemViewType(int position) {
			// The order of the checks decides the type of an object that matches more than one
			// class; an object that matches none is type 0 and is bound as MReviewAndPhoto.
			Object item = lstData.get(position);
			
			if (item instanceof MNews) {
				return 1;
			} else if (item instanceof MReservation) {
				return 2;
			} else if(item instanceof MReview){
				return 3;
			}else if(item instanceof MRecipe){
				return 4;
			}else if(item instanceof MRestaurant){
				return 5;
			}else if(item instanceof MReadersChoice){
				return 6;
			}else if(item instanceof MDelivery){
				return 7;
			}

			
			return 0;
		}

		@Override
		public int getCount() {
			return lstData.size();
		}

		@Override
		public Object getItem(int pos) {
			return lstData.get(pos);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View row = convertView;
			Object item = lstData.get(pos);
			int type = getItemViewType(pos);
			
			// A new row is inflated for its type and its views are cached in a holder on the tag;
			// because recycled rows come only from the same type, a tagged holder already has the
			// views that type needs.
			if(row==null){
				holder = new SearchResultHolder();
				if (type == 4) {
					row = LayoutInflater.from(ctx).inflate(R.layout.recipes_detail_row, parent, false);
					holder.ivThumb = (ImageView)row.findViewById(R.id.ivThumb);
					holder.tvAuthrName = (TextView)row.findViewById(R.id.tvName);
					holder.tvCountCmt = (TextView)row.findViewById(R.id.tvCountCmt);
					holder.tvCountView = (TextView)row.findViewById(R.id.tvCountView);
					holder.tvCountLike = (TextView)row.findViewById(R.id.tvCountLike);
					holder.tvTitle = (TextView)row.findViewById(R.id.tvTitlePlace);
					
					// Fonts are fetched by file name through FontUtility each time a row is
					// created, not when it is rebound.
					holder.tvAuthrName.setTypeface(FontUtility.get(ctx, "Oswald-Bold.ttf"));
					holder.tvTitle.setTypeface(FontUtility.get(ctx, "Oswald-Bold.ttf"));
					holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvCountView.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
				} else if(type == 3){
					row = LayoutInflater.from(ctx).inflate(R.layout.reviews_row, parent, false);
					holder.ivThumb = (ImageView)row.findViewById(R.id.ivThumb);
					holder.ivAvatar = (ImageView)row.findViewById(R.id.ivTitle);
					holder.tvName = (TextView)row.findViewById(R.id.tvName);
					holder.tvCountCmt = (TextView)row.findViewById(R.id.tvCountCmt);
					holder.tvCountLike = (TextView)row.findViewById(R.id.tvCountLike);
					holder.tvCountView = (TextView)row.findViewById(R.id.tvCountView);
					holder.tvTitle = (TextView)row.findViewById(R.id.tvTitlePlace);
					
					holder.tvTitle.setTypeface(FontUtility.get(ctx, "Oswald-Bold.ttf"));
					holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvCountView.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvName.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
				} else if(type == 2){
					row = LayoutInflater.from(ctx).inflate(R.layout.reservation_row, parent, false);
					holder.ivThumb = (ImageView)row.findViewById(R.id.ivThumb);
					holder.tvCountCmt = (TextView)row.findViewById(R.id.tvCountCmt);
					holder.tvCountLike = (TextView)row.findViewById(R.id.tvCountLike);
					holder.tvCountView = (TextView)row.findViewById(R.id.tvCountView);
					holder.tvTitle = (TextView)row.findViewById(R.id.tvTitlePlace);
					
					holder.tvTitle.setTypeface(FontUtility.get(ctx, "Oswald-Bold.ttf"));
					holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvCountView.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
				}else if(type == 7){
					row = LayoutInflater.from(ctx).inflate(R.layout.delivery_row, parent, false);
					holder.ivThumb = (ImageView)row.findViewById(R.id.ivThumb);
					
					holder.tvCountCmt = (TextView)row.findViewById(R.id.tvCountCmt);
					holder.tvCountLike = (TextView)row.findViewById(R.id.tvCountLike);
					holder.tvCountView = (TextView)row.findViewById(R.id.tvCountView);
					holder.tvTitle = (TextView)row.findViewById(R.id.tvTitlePlace);
					
					holder.tvTitle.setTypeface(FontUtility.get(ctx, "Oswald-Bold.ttf"));
					holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvCountView.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
				}else if(type == 1){
					row = LayoutInflater.from(ctx).inflate(R.layout.news_row, parent, false);
					holder.ivThumb = (ImageView)row.findViewById(R.id.ivThumb);
					
					holder.tvCountCmt = (TextView)row.findViewById(R.id.tvCountCmt);
					holder.tvCountLike = (TextView)row.findViewById(R.id.tvCountLike);
					holder.tvCountView = (TextView)row.findViewById(R.id.tvCountView);
					holder.tvTitle = (TextView)row.findViewById(R.id.tvTitlePlace);
					
					holder.tvTitle.setTypeface(FontUtility.get(ctx, "Oswald-Bold.ttf"));
					holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
					holder.tvCountView.setTypeface(FontUtility.get(ctx, "Oswald-Regular.ttf"));
				}else if(type == 5){
					// Restaurant rows have only name and address views and load no image.
					row = LayoutInflater.from(ctx).inflate(R.layout.wte_restaurant_row, parent, false);
					holder.tvName = (TextView)row.findViewById(R.id.tvNameRes);
					holder.tvAddr = (TextView)row.findViewById(R.id.tvAddr);
				}else if(type == 6){
					row = LayoutInflater.from(ctx).inflate(R.layout.row_readers_choices_bookmark, parent, false);
					holder.ivThumb = (ImageView)row.findViewById(R.id.ivThumb);
				}else if(type == 0){
					// Type 0 is the fallback layout for review-and-photo items and any unmatched
					// class.
					row = LayoutInflater.from(ctx).inflate(R.layout.row_user_reviews_and_photos, parent, false);
					holder.ivThumb = (ImageView)row.findViewById(R.id.ivThumb);
					holder.tvTitle = (TextView)row.findViewById(R.id.tvTitle);
					holder.tvName = (TextView)row.findViewById(R.id.tvAuthor);
				}
				row.setTag(holder);
			}else{
				holder = (SearchResultHolder)row.getTag();
			}
			
			if (type == 4) {
				MRecipe recipe = (MRecipe)item;
				if(recipe.getAuthorName()!=null){
					holder.tvAuthrName.setText(recipe.getAuthorName());
				}
				
				// Counts are turned into strings because TextView.setText(int) would treat an int
				// as a string resource id.
				holder.tvCountCmt.setText(recipe.getCommentsCount()+"");
				holder.tvCountView.setText(recipe.getViewsCount()+"");
				holder.tvCountLike.setText(recipe.getLikesCount()+"");
				
				holder.tvTitle.setText(recipe.getTitle());
					
				imageLoader.displayImage(recipe.getFeaturedImage(), holder.ivThumb, options, animateFirstListener);
			} else if(type == 3){
				MReview review = (MReview)item;
				
				holder.tvCountCmt.setText(review.getCommentsCount()+"");
				holder.tvCountLike.setText(review.getLikesCount()+"");
				holder.tvCountView.setText(review.getViewsCount()+"");
				
				holder.tvTitle.setText(review.getTitle());
				
				// The reviewer's name is set only when present and non-empty, while the avatar is
				// loaded whenever a reviewer exists.
				if(review.getReviewer()!=null){
					if(review.getReviewer().getName()!=null&& !TextUtils.isEmpty(review.getReviewer().getName())){
						holder.tvName.setText(review.getReviewer().getName());
					}
					
					imageLoader.displayImage(review.getReviewer().getAvatarUrl(), holder.ivAvatar, optionsAvatar, animateFirstListener);
				}
				
				imageLoader.displayImage(review.getFeaturedImage(), holder.ivThumb, options, animateFirstListener);
			} else if(type == 2){
				MReservation reservation = (MReservation)item;
			
				holder.tvTitle.setText(reservation.getName());
				
				holder.tvCountCmt.setText(reservation.getCommentsCount()+"");
				holder.tvCountLike.setText(reservation.getLikesCount()+"");
				holder.tvCountView.setText(reservation.getViewsCount()+"");
				
				imageLoader.displayImage(reservation.getImageUrl(), holder.ivThumb, options, animateFirstListener);
				
			}else if(type == 7){
				MDelivery delivery = (MDelivery)item;
				
				holder.tvTitle.setText(delivery.getName());
				
				holder.tvCountCmt.setText(delivery.getCommentsCount()+"");
				holder.tvCountLike.setText(delivery.getLikesCount()+"");
				holder.tvCountView.setText(delivery.getViewsCount()+"");
				
				imageLoader.displayImage(delivery.getImageUrl(), holder.ivThumb, options, animateFirstListener);
				
			}else if(type == 1){
				MNews news = (MNews)item;
				
				holder.tvTitle.setText(news.getTitle());
			
				holder.tvCountCmt.setText(news.getCommentsCount()+"");
				holder.tvCountLike.setText(news.getLikesCount()+"");
				holder.tvCountView.setText(news.getViewsCount()+"");
				
				imageLoader.displayImage(news.getFeaturedImage(), holder.ivThumb, options, animateFirstListener);
			}else if(type == 5){
				MRestaurant res = (MRestaurant)item;
				
				// A null name or address leaves whatever text the recycled view already shows.
				if(res.getName()!=null){
					holder.tvName.setText(res.getName());
				}
				
				if(res.getAddress()!=null){
					holder.tvAddr.setText(res.getAddress());
				}
			}else if(type == 6){
				MReadersChoice resp = (MReadersChoice)item;
				
				imageLoader.displayImage(resp.getImageUrl(), holder.ivThumb, options, animateFirstListener);
			}else if(type == 0){
				// Any item that matched no other type arrives here, and a class other than
				// MReviewAndPhoto would throw ClassCastException at this cast.
				MReviewAndPhoto reviewAndPhoto = (MReviewAndPhoto)item;

				holder.tvTitle.setText(reviewAndPhoto.getTitle());
				holder.tvName.setText(reviewAndPhoto.getAuthorName());
				imageLoader.displayImage(reviewAndPhoto.getImageUrl(), holder.ivThumb, options, animateFirstListener);
			}
			
			return row;
		}
	}
	
	/**
	 * Cache of a row's views; each layout fills only the fields it has, and the rest stay null.
	 */
	public static class SearchResultHolder{
		
		public ImageView ivAvatar;
		public ImageView ivTitle;
		public TextView tvName;
		public TextView tvAuthrName;
		public TextView tvCountLike;
		public TextView tvCountCmt;
		public TextView tvCountView;
		public ImageView ivThumb;
		public TextView tvTitle;
		public TextView tvResTitle;
		public ImageView iconRecipe;
		
		public TextView tvAddr;
	}
}
