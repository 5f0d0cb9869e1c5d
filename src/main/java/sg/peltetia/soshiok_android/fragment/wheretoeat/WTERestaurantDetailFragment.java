/*
 * Shows the detail screen for one restaurant and wires its actions. The restaurant comes from the
 * constructor or, after re-creation, from the saved bundle. onCreateView tags the page, inflates
 * the layout and binds views through findViews. onActivityCreated then fills the views from the
 * model and starts three asynchronous lookups: critics' reviews, map geometry and a booking link.
 * Each response listener writes into both the shared restaurant model and the views, so later
 * clicks such as map or book now depend on those responses having arrived. Clicks go through one
 * onClick, and like, bookmark, view and rating results return through the handle* callbacks, which
 * keep the model and bar icons in step via initMenuBar.
 */
package sg.peltetia.soshiok_android.fragment.wheretoeat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.at.ATParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.activity.ShowGalleryReview;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewDetailFragment;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.SharePopupWindow;

/**
 * Where to eat screen
 */
@SuppressLint("ValidFragment")
public class WTERestaurantDetailFragment extends BaseDetailFragment implements View.OnClickListener, BaseDetailFragment.ActionButtonListener {

	public static final String TAG = "WTERestaurantDetailFragment";
	private LinearLayout lloContact, lloContactPhone, llAds, llCriticsReviews;
	private RatingBar ratingBar;
	private ImageButton ibLike, ibBookmark, ibComment, ibShare, ibAdress, ibBookNow, ibPhoneCall;
	/**
	 * Base endpoint of the static map image; getRestaurantGeometry appends the token, size, center
	 * and marker parameters to it.
	 */
	private String getMapUrl = "http://www.onemap.sg/API/services.svc/getMap";
	private TextView textOpeningHours, tvOpeningHours, tvCommentCount, tvLikeCount, tvViewCount, tvCriticReviews, tvAddress, textAddress, tvEmptyAdress,
	textContact, tvPhoneNumber, tvWebsite, tvNoData;
	private TextView tvTitle, tvLastCmt, tvTitleCmt, tvCuisineName, tvPhotoGallery, tvUserRating;
	private ImageButton btnRate;
	private ImageView ivThumb, ivBookmark;
	private RelativeLayout rlRate;
	private Button tvCuisineType, tvAverage, btnComment;
	private TextView tvEmptyComment;
	public MRestaurant restaurant;
	private String bookingUrl;
	/**
	 * Guards the one-time page tagging in onCreateView, so re-creating the view on the same
	 * instance does not tag the page again.
	 */
	private boolean isFisrt = true;
	/**
	 * Set true once any critics detail response yields a review; the reviews listener resets it to
	 * false before the detail requests go out.
	 */
	private boolean isHasCritics = true;
	/**
	 * Collects every review parsed from the detail responses, including ones beyond the first,
	 * while only the first of each response gets a row.
	 */
	private List<MReview> listCriticsReviews;
	private View divide1, divide2;
	private String webUrl;
	/**
	 * Kept from onCreateView so critics rows inflated later by asynchronous responses have an
	 * inflater to use.
	 */
	private LayoutInflater inflater;
	/**
	 * Created on the first share click and reused for later ones.
	 */
	SharePopupWindow sharePopup;
	/**
	 * No-argument form used when the framework re-creates the fragment; restaurant is then
	 * restored in onCreate. Both constructors copy pageAT into pagePre before onCreateView
	 * replaces pageAT with this restaurant's page.
	 */
	public WTERestaurantDetailFragment() {
		listCriticsReviews = new ArrayList<MReview>();
		pagePre = pageAT;
	}
	public WTERestaurantDetailFragment(MRestaurant res) {
		this.restaurant = res;
		listCriticsReviews = new ArrayList<MReview>();
		pagePre = pageAT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A model passed to the constructor wins over the saved copy. restaurant must be non-null
		// by onCreateView, which reads its name and id unconditionally.
		if (savedInstanceState != null && restaurant == null) {
			restaurant = (MRestaurant) savedInstanceState.getSerializable("restaurant");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key that onCreate reads, so the model survives re-creation of the fragment.
		outState.putSerializable("restaurant", restaurant);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs once per instance and only with a restaurant: builds this page's tag from pagePre
		// and the name, resets paramsAT, and sends the custom-variable tag with empty strings in
		// place of a null name or article URL.
		if (isFisrt && restaurant != null) {
			isFisrt = false;
			pageAT = ATTagging.createPage(pagePre,
					restaurant.getName());
			paramsAT.clear();
			paramsAT.add(new BasicNameValuePair("3", "1"));
			ATTagging.tagCustomVariable(
					mContext,
					restaurant.getName() == null ? "" : restaurant.getName(),
							"7",
							"",
							restaurant.getArticleUrl() == null ? "" : restaurant
									.getArticleUrl(), "",
									UserUtility.isLogin(mContext), true);
		}
		this.inflater = inflater;
		NetRating.trackingEvent(
				"Enter Restaurant_Details_View " + restaurant.getName(),
				mContext);
		// actionListener is set to this fragment, which implements the handle* callbacks below.
		actionListener = this;
		setHasOptionsMenu(true);
		// Inflated with a null parent, so the root's layout parameters are not resolved against
		// container.
		View v = inflater.inflate(R.layout.wte_detail_restaurant_fragment, null);
		findViews(v);
		// isCountView is cleared after the first post, so later view re-creations of this instance
		// do not count another view.
		if (isCountView) {
			setCountView("where_to_eat", restaurant.getId());
			isCountView = false;
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionBar.setDisplayHomeAsUpEnabled(false);
		if (isShowBackButton) {
			showCustomActionBar(false, "Where To Eat", null, false);
		} else {
			showCustomActionBar(false, null, "Where To Eat", false);
		}
		// Order matters: findViews has bound every view in onCreateView, and fillViews, the
		// geometry request and the booking request all write into those views.
		fillViews();
		getRestaurantGeometry();
		getBooking(restaurant.getName());
		// The ad is attached to llAds only after it loads and only if it is not GONE;
		// isHeadingAdLoaded records the load.
		adView = createAdView(ConstantAds.ADSIZE_320X50, "YOUR_AD_UNIT_ID", new BaseFragment.AdsLoaded() {

			@Override
			public void onLoaded() {
				isHeadingAdLoaded = true;
				if (adView.getVisibility() != View.GONE) {
					llAds.addView(adView);	
				}				
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pops the back stack for the home item; every item, handled or not, is reported as
		// consumed by returning true.
		if(item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	/**
	 * Binds every view, sets fonts and registers this fragment as click listener. The view fields
	 * stay null until it runs, so fillViews and all response listeners depend on it.
	 */
	private void findViews(View v) {
		llAds = (LinearLayout) v.findViewById(R.id.llAds);
		tvTitle = (TextView) v.findViewById(R.id.tvTitlePlace);
		ivBookmark = (ImageView) v.findViewById(R.id.imgBookmarked);
		tvCuisineName = (TextView) v.findViewById(R.id.tvCuisineName);
		ivThumb = (ImageView) v.findViewById(R.id.ivThumb);
		tvCommentCount = (TextView) v.findViewById(R.id.tvCountCmt);
		tvLikeCount = (TextView) v.findViewById(R.id.tvCountLike);
		tvViewCount = (TextView) v.findViewById(R.id.tvCountView);
		tvCuisineName.setVisibility(View.VISIBLE);

		tvTitle.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvCuisineName.setTypeface(FontUtility.get(getActivity(), "Oswald-Light.ttf"));
		tvCommentCount.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvLikeCount.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvViewCount.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));

		tvCriticReviews = (TextView) v.findViewById(R.id.tvReview);
		llCriticsReviews = (LinearLayout) v.findViewById(R.id.layoutReview);
		divide1 = v.findViewById(R.id.v_divide1);
		divide2 = v.findViewById(R.id.v_divide2);
		tvNoData = (TextView) v.findViewById(R.id.tvNoData);
		tvCriticReviews.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvCriticReviews.setOnClickListener(this);
		tvCuisineType = (Button) v.findViewById(R.id.tvCuisineType);
		tvCuisineType.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvCuisineType.setOnClickListener(this);
		textAddress = (TextView) v.findViewById(R.id.text_address);
		tvAddress = (TextView) v.findViewById(R.id.tv_address);
		tvEmptyAdress = (TextView) v.findViewById(R.id.tvEmptyLocation);
		ibAdress = (ImageButton) v.findViewById(R.id.ibLocation);
		tvEmptyAdress.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		textAddress.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvAddress.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		ibAdress.setOnClickListener(this);

		lloContact = (LinearLayout) v.findViewById(R.id.llo_contact_wte);
		lloContactPhone = (LinearLayout) v.findViewById(R.id.llo_contact_phone_wte);
		textContact = (TextView) v.findViewById(R.id.text_contact);
		ibPhoneCall = (ImageButton) v.findViewById(R.id.ibPhoneCall);
		tvPhoneNumber = (TextView) v.findViewById(R.id.tv_phone_number);
		tvWebsite = (TextView) v.findViewById(R.id.tv_website);
		textContact.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvPhoneNumber.setTypeface(FontUtility.get(getActivity(), "Roboto-Regular.ttf"));
		tvWebsite.setTypeface(FontUtility.get(getActivity(), "Roboto-Regular.ttf"));
		ibPhoneCall.setOnClickListener(this);
		tvWebsite.setOnClickListener(this);

		textOpeningHours = (TextView) v.findViewById(R.id.textOpeningHour);
		tvOpeningHours = (TextView) v.findViewById(R.id.tvOpeningHour);
		textOpeningHours.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvOpeningHours.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvOpeningHours.setOnClickListener(this);

		tvAverage = (Button) v.findViewById(R.id.tvAverage);
		tvAverage.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvAverage.setOnClickListener(this);
		rlRate = (RelativeLayout) v.findViewById(R.id.rl_rate);
		ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
		btnRate = (ImageButton) v.findViewById(R.id.btnRating);
		tvUserRating = (TextView) v.findViewById(R.id.tvUserRating);
		tvUserRating.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		btnRate.setOnClickListener(this);
		rlRate.setOnClickListener(this);

		ibBookNow = (ImageButton) v.findViewById(R.id.btn_book_now);
		ibBookNow.setOnClickListener(this);

		tvPhotoGallery = (TextView) v.findViewById(R.id.tvPhotoGallery);
		tvPhotoGallery.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvPhotoGallery.setOnClickListener(this);
		tvTitleCmt = (TextView) v.findViewById(R.id.tvTitleCmt);
		tvLastCmt = (TextView) v.findViewById(R.id.tvComment);
		btnComment = (Button) v.findViewById(R.id.btnComment);
		tvEmptyComment = (TextView) v.findViewById(R.id.tvEmptyComment);
		tvTitleCmt.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvLastCmt.setTypeface(FontUtility.get(getActivity(), "Roboto-Regular.ttf"));
		tvEmptyComment.setTypeface(FontUtility.get(getActivity(), "Roboto-Regular.ttf"));
		btnComment.setOnClickListener(this);

		ibLike = (ImageButton) v.findViewById(R.id.ibLike);
		ibBookmark = (ImageButton) v.findViewById(R.id.ibBookmark);
		ibComment = (ImageButton) v.findViewById(R.id.ibComment);
		ibShare = (ImageButton) v.findViewById(R.id.ibShare);
		ibLike.setOnClickListener(this);
		ibBookmark.setOnClickListener(this);
		ibComment.setOnClickListener(this);
		ibShare.setOnClickListener(this);
	}

	/*
	 * Add critics reviews view
	 */
	private void addCriticsReviewsView(final MReview review) {

		// Any added row hides the no-data label, and nothing here shows it again.
		tvNoData.setVisibility(View.GONE);
		// Rows are appended to llCriticsReviews in the order the detail responses arrive.
		View crView = inflater.inflate(R.layout.wte_critics_reviews_row, null, false);
		ImageView ivThumb = (ImageView) crView.findViewById(R.id.iv_thumb);
		TextView tvTitle = (TextView) crView.findViewById(R.id.tv_title);
		TextView tvAuthor = (TextView) crView.findViewById(R.id.tv_author);
		// Without a featured image the row keeps the layout's default thumbnail; likewise the
		// author line stays empty when no reviewer name exists.
		if (!TextUtils.isEmpty(review.getFeaturedImage())) {
			imageLoader.displayImage(review.getFeaturedImage(), ivThumb, optionsAvatar);
		}
		tvTitle.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvAuthor.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvTitle.setText(TextRefineUtil.refineString(review.getTitle()));
		if ((review.getReviewer() != null) && (!TextUtils.isEmpty(review.getReviewer().getName()))) {
			tvAuthor.setText("By " + review.getReviewer().getName());
		}
		crView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ATTagging.tagClicks(mContext, "review button is clicked", "19", "", ATParams.clicType.navigation);
				// The detail screen takes a list, so the clicked review is wrapped in a
				// one-element list.
				List<MReview> reviewsTemp = new ArrayList<MReview>();
				reviewsTemp.add(review);
				goToReviewDetail(reviewsTemp);

			}
		});
		llCriticsReviews.addView(crView);

	}

	/**
	 * Copies model fields into views and starts the comment-count and critics requests;
	 * initMenuBar at the end sets the bar icons from the liked, commented and bookmarked flags.
	 */
	private void fillViews() {
		tvTitle.setText(TextRefineUtil.refineString(restaurant.getName()));
		tvCuisineName.setText(TextRefineUtil.refineString(restaurant.getCuisineTypeName()));

		if (!TextUtils.isEmpty(restaurant.getFeaturedImage())) {
			imageLoader.displayImage(restaurant.getFeaturedImage(), ivThumb, options);
		}

		getCommentCounts("where_to_eat", restaurant.getId(), tvCommentCount);
		tvLikeCount.setText(TextRefineUtil.refineString(restaurant.getLikesCount() + ""));
		tvViewCount.setText(TextRefineUtil.refineString(restaurant.getViewsCount() + ""));
		tvCriticReviews.setText("Critics' Reviews");
		getCriticsReviews();
		// Label and value are joined by a newline, and generateSpannableString receives that full
		// text plus both parts separately; the average bill below is built the same way.
		tvCuisineType.setText(TextRefineUtil.generateSpannableString(getActivity(), getString(R.string.cuisine_type) + "\n"
				+ TextRefineUtil.refineString(restaurant.getCuisineTypeName()), getString(R.string.cuisine_type),
				TextRefineUtil.refineString(restaurant.getCuisineTypeName())), TextView.BufferType.SPANNABLE);

		tvAddress.setText(TextRefineUtil.refineString(restaurant.getAddress()));
		// The phone row is hidden for a null number, for a number equal to the text_null string
		// resource, or for an empty string; any other value shows it.
		if (restaurant.getPhoneNumber() != null) {
			if (restaurant.getPhoneNumber().equals(getString(R.string.text_null)) || TextUtils.isEmpty(restaurant.getPhoneNumber())) {
				tvPhoneNumber.setText(getString(R.string.empty_phone_number));
				lloContactPhone.setVisibility(View.GONE);
			} else {
				tvPhoneNumber.setText(restaurant.getPhoneNumber());
				lloContactPhone.setVisibility(View.VISIBLE);
			}
		} else {
			tvPhoneNumber.setText(getString(R.string.empty_phone_number));
			lloContactPhone.setVisibility(View.GONE);
		}

		// The literal "null" is treated like an empty URL. tvWebsite is only ever hidden here,
		// never set back to VISIBLE.
		webUrl = TextRefineUtil.refineString(restaurant.getWebsiteUrl());
		if (webUrl.equals("null") || TextUtils.isEmpty(webUrl)) {
			tvWebsite.setVisibility(View.GONE);
		} else {
			tvWebsite.setText(webUrl);
		}
		// The contact block disappears only when both the phone row and the website are hidden;
		// either one keeps it visible.
		if (lloContactPhone.getVisibility() == View.GONE && tvWebsite.getVisibility() == View.GONE) {
			lloContact.setVisibility(View.GONE);
		} else {
			lloContact.setVisibility(View.VISIBLE);
		}
		tvOpeningHours.setText(TextRefineUtil.refineString(restaurant.getOpenningHours()));
		tvAverage.setText(
				TextRefineUtil.generateSpannableString(
						getActivity(), getString(R.string.average_bill) + "\n" + TextRefineUtil.refineString(restaurant.getPriceRange()),
						getString(R.string.average_bill), TextRefineUtil.refineString(restaurant.getPriceRange())), TextView.BufferType.SPANNABLE);
		ratingBar.setRating(restaurant.getRating());
		// For a rateCount of 12 the label reads the users_ratings string followed by " (12)";
		// handleRatingEvent rebuilds the same text after a new rating.
		tvUserRating.setText(getString(R.string.users_ratings) + " (" + restaurant.getRateCount() + ")");
		// The gallery label stays visible only for a non-empty gallery, which lets the gallery
		// click convert the list without another check.
		if (restaurant.getImageGallery() == null || restaurant.getImageGallery().isEmpty()) {
			tvPhotoGallery.setVisibility(View.GONE);
		}
		// For 3 comments the title is the comment string plus " (3)"; zero switches to the
		// post-a-comment prompt.
		if (restaurant.getCommentsCount() != 0) {
			tvTitleCmt.setText(getString(R.string.comment) + " (" + restaurant.getCommentsCount() + ")");
		} else {
			tvTitleCmt.setText(getString(R.string.text_post_comment));
		}

		initMenuBar();

		// Only the bookmarked case changes the badge here; unbookmarked leaves the layout's
		// default.
		if (restaurant.isBookmarked()) {
			ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
		}

	}


	private void getCriticsReviews() {
		// Both the success listener and getErrorListener hide the progress bar again.
		showProgressBar(true);
		SoshiokVolley.getSsoClient().getAllCriticsReviews(restaurant.getId(), getCriticsReviewsListener(), getErrorListener());
	}
	/*
	 * Get critics reviews listener
	 */
	private Response.Listener<JSONObject> getCriticsReviewsListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObj) {
				showProgressBar(false);
				// This first response only lists reviews. Each id is then fetched in full by a
				// separate request, so rows appear one by one as those responses return.
				List<MReview> reviewsTemp = DataParsingController.parseReviewArrayData(jsonObj);
				// Reset before the detail requests so that they decide visibility. Once any
				// response yields a review the flag stays true, and a later empty response cannot
				// hide the section. With two ids, an empty first detail hides the section and a
				// second with one review shows it again.
				isHasCritics = false;
				Log.v("wte", "wte reviewstemp size is " + reviewsTemp.size());
				for (int i = 0; i < reviewsTemp.size(); i++) {

					final String currentId = reviewsTemp.get(i).getId();
					SoshiokVolley.getSfClient().getDetailReviewById(currentId, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject json) {

							List<MReview> reviews = DataParsingController.parseReviewArrayData(json);
							listCriticsReviews.addAll(reviews);
							// Only the first review of each detail response gets a row, although
							// all of them go into listCriticsReviews.
							if (reviews.size() != 0) {
								MReview review = reviews.get(0);
								addCriticsReviewsView(review);

								isHasCritics = true;
							}
							if (!isHasCritics) {
								llCriticsReviews.setVisibility(View.GONE);
								divide1.setVisibility(View.GONE);
								divide2.setVisibility(View.GONE);
							} else {
								llCriticsReviews.setVisibility(View.VISIBLE);
								divide1.setVisibility(View.VISIBLE);
								divide2.setVisibility(View.VISIBLE);
							}

						}
					}, getErrorListener());
				}
				// With no review ids no detail request runs, so the section is hidden here
				// instead.
				if (reviewsTemp.size() == 0) {
					llCriticsReviews.setVisibility(View.GONE);
					divide1.setVisibility(View.GONE);
					divide2.setVisibility(View.GONE);
				}

			}
		};
	}

	@Override
	public void handleBookmarkedEvent() {
		// Bookmark state goes into the model first, so initMenuBar then picks the highlighted bar
		// icon.
		restaurant.setBookmarked(true);		
		ivBookmark.setVisibility(View.VISIBLE);
		ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
		initMenuBar();

	}
	@Override
	public void handleUnBookmarkedEvent() {
		restaurant.setBookmarked(false);
		// Clearing the image and hiding the badge undo what handleBookmarkedEvent shows.
		ivBookmark.setImageResource(0);
		ivBookmark.setVisibility(View.GONE);
		initMenuBar();

	}

	@Override
	public void handleLikedEvent() {
		restaurant.setLiked(true);
		// The count is raised locally rather than reloaded: 41 likes becomes 42, and the label
		// shows 42.
		restaurant.setLikesCount(restaurant.getLikesCount() + 1);
		tvLikeCount.setText(new StringBuilder().append(restaurant.getLikesCount()).toString());
		initMenuBar();

	}

	@Override
	public void handleViewEvent() {
		// Same local increment as likes; 100 views becomes 101.
		restaurant.setViewsCount(restaurant.getViewsCount() + 1);
		tvViewCount.setText(new StringBuilder().append(restaurant.getViewsCount()).toString());
	}

	@Override
	public void handleErrorEvent() {

	}

	@Override
	public void handleRatingEvent(float rate, int rateCount) {
		// Values outside 0 to 5 are ignored entirely, so -1 or 5.5 leaves bar, model and label
		// unchanged; values in range update all three together.
		if (rate >= 0f && rate <= 5f) {
			ratingBar.setRating(rate);
			restaurant.setRating(rate);
			restaurant.setRateCount(rateCount);
			tvUserRating.setText(getString(R.string.users_ratings) + " (" + restaurant.getRateCount() + ")");
		}
	}

	@Override
	public void handleNoteEvent(boolean isWriteNote) {

	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields bound in findViews.
		if (v == ibBookNow) {
			ATTagging.tagClicks(mContext, "book_now button is clicked", "19", "", ATParams.clicType.navigation);

			// bookingUrl is null until the booking response arrives and empty when no reservation
			// matched; in both cases the click only tags.
			if (!TextUtils.isEmpty(bookingUrl)) {
				Log.e("WTERestaurantDetailFragment", "Booking url: " + bookingUrl);
				goToWebViewFragment(bookingUrl, restaurant.getName());
			}
		} else if (v == rlRate || v == btnRate) {
			ATTagging.tagClicks(mContext, "rate button is clicked", "19", "", ATParams.clicType.navigation);

			showRatingPopup(restaurant.getId(), rlRate, "where_to_eat");
		} else if (v == ibAdress) {
			ATTagging.tagClicks(mContext, "address button is clicked", "19", "", ATParams.clicType.navigation);

			goToRestaurantMap();
		} else if (v == btnComment) {
			ATTagging.tagClicks(mContext, "comment button is clicked", "19", "", ATParams.clicType.navigation);

			goToComment(restaurant.getId(), restaurant.getName(), "where_to_eat", restaurant);
		} else if (v == ibComment){
			ATTagging.tagClicks(mContext, "comment button is clicked", "19", "", ATParams.clicType.navigation);

			goToComment(restaurant.getId(), restaurant.getName(), "where_to_eat", restaurant);
		} else if (v == ibLike) {
			ATTagging.tagClicks(mContext, "like button is clicked", "19", "", ATParams.clicType.navigation);

			// An already liked restaurant only gets a toast. Otherwise the icon is highlighted up
			// front only for logged-in users, but likeArticle runs either way; handleLikedEvent
			// later updates the model and count.
			if (restaurant.isLiked()) {
				ToastUtility.showToastWithImage(mContext, -1, "Previously Liked!", 0);
			} else {
				if (UserUtility.isLogin(mContext)) {
					ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
				}
				likeArticle("where_to_eat", restaurant.getId(), restaurant.getName());
			}

		} else if (v == ibBookmark) {
			ATTagging.tagClicks(mContext, "bookmark button is clicked", "19", "", ATParams.clicType.navigation);

			// The unbookmark path resets the icon at once regardless of login, while the bookmark
			// path highlights it only when logged in. The bookmark callbacks later settle model
			// and icon through initMenuBar.
			if (restaurant.isBookmarked()) {
				ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);

				unbookmarkArticle("where_to_eat", restaurant.getId());
			} else {
				if (UserUtility.isLogin(mContext)) {
					ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
				}
				bookmarkArticle("where_to_eat", restaurant.getId());
			}

		} else if (v == tvPhotoGallery) {
			ATTagging.tagClicks(mContext, "photo_gallery button clicked", "19", "", ATParams.clicType.navigation);
			// shown only when the restaurant has images
			Intent i = new Intent(mContext, ShowGalleryReview.class);
			// The gallery list is copied into a String array for the intent extra.
			i.putExtra("GalleryReview", restaurant.getImageGallery().toArray(new String[0]));
			mContext.startActivity(i);
		} else if (v == ibShare) {
			ATTagging.tagClicks(mContext, "share button is clicked", "19", "", ATParams.clicType.navigation);

			// changeBtShare's result decides open versus close. The first open builds the popup
			// with the restaurant's data; later opens call show on the same instance. Its dismiss
			// listener calls changeBtShare again to flip the button state back.
			if (changeBtShare(ibShare)) {
				if (sharePopup == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View popUpView = inflater.inflate(R.layout.dialog_share, null, false);
					sharePopup = new SharePopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, popUpView, getView());
					sharePopup.setData(restaurant);
					sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							changeBtShare(ibShare);
						}
					});
				} else {
					sharePopup.show();
				}
			} else {
				if (sharePopup != null) {
					sharePopup.dismiss();
				}
			}
		} else if (v == ibPhoneCall) {
			ATTagging.tagClicks(mContext, "phone call button is clicked", "19", "", ATParams.clicType.navigation);

			// Dials only when the number is neither the literal "null" nor empty.
			if (!restaurant.getPhoneNumber().equals("null") && !TextUtils.isEmpty(restaurant.getPhoneNumber())) {
				pickNumberPhone(restaurant.getPhoneNumber());
			}
		} else if(v == tvWebsite) {
			ATTagging.tagClicks(mContext, "website button is clicked", "19", "", ATParams.clicType.navigation);
			ContentActivity.setOnAdPresentScreen(true);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + webUrl));
			startActivity(browserIntent);
		}
	}

	/**
	 * Like and comment icons only ever switch to highlighted here; bookmark is set both ways
	 * because it can be removed.
	 */
	private void initMenuBar() {
		if (restaurant.isCommented()) {
			ibComment.setImageResource(R.drawable.icon_bar_comment_highlight);
		}
		if (restaurant.isLiked()) {
			ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
		}
		if (restaurant.isBookmarked()) {
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
		} else {
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void goToRestaurantMap() {

		// Uses the converted coordinates stored by getRestaurantGeometry; before that response
		// arrives, whatever geometry the model already holds is passed.
		String x = restaurant.getGeometryX();
		String y = restaurant.getGeometryY();
		gotoRestaurantMap(x, y, restaurant,
				"where_to_eat");
	}

	/*
	 * outside of sosheok
	 * get latlng converted of restaurant
	 */
	private void getRestaurantGeometry() {

		// Converts the restaurant's latitude and longitude into map coordinates, then uses the
		// first returned point for the stored geometry and for a static map image on the address
		// button.
		SoshiokVolley
		.getVnvClient()
		.getRestaurantGeometry(mContext,
				restaurant.getLatitude(),
				restaurant.getLongitude(), new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, final JSONObject jsonObj,
					AjaxStatus status) {
				try {
					// A null response hides the map button and shows the empty-location text; a
					// non-null response with no geometries leaves both as they were.
					if (jsonObj != null) {

						JSONArray jsonArr = jsonObj.getJSONArray("geometries");
						if (jsonArr != null && jsonArr.length() > 0) {
							JSONObject jsonXY = jsonArr.getJSONObject(0);
							String x = jsonXY.getString("x").toString();
							String y = jsonXY.getString("y").toString();
							restaurant.setGeometryX(x);
							restaurant.setGeometryY(y);
							// Center and marker use the same converted point. For x=28000, y=35000
							// the query carries
							// "&size=300,110&center=28000,35000&points=28000,35000:" and then the
							// marker image.
							String imgMapUrl = getMapUrl
									+ "?token="
									+ "YOUR_ONEMAP_TOKEN"
									+ "&bm=sm"
									+ "&level=7"
									+ "&size="
									+ 300
									+ ","
									+ 110
									+ "&center="
									+ x
									+ ","
									+ y
									+ "&points="
									+ x
									+ ","
									+ y
									+ ":http://maps.example/anchor.png";
							Log.e("WTERestaurantDetailFragment",
									"Map image center: " + x + "," + y);
							// The map URL is kept on the model as well as displayed.
							restaurant.setImageMapUrl(imgMapUrl);
							ibAdress.setVisibility(View.VISIBLE);
							tvEmptyAdress.setVisibility(View.GONE);
							imageLoader.displayImage(imgMapUrl, ibAdress,
									options);
						}

					} else {
						ibAdress.setVisibility(View.GONE);
						tvEmptyAdress.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					// A missing key or wrong type stops parsing here, and the geometry and views
					// keep their earlier state.
					e.printStackTrace();
				}

			}
		});
	}
	/*
	 * search reservations by restaurant name to get the booking url
	 */
	public void getBooking(String name) {
		// Looks the restaurant up by name among reservations; the first match in
		// new_getBookingListener supplies the booking URL.
		Log.v("wte", "wte booking name is " + name);
		// On failure the shared error listener only logs, leaving the book-now button in its
		// layout state.
		SoshiokVolley.getSfClient().searchReservations(mContext, name, 1, new_getBookingListener(), getErrorListener());
	}

	public Response.Listener<JSONObject> new_getBookingListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jObject) {
				showProgressBar(false);
				List<MReservation> arrTmp = DataParsingController.parseReservationsArrayDataNewAPI(jObject);
				Log.v("wte", "wte search reservation info, arrtemp count is " + arrTmp.size());
				// Only the first reservation counts. No result stores an empty URL and hides book
				// now, which onClick then treats as having no link.
				if (arrTmp.size() != 0) {
					MReservation mReservation = arrTmp.get(0);
					bookingUrl = mReservation.getBooking();
					restaurant.setBookingUrl(bookingUrl);
					ibBookNow.setVisibility(View.VISIBLE);


				} else {

					bookingUrl = "";
					ibBookNow.setVisibility(View.GONE);

				}
				Log.v("wte", "wte booking url is " + bookingUrl);

			}
		};
	}
	/**
	 * Reads a single "booking" field. A missing field throws JSONException, which clears the URL
	 * and hides the button, while an empty value leaves the button as it was.
	 */
	public Response.Listener<JSONObject> getBookingListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);

				try {

					bookingUrl = json.get("booking").toString();
					if (!TextUtils.isEmpty(bookingUrl)) {
						restaurant.setBookingUrl(bookingUrl);
						ibBookNow.setVisibility(View.VISIBLE);
					}

				} catch (JSONException e) {
					bookingUrl = "";
					ibBookNow.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
		};

	}

	@Override
	public Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError err) {
				showProgressBar(false);
				Log.e("WTERestaurantDetailFragment", String.valueOf(err.getMessage()));
			}
		};
	}

	/*
	 * goto review detail fragment
	 */
	public void goToReviewDetail(List<MReview> listReviews) {
		// Navigation happens only while attached to a ContentActivity; otherwise the click does
		// nothing.
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();

			ReviewDetailFragment fragment = new ReviewDetailFragment(listReviews);
			activity.switchContent(fragment, true);
		}
	}

}
