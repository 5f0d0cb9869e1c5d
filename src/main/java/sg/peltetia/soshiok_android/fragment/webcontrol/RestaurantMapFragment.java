/*
 * Shows a web map centred on given x/y coordinates for one article (a delivery, readers' choice,
 * reservation, restaurant or review), with an ad banner and buttons to like, bookmark, comment on
 * and share it. The constructor supplies the coordinates, article and type, or onCreate restores
 * them from saved state. onCreateView then builds the view, fills the coordinates into the map
 * URL, reads id, title and flags from the article, and sets the button icons. Clicks call the base
 * class's like and bookmark actions, and the ActionButtonListener callbacks write each outcome
 * back into both the fields and the article object.
 */
package sg.peltetia.soshiok_android.fragment.webcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.SharePopupWindow;

/**
 * State comes through the constructor and, after a re-creation, from the saved state, so every
 * article type passed in must be Serializable.
 */
@SuppressLint("ValidFragment")
public class RestaurantMapFragment extends BaseDetailFragment implements View.OnClickListener, BaseDetailFragment.ActionButtonListener {

	private LinearLayout llAds;
	private ImageButton ibLike;
	private ImageButton ibBookmark;
	private ImageButton ibComment;
	private ImageButton ibShare;

	private WebView wvLocation;
	/**
	 * Template whose {x} and {y} placeholders are replaced in findView. The field itself is
	 * overwritten, so a second findView on the same instance finds no placeholders and keeps the
	 * first coordinates.
	 */
	private String mapUrl = "http://www.onemap.sg/advminimap/MiniMap.htm?mWidth=500&mHeight=600&zoomLevel=7&iwt=[{id:0,x:{x},y:{y},screenX:419,screenY:272,zoomLevel:7}]&check=true&isEdit=1&isSearch=1";
	private String x;
	private String y;
	private String title;
	private TextView tvLoading;
	private LinearLayout viewLoading;
	public static final String TAG = "ReviewRestaurantMapFragment";

	/**
	 * articleId is derived from the article in setupData, while type comes from the caller and is
	 * passed unchanged to the comment, like and bookmark calls.
	 */
	String articleId,type;

	/**
	 * Both flags start from the article in setupData and afterwards change only in the
	 * handle*Event callbacks.
	 */
	boolean isBookmarked;
	boolean isLiked;
	
	/**
	 * Created lazily on the first share click and reused afterwards.
	 */
	SharePopupWindow mWindow;
	/**
	 * Handled only as one of five model types checked with instanceof. Any other object leaves
	 * articleId and title null and both flags false.
	 */
	Object article;
	/**
	 * Used when the system re-creates the fragment; the fields are then filled from the saved
	 * state in onCreate.
	 */
	public RestaurantMapFragment() {
	}

	public RestaurantMapFragment(String x, String y, Object article,String type) {
		this.x = x;
		this.y = y;
		this.article = article;
		this.type = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when the constructor supplied no coordinates, so values passed to a live
		// instance are not replaced by saved ones.
		if (savedInstanceState != null && x == null) {
			x = savedInstanceState.getString("x");
			y = savedInstanceState.getString("y");
			article = savedInstanceState.getSerializable("article");
			type = savedInstanceState.getString("type");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("x", x);
		outState.putString("y", y);
		// The cast throws ClassCastException for a non-Serializable article, while a null article
		// is stored as null.
		outState.putSerializable("article", (Serializable) article);
		outState.putString("type", type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.review_restaurant_location_map, container, false);

		findView(v);
		// findView has already run setupData, so title is set here rather than null.
		NetRating.trackingEvent("Enter FullMap_View "+title, mContext);
		adView = createAdView(ConstantAds.ADSIZE_320X50, "/5908/SoShiok_Android/Full_map", new BaseFragment.AdsLoaded() {

			@Override
			public void onLoaded() {
				// The banner is attached only once the ad reports it has loaded.
				llAds.addView(adView);

			}
		});
		// Registers this fragment so the base class's like and bookmark results reach the
		// handle*Event methods below.
		actionListener = this;
		return v;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void findView(View v) {
		llAds = (LinearLayout) v.findViewById(R.id.layout_ads);
		ibLike = (ImageButton) v.findViewById(R.id.ibLike);
		ibBookmark = (ImageButton) v.findViewById(R.id.ibBookmark);
		ibComment = (ImageButton) v.findViewById(R.id.ibComment);
		ibShare = (ImageButton) v.findViewById(R.id.ibShare);

		ibLike.setOnClickListener(this);
		ibBookmark.setOnClickListener(this);
		ibComment.setOnClickListener(this);
		ibShare.setOnClickListener(this);

		wvLocation = (WebView) v.findViewById(R.id.wvLocation);
		tvLoading = (TextView) v.findViewById(R.id.tvLoading);
		viewLoading = (LinearLayout) v.findViewById(R.id.viewLoading);

		tvLoading.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
		viewLoading.setVisibility(View.VISIBLE);

		wvLocation.getSettings().setJavaScriptEnabled(true);
		wvLocation.getSettings().setSupportZoom(true);
		wvLocation.getSettings().setBuiltInZoomControls(true);
		wvLocation.setWebChromeClient(new CustomWebViewClient());
		// String.replace throws NullPointerException when x or y is null, so both coordinates must
		// be set before the view is created. For example, x = "28000" turns "x:{x}" into
		// "x:28000".
		mapUrl = mapUrl.replace("{x}", x);
		mapUrl = mapUrl.replace("{y}", y);
		Log.e(TAG, "map url: " + mapUrl);
		wvLocation.loadUrl(mapUrl);
		
		// setupData must run before initMenuBar, because the icons depend on the flags that
		// setupData reads.
		setupData();
		initMenuBar();
		
	}

	/**
	 * Despite its name, this is a WebChromeClient used only to report load progress on the
	 * overlay. The overlay is hidden only when the progress reaches exactly 100.
	 */
	private class CustomWebViewClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			tvLoading.setText("Loading..." + newProgress + "%");
			if (newProgress == 100) {
				viewLoading.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * The checks run in order and the first matching type wins. For a review, the title comes from
	 * its nested restaurant.
	 */
	private void setupData()
	{
		if(article instanceof MDelivery)
		{
			articleId = ((MDelivery) article).getId();
			title = ((MDelivery) article).getName();
			isBookmarked = ((MDelivery) article).isBookmarked();
			isLiked = ((MDelivery) article).isLiked();
		}  
		else if(article instanceof MReadersChoice)
		{
			articleId = ((MReadersChoice) article).getId();
			title = ((MReadersChoice) article).getHeadline();
			isBookmarked = ((MReadersChoice) article).isBookmarked();
			isLiked = ((MReadersChoice) article).isLiked();
		}
		else if(article instanceof MReservation)
		{
			articleId = ((MReservation) article).getId();
			title = ((MReservation) article).getName();
			isBookmarked = ((MReservation) article).isBookmarked();
			isLiked = ((MReservation) article).isLiked();
		}
		
		else if(article instanceof MRestaurant)
		{
			articleId = ((MRestaurant) article).getId();
			title =  ((MRestaurant) article).getName();
			isBookmarked = ((MRestaurant) article).isBookmarked();
			isLiked = ((MRestaurant) article).isLiked();
		}
		else if(article instanceof MReview)
		{
			articleId = ((MReview) article).getId();
			title = ((MReview) article).getRestaurant().getName();
			isBookmarked = ((MReview) article).isBookmarked();
			isLiked = ((MReview) article).isLiked();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home pops the back stack. Every item, handled or not, returns true and is therefore
		// consumed here.
		switch (item.getItemId()) {
		case android.R.id.home: {
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
		default:
			break;
		}

		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		actionBar.setDisplayHomeAsUpEnabled(false);

		// The title goes to a different argument of showCustomActionBar depending on whether the
		// back button is shown.
		if (isShowBackButton)
			showCustomActionBar(false, title, null, false);
		else
			showCustomActionBar(false, null, title, false);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		settingSlingMenu(0);
	}

	@Override
	public void onClick(View v) {
		if (v == ibComment) {
			goToComment(articleId, title,type);
		} else if (v == ibLike) {
			// There is no unlike path: an already liked article only shows a toast. The highlight
			// is set ahead of the result only for logged-in users, and isLiked changes only in
			// handleLikedEvent.
			if (isLiked) {
				ToastUtility.showToastWithImage(mContext, -1, "Previously Liked!", Toast.LENGTH_SHORT);
			} else {
				if (UserUtility.isLogin(mContext)) {
					ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
				}

				likeArticle(type, articleId,title);
			}
		} else if (v == ibBookmark) {
			// Unbookmarking resets the icon immediately without a login check. Bookmarking
			// highlights it only when the user is logged in.
			if (isBookmarked) {
				ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
				unbookmarkArticle(type, articleId);
			} else {
				if (UserUtility.isLogin(mContext)) {
					ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
				}

				bookmarkArticle(type, articleId);
			}
		} else if (v == ibShare) {
			// The first click that should show the popup creates and configures it; later ones
			// call show on the same window.
			boolean isShow = changeBtShare(ibShare);
			if (isShow) {
				if (mWindow == null) {
					LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View customView = layoutInflater.inflate(R.layout.dialog_share, null, false);

					mWindow = new SharePopupWindow(RestaurantMapFragment.this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, customView, getView());
					mWindow.setData(article);

					mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							// Runs whenever the popup closes, including by outside touch, so the
							// share button's state changes with it.
							changeBtShare(ibShare);
						}
					});
				} else {
					mWindow.show();
				}
			} else {
				if (mWindow != null)
					mWindow.dismiss();
			}
		}
	}

	private void initMenuBar() {
		// The like icon has no else branch, so an unliked article keeps the layout's default icon.
		if (isLiked)
			ibLike.setImageResource(R.drawable.icon_bar_like_highlight);

		if (isBookmarked)
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
		else
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
	}

	@Override
	public void handleErrorEvent() {
		
	}

	/**
	 * The article object is updated as well as the field, so the popup and any other holder of the
	 * same object see the new state.
	 */
	@Override
	public void handleBookmarkedEvent() {
		isBookmarked = true;
		if(article instanceof MDelivery)
		{
			((MDelivery) article).setBookmarked(true);
		}  
		else if(article instanceof MReadersChoice)
		{
			((MReadersChoice) article).setBookmarked(true);
		}
		else if(article instanceof MReservation)
		{
			((MReservation) article).setBookmarked(true);
		}
		
		else if(article instanceof MRestaurant)
		{
			((MRestaurant) article).setBookmarked(true);
		}
		else if(article instanceof MReview)
		{
			((MReview) article).setBookmarked(true);
		}
		
	}

	@Override
	public void handleUnBookmarkedEvent() {
		// Mirrors handleBookmarkedEvent with false.
		isBookmarked = false;
		if(article instanceof MDelivery)
		{
			((MDelivery) article).setBookmarked(false);
		}  
		else if(article instanceof MReadersChoice)
		{
			((MReadersChoice) article).setBookmarked(false);
		}
		else if(article instanceof MReservation)
		{
			((MReservation) article).setBookmarked(false);
		}
		
		else if(article instanceof MRestaurant)
		{
			((MRestaurant) article).setBookmarked(false);
		}
		else if(article instanceof MReview)
		{
			((MReview) article).setBookmarked(false);
		}
		
	}

	@Override
	public void handleLikedEvent() {
		// Mirrors handleBookmarkedEvent for the liked state. This is the only place isLiked
		// becomes true after setup.
		isLiked = true;
		if(article instanceof MDelivery)
		{
			((MDelivery) article).setLiked(true);
		}  
		else if(article instanceof MReadersChoice)
		{
			((MReadersChoice) article).setLiked(true);
		}
		else if(article instanceof MReservation)
		{
			((MReservation) article).setLiked(true);
		}
		
		else if(article instanceof MRestaurant)
		{
			((MRestaurant) article).setLiked(true);
		}
		else if(article instanceof MReview)
		{
			((MReview) article).setLiked(true);
		}
		
	}

	@Override
	public void handleNoteEvent(boolean isWriteNote) {
		
	}

	@Override
	public void handleViewEvent() {
		
	}

	@Override
	public void handleRatingEvent(final float rate, int rateCount) {
		
	}
}
