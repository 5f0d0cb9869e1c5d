/*
 * Shows one food review: it takes the review either directly or by fetching extra data for the
 * first entry of a review list. It then fills the title, counts, summary HTML, restaurant details,
 * up to five gallery thumbnails, the latest comment and the menu-bar icons. onCreateView binds
 * every view through findViews before fillViews writes to them. fillViews also starts a
 * reservation search and a geometry lookup, whose callbacks later update the Book Now button and
 * the location map. One onClick routes taps to sub-screens, the map, booking, the dialer, the
 * browser, sharing and the gallery. The handle*Event overrides update the review model and its
 * views, and each of them except the view-count handler calls initMenuBar to bring the icons back
 * in step.
 */
package sg.peltetia.soshiok_android.fragment.review;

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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.at.ATParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.activity.ShowGalleryReview;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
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
import sg.peltetia.soshiok_android.widget.CircleImage;
import sg.peltetia.soshiok_android.widget.SharePopupWindow;

/**
 * State arrives through constructors rather than an arguments bundle. Every constructor creates
 * imagesGallery, which findViews fills. A framework re-creation goes through the no-argument
 * constructor; review and listReviews are then restored from the saved state.
 */
@SuppressLint("ValidFragment")
public class ReviewDetailFragment extends BaseDetailFragment implements View.OnClickListener,
		BaseDetailFragment.ActionButtonListener {
	private static final String PAGE_HTML = "<html>\n" + "  <style type=\"text/css\"> \n"
			+ "   @font-face { \n" + "       font-family: MyFont; \n"
			+ "       src: url(\"file:///android_asset/fonts/Roboto-Regular.ttf\") \n" + "   } \n"
			+ "   body { \n" + "       font-family: MyFont; \n" + "       font-size: 14pt; \n" + "   } \n"
			+ "  </style> \n" + "  <body bgcolor=\"#ffffff\">" + "    %s" + "  </body>\n" + "</html>";
	public static final String TAG = ReviewDetailFragment.class.getSimpleName();
	private TextView tvTitle, tvUserRating;
	private TextView tvCommentCount, tvLikeCount, tvViewCount, tvReview, tvReadMore, tvCuisineName, tvPushlishBy,
			tvName, tvPhotoGallery, tvEmptyLocation;
	private Button tvAverage, tvOpeningHours, btnLocation, btnReview, tvResInfo, btnComment;
	private CircleImage ivAvatar, ivLiked1, ivLiked2, ivLiked3, ivLiked4, ivLiked5, ivLastAvar;
	private ArrayList<CircleImage> listLikedAvatar;
	/**
	 * When this is set and review is not, onCreateView fetches extra data for its first element
	 * and then uses that element as review.
	 */
	private List<MReview> listReviews;
	/**
	 * The five thumbnail views in the order ivPhoto1 to ivPhoto5. fillViews indexes it by gallery
	 * position, so position 0 goes to ivPhoto1 and so on up to index 4.
	 */
	private List<ImageView> imagesGallery;
	/**
	 * Website text stored by fillViews and read by the tvWebsite click handler, which turns it
	 * into a browser URI.
	 */
	private String webUrl;
	private MReview review;
	private LinearLayout layoutReview, layoutPhotoGallery, layoutComment;
	/**
	 * Base endpoint for the static map image URL built in getRestaurantGeometry.
	 */
	private String getMapUrl = "http://www.onemap.sg/API/services.svc/getMap";
	private LinearLayout layResInfo, layLocation, layOpenHours, layAverage, layContact,
			layPhoneContact;
	private LinearLayout llAds;
	private RelativeLayout rlRate;
	private RatingBar ratingBar;
	private ImageButton ibLike, ibBookmark, ibShare, ibPhoneCall, ibLocation, ibBookNow, ibComment;
	private ImageView ivThumb, ivBookmark;
	private TextView tvLastCmt, tvWebsite, tvPhoneNumber, textContact, tvTitleCmt;
	private ImageView ivPhoto1, ivPhoto2, ivPhoto3, ivPhoto4, ivPhoto5;
	private WebView wvReview;
	SharePopupWindow sharePopup;
	/**
	 * Stays empty until a reservation response supplies a booking link. While it is empty, tapping
	 * Book Now opens nothing.
	 */
	private String bookingUrl = "";
	/**
	 * Makes the custom-variable tag in fillViews fire once per fragment instance, even when
	 * fillViews runs again for a re-created view.
	 */
	private boolean isFirst = true;
	/**
	 * True from onCreateView until onDestroyView. The ad callback checks it so a late ad load is
	 * not added to the llAds of a view that has been torn down.
	 */
	private boolean isShow = true;

	/**
	 * listReviews must hold at least one review, because onCreateView leaves review null here and
	 * the fetch reads element 0.
	 */
	public ReviewDetailFragment(List<MReview> listReviews) {
		this.listReviews = listReviews;
		this.imagesGallery = new ArrayList<ImageView>();
		this.pagePre = BaseFragment.pageAT;
	}

	/**
	 * With a review given directly, onCreateView skips the fetch and calls fillViews at once.
	 */
	public ReviewDetailFragment(MReview article) {
		this.review = article;
		this.imagesGallery = new ArrayList<ImageView>();
		this.pagePre = BaseFragment.pageAT;
	}

	/**
	 * Used when the framework re-creates the fragment. In that case onCreate fills review and
	 * listReviews from the saved bundle.
	 */
	public ReviewDetailFragment() {
		this.imagesGallery = new ArrayList<ImageView>();
		this.pagePre = BaseFragment.pageAT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when neither field was set by a constructor, so values passed in code take
		// precedence over the bundle.
		if (savedInstanceState != null && review == null && listReviews == null) {
			review = (MReview) savedInstanceState.getSerializable("review");
			listReviews = (List<MReview>) savedInstanceState.getSerializable("listReviews");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("review", review);
		// The cast needs the list passed in to implement Serializable, as ArrayList does; a list
		// type that doesn't fails the cast here.
		outState.putSerializable("listReviews", (Serializable) listReviews);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset here because returning from the back stack runs onCreateView again after
		// onDestroyView has set it false.
		isShow = true;
		// Registers this fragment as the base class's action listener, whose interface the
		// handle*Event overrides below implement.
		actionListener = this;
		this.setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.reviews_detail_fragment, null);

		// Must run before fillViews, which writes to the view fields assigned here.
		findViews(view);

		adView = createAdView(ConstantAds.ADSIZE_320X50, "YOUR_AD_UNIT_ID", new BaseFragment.AdsLoaded() {

			@Override
			public void onLoaded() {
				if (isShow) {
					llAds.addView(adView);
				}
			}
		});

		// A list with no review yet triggers the fetch, and fillViews runs in its callback. Once
		// the fetch has set review, a later re-creation of the view, for example on return from
		// the back stack, goes straight to fillViews.
		if (listReviews != null) {
			if (review == null) {
				getMoreDataForArticle(listReviews);
			} else {
				fillViews();
			}
		} else {
			fillViews();
		}

		return view;
	}

	/**
	 * Requests data for the id of the first review and merges the JSON array answer into the list.
	 * The first element then becomes review, so views are filled only after the response arrives.
	 */
	private void getMoreDataForArticle(final List<MReview> listReviews) {
		SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "review",
				listReviews.get(0).getId(), new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray arg0) {

						try {
							// If merging throws, review stays null and the views are not filled by
							// this response.
							MReview.mergeVnvReviewsInfo(listReviews, arg0);

							review = listReviews.get(0);

							// after the screen has left, onCreateView fills it with review if it shows again
							if (isAdded()) {
								fillViews();
							}
						} catch (SoshiokException e) {
							e.printStackTrace();
						}
					}
				}, getErrorListener());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(false, null, "Reviews", true, false, null, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		settingSlingMenu(1);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the pending ad callback from adding the ad to a layout that is no longer shown.
		isShow = false;
	}

	/**
	 * Searches reservations by the restaurant's name; new_getBookingListener handles the result,
	 * and failures only hide the progress bar.
	 */
	public void getBooking(String name) {
		Log.v("review", "review booking name is " + name);
		SoshiokVolley.getSfClient().searchReservations(mContext, name, 1, new_getBookingListener(), getErrorListener());
	}

	/**
	 * Only the first parsed reservation counts. For example, three matches show Book Now with the
	 * first one's link, while zero matches clear bookingUrl and hide the button.
	 */
	public Response.Listener<JSONObject> new_getBookingListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject jObject) {
				showProgressBar(false);

				List<MReservation> arrTmp = DataParsingController.parseReservationsArrayDataNewAPI(jObject);
				Log.v("review", "review search reservation info, arrtemp count is " + arrTmp.size());
				if (arrTmp.size() != 0) {
					MReservation mReservation = arrTmp.get(0);
					bookingUrl = mReservation.getBooking();
					// The link is also stored on the review model, next to the field that the Book
					// Now click reads.
					review.setBookingUrl(bookingUrl);
					ibBookNow.setVisibility(View.VISIBLE);
				} else {
					bookingUrl = "";
					ibBookNow.setVisibility(View.GONE);
				}

				Log.v("review", "review booking url is " + bookingUrl);

			}
		};
	}

	/**
	 * Reads a top-level "booking" value. If the key is missing, the JSONException path clears
	 * bookingUrl. An empty value leaves the button's visibility as it was.
	 */
	public Response.Listener<JSONObject> getBookingListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				{
					try {
						bookingUrl = json.get("booking").toString();
						if (!TextUtils.isEmpty(bookingUrl)) {
							review.setBookingUrl(bookingUrl);
							ibBookNow.setVisibility(View.VISIBLE);

						}

					} catch (JSONException e) {
						bookingUrl = "";
						e.printStackTrace();
					}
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
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home pops one back-stack entry; the method returns true for every item, so it consumes
		// all menu selections.
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	@SuppressLint("SimpleDateFormat")
	private void fillViews() {
		// The author falls back from the custom author to the reviewer's name, and then to a
		// single space when both are missing. The URL is empty when the review has no article
		// path.
		if (isFirst && review != null) {
			isFirst = false;
			ATTagging.tagCustomVariable(mContext, review.getTitle() == null ? "" : review.getTitle(), "5",
					review.getCustomAuthor() != null ? review.getCustomAuthor()
							: review.getReviewer() == null || review.getReviewer().getName() == null ? " "
									: review.getReviewer().getName(),
					review.getArticleUrl() == null ? "" : "http://www.site.example/" + review.getArticleUrl(),
					"1", !UserUtility.isLogin(mContext), true);
		}
		// The booking lookup runs only when a restaurant is attached; otherwise Book Now keeps its
		// layout visibility.
		if (review.getRestaurant() != null)
			getBooking(review.getRestaurant().getName());

		getRestaurantGeometry();

		if ((review != null)) {

			NetRating.trackingEvent("Enter " + "Reviews_Details_View " + review.getTitle(), mContext);
		}
		setCountView("review", review.getId());

		tvTitle.setText(review.getTitle());
		imageLoader.displayImage(review.getFeaturedImage(), ivThumb, options);

		// Passes tvCommentCount so the base-class helper can write the count into it.
		getCommentCounts("review", review.getId(), tvCommentCount);
		tvLikeCount.setText(review.getLikesCount() + "");
		tvViewCount.setText(review.getViewsCount() + "");
		// Only sets the icon here. Clearing it on unbookmark is done by handleUnBookmarkedEvent.
		if (review.isBookmarked()) {
			ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
		}

		// Name fallback order: the refined reviewer name, then the custom author, then the custom
		// publisher, and otherwise the name view is hidden. With no reviewer at all, the avatar
		// and the name keep their layout state.
		if (review.getReviewer() != null) {
			imageLoader.displayImage(review.getReviewer().getAvatarUrl(), ivAvatar, optionsAvatar);
			if (!TextUtils.isEmpty(review.getReviewer().getName())) {
				tvName.setText("By " + TextRefineUtil.refineString(review.getReviewer().getName()));
			} else {
				if (review.getCustomAuthor() != null)
					tvName.setText("By " + review.getCustomAuthor());
				else if (review.getCustomPublisher() != null)
					tvName.setText("By " + review.getCustomPublisher());
				else
					tvName.setVisibility(View.GONE);
			}
		}
		tvPushlishBy.setText(TextRefineUtil.refineString(review.getAgencyName()));
		String summaryContent;
		// An empty or null summary is replaced by a placeholder paragraph, so the web view never
		// renders an empty body.
		if (TextUtils.isEmpty(review.getSummary())) {
			summaryContent = "<p>Information blank.</p>";
		} else {
			summaryContent = review.getSummary();
		}
		// The summary is passed as a format argument, not as the format string, so a '%' inside it
		// is inserted as it is.
		wvReview.loadDataWithBaseURL("file:///android_asset",
				String.format(PAGE_HTML, summaryContent), "text/html", "utf-8", null);

		ratingBar.setRating(review.getRating());
		// With zero ratings the label keeps its layout text. A count of 4 gives the users-ratings
		// string followed by " (4)".
		if (review.getRateCount() > 0)
			tvUserRating.setText(getString(R.string.users_ratings) + " (" + review.getRateCount() + ")");

		// ---------------------- RESTAURANT INFO ----------------------
		if (review.getRestaurant() == null) {
			// The first child of rlRate is shown only when the review has a restaurant.
			rlRate.getChildAt(0).setVisibility(View.GONE);
		} else {
			rlRate.getChildAt(0).setVisibility(View.VISIBLE);
		}

		if (review.getRestaurant() != null) {
			String cuisineType = "";
			// Joins cuisine names with ", ". For example, ["Thai", "Seafood"] becomes "Thai,
			// Seafood", one entry stays unchanged, and none gives "".
			int totalCuisineType = review.getRestaurant().getListCuisineType().size();
			if (totalCuisineType == 1) {
				cuisineType = review.getRestaurant().getListCuisineType().get(0).getCuisineTypeName();
			} else if (totalCuisineType > 1) {
				cuisineType = review.getRestaurant().getListCuisineType().get(0).getCuisineTypeName();
				for (int i = 1; i < totalCuisineType; i++) {
					cuisineType = cuisineType + ", " + review.getRestaurant().getListCuisineType().get(i).getCuisineTypeName();
				}
			}

			// The button text has two lines, the refined name and then the cuisines; the full text
			// is followed by its two parts as separate arguments.
			if (!TextUtils.isEmpty(review.getRestaurant().getName())) {
				layResInfo.setVisibility(View.VISIBLE);
				tvResInfo.setText(TextRefineUtil.generateSpannableString(mContext,
						TextRefineUtil.refineString(review.getRestaurant().getName()) + "\n" + cuisineType, TextRefineUtil.refineString(review.getRestaurant().getName()), cuisineType), TextView.BufferType.SPANNABLE);
			}
			if (!TextUtils.isEmpty(review.getRestaurant().getAddress())) {
				layLocation.setVisibility(View.VISIBLE);
				btnLocation
						.setText(
								TextRefineUtil
										.generateSpannableString(
												mContext,
												getString(R.string.address)
														+ "\n"
														+ TextRefineUtil.refineString(review.getRestaurant()
																.getAddress()), getString(R.string.address),
												TextRefineUtil.refineString(review.getRestaurant().getAddress())),
								TextView.BufferType.SPANNABLE);
			} else {
				layLocation.setVisibility(View.GONE);
			}

			// The contact block is hidden only when both the phone and the website are empty. A
			// phone equal to the text_null string resource, or a website equal to the literal
			// "null", hides just that row.
			if (TextUtils.isEmpty(review.getRestaurant().getPhoneNumber())
					&& TextUtils.isEmpty(review.getRestaurant().getWebsiteUrl())) {
				layContact.setVisibility(View.GONE);
			} else {
				layContact.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(review.getRestaurant().getPhoneNumber())
						&& !review.getRestaurant().getPhoneNumber().equals(getString(R.string.text_null)))
					tvPhoneNumber.setText(review.getRestaurant().getPhoneNumber());
				else {
					layPhoneContact.setVisibility(View.GONE);
				}

				webUrl = review.getRestaurant().getWebsiteUrl();
				if (webUrl != null && !webUrl.equals("null") && !TextUtils.isEmpty(webUrl))
					tvWebsite.setText(webUrl);
				else {
					tvWebsite.setVisibility(View.GONE);
				}
			}
			if (!TextUtils.isEmpty(review.getRestaurant().getOpenningHours())) {
				layOpenHours.setVisibility(View.VISIBLE);
				tvOpeningHours.setText(
						TextRefineUtil.generateSpannableString(
								mContext,
								getString(R.string.openning_hour)
										+ "\n"
										+ TextRefineUtil.refineString(review.getRestaurant().getOpenningHours()),
								getString(R.string.openning_hour), TextRefineUtil.refineString(review.getRestaurant()
										.getOpenningHours())), TextView.BufferType.SPANNABLE);

			} else {
				layOpenHours.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(review.getRestaurant().getPriceRange())) {
				layAverage.setVisibility(View.VISIBLE);
				tvAverage.setText(
						TextRefineUtil.generateSpannableString(
								mContext,
								getString(R.string.average_bill)
										+ "\n"
										+ TextRefineUtil.refineString(review.getRestaurant().getPriceRange()),
								getString(R.string.average_bill), TextRefineUtil.refineString(review.getRestaurant()
										.getPriceRange())), TextView.BufferType.SPANNABLE);
			} else {
				layAverage.setVisibility(View.GONE);
			}

		} else {
			// With no restaurant, the phone field shows the empty-phone-number string instead of a
			// number.
			tvPhoneNumber.setText(getString(R.string.empty_phone_number));
		}

		// ----------------------- PHOTO GALLERY -----------------------
		if (review.getImageGallery() != null) {
			// The header counts every image, while at most five thumbnails load. For example, 8
			// URLs give the header "(8)" and fill ivPhoto1 to ivPhoto5 with URLs 0 to 4. A null
			// gallery leaves the whole section as it was laid out.
			if (review.getImageGallery().size() == 0) {
				layoutPhotoGallery.setVisibility(View.GONE);
			} else {
				layoutPhotoGallery.setVisibility(View.VISIBLE);
				tvPhotoGallery.setText(getString(R.string.photo_gallery) + " (" + review.getImageGallery().size() + ")");
			}

			// Only five thumbnails are shown
			for (int i = 0; i < review.getImageGallery().size(); i++) {
				if (i == 5)
					break;
				String url = review.getImageGallery().get(i);
				imageLoader.displayImage(url, imagesGallery.get(i), options);
			}
		}

		// ----------------------- COMMENT -----------------------
		if (review.getCommentsCount() > 0) {
			tvTitleCmt.setText(getString(R.string.comment) + " (" + review.getCommentsCount() + ")");
		}

		// The latest comment's avatar and text appear only when the count is positive, and both
		// are hidden at zero.
		if (review.getCommentsCount() > 0) {
			ivLastAvar.setVisibility(View.VISIBLE);
			tvLastCmt.setVisibility(View.VISIBLE);
			imageLoader.displayImage(review.getLastCommentUserAvatar(), ivLastAvar, optionsAvatar);
			tvLastCmt.setText(TextRefineUtil.refineString(review.getLastCommentContent()));
		} else {
			ivLastAvar.setVisibility(View.GONE);
			tvLastCmt.setVisibility(View.GONE);
		}

		// Brings the menu-bar icons in line with the liked, commented and bookmarked state that
		// was just loaded.
		initMenuBar();
	}

	/**
	 * Binds the layout's views, attaches this fragment as click listener, applies fonts and
	 * rebuilds the thumbnail list. The views it assigns are the ones fillViews and onClick use.
	 */
	private void findViews(View view) {
		listLikedAvatar = new ArrayList<CircleImage>();

		llAds = (LinearLayout) view.findViewById(R.id.llAds);

		ibLike = (ImageButton) view.findViewById(R.id.ibLike);
		ibBookmark = (ImageButton) view.findViewById(R.id.ibBookmark);
		ibComment = (ImageButton) view.findViewById(R.id.ibComment);
		ibShare = (ImageButton) view.findViewById(R.id.ibShare);
		ibLike.setOnClickListener(this);
		ibBookmark.setOnClickListener(this);
		ibComment.setOnClickListener(this);
		ibShare.setOnClickListener(this);

		tvTitle = (TextView) view.findViewById(R.id.tvTitlePlace);
		ivBookmark = (ImageView) view.findViewById(R.id.imgBookmarked);
		ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
		tvCommentCount = (TextView) view.findViewById(R.id.tvCountCmt);
		tvLikeCount = (TextView) view.findViewById(R.id.tvCountLike);
		tvViewCount = (TextView) view.findViewById(R.id.tvCountView);
		tvCuisineName = (TextView) view.findViewById(R.id.tvCuisineName);
		tvCuisineName.setVisibility(View.GONE);
		tvTitle.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));

		tvCommentCount.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		tvLikeCount.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		tvViewCount.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

		ibBookNow = (ImageButton) view.findViewById(R.id.btn_book_now);
		ibBookNow.setOnClickListener(this);

		ivAvatar = (CircleImage) view.findViewById(R.id.ivTitle);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvPushlishBy = (TextView) view.findViewById(R.id.tvPushlishBy);
		tvName.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvPushlishBy.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));

		tvReview = (TextView) view.findViewById(R.id.tvReview);
		btnReview = (Button) view.findViewById(R.id.btnReview);
		wvReview = (WebView) view.findViewById(R.id.wvReview);
		tvReadMore = (TextView) view.findViewById(R.id.tv_read_more);
		layResInfo = (LinearLayout) view.findViewById(R.id.layResInfo);
		tvResInfo = (Button) view.findViewById(R.id.tvResInfo);

		layLocation = (LinearLayout) view.findViewById(R.id.layoutLocation);
		btnLocation = (Button) view.findViewById(R.id.btnLocation);
		layOpenHours = (LinearLayout) view.findViewById(R.id.layOpenHour);
		tvOpeningHours = (Button) view.findViewById(R.id.tvOpeningHour);
		layAverage = (LinearLayout) view.findViewById(R.id.layAverage);
		tvAverage = (Button) view.findViewById(R.id.tvAverage);
		ibPhoneCall = (ImageButton) view.findViewById(R.id.ibPhoneCall);
		tvWebsite = (TextView) view.findViewById(R.id.tv_website);

		ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		tvUserRating = (TextView) view.findViewById(R.id.tvUserRating);

		tvUserRating = (TextView) view.findViewById(R.id.tvUserRating);
		rlRate = (RelativeLayout) view.findViewById(R.id.rl_rate);
		ibLocation = (ImageButton) view.findViewById(R.id.ibLocation);

		layContact = (LinearLayout) view.findViewById(R.id.layContact);
		textContact = (TextView) view.findViewById(R.id.text_contact);
		layPhoneContact = (LinearLayout) view.findViewById(R.id.layPhoneCall);

		tvPhoneNumber = (TextView) view.findViewById(R.id.tv_phone_number);

		tvUserRating.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));

		btnReview.setOnClickListener(this);
		btnLocation.setOnClickListener(this);
		ibLocation.setOnClickListener(this);
		tvResInfo.setOnClickListener(this);
		tvOpeningHours.setOnClickListener(this);
		tvAverage.setOnClickListener(this);
		tvReadMore.setOnClickListener(this);
		rlRate.setOnClickListener(this);
		ibPhoneCall.setOnClickListener(this);
		tvWebsite.setOnClickListener(this);
		layoutReview = (LinearLayout) view.findViewById(R.id.layoutReview);

		tvResInfo.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnReview.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvReview.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnLocation.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvOpeningHours.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvAverage.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvReadMore.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvWebsite.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

		// ---------------- GALLERY ----------------
		tvPhotoGallery = (TextView) view.findViewById(R.id.tvPhotoGallery);
		tvPhotoGallery.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		textContact.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvPhotoGallery.setOnClickListener(this);
		tvEmptyLocation=(TextView)view.findViewById(R.id.tvEmptyLocation);
		tvEmptyLocation.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		ivPhoto1 = (ImageView) view.findViewById(R.id.ivPhoto1);
		ivPhoto2 = (ImageView) view.findViewById(R.id.ivPhoto2);
		ivPhoto3 = (ImageView) view.findViewById(R.id.ivPhoto3);
		ivPhoto4 = (ImageView) view.findViewById(R.id.ivPhoto4);
		ivPhoto5 = (ImageView) view.findViewById(R.id.ivPhoto5);
		layoutPhotoGallery = (LinearLayout) view.findViewById(R.id.layoutPhotoGallery);
		// The list belongs to the fragment and outlives its views. Without clearing it, a second
		// onCreateView would leave the five old views at indexes 0 to 4 and the new ones from 5
		// on.
		imagesGallery.clear();
		imagesGallery.add(ivPhoto1);
		imagesGallery.add(ivPhoto2);
		imagesGallery.add(ivPhoto3);
		imagesGallery.add(ivPhoto4);
		imagesGallery.add(ivPhoto5);

		// ---------------- COMMENT ----------------
		tvTitleCmt = (TextView) view.findViewById(R.id.tvTitleCmt);
		tvLastCmt = (TextView) view.findViewById(R.id.tvComment);
		ivLastAvar = (CircleImage) view.findViewById(R.id.ivLastAvatar);
		btnComment = (Button) view.findViewById(R.id.btnComment);
		layoutComment = (LinearLayout) view.findViewById(R.id.layoutComment);
		tvTitleCmt.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvLastCmt.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		btnComment.setOnClickListener(this);

		// ---------------- LIKE LIST AVATAR ----------------
		listLikedAvatar.add(ivLiked1);
		listLikedAvatar.add(ivLiked2);
		listLikedAvatar.add(ivLiked3);
		listLikedAvatar.add(ivLiked4);
		listLikedAvatar.add(ivLiked5);

		// Stretch the overlay buttons to the height of their sections once laid out
		wvReview.post(new Runnable() {

			@Override
			public void run() {

				// Runs from a posted Runnable, after the view has been attached and laid out, when
				// getHeight returns real sizes rather than 0.
				RelativeLayout.LayoutParams paramBtnReview = (RelativeLayout.LayoutParams) btnReview.getLayoutParams();
				paramBtnReview.height = layoutReview.getHeight();
				btnReview.setLayoutParams(paramBtnReview);

				RelativeLayout.LayoutParams paramBtnComment = (RelativeLayout.LayoutParams) btnComment.getLayoutParams();
				paramBtnComment.height = layoutComment.getHeight();
				btnComment.setLayoutParams(paramBtnComment);
			}
		});

	}

	@Override
	public void onClick(View v) {
		// ------------------- REVIEW CONTENT -------------------
		if (v == btnReview || v == tvReadMore) {
			ATTagging.tagClicks(mContext, "review/readmore button clicked", "19",
					"", ATParams.clicType.navigation);
			// The three flags of goToSubContentReview pick the sub-view: (true, false, false) is
			// the review text, (false, true, false) the restaurant details, and (false, false,
			// true) the comments.
			goToSubContentReview(true, false, false, review);
		}
		// ------------------- RESTAURANT INFO -------------------
		else if (v == tvResInfo || v == tvAverage || v == tvOpeningHours) {
			ATTagging.tagClicks(mContext,
					"resinfo/average/openinghours button clicked", "19",
					"", ATParams.clicType.navigation);

			// Restaurant details open only when a restaurant is attached; otherwise the tap is
			// just tagged.
			if (review.getRestaurant() != null)
				goToSubContentReview(false, true, false, review);
		} else if (v == btnLocation) {
			ATTagging.tagClicks(mContext, "location button clicked", "19",
					"", ATParams.clicType.navigation);
			if (review.getRestaurant() != null)
				goToSubContentReview(false, true, false, review);
		} else if (v == rlRate) {
			ATTagging.tagClicks(mContext, "rate button clicked", "19",
					"", ATParams.clicType.navigation);
			showRatingPopup(review.getId(), rlRate, "review");
		} else if (v == ibLocation) {
			ATTagging.tagClicks(mContext, "location button clicked", "19",
					"", ATParams.clicType.navigation);
			goToRestaurantMap();
		} else if (v == ibBookNow) {
			ATTagging.tagClicks(mContext, "book_now button clicked", "19",
					"", ATParams.clicType.navigation);
			Log.e(TAG, "Booking url: " + bookingUrl);
			// Opens the booking page only after a reservation response has set a non-empty link.
			if (!TextUtils.isEmpty(bookingUrl))
				goToWebViewFragment(bookingUrl, review.getTitle());
		} else if (v == ibPhoneCall) {
			ATTagging.tagClicks(mContext, "phone_call button clicked", "19",
					"", ATParams.clicType.navigation);
			if (review.getRestaurant() != null && !TextUtils.isEmpty(review.getRestaurant().getPhoneNumber()))
				pickNumberPhone(review.getRestaurant().getPhoneNumber());
		} else if (v == btnComment || v == ibComment) {
			ATTagging.tagClicks(mContext, "comment button clicked::" + review.getTitle(),
					"19", "", ATParams.clicType.navigation);
			goToSubContentReview(false, false, true, review);
		}
		// ------------------------ MENU BAR ------------------------
		else if (v == ibLike) {
			ATTagging.tagClicks(mContext, "like button clicked::" + review.getTitle(),
					"19", "", ATParams.clicType.navigation);
			// A like already recorded only shows a toast and sends no request. Otherwise the icon
			// is highlighted at once for logged-in users, while the count changes only in
			// handleLikedEvent.
			if (review.isLiked())
				ToastUtility.showToastWithImage(mContext, -1, "Previously Liked!", Toast.LENGTH_SHORT);
			else {
				if (UserUtility.isLogin(mContext))
					ibLike.setImageResource(R.drawable.icon_bar_like_highlight);

				likeArticle("review", review.getId(), review.getTitle());
			}

		} else if (v == ibBookmark) {
			ATTagging.tagClicks(mContext, "bookmark button clicked::" + review.getTitle(),
					"19", "", ATParams.clicType.navigation);
			// The icon flips at once. handleBookmarkedEvent or handleUnBookmarkedEvent later
			// updates the model and the overlay.
			if (review.isBookmarked()) {
				ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
				unbookmarkArticle("review", review.getId());
			} else {
				if (UserUtility.isLogin(mContext))
					ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
				bookmarkArticle("review", review.getId());
			}

		} else if (v == ibShare) {
			ATTagging.tagClicks(mContext, "share button clicked::" + review.getTitle(),
					"19", "", ATParams.clicType.navigation);
			// Behaviour depends on changeBtShare's result: true opens the popup, false dismisses
			// it. The popup and its data are set up once, and later opens only call show(), so it
			// keeps the review it was created with.
			if (changeBtShare(ibShare)) {
				if (sharePopup == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					View popupView = inflater.inflate(R.layout.dialog_share, null, false);
					sharePopup = new SharePopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, popupView, getView());
					sharePopup.setData(review);
					sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							// Calls changeBtShare again whenever the popup closes, however it was
							// closed, so the share button's state follows it.
							changeBtShare(ibShare);
						}
					});
				} else {
					sharePopup.show();
				}
			} else {
				if (sharePopup != null)
					sharePopup.dismiss();
			}
		} else if (v == ibPhoneCall) {
			ATTagging.tagClicks(mContext, "phone_call button clicked", "19",
					"", ATParams.clicType.navigation);
			if (!review.getRestaurant().getPhoneNumber().equals("null") && !TextUtils.isEmpty(review.getRestaurant().getPhoneNumber()))
				pickNumberPhone(review.getRestaurant().getPhoneNumber());
		} else if (v == tvWebsite) {
			ATTagging.tagClicks(mContext, "website button clicked", "19",
					"", ATParams.clicType.navigation);
			ContentActivity.setOnAdPresentScreen(true);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + webUrl));
			startActivity(browserIntent);
		} else if (v == tvPhotoGallery) {
			ATTagging.tagClicks(mContext, "photo_gallery button clicked",
					"19", "", ATParams.clicType.navigation);
			// Copies the gallery list into a String array for the "GalleryReview" extra. An empty
			// or null gallery opens nothing.
			if (review.getImageGallery() != null && review.getImageGallery().size() > 0) {
				Intent i = new Intent(mContext, ShowGalleryReview.class);
				String[] gallery = new String[review.getImageGallery().size()];
				for (int j = 0; j < gallery.length; j++) {
					gallery[j] = review.getImageGallery().get(j);
				}
				i.putExtra("GalleryReview", gallery);
				mContext.startActivity(i);
			}
		}

	}

	/**
	 * Does nothing unless the host is a ContentActivity. In that case it adds a
	 * ReviewSubViewFragment that shows the section chosen by the three flags.
	 */
	public void goToSubContentReview(boolean review, boolean res, boolean comment, MReview mReview) {
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			ReviewSubViewFragment fragment = new ReviewSubViewFragment(mReview, review, res, comment);
			activity.switchContentByAddingInsteadOfReplacing(fragment, true);
		}
	}

	/**
	 * Uses empty coordinates when there is no restaurant. With a restaurant, it passes whatever
	 * geometry getRestaurantGeometry has stored on it so far.
	 */
	public void goToRestaurantMap() {
		MRestaurant mRestaurant = review.getRestaurant();
		String x = "";
		String y = "";
		if (mRestaurant != null) {
			x = mRestaurant.getGeometryX();
			y = mRestaurant.getGeometryY();
		}
		gotoRestaurantMap(x, y, review, "review");
	}

	@Override
	public void handleBookmarkedEvent() {
		review.setBookmarked(true);
		ivBookmark.setVisibility(View.VISIBLE);
		ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
		initMenuBar();
	}

	@Override
	public void handleUnBookmarkedEvent() {
		review.setBookmarked(false);
		// Resource id 0 clears the drawable before the overlay is hidden.
		ivBookmark.setImageResource(0);
		ivBookmark.setVisibility(View.GONE);
		initMenuBar();
	}

	@Override
	public void handleLikedEvent() {
		// Checks first so a repeated like event cannot count twice: 12 likes become 13 once, and
		// later events change nothing.
		if (!review.isLiked()) {
			review.setLiked(true);
			review.setLikesCount(review.getLikesCount() + 1);
			tvLikeCount.setText(review.getLikesCount() + "");
			initMenuBar();
		}
	}

	@Override
	public void handleViewEvent() {
		// Unlike the like handler, this has no guard, so each event adds one to the shown view
		// count.
		review.setViewsCount(review.getViewsCount() + 1);
		tvViewCount.setText(review.getViewsCount() + "");
	}

	@Override
	public void handleErrorEvent() {
	}

	@Override
	public void handleNoteEvent(boolean isWriteNote) {

	}

	@Override
	public void handleRatingEvent(float rate, int rateCount) {
		// Ratings outside 0 to 5 are ignored completely, and the count is not updated either.
		if (rate >= 0 && rate <= 5) {
			ratingBar.setRating(rate);
			review.setRating(rate);
			review.setRateCount(rateCount);
			tvUserRating.setText(getString(R.string.users_ratings) + " (" + review.getRateCount() + ")");
		}
	}

	/**
	 * Comment and like icons are only ever switched to highlighted here, never back. The bookmark
	 * icon is set both ways from the model.
	 */
	private void initMenuBar() {
		if (review.isCommented()) {
			ibComment.setImageResource(R.drawable.icon_bar_comment_highlight);
		}

		if (review.isLiked()) {
			ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
		}

		if (review.isBookmarked()) {
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
		} else {
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the restaurant's latitude and longitude to the geometry lookup and reads x and y from
	 * the first entry of "geometries". It stores them on the restaurant for goToRestaurantMap,
	 * then loads a static map into ibLocation. A null response hides both the map and the empty
	 * label, while an empty array changes nothing.
	 */
	private void getRestaurantGeometry() {
		final MRestaurant mRestaurant = review.getRestaurant();
		if (mRestaurant != null) {
			SoshiokVolley.getVnvClient().getRestaurantGeometry(mContext, mRestaurant.getLatitude(),
					mRestaurant.getLongitude(), new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject jsonObj, AjaxStatus status) {
							try {
								if (jsonObj != null) {
									JSONArray jsonArr = jsonObj.getJSONArray("geometries");
									if (jsonArr != null && jsonArr.length() > 0) {
										JSONObject jsonXY = jsonArr.getJSONObject(0);
										String x = jsonXY.getString("x").toString();
										String y = jsonXY.getString("y").toString();
										mRestaurant.setGeometryX(x);
										mRestaurant.setGeometryY(y);

										// Get Image Map on Geometry center
										String imgMapUrl = getMapUrl + "?token="
												+ "YOUR_ONEMAP_TOKEN" + "&bm=sm&level=7"
												+ "&size=" + "300,110"
												+ "&center=" + x + "," + y + "&points=" + x + "," + y + ":"
												+ "http://app.example/anchor.png";
										mRestaurant.setImageMapUrl(imgMapUrl);
										ibLocation.setVisibility(View.VISIBLE);
										tvEmptyLocation.setVisibility(View.GONE);
										imageLoader.displayImage(imgMapUrl, ibLocation, options);
									}
								} else {
									ibLocation.setVisibility(View.GONE);
									tvEmptyLocation.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}
}
