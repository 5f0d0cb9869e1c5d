/*
 * Shows the signed-in user's profile: a header with name, avatar, points and redeemable points,
 * over a pull-to-refresh list that switches between three tabs (reviews and photos, recipe notes,
 * bookmarks). onCreateView binds the views, requests the user record and loads a banner ad. Both
 * onResume and the user response run fillViews, which fills the header, wires the list listeners
 * and, through switchListing, installs the current tab's adapter, fetching when that tab's list is
 * empty. All tabs share one page counter: each request asks for 10 items and bumps page first, and
 * a response for page 1 replaces the list while later pages append to it.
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.leaderboard.LeaderBoardFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeArticleFragment;
import sg.peltetia.soshiok_android.fragment.rewards.RewardsFragment;
import sg.peltetia.soshiok_android.fragment.userreviewsandphotos.UserReviewsAndPhotosArticleFragment;
import sg.peltetia.soshiok_android.model.MGMUser;
import sg.peltetia.soshiok_android.model.MNote;
import sg.peltetia.soshiok_android.model.MReviewAndPhoto;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.GameMakiVolley;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.CircleImage;
import sg.peltetia.soshiok_android.widget.EditProfilePopupWindow;
import sg.peltetia.soshiok_android.widget.EllipsizingTextView;

public class ProfileFragment extends BaseBookmarkFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	public final String TAG = "ProfileFragment";
	private NoteAdapter mNoteAdapter;
	private ReviewsPhotosAdapter mReviewsPhotos;
	private CircleImage ivAvatar;
	private TextView tvRedeemablePoints, textRedeemablePoints, tvPoints, textPoints, tvReviewsPhotos, tvRecipeNotes, tvName, tvEditProfile, tvBookmarks;
	private ImageView ivClaimRewards, ivCheckRank;
	/**
	 * Starts as an empty MGMUser so fillViews can read its getters before the server replies;
	 * getUserListener replaces it with the parsed record.
	 */
	private MGMUser owner = new MGMUser();
	private String ownerId = null;
	/**
	 * Selected tab: 0 is reviews and photos, 1 is recipe notes, 2 is bookmarks; starting at 0
	 * opens the reviews tab first.
	 */
	private int filter = 0;

	/**
	 * These lists outlive the adapters, which are rebuilt on every switchListing, so loaded rows
	 * survive tab switches; the *Arr fields only hold the most recently parsed page.
	 */
	private List<MNote> listRecipeNotes = new ArrayList<>();
	private List<MNote> recipeNotesArr;
	private List<MReviewAndPhoto> listReviewsPhotos = new ArrayList<>();
	private List<MReviewAndPhoto> reviewsPhotosArr;
	private LinearLayout llAds;
	
	{
		// Runs on every construction, before the constructor body, so the tracking fields describe
		// the reviews tab and a tag is sent as soon as the fragment is created.
		type = 1;
		levelAT = "4";
		pagePre = "";
		pageAT = "MyReviews&Photos";
		paramsAT.clear();

		ATTagging.sendTag(mContext);
	}
	
	public ProfileFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// data tracking
		NetRating.trackingEvent("Enter Profile_View", mContext);
		
		showCustomActionBar(true, null, "Profile", false);
		
		// getMGMUser may return null, so it is checked before reading the id.
		if (UserUtility.getMGMUser(mContext) != null) {
			ownerId = UserUtility.getMGMUser(mContext).getUserId();
		}
		
		View view = inflater.inflate(R.layout.profile_fragment, null);
		findViews(view);
		// The response replaces owner and calls fillViews again, so the header updates once the
		// server answers.
		GameMakiVolley.getUser(UserUtility.getUser(mContext).getToken(), getUserListener(), getErrorListener());
		adView = createAdView(ConstantAds.ADSIZE_320X50, "/5908/SoShiok_Android/Profile", new BaseFragment.AdsLoaded() {
			
			@Override
			public void onLoaded() {
				isHeadingAdLoaded = true;
				// A view may have only one parent and addView throws IllegalStateException
				// otherwise, so the ad is detached before being added again; an ad set to GONE is
				// not added.
				if(adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
				if(adView.getVisibility() != View.GONE) llAds.addView(adView);
			}
		});
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the header and list are rebuilt after returning from another
		// screen.
		fillViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// ArrayAdapter.clear empties the list it was built on, here listRecipeNotes, and the null
		// adapter makes responses that arrive later return early.
		if(mNoteAdapter != null){
			mNoteAdapter.clear();
			mNoteAdapter = null;
		}
		
		if(mReviewsPhotos != null){
			mReviewsPhotos.clear();
			mReviewsPhotos = null;
		}
		
		if(recipeNotesArr != null){
			recipeNotesArr.clear();
			recipeNotesArr = null;
		}
		
		if(reviewsPhotosArr != null){
			reviewsPhotosArr.clear();
			reviewsPhotosArr = null;
		}
	}

	private void findViews(View view) {
		tvName = (TextView) view.findViewById(R.id.tv_owner_name);
		tvEditProfile = (TextView) view.findViewById(R.id.tv_edit_profile);
		tvPoints = (TextView) view.findViewById(R.id.tv_owner_points);
		textPoints = (TextView) view.findViewById(R.id.text_points);
		tvRedeemablePoints = (TextView) view.findViewById(R.id.tv_redeemable_points);
		textRedeemablePoints = (TextView) view.findViewById(R.id.text_redeemable_points);
		textRedeemablePoints.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		ivClaimRewards = (ImageView) view.findViewById(R.id.iv_claim_rewards);
		ivCheckRank = (ImageView) view.findViewById(R.id.iv_check_rank);
		ivAvatar = (CircleImage) view.findViewById(R.id.iv_owner_avatar);
		tvReviewsPhotos = (TextView) view.findViewById(R.id.tv_reviews_photos);
		tvRecipeNotes = (TextView) view.findViewById(R.id.tv_recipe_notes);
		tvBookmarks = (TextView) view.findViewById(R.id.tv_bookmarks);
		listing = (PullToRefreshListView) view.findViewById(R.id.listing);
		llAds = (LinearLayout) view.findViewById(R.id.ll_ads);
		tvName.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvEditProfile.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		tvRedeemablePoints.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvPoints.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvRedeemablePoints.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		textPoints.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		tvReviewsPhotos.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvRecipeNotes.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvBookmarks.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
	}
	
	/**
	 * Needs findViews to have run first; it is called from onResume and again from the user
	 * response, and each call replaces the list listeners and the adapter.
	 */
	public void fillViews() {	
		tvEditProfile.setOnClickListener(this);
		ivClaimRewards.setOnClickListener(this);
		ivCheckRank.setOnClickListener(this);
		tvReviewsPhotos.setOnClickListener(this);
		tvRecipeNotes.setOnClickListener(this);
		tvBookmarks.setOnClickListener(this);
		
		// The locally stored user's name takes priority; the server record is only a fallback.
		if (!TextUtils.isEmpty(UserUtility.getUser(mContext).getName())) {
			tvName.setText(UserUtility.getUser(mContext).getName());
		} else if(!TextUtils.isEmpty(owner.getName())) {
			tvName.setText(owner.getName());
		}
		
		if (!TextUtils.isEmpty(UserUtility.getUser(mContext).getAvatar())) {
			// The avatar is evicted from both caches before display so a new picture stored at the
			// same URL is fetched again rather than served from cache.
			MemoryCacheUtil.removeFromCache(UserUtility.getUser(mContext).getAvatar(), imageLoader.getMemoryCache());
			DiscCacheUtil.removeFromCache(UserUtility.getUser(mContext).getAvatar(), imageLoader.getDiscCache());
			
			isFromEditProfilePopup = false;
			imageLoader.displayImage(UserUtility.getUser(mContext).getAvatar(), ivAvatar, optionsAvatar);
		} else if (!TextUtils.isEmpty(owner.getPhotoSmall()) ){
			imageLoader.displayImage(owner.getPhotoSmall(), ivAvatar, optionsAvatar);
		} else if (!TextUtils.isEmpty(owner.getPhotoLarge()) ){
			imageLoader.displayImage(owner.getPhotoLarge(), ivAvatar, optionsAvatar);
		}
		// Before the user response arrives, these read an empty MGMUser.
		tvRedeemablePoints.setText(TextRefineUtil.refineString(owner.getPointsAvailableInBundle()));
		tvPoints.setText(TextRefineUtil.refineString(owner.getPoints()));
		
		listing.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// page is reset to 0 because each fetch increments it first, so the request asks
				// for page 1 and its listener clears the list before adding.
				page = 0;
				if (filter == 0) { //Reviews & Photos
					listReviewsPhotos.clear();
					getReviewsPhotosData();
				} else if (filter == 1) {//Recipe Notes
					listRecipeNotes.clear();
					getRecieNotesData();
				} else if (filter == 2) {
					// Bookmarks reset their lists through inherited methods before fetching.
					initListBookmarksSimple();
					initListBookmarks();
					getBookmarkData();
				}
			}
		});
		listing.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Reaching the end requests the next page for the current tab only.
				if (filter == 0) { //Reviews & Photos
					getReviewsPhotosData();
				} else if (filter == 1) {//Recipe Notes
					getRecieNotesData();
				} else if (filter == 2) {
					getBookmarkData();
				}
			}
		});
		listing.setOnItemClickListener(this);
		
		switchListing(filter);
	}
	
	private void switchListing(int filter) {
		// Nothing changes unless the host is a ContentActivity, and filter values other than 0 to
		// 2 change nothing; the chosen tab gets the header background and white text, the others
		// gray text.
		if (getActivity() != null && getActivity() instanceof ContentActivity ) {
			if (filter == 0) { //Reviews & Photos
				tvReviewsPhotos.setBackgroundResource(R.drawable.bg_leaderboard_header);
				tvRecipeNotes.setBackgroundResource(android.R.color.transparent);
				tvBookmarks.setBackgroundResource(android.R.color.transparent);

				tvReviewsPhotos.setTextColor(getResources().getColor(android.R.color.white));
				tvRecipeNotes.setTextColor(getResources().getColor(R.color.gray_5));
				tvBookmarks.setTextColor(getResources().getColor(R.color.gray_5));
				
				setListReviewsPhotos();
			} else if (filter == 1) { //Notes
				tvReviewsPhotos.setBackgroundResource(android.R.color.transparent);
				tvRecipeNotes.setBackgroundResource(R.drawable.bg_leaderboard_header);
				tvBookmarks.setBackgroundResource(android.R.color.transparent);
				
				tvReviewsPhotos.setTextColor(getResources().getColor(R.color.gray_5));
				tvRecipeNotes.setTextColor(getResources().getColor(android.R.color.white));
				tvBookmarks.setTextColor(getResources().getColor(R.color.gray_5));
				
				setListRecipeNotes();
			} else if (filter == 2) { //Bookmarks
				tvReviewsPhotos.setBackgroundResource(android.R.color.transparent);
				tvRecipeNotes.setBackgroundResource(android.R.color.transparent);
				tvBookmarks.setBackgroundResource(R.drawable.bg_leaderboard_header);
				
				tvReviewsPhotos.setTextColor(getResources().getColor(R.color.gray_5));
				tvRecipeNotes.setTextColor(getResources().getColor(R.color.gray_5));
				tvBookmarks.setTextColor(getResources().getColor(android.R.color.white));
				
				setListBookmarks();
			}
		}
	}
	
	public void setListReviewsPhotos() {
		// When the list already holds items, no fetch is made here and page is set to the number
		// of pages already loaded, so the next scroll to the end requests the following page.
		page = (listReviewsPhotos.size() + 9) / 10;
		mReviewsPhotos = new ReviewsPhotosAdapter(mContext,
				R.layout.reviews_photos_row, listReviewsPhotos);
		listing.setAdapter(mReviewsPhotos);

		// Example: with 23 rows loaded, page becomes (23 + 9) / 10 = 3 and the next scroll fetches
		// page 4; with no rows, page is 0 and the fetch below asks for page 1.
		if (listReviewsPhotos == null || listReviewsPhotos.size() == 0) {
			getReviewsPhotosData();
		}
	}
	
	public void setListRecipeNotes() {
		// page is reset to 0 here, so the next fetch always asks for page 1, whose response clears
		// the notes before adding.
		page = 0;
		mNoteAdapter = new NoteAdapter(mContext, R.layout.recipe_notes_row, listRecipeNotes);
		listing.setAdapter(mNoteAdapter);

		// The static flag forces a fresh first page even when notes are already loaded, and is
		// cleared so the forced fetch happens once.
		if (RecipeArticleFragment.isFromRecipe) {
			getRecieNotesData();
			RecipeArticleFragment.isFromRecipe = false;
		} else if (listRecipeNotes == null || listRecipeNotes.size() == 0) {
			getRecieNotesData();
		}
	}
	
	public void setListBookmarks() {
		// As with reviews and photos, page counts the pages already loaded.
		page = (listBookmarksSimple.size() + 9) / 10;
		mBookmarkAdapter = new SimpleBookmarkAdapter(mContext, R.layout.bookmark_simple_row, listBookmarksSimple);
		listing.setAdapter(mBookmarkAdapter);
		
		// An empty bookmark list starts at page 0, so this fetch requests the first page.
		if (listBookmarksSimple == null || listBookmarksSimple.size() == 0) {
			getBookmarkData();
		}
	}

	private void getRecieNotesData() {
		// Incremented before the request, so page holds the number of the page just asked for;
		// each page holds 10 notes.
		page++;
		showProgressBar(true);
		SoshiokVolley.getVnvClient().getAllRecipeNoteByToken(mContext, page, 10,  getRecipeNotesListener(), getErrorListener());
	}
	
	private void getReviewsPhotosData() {
		page++;
		showProgressBar(true);
		// Reviews are requested with the user's token, 10 per page, using the page just
		// incremented.
		SoshiokVolley.getVnvClient().getAllReviewsAndPhotosByToken(UserUtility.getUser(mContext).getToken(), page, 10, getReviewsPhotosListener(), getErrorListener());
	}
	
	private Response.Listener<JSONArray> getReviewsPhotosListener() {
		return new Response.Listener<JSONArray>() {
			
			@Override
			public void onResponse(JSONArray response) {
				showProgressBar(false);
				// onDestroy nulls the adapter, so a response arriving after that is dropped
				// without touching the lists.
				if (mReviewsPhotos == null) {
					return;
				}
				reviewsPhotosArr = DataParsingController.parseAllReviewsPhotosData(response);

				// page is one field shared by all tabs, so this reads whatever value the latest
				// request or tab switch left.
				if (page == 1) {
					listReviewsPhotos.clear();
				}

				listReviewsPhotos.addAll(reviewsPhotosArr);

				mReviewsPhotos.notifyDataSetChanged();

				// Ends the pull-to-refresh indicator whether the response came from a pull or from
				// reaching the end.
				listing.onRefreshComplete();
			}
		};
	}
	
	private Response.Listener<JSONArray> getRecipeNotesListener() {
		return new Response.Listener<JSONArray>() {
			
			@Override
			public void onResponse(JSONArray response) {
				showProgressBar(false);
				if (mNoteAdapter == null) {
					return;
				}
				recipeNotesArr = DataParsingController.parseAllRecipeNotesData(response);

				if (page == 1) {
					listRecipeNotes.clear();
				}

				for (MNote mNote : recipeNotesArr) {
					// Notes with empty content are skipped, so a page of 10 may add fewer rows.
					if (!TextUtils.isEmpty(mNote.getContent())) {
						listRecipeNotes.add(mNote);
					}
				}

				mNoteAdapter.notifyDataSetChanged();

				listing.onRefreshComplete();
			}
		};
	}
	
	private Response.Listener<JSONObject> getUserListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				Gson gson = new Gson();
				// Gson builds a new MGMUser from the JSON text, replacing the old object rather
				// than updating it.
				owner = gson.fromJson(json.toString(), MGMUser.class);
				fillViews();
			}
		};
	}

	/**
	 * Rows for the recipe notes tab, showing a two-line excerpt, the update time and a thumbnail.
	 */
	public class NoteAdapter extends ArrayAdapter<MNote> {
		private NotesHolder holder;
		private Context context;
		private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();
		
		public NoteAdapter(Context context, int textViewResourceId, List<MNote> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reads the fragment's list directly; it is the same list the adapter was built on, so
			// positions match.
			MNote article = listRecipeNotes.get(position);

			// A fresh holder is made each call but is replaced by the row's tagged holder when a
			// row is recycled.
			holder = new NotesHolder();

			// A row is inflated and its views looked up only when no recycled row is offered.
			if (row == null) {

				row = LayoutInflater.from(context)
						.inflate(R.layout.recipe_notes_row, parent, false);

				holder.ivRecipeNotes = (ImageView) row
						.findViewById(R.id.iv_thumb);

				holder.tvContent = (EllipsizingTextView) row
						.findViewById(R.id.tv_content);

				holder.tvCreatedAt = (TextView) row
						.findViewById(R.id.tv_date);

				holder.tvContent.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				holder.tvCreatedAt.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				
				holder.tvContent.setMaxLines(2);
				row.setTag(holder);

			} else {
				holder = (NotesHolder) row.getTag();

			}

			if (article != null) {
				holder.tvContent.setText(TextRefineUtil.refineString(article.getContent()));

				holder.tvCreatedAt.setText(TextRefineUtil.refineString(article.getUpdatedAt()));
				
				if (!TextUtils.isEmpty(article.getFeaturedImage())) {
					imageLoader.displayImage(article.getFeaturedImage(),
							holder.ivRecipeNotes, options,
							animateFirstListener);
				} else {
					// Recycled rows would otherwise keep a previous note's image, so the default
					// drawable is set explicitly.
					holder.ivRecipeNotes.setImageResource(R.drawable.bg_cell_default);
				}
			}

			return row;
		}
	}
	
	/**
	 * Rows for the reviews and photos tab, with a pending badge, title, reformatted creation date
	 * and optional thumbnail.
	 */
	public class ReviewsPhotosAdapter extends ArrayAdapter<MReviewAndPhoto> {
		private ReviewPhotoHolder holder;
		private Context context;
		private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();

		public ReviewsPhotosAdapter(Context context, int textViewResourceId,
				List<MReviewAndPhoto> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
		}

		@Override
		@SuppressLint("SimpleDateFormat") 
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			MReviewAndPhoto article = listReviewsPhotos.get(position);

			holder = new ReviewPhotoHolder();

			if (row == null) {

				row = LayoutInflater.from(context)
						.inflate(R.layout.reviews_photos_row, parent, false);

				holder.ivIsPending = (ImageView) row.findViewById(R.id.iv_pending);

				holder.tvContent = (EllipsizingTextView) row
						.findViewById(R.id.tv_content);

				holder.tvCreatedAt = (TextView) row
						.findViewById(R.id.tv_date);
				
				holder.ivThumb = (ImageView) row
						.findViewById(R.id.iv_thumb);

				holder.tvContent.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				holder.tvCreatedAt.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

				holder.tvContent.setMaxLines(2);
				row.setTag(holder);

			} else {
				holder = (ReviewPhotoHolder) row.getTag();

			}

			if (article != null) {
				// getStatus must be non-null here; only the exact value "pending" shows the badge.
				if (article.getStatus().equals("pending")) {
					holder.ivIsPending.setVisibility(View.VISIBLE);
				} else {
					holder.ivIsPending.setVisibility(View.GONE);
				}
				
				holder.tvContent.setText(TextRefineUtil.refineString(article.getTitle()));

				// The creation time is parsed with pattern "dd MMM yyyy HH:mm:ss" and shown as
				// weekday, short month, day and year; month and weekday names follow the default
				// locale.
				SimpleDateFormat sdf3 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
				SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE, MMM dd, yyyy");
				Date date = new Date();
				try {
					date = sdf3.parse(article.getCreatedAt());
					holder.tvCreatedAt.setText(sdf2.format(date));
				} catch (ParseException e) {
					holder.tvCreatedAt.setText(TextRefineUtil.refineString(article.getCreatedAt()));
					e.printStackTrace();
				}
				
				if (!TextUtils.isEmpty(article.getImageUrl())) {
					holder.ivThumb.setVisibility(View.VISIBLE);
					imageLoader.displayImage(article.getImageUrl(),
							holder.ivThumb, options,
							animateFirstListener);
				} else {
					// The thumbnail is hidden rather than cleared, so a recycled row never shows
					// another review's image.
					holder.ivThumb.setVisibility(View.GONE);
				}
			}

			return row;
		}
	}

	/* Holder pattern */
	public class NotesHolder {
		public ImageView ivRecipeNotes;

		public EllipsizingTextView tvContent;

		public TextView tvCreatedAt;
	}
	
	/**
	 * Views of one reviews row, kept in the row's tag so recycling skips findViewById.
	 */
	public class ReviewPhotoHolder {
		public ImageView ivIsPending;
		
		public ImageView ivThumb;
		
		public EllipsizingTextView tvContent;

		public TextView tvCreatedAt;
	}
	
	@Override
	public void onClick(View v) {
		
		// Every click plays the press animation, whether or not anything else happens.
		v.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.image_on_click));
		
		if (v == tvReviewsPhotos || v == tvRecipeNotes || v == tvBookmarks) { //Tabs
			int oldFilter = filter;
			
			if (v == tvReviewsPhotos) {
				filter = 0;
				pageAT = "MyReviews&Photos";
			} else if (v == tvRecipeNotes) {
				filter = 1;
				pageAT = "RecipeNotes";
			} else if (v == tvBookmarks) {
				filter = 2;
				pageAT = "Bookmarks";			
			}
			
			// The list is rebuilt and the tracking tag re-sent only when the tab actually changes,
			// so tapping the active tab does nothing more.
			if (oldFilter != filter) {
				switchListing(filter);
				
				paramsAT.clear();
				ATTagging.sendTag(mContext);
			}
		} else if (v == ivClaimRewards) {
			switchContent(new RewardsFragment(), true);
			
		} else if (v == ivCheckRank) {
			switchContent(new LeaderBoardFragment(), true);
		
		} else if (v == tvEditProfile) {
			// The popup gets a freshly inflated layout, the current owner and the fragment's root
			// view; constructing it is the only call made, and the object is not kept.
			final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View editProfileView = inflater.inflate(R.layout.popup_edit_profile, null, false);
			
			new EditProfilePopupWindow(this, owner, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, editProfileView, getView());
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
		if (filter == 0) {
			if (getActivity() != null && getActivity() instanceof ContentActivity ) {
				ContentActivity activity = (ContentActivity) getActivity();
				// id, not position, is the index: ArrayAdapter reports an item's index as its id,
				// while position can count the header rows the pull-to-refresh list adds.
				MReviewAndPhoto article = listReviewsPhotos.get((int) id);
				
				// Pending reviews open with loaded set to true, all others with false.
				if(listReviewsPhotos.get((int) id).getStatus().equals("pending")){
					article.setLoaded(true);
				}else{
					article.setLoaded(false);
				}
				activity.switchContent(new UserReviewsAndPhotosArticleFragment(article), true);
			}
		} else if (filter == 1) {
			if (getActivity() != null && getActivity() instanceof ContentActivity ) {
				ContentActivity activity = (ContentActivity) getActivity();
				activity.switchContent(new RecipeArticleFragment(
						listRecipeNotes.get((int) id).getRecipeId()), true);
				Log.v(TAG, "recipes notes id is " + listRecipeNotes.get((int) id).getRecipeId());
			}
		} else if (filter == 2) {
			// Bookmark rows index into listBookmarks, which the inherited code fills.
			goToArticle(listBookmarks.get((int) id));
		}
	}
}
