/*
 * Shows the details of one food delivery entry and lets the user like, bookmark, rate, comment on,
 * locate or order from it. The fragment holds a single MDelivery: onCreateView builds and wires
 * the views, the first onResume fetches the full entry by id, and the response is merged into that
 * same object before fillViews draws it. Clicks go to onClick, which sends a tracking tag and then
 * calls an action from the base class. Through actionListener the base class reports the outcomes
 * back to the handle methods, which update the model first and then the icons and counts.
 * findViews must run before fillViews or any handler, because they all use the view fields it
 * sets.
 */
package sg.peltetia.soshiok_android.fragment.delivery;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.at.ATParams;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * The fragment is built with an MDelivery; onCreateView reads delivery at once, so only the
 * constructor that takes one leaves it usable, or a re-creation that restores it from the saved
 * state.
 */
@SuppressLint("ValidFragment")
public class DeliveriesDetailFragment extends BaseDetailFragment implements View.OnClickListener, BaseDetailFragment.ActionButtonListener {

	/**
	 * These view fields are set only in findViews; fillViews and every handle method read them
	 * without null checks.
	 */
	private TextView tvCommentCount, tvLikeCount, tvViewCount, tvTitle, tvCuisineName, tvEmptyAdress, tvUserRating;
	private ImageButton ibLike, ibComment, ibShare, ibLocation, btnRate, ibBookmark;
	/**
	 * fillViews hides this button when the delivery has no booking link, and onClick opens the
	 * link only when it is non-empty.
	 */
	ImageButton ibBookNow;
	private ImageView ivBookmark;
	private ImageView ivThumb;
	private LinearLayout llAds;
	/**
	 * The one model instance for the screen: server data is merged into it, the handlers change
	 * its flags and counts, and it is saved and restored under the key "delivery".
	 */
	private MDelivery delivery;
	/**
	 * fillViews runs on each later resume, so this flag limits the page tag to one send per
	 * fragment instance.
	 */
	private boolean isFirst = true;
	private Button btnAdress;
	private RelativeLayout rlRate;
	private RatingBar ratingBar;
	/**
	 * Stays false until a response has been parsed, and decides whether onResume fetches or only
	 * redraws; it is not saved, so a re-created fragment fetches again.
	 */
	private boolean isDataLoaded;
	
	/**
	 * Leaves delivery null, so the fragment depends on onCreate restoring it from the saved state
	 * before onCreateView reads it.
	 */
	public DeliveriesDetailFragment() {
		pagePre = pageAT;
	}

	public DeliveriesDetailFragment(MDelivery d) {
		this.delivery = d;
		isDataLoaded = false;
		pagePre = pageAT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved copy is used only when no delivery came through the constructor.
		if (savedInstanceState != null && delivery == null) {
			delivery = (MDelivery) savedInstanceState.getSerializable("delivery");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The MDelivery, including any merged server data, is written under the same key that
		// onCreate reads back.
		outState.putSerializable("delivery", delivery);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// delivery must already be set here; if it is null, getName throws a NullPointerException.
		NetRating.trackingEvent("Enter Deliveries_Details_View " + delivery.getName(), mContext);
		// Registers this fragment so the base class's like, bookmark, view and rating results
		// reach the handle methods below.
		actionListener = this;

		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.deliveries_detail_fragment, null);

		findViews(rootView);
		/* Set Count View */
		if (isCountView) {
			this.setCountView("delivery", delivery.getId());
			isCountView = false;
		}

		// The ad is added to llAds only once it has loaded, so findViews must have set llAds
		// before this callback can fire.
		adView = createAdView(ConstantAds.ADSIZE_320X50, "/5908/SoShiok_Android/Deliveries", new BaseFragment.AdsLoaded() {
			@Override
			public void onLoaded() {
				llAds.addView(adView);
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume loads from the server, and later resumes redraw from the data already
		// held, because the views may be new after the view was rebuilt.
		if (!isDataLoaded) {
			getDeliveryData();
		} else {
			fillViews();
		}
	}
	
	public void getDeliveryData() {
		// The request is asynchronous: a successful answer goes to getListener, and failures go to
		// the inherited error listener.
		SoshiokVolley.getVnvClient().getDeliveryById(mContext, delivery.getId(), getListener(), getErrorListener());
	}
	
	public Response.Listener<JSONObject> getListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The parsed copy is merged into the instance given to the constructor rather than
				// replacing it. The flag is set before fillViews so a later resume does not fetch
				// again. An answer that comes after the screen has left is drawn by that resume.
				MDelivery d = DataParsingController.parseDeliveryData(response);
				delivery.updateDeliveryData(d);
				isDataLoaded = true;
				if (isAdded()) {
					fillViews();
				}
			}
		};
	}

	/**
	 * Every clickable view gets this fragment as its listener, and onClick tells them apart by
	 * reference; the cuisine name is always hidden.
	 */
	private void findViews(View rootView) {
		llAds = (LinearLayout) rootView.findViewById(R.id.layout_ads);
		ibLike = (ImageButton) rootView.findViewById(R.id.ibLike);
		ibBookmark = (ImageButton) rootView.findViewById(R.id.ibBookmark);
		ibComment = (ImageButton) rootView.findViewById(R.id.ibComment);
		ibShare = (ImageButton) rootView.findViewById(R.id.ibShare);
		ibLike.setOnClickListener(this);
		ibBookmark.setOnClickListener(this);
		ibComment.setOnClickListener(this);
		ibShare.setOnClickListener(this);
		tvTitle = (TextView) rootView.findViewById(R.id.tvTitlePlace);
		ivBookmark = (ImageView) rootView.findViewById(R.id.imgBookmarked);
		tvCuisineName = (TextView) rootView.findViewById(R.id.tvCuisineName);
		ivThumb = (ImageView) rootView.findViewById(R.id.ivThumb);
		tvCommentCount = (TextView) rootView.findViewById(R.id.tvCountCmt);
		tvLikeCount = (TextView) rootView.findViewById(R.id.tvCountLike);
		tvViewCount = (TextView) rootView.findViewById(R.id.tvCountView);
		tvCuisineName.setVisibility(View.GONE);

		tvTitle.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvCuisineName.setTypeface(FontUtility.get(getActivity(), "Oswald-Light.ttf"));
		tvCommentCount.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvLikeCount.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvViewCount.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		
		ibLocation = (ImageButton) rootView.findViewById(R.id.ibLocation);
		btnAdress = (Button) rootView.findViewById(R.id.btnLocation);
		tvEmptyAdress = (TextView) rootView.findViewById(R.id.tvEmptyLocation);
		
		btnAdress.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvEmptyAdress.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));

		btnAdress.setOnClickListener(this);
		ibLocation.setOnClickListener(this);
		
		rlRate = (RelativeLayout) rootView.findViewById(R.id.rl_rate);
		ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);
		btnRate = (ImageButton) rootView.findViewById(R.id.btnRating);
		tvUserRating = (TextView) rootView.findViewById(R.id.tvUserRating);
		tvUserRating.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		
		btnRate.setOnClickListener(this);
		rlRate.setOnClickListener(this);

		ibBookNow = (ImageButton) rootView.findViewById(R.id.btn_order_now);
		ibBookNow.setOnClickListener(this);
	}

	/**
	 * Needs findViews to have run; the tag block builds the page name from pagePre and the
	 * delivery name, then replaces paramsAT before sending.
	 */
	private void fillViews() {
		if (isFirst && delivery != null) {
			pageAT = ATTagging.createPage(pagePre,delivery.getName());
			paramsAT.clear();
			paramsAT.add(new BasicNameValuePair("3","1"));
			ATTagging.sendTag(mContext);
			isFirst = false;
		}
			
		// Only sets the yellow overlay; clearing it when the entry is unbookmarked is done by
		// handleUnBookmarkedEvent.
		if (delivery.isBookmarked()) {
			ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
		}
		
		tvTitle.setText(delivery.getName());
		imageLoader.displayImage(delivery.getImageUrl(), ivThumb, options);

		// Appending an empty string passes each count to setText as text rather than as a number.
		tvCommentCount.setText(delivery.getCommentsCount() + "");
		tvLikeCount.setText(delivery.getLikesCount() + "");
		tvViewCount.setText(delivery.getViewsCount() + "");
		
		// The full text is the address label, a newline and the refined address, and the label and
		// address are also passed on their own so the helper can style each part.
		btnAdress.setText(TextRefineUtil.generateSpannableString(getActivity(), getString(R.string.address) + "\n" + TextRefineUtil.refineString(delivery.getAddress()), 
				getString(R.string.address), TextRefineUtil.refineString(delivery.getAddress())), TextView.BufferType.SPANNABLE);
		
		// With no static map URL, the map thumbnail is replaced by the empty-address text, and
		// goToRestaurantMap has nothing to open.
		if (TextUtils.isEmpty(delivery.getStaticMapUrl())) {
			this.ibLocation.setVisibility(View.GONE);
			this.tvEmptyAdress.setVisibility(View.VISIBLE);
		} else {
			imageLoader.displayImage(delivery.getStaticMapUrl(), this.ibLocation, options);
			this.ibLocation.setVisibility(View.VISIBLE);
			this.tvEmptyAdress.setVisibility(View.GONE);
		} 
		
		// When the count is zero, the label keeps the text it has in the layout.
		if (delivery.getRateCount() > 0) {
			tvUserRating.setText(getString(R.string.users_ratings) + " (" + delivery.getRateCount() + ")");
		}
		ratingBar.setRating(delivery.getRating());
		// A null or empty booking link hides the order button.
		if(delivery.getBooking() == null || delivery.getBooking().equals("")){
			this.ibBookNow.setVisibility(View.GONE);
		}
		
		// Runs last so the bar icons match the liked, commented and bookmarked flags just loaded.
		initMenuBar();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(false, null, "Food Delivery", true, false, null, null);
		// standard navigation mode
		actionBar.setNavigationMode(0);
	}

	@Override
	public void onClick(View v) {
		// Each branch sends a click tag first and then carries out its action.
		if (v == ibBookNow) {
			ATTagging.tagClicks(mContext, "booknow button is clicked", "13", "", ATParams.clicType.navigation);
			NetRating.trackingEvent("Enter Deliveries_Order_View " + delivery.getName(), mContext);
			if (!TextUtils.isEmpty(delivery.getBooking())) {
				goToWebViewFragment(delivery.getBooking(), delivery.getName());
			}
		} else if (v == ibComment) {
			// Comment
			ATTagging.tagClicks(mContext, "comment button is clicked", "13", "", ATParams.clicType.navigation);
			goToComment(delivery.getId(), delivery.getName(), true, "delivery", delivery);
		} else if (v == rlRate || v == btnRate) {
			ATTagging.tagClicks(mContext, "rate button is clicked", "13", "", ATParams.clicType.navigation);
			this.showRatingPopup(delivery.getId(), btnRate, "delivery");
		} else if (v == ibLocation) {
			ATTagging.tagClicks(mContext, "location button is clicked", "13", "", ATParams.clicType.navigation);
			goToRestaurantMap();
		} else if (v == ibLike) {
			ATTagging.tagClicks(mContext, "like button is clicked", "13", "", ATParams.clicType.navigation);
			// An entry that is already liked only shows a toast. Otherwise the icon is highlighted
			// at once for a logged-in user, the like is sent either way, and handleLikedEvent
			// later raises the count.
			if (delivery.isLiked()) {
				ToastUtility.showToastWithImage(mContext, -1, "Previously Liked!", Toast.LENGTH_SHORT);
			} else {
				if (UserUtility.isLogin(mContext)) {
					ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
				}
				likeArticle("delivery", delivery.getId(), delivery.getName());
			}

		} else if (v == ibBookmark) {
			ATTagging.tagClicks(mContext, "bookmark button is clicked", "13", "", ATParams.clicType.navigation);
			// The bookmark icon is reset at once when unbookmarking, but is highlighted only for a
			// logged-in user; the model changes in the handle methods.
			if (delivery.isBookmarked()) {
				ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
				unbookmarkArticle("delivery", delivery.getId());
			} else {
				if (UserUtility.isLogin(mContext)) {
					ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
				}
				bookmarkArticle("delivery", delivery.getId());
			}
		} else if (v == ibShare) {
			ATTagging.tagClicks(mContext, "share button is clicked", "13", "", ATParams.clicType.navigation);
			// Sharing is not offered: it only shows a message.
			Toast.makeText(mContext, getString(R.string.shared_not_support), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The comment and like icons are only ever switched to highlighted, while the bookmark icon is
	 * set both ways so that toggling it shows.
	 */
	private void initMenuBar() {
		if (delivery.isCommented()) {
			ibComment.setImageResource(R.drawable.icon_bar_comment_highlight);
		}

		if (delivery.isLiked()) {
			ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
		}
		if (delivery.isBookmarked()) {
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
		} else {
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
		}
	}
	
	public void goToRestaurantMap() { 
		// The map takes OneMap x,y (not latitude and longitude): the center of the static map shown.
		// Without a static map there is no place to show.
		String center = TextUtils.isEmpty(delivery.getStaticMapUrl()) ? null : Uri.parse(delivery.getStaticMapUrl()).getQueryParameter("center");
		if (center == null) {
			return;
		}
		// For example, a center of "123,456" gives xy[0] "123" and xy[1] "456", which are passed
		// as x and y.
		String[] xy = center.split(",");
		gotoRestaurantMap(xy[0], xy[1], delivery, "delivery");
	}

	@Override
	public void handleBookmarkedEvent() {
		// The flag is set before initMenuBar, because initMenuBar reads it to pick the bookmark
		// icon.
		delivery.setBookmarked(true);
		ivBookmark.setVisibility(View.VISIBLE);
		ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
		initMenuBar();
	}

	@Override
	public void handleUnBookmarkedEvent() {
		delivery.setBookmarked(false);
		// Resource 0 clears the overlay image before hiding it.
		ivBookmark.setImageResource(0);
		ivBookmark.setVisibility(View.GONE);
		initMenuBar();
	}
	
	@Override
	public void handleViewEvent() {
		// Redraws the view count from the model, without changing it.
		tvViewCount.setText(delivery.getViewsCount() + "");
	}

	@Override
	public void handleLikedEvent() {
		// The guard stops a repeated callback from counting the like twice; for example, 7 likes
		// become 8 only the first time.
		if(!delivery.isLiked()){
			delivery.setLiked(true);
			delivery.setLikesCount(delivery.getLikesCount() + 1);
			tvLikeCount.setText(delivery.getLikesCount() + "");
			initMenuBar();
		}
	}

	@Override
	public void handleErrorEvent() {

	}

	@Override
	public void handleRatingEvent(float rate, int rateCount) {

		// Ratings outside 0 to 5 are ignored; for example, a rate of 4.5 with a count of 12 sets
		// the bar to 4.5 and the label to "(12)", while -1 changes nothing.
		if(rate >= 0 && rate <=5) {
			ratingBar.setRating(rate);
			delivery.setRating(rate);
			delivery.setRateCount(rateCount);
			tvUserRating.setText(getString(R.string.users_ratings) + " (" + delivery.getRateCount() + ")");
		}
	}

	@Override
	public void handleNoteEvent(boolean isWriteNote) {
		
	}
}
