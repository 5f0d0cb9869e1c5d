/*
 * Shows a paged, pull-to-refresh list of comments for one item, lets a logged-in user post a new
 * comment, and mirrors the item's like, bookmark and share actions in a menu bar. onCreateView
 * builds an empty list and resets the page counter, and findViews wires the views, the adapter and
 * the listeners. onActivityCreated then paints the menu bar from mArticle and asks for the first
 * page. Each fetch raises page before the request, and the response replaces the list on page 1 or
 * appends to it otherwise. A posted comment, a like or a bookmark change updates the shared
 * mArticle model in place and repaints the menu bar.
 */
package sg.peltetia.soshiok_android.fragment.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.review.ReviewSubViewFragment;
import sg.peltetia.soshiok_android.interfaces.LoginHandle;
import sg.peltetia.soshiok_android.model.MComment;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewAndPhoto;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.CircleImage;
import sg.peltetia.soshiok_android.widget.EllipsizingTextView;
import sg.peltetia.soshiok_android.widget.LoginPopupWindow;
import sg.peltetia.soshiok_android.widget.SharePopupWindow;

/**
 * Lint's ValidFragment check is suppressed because arguments arrive through constructors rather
 * than a Bundle. A framework re-creation goes through the no-argument constructor; only the id,
 * title, type and the two flags are restored from the saved state, and every other field stays at
 * its default.
 */
@SuppressLint("ValidFragment")
public class CommentFragment extends BaseDetailFragment implements View.OnClickListener, BaseDetailFragment.ActionButtonListener {
	private static final String TAG = "CommentFragment";
	private PullToRefreshListView lvComment;
	/**
	 * Backing list for the adapter. CommentAdapter holds this same list reference, so the response
	 * listener only has to change it and call notifyDataSetChanged; it is recreated each time the
	 * view is built.
	 */
	public ArrayList<MComment> comments;
	/**
	 * Last page requested, counting from 1. getComment increments it before sending, so setting it
	 * to 0 makes the next request fetch page 1, which replaces the list instead of appending.
	 */
	private int page = 0;
	private CommentAdapter adapter;
	private ImageButton btnSend;
	private CircleImage ivUserAvatar;
	private EditText tfCompose;
	private AdView adView;
	private TextView tvName;
	private LinearLayout llAds;
	private LinearLayout layoutMenuBar;
	private ImageButton ibLike, ibBookmark, ibComment, ibShare;
	private EllipsizingTextView tvTitle;
	/**
	 * Item kind sent with every comment request and post; it also picks the tracking event and ad
	 * unit, and "readerschoice" turns the options menu off.
	 */
	private String type;
	private String idArticle;
	private String articleTitle;
	/**
	 * Built on the first share press and reused by later presses.
	 */
	SharePopupWindow sharePopup;

	public final String MENU_COMMENT = "Comment";
	public final String MENU_BOOKMARK = "Bookmark";
	public final String MENU_SHARE = "Share";
	public final String MENU_LIKE = "Like";
	public final String MENU_NOTE = "Note";

	// ID MENU ITEMS
	public final int ID_MENU_LIKE = 0;
	public final int ID_MENU_COMMENT = 1;
	public final int ID_MENU_BOOKMARK = 2;
	public final int ID_MENU_SHARE = 3;

	// ID SUB MENU ITEMS
	public final int ID_SUBMENU_SHARE_FACEBOOK = 4;
	public final int ID_SUBMENU_SHARE_TWITTER = 5;
	public final int ID_SUBMENU_SHARE_EMAIL = 6;
	public final int ID_SUBMENU_NOTE = 7;

	/**
	 * Item model, which may be null or one of several model classes; it is changed in place, so
	 * any holder of the same object sees new like, bookmark and comment state. When it is null,
	 * the menu bar keeps its default icons and like and bookmark presses find no matching branch.
	 */
	private Object mArticle;
	/**
	 * When true the menu bar is hidden and the review ad unit is not requested.
	 */
	private boolean fromReview = false;

	/**
	 * Optional; ads are hidden while the compose field is in use and shown again on send or when
	 * focus leaves the field.
	 */
	private ReviewSubViewFragment.ShowHideAdsListener handleAds = null;
	/**
	 * Set when send is pressed while logged out, so the next send press reloads the avatar of the
	 * user who has since logged in.
	 */
	private boolean pendingAvatar = false;

	/**
	 * Optional; told after the server accepts a posted comment.
	 */
	private BaseDetailFragment.ActionCommentListener handleComment;

	/**
	 * Controls whether tvTitle is made visible with articleTitle.
	 */
	private boolean isShowTitle = false;

	/**
	 * Used when the framework re-creates the fragment; onCreate then fills the saved fields from
	 * the Bundle.
	 */
	public CommentFragment() {
		super();
	}

	/**
	 * Leaves mArticle null, so no model is updated and like and bookmark presses reach no model
	 * branch.
	 */
	public CommentFragment(String idArticle, String articleTitle, String type) {
		super();
		this.isShowTitle = false;
		this.idArticle = idArticle;
		this.articleTitle = articleTitle;
		this.type = type;
	}

	/**
	 * Only constructor that sets both isShowTitle and mArticle.
	 */
	public CommentFragment(String idArticle, String articleTitle, boolean isShowTitle, String type, Object mArticle) {
		super();
		this.isShowTitle = isShowTitle;
		this.idArticle = idArticle;
		this.articleTitle = articleTitle;
		this.type = type;
		this.mArticle = mArticle;
	}

	public CommentFragment(String idArticle, String articleTitle, String type, Object mArticle) {
		super();
		this.idArticle = idArticle;
		this.articleTitle = articleTitle;
		this.type = type;
		this.mArticle = mArticle;
	}

	/**
	 * Passing fromReview as true hides the menu bar for this instance.
	 */
	public CommentFragment(String idArticle, String articleTitle, String type, boolean fromReview, Object mArticle) {
		super();
		this.idArticle = idArticle;
		this.articleTitle = articleTitle;
		this.type = type;
		this.fromReview = fromReview;
		this.mArticle = mArticle;
	}

	public CommentFragment(String idArticle, String articleTitle, String type, boolean fromReview, Object mArticle, BaseDetailFragment.ActionCommentListener handleComment) {
		super();
		this.idArticle = idArticle;
		this.articleTitle = articleTitle;
		this.type = type;
		this.fromReview = fromReview;
		this.mArticle = mArticle;
		this.handleComment = handleComment;
	}

	/**
	 * Fullest form; the two listeners are kept only in memory and are lost on re-creation.
	 */
	public CommentFragment(String idArticle, String articleTitle, String type, boolean fromReview, Object mArticle, BaseDetailFragment.ActionCommentListener handleComment, ReviewSubViewFragment.ShowHideAdsListener handleAds) {
		super();
		this.idArticle = idArticle;
		this.articleTitle = articleTitle;
		this.type = type;
		this.fromReview = fromReview;
		this.mArticle = mArticle;
		this.handleComment = handleComment;
		this.handleAds = handleAds;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null type marks an instance made by the no-argument constructor; an instance whose
		// constructor set type keeps those values and ignores the Bundle.
		if (savedInstanceState != null && type == null) {
			idArticle = savedInstanceState.getString("idArticle");
			articleTitle = savedInstanceState.getString("articleTitle");
			type = savedInstanceState.getString("type");
			isShowTitle = savedInstanceState.getBoolean("isShowTitle");
			fromReview = savedInstanceState.getBoolean("fromReview");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("idArticle", idArticle);
		outState.putString("articleTitle", articleTitle);
		outState.putString("type", type);
		outState.putBoolean("isShowTitle", isShowTitle);
		outState.putBoolean("fromReview", fromReview);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the buttons that initMenuBar sets and the list that
		// getComment fills already exist; getComment moves page from 0 to 1.
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(false, null, "Comments", false, false, null, null);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		initMenuBar();
		getComment();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// ArrayAdapter.clear empties the shared comments list too. The null reference is what
		// makes late responses return early.
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
	}

	/**
	 * Shows the progress bar, advances page and asks for that page. Example: the first load asks
	 * for page 1; reaching the last row asks for page 2 and appends; a pull-down sets page to 0,
	 * so it asks for page 1 again and replaces the list.
	 */
	public void getComment() {
		showProgressBar(true);
		page++;
		SoshiokVolley.getVnvClient().getCommentsForObject(type, idArticle, page, getListener(), getErrorListener());
	}

	private Response.Listener<JSONArray> getListener() {
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray json) {
				showProgressBar(false);
				// a screen closed, or made again after the device turned, before its answer came
				if (adapter == null) {
					return;
				}
				try {
					// If parsing throws, the list and adapter are left as they were, the
					// pull-to-refresh indicator is completed and an error toast is shown.
					ArrayList<MComment> commentsTemp = DataParsingController.parseCommentsArrayData(json);
					Log.e(TAG, "Comment size: " + commentsTemp.size());
					// page is read when the answer arrives, and only a page-1 answer drops the
					// rows already shown.
					if (page == 1)
						comments.clear();
					comments.addAll(commentsTemp);
					adapter.notifyDataSetChanged();
					// Ends the pull-to-refresh indicator on success; the catch branch below ends
					// it on a parse failure.
					lvComment.onRefreshComplete();
				} catch (SoshiokException e) {
					lvComment.onRefreshComplete();
					Toast.makeText(mContext, "Failed to load comments", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Writes the new comment into the model's last-comment fields, raises its comment count by one
	 * (4 becomes 5) and marks it commented. MReadersChoice gets no commented flag, MReviewAndPhoto
	 * gets only the flag, and any other object is left as it is.
	 */
	protected void updateTheLatestComment(MComment mComment, Object article) {
		if (article instanceof MNews) {
			((MNews) article).setLastCommentContent(mComment.getContent());
			((MNews) article).setLastCommentUserAvatar(mComment.getUserAvatar());
			((MNews) article).setCommentsCount((((MNews) article).getCommentsCount()) + 1);
			((MNews) article).setCommented(true);
		} else if (article instanceof MReview) {
			((MReview) article).setLastCommentContent(mComment.getContent());
			((MReview) article).setLastCommentUserAvatar(mComment.getUserAvatar());
			((MReview) article).setCommentsCount((((MReview) article).getCommentsCount()) + 1);
			((MReview) article).setCommented(true);
		} else if (article instanceof MReservation) {
			((MReservation) article).setLastCommentContent(mComment.getContent());
			((MReservation) article).setLastCommentUserAvatar(mComment.getUserAvatar());
			((MReservation) article).setCommentsCount((((MReservation) article).getCommentsCount()) + 1);
			((MReservation) article).setCommented(true);
		} else if (article instanceof MRestaurant) {
			((MRestaurant) article).setLastCommentContent(mComment.getContent());
			((MRestaurant) article).setLastCommentUserAvatar(mComment.getUserAvatar());
			((MRestaurant) article).setCommentsCount((((MRestaurant) article).getCommentsCount()) + 1);
			((MRestaurant) article).setCommented(true);
		} else if (article instanceof MDelivery) {
			((MDelivery) article).setLastCommentContent(mComment.getContent());
			((MDelivery) article).setLastCommentUserAvatar(mComment.getUserAvatar());
			((MDelivery) article).setCommentsCount((((MDelivery) article).getCommentsCount()) + 1);
			((MDelivery) article).setCommented(true);
		} else if (article instanceof MRecipe) {
			((MRecipe) article).setLastCommentContent(mComment.getContent());
			((MRecipe) article).setLastCommentUserAvatar(mComment.getUserAvatar());
			((MRecipe) article).setCommentsCount((((MRecipe) article).getCommentsCount()) + 1);
			((MRecipe) article).setCommented(true);
		} else if (article instanceof MReadersChoice) {
			((MReadersChoice) article).setLastCommentContent(mComment.getContent());
			((MReadersChoice) article).setLastCommentUserAvatar(mComment.getUserAvatar());
			((MReadersChoice) article).setCommentsCount((((MReadersChoice) article).getCommentsCount()) + 1);
		} else if (article instanceof MReviewAndPhoto) {
			((MReviewAndPhoto) article).setCommented(true);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		((Activity) mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		// Reader's choice items get no options menu; every other type gets one, handled by
		// onOptionsItemSelected.
		if (type.equalsIgnoreCase("readerschoice"))
			setHasOptionsMenu(false);
		else
			setHasOptionsMenu(true);

		// Registers this fragment as the base class's action listener, so the handle* methods at
		// the end of this class serve as its ActionButtonListener callbacks.
		this.actionListener = this;

		// The keyboard mode set just above makes the soft keyboard overlay this layout without
		// resizing or panning the window, and it needs mContext to be an Activity.
		View view = inflater.inflate(R.layout.comment_activity, container, false);

		// A fresh list and page count for each new view; findViews must come after, because the
		// adapter it builds wraps this list.
		comments = new ArrayList<MComment>();
		page = 0;
		findViews(view);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home pops the back stack. The method returns true for every item, so no selection passes
		// on to other handlers.
		if (item.getItemId() == android.R.id.home)
			getActivity().getSupportFragmentManager().popBackStack();

		return true;
	}

	private void findViews(View view) {

		tvTitle = (EllipsizingTextView) view.findViewById(R.id.tvTitle);
		tvTitle.setMaxLines(1);

		layoutMenuBar = (LinearLayout) view.findViewById(R.id.layout_menu_bar);
		ibLike = (ImageButton) view.findViewById(R.id.ibLike);
		ibBookmark = (ImageButton) view.findViewById(R.id.ibBookmark);
		ibComment = (ImageButton) view.findViewById(R.id.ibComment);
		ibShare = (ImageButton) view.findViewById(R.id.ibShare);

		ibLike.setOnClickListener(this);
		ibBookmark.setOnClickListener(this);
		ibComment.setOnClickListener(this);
		ibShare.setOnClickListener(this);

		// Hides the menu bar only when fromReview is true.
		if (this.fromReview)
			layoutMenuBar.setVisibility(View.GONE);

		// The title is set only when isShowTitle is true; otherwise tvTitle keeps the visibility
		// from the layout.
		if (this.isShowTitle) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(articleTitle);
		}
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvName.setTypeface(FontUtility.get(getActivity(), "Oswald-Bold.ttf"));

		llAds = (LinearLayout) view.findViewById(R.id.llAds);

		// Picks an analytics event and an ad unit by item kind. Review ads are skipped when opened
		// from a review, and reader's choice gets tracking but no ad.
		if (type == "review") {
			NetRating.trackingEvent("Enter Reviews_Comments_View" + articleTitle, mContext);
			if (!fromReview)
				setAdsViewForComment("/YOUR_NETWORK_CODE/SoShiok_Android/Reviews");
		} else if (type == "news") {
			NetRating.trackingEvent("Enter News_Comments_View " + articleTitle, mContext);
			setAdsViewForComment("/YOUR_NETWORK_CODE/SoShiok_Android/News");
		} else if (type == "where_to_eat") {
			NetRating.trackingEvent("Enter Restaurant_Comments_View " + articleTitle, mContext);
			setAdsViewForComment("/YOUR_NETWORK_CODE/SoShiok_Android/WhereToEat");
		} else if (type == "reservation") {
			NetRating.trackingEvent("Enter Reservations_Comment_View " + articleTitle, mContext);
			setAdsViewForComment("/YOUR_NETWORK_CODE/SoShiok_Android/Reservation");
		} else if (type == "delivery") {
			NetRating.trackingEvent("Enter Deliveries_Comment_View " + articleTitle, mContext);
			setAdsViewForComment("/YOUR_NETWORK_CODE/SoShiok_Android/Deliveries");
		} else if (type == "recipe") {
			NetRating.trackingEvent("Enter Recipe_Comment_View " + articleTitle, mContext);
			setAdsViewForComment("/YOUR_NETWORK_CODE/SoShiok_Android/Recipes");
		} else if (type == "readerschoice") {
			NetRating.trackingEvent("Enter ReadersChoice_Comment_View " + articleTitle, mContext);
		}

		// this is setup for adapter
		lvComment = (PullToRefreshListView) view.findViewById(R.id.listComment);
		// The adapter and this fragment share the comments list, so both always see the same rows.
		adapter = new CommentAdapter(mContext, R.layout.comment_row, comments);
		lvComment.setAdapter(adapter);
		// The two true flags pause image loading while the list scrolls and while it flings.
		lvComment.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));

		btnSend = (ImageButton) view.findViewById(R.id.btnSend);
		ivUserAvatar = (CircleImage) view.findViewById(R.id.ivUserAvatar);

		tfCompose = (EditText) view.findViewById(R.id.tfCompose);

		// Evicts the avatar URL from the memory and disk caches before loading it, so a changed
		// avatar at the same URL is fetched again.
		if (UserUtility.isLogin(mContext)) {
			MemoryCacheUtil.removeFromCache(UserUtility.getUser(mContext).getAvatar(), imageLoader.getMemoryCache());
			DiscCacheUtil.removeFromCache(UserUtility.getUser(mContext).getAvatar(), imageLoader.getDiscCache());
			imageLoader.displayImage(UserUtility.getUser(mContext).getAvatar(), ivUserAvatar, optionsAvatar);
			tvName.setText(UserUtility.getUser(mContext).getName());
		}
		tfCompose.setTypeface(FontUtility.get(getActivity(), "Roboto-Regular.ttf"));

		tfCompose.setOnClickListener(this);
		// Hides ads while the field has focus and shows them when focus leaves; with no handleAds
		// this does nothing.
		tfCompose.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && handleAds != null) {
					handleAds.onShowAds();
				} else if (hasFocus && handleAds != null) {
					handleAds.onHideAds();
				}
			}
		});

		btnSend.setOnClickListener(this);

		// Resetting page to 0 makes getComment fetch page 1, which clears the list on arrival.
		lvComment.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 0;
				getComment();
			}
		});

		// Each time the last row shows, the next page is requested and appended.
		lvComment.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				getComment();
			}
		});

	}

	/**
	 * The ad view is added to llAds only in the loaded callback, so a failed load leaves the ad
	 * area empty.
	 */
	public void setAdsViewForComment(String adUnit) {
		adView = createAdView(ConstantAds.ADSIZE_320X50, adUnit, new AdsLoaded() {
			@Override
			public void onLoaded() {
				llAds.addView(adView);
			}
		});
	}

	@Override
	public void onClick(View v) {

		// The send button shows ads again before anything is checked.
		if (v == btnSend) {

			if (handleAds != null)
				handleAds.onShowAds();

			// Cleared before use, so the avatar reload happens at most once for each time a
			// logged-out send set it.
			if (pendingAvatar) {
				pendingAvatar = false;
				// refresh user avatar after login
				if (UserUtility.getUser(mContext) != null) {
					// fetch the avatar and display it.
					MemoryCacheUtil.removeFromCache(UserUtility.getUser(mContext).getAvatar(), imageLoader.getMemoryCache());
					DiscCacheUtil.removeFromCache(UserUtility.getUser(mContext).getAvatar(), imageLoader.getDiscCache());
					imageLoader.displayImage(UserUtility.getUser(mContext).getAvatar(), ivUserAvatar, optionsAvatar);
				}
			}

			// Text is taken before the login check, so a logged-out user keeps the typed comment
			// in the field.
			String comment = tfCompose.getText().toString();

			// initially, need to check the login state
			if (UserUtility.isLogin(mContext)) {

				// Empty text gets "Content is empty". 1 to 49 characters get the minimum-length
				// toast and stay in the field. Fifty or more, with newlines and spaces counted,
				// clear the field and go to the server.
				if (!TextUtils.isEmpty(comment)) {
					if (comment.length() < 50) {
						Toast.makeText(mContext, "You must enter at least 50 characters", Toast.LENGTH_SHORT).show();
					} else {
						tfCompose.setText("");
						showProgressBar(true);
						// this is for the case comment each item
						SoshiokVolley.getVnvClient().commentObject(mContext, type, idArticle, articleTitle, comment, getSendCommentListener(comment), getErrorListener());
					}
				} else {
					Toast.makeText(mContext, "Content is empty", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Not logged in: remembers to reload the avatar and opens the login popup, whose
				// success handler may post the text.
				pendingAvatar = true;
				showLoginPopup();
			}
		} else if (v == ibLike) {
			// Likes only an item not already liked. The icon is highlighted at once only for a
			// logged-in user, and the model is updated later in handleLikedEvent.
			if (!checkArticleState(true, false)) {
				if (UserUtility.isLogin(mContext))
					ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
				actionArticle(true, false, false, false);
			} else {
				ToastUtility.showToastWithImage(mContext, -1, "Previously Liked!", Toast.LENGTH_SHORT);
			}

		} else if (v == ibBookmark) {
			// Bookmark toggles: a bookmarked item gets the plain icon and an unbookmark request,
			// otherwise the highlighted icon and a bookmark request. The model flag changes only
			// in the handle*Bookmarked callbacks.
			if (checkArticleState(false, true)) {

				if (UserUtility.isLogin(mContext))
					ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);

				actionArticle(false, false, true, false);
			} else {
				if (UserUtility.isLogin(mContext))
					ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);

				actionArticle(false, true, false, false);
			}
		} else if (v == ibComment) {
			// the comment button has no action on this screen
		} else if (v == ibShare) {
			// Share opens or closes the share popup, as set out in actionArticle.
			actionArticle(false, false, false, true);
		} else if (v == tfCompose) {
			// A tap on the compose field hides ads, as gaining focus does.
			if (handleAds != null)
				handleAds.onHideAds();
		}
	}

	/**
	 * Inflates the sign-in layout into a full-screen popup over this fragment's view; a successful
	 * login posts any text left in the compose field under the same 50-character rule as the send
	 * button.
	 */
	public void showLoginPopup() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.login_page_signin, null, false);

		LoginPopupWindow loginPopup = new LoginPopupWindow(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, v, getView());
		loginPopup.setHandleLogin(new LoginHandle() {

			@Override
			public void onLoginSuccess() {
				// Posts whatever was typed before the login prompt appeared. A comment under 50
				// characters stays in the field with a toast; otherwise the field is cleared, and
				// an empty field sends nothing.
				String comment = tfCompose.getText().toString();
				if (!TextUtils.isEmpty(comment) && comment.length() < 50) {
					Toast.makeText(mContext, "You must enter at least 50 characters", Toast.LENGTH_SHORT).show();
					return;
				}
				tfCompose.setText("");
				if (!TextUtils.isEmpty(comment)) {
					showProgressBar(true);
					SoshiokVolley.getVnvClient().commentObject(mContext, type, idArticle, articleTitle, comment, getSendCommentListener(comment), getErrorListener());
				}
			}

			@Override
			public void onLoginFailed() {
			}
		});

	}

	/**
	 * On status "success" it updates mArticle with a local copy of the comment, reloads from page
	 * 1, notifies handleComment and repaints the menu bar so the comment icon is highlighted. Any
	 * other status shows "Comment Failed". A missing "status" or "claim" key throws JSONException;
	 * it is caught and logged, which skips the steps after the failing read, including hiding the
	 * keyboard.
	 */
	private Response.Listener<JSONObject> getSendCommentListener(final String comment) {

		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				Log.e(TAG, json.toString());
				try {
					if (json.getString("status").equals("success")) {

						// have to update the latest comment right after the article have been commented
						if (mArticle != null) {
							// Built locally from the posted text and the current user's avatar,
							// with "Just now" as its time, since the server's copy arrives only
							// with the reload.
							MComment mComment = new MComment();
							mComment.setContent(comment);
							mComment.setCreatedAt("Just now");
							mComment.setUserAvatar(UserUtility.getUser(mContext).getAvatar());
							updateTheLatestComment(mComment, mArticle);
						}

						// Reloads from page 1 so the new comment appears in the server's order.
						page = 0;
						getComment();
						String claim = json.getString("claim");

						if (comment.replaceAll("\n", "").length() >= 4) {
							if (claim.equalsIgnoreCase("success")) {

							}
						}
						if (handleComment != null)
							handleComment.onCommentSuccess();

						// mArticle is now marked commented, so this switches the comment icon to
						// its highlighted image.
						initMenuBar();
					} else {
						Log.d(TAG, "---> failed");
						ToastUtility.showToastWithImage(mContext, -1, "Comment Failed", Toast.LENGTH_SHORT);
					}
					// Runs for both the success and the failure status.
					hideSoftKeyboard();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		};
	}

	/**
	 * ArrayAdapter over the fragment's comment list that binds each row through a cached
	 * CommentHolder and loads avatars with the fragment's imageLoader and optionsAvatar.
	 */
	public class CommentAdapter extends ArrayAdapter<MComment> {

		private List<MComment> listComment;
		private Context ctx;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public CommentAdapter(Context context, int resource, List<MComment> objects) {
			super(context, resource, objects);
			this.ctx = context;
			this.listComment = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			CommentHolder holder;

			// A new row is inflated, its child views are looked up and fonts are set once, and the
			// holder is stored in the row's tag; recycled rows read the holder back from the tag.
			if (row == null) {
				row = LayoutInflater.from(ctx).inflate(R.layout.comment_row, parent, false);
				holder = new CommentHolder();
				holder.ivAvatar = (CircleImage) row.findViewById(R.id.ivAva);
				holder.tvComment = (TextView) row.findViewById(R.id.tvComment);
				holder.tvDate = (TextView) row.findViewById(R.id.tvDate);
				holder.tvName = (TextView) row.findViewById(R.id.tvName);

				holder.tvComment.setTypeface(FontUtility.get(getActivity(), "Roboto-Regular.ttf"));
				holder.tvDate.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
				holder.tvName.setTypeface(FontUtility.get(getActivity(), "Oswald-Bold.ttf"));

				row.setTag(holder);
			} else {
				holder = (CommentHolder) row.getTag();
			}

			// Every bind overwrites text and avatar, since a recycled row still shows the previous
			// item's values.
			holder.tvComment.setText(listComment.get(position).getContent());
			holder.tvDate.setText(listComment.get(position).getCreatedAt());
			holder.tvName.setText(listComment.get(position).getUserName());

			imageLoader.displayImage(listComment.get(position).getUserAvatar(), holder.ivAvatar, optionsAvatar, animateFirstListener);

			return row;
		}

	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	public class CommentHolder {

		public CircleImage ivAvatar;
		public TextView tvComment;
		public TextView tvDate;
		public TextView tvName;

	}

	/**
	 * Callers set exactly one flag; if more were set, only the first true one in the order like,
	 * bookmark, unbookmark, share would act. Each model class maps to the server type string and
	 * its id; like also sends a title or a name depending on the class. MReadersChoice and a null
	 * model match no branch, so like and bookmark do nothing for them.
	 */
	private void actionArticle(boolean like, boolean bookmark, boolean unbookmark, boolean share) {
		if (like) {
			if (mArticle instanceof MNews) {
				likeArticle("news", ((MNews) mArticle).getId(), ((MNews) mArticle).getTitle());
			} else if (mArticle instanceof MReview) {
				likeArticle("review", ((MReview) mArticle).getId(), ((MReview) mArticle).getTitle());
			} else if (mArticle instanceof MRestaurant) {
				likeArticle("where_to_eat", ((MRestaurant) mArticle).getId(), ((MRestaurant) mArticle).getName());
			} else if (mArticle instanceof MReservation) {
				likeArticle("reservation", ((MReservation) mArticle).getId(), ((MReservation) mArticle).getName());
			} else if (mArticle instanceof MDelivery) {
				likeArticle("delivery", ((MDelivery) mArticle).getId(), ((MDelivery) mArticle).getName());
			} else if (mArticle instanceof MReviewAndPhoto) {
				likeArticle("review_and_photo", ((MReviewAndPhoto) mArticle).getId(), ((MReviewAndPhoto) mArticle).getTitle());
			} else if (mArticle instanceof MRecipe) {
				likeArticle("recipe", ((MRecipe) mArticle).getId(), ((MRecipe) mArticle).getTitle());
			}
		} else if (bookmark) {
			if (mArticle instanceof MNews) {
				bookmarkArticle("news", ((MNews) mArticle).getId());
			} else if (mArticle instanceof MReview) {
				bookmarkArticle("review", ((MReview) mArticle).getId());
			} else if (mArticle instanceof MRestaurant) {
				bookmarkArticle("where_to_eat", ((MRestaurant) mArticle).getId());
			} else if (mArticle instanceof MReservation) {
				bookmarkArticle("reservation", ((MReservation) mArticle).getId());
			} else if (mArticle instanceof MDelivery) {
				bookmarkArticle("delivery", ((MDelivery) mArticle).getId());
			} else if (mArticle instanceof MReviewAndPhoto) {
				bookmarkArticle("review_and_photo", ((MReviewAndPhoto) mArticle).getId());
			} else if (mArticle instanceof MRecipe) {
				bookmarkArticle("recipe", ((MRecipe) mArticle).getId());
			}
		} else if (unbookmark) {
			if (mArticle instanceof MNews) {
				unbookmarkArticle("news", ((MNews) mArticle).getId());
			} else if (mArticle instanceof MReview) {
				unbookmarkArticle("review", ((MReview) mArticle).getId());
			} else if (mArticle instanceof MRestaurant) {
				unbookmarkArticle("where_to_eat", ((MRestaurant) mArticle).getId());
			} else if (mArticle instanceof MReservation) {
				unbookmarkArticle("reservation", ((MReservation) mArticle).getId());
			} else if (mArticle instanceof MDelivery) {
				unbookmarkArticle("delivery", ((MDelivery) mArticle).getId());
			} else if (mArticle instanceof MReviewAndPhoto) {
				unbookmarkArticle("review_and_photo", ((MReviewAndPhoto) mArticle).getId());
			} else if (mArticle instanceof MRecipe) {
				unbookmarkArticle("recipe", ((MRecipe) mArticle).getId());
			}
		} else if (share) {
			// When changeBtShare(ibShare) returns true the popup is created on first use with
			// mArticle as its data, or shown again later; when it returns false an existing popup
			// is dismissed. Dismissal calls changeBtShare again, so the button state follows the
			// popup.
			if (changeBtShare(ibShare)) {
				if (sharePopup == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					View v = inflater.inflate(R.layout.dialog_share, null, false);
					sharePopup = new SharePopupWindow(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, v, getView());
					sharePopup.setData(mArticle);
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
				if (sharePopup != null)
					sharePopup.dismiss();
			}
		}
	}

	/**
	 * Returns the liked flag when like is set, otherwise the bookmarked flag when bookmark is set.
	 * It returns false for a null model, for MReadersChoice and when neither flag is set.
	 */
	private boolean checkArticleState(boolean like, boolean bookmark) {
		if (mArticle instanceof MNews) {
			if (like)
				return ((MNews) mArticle).isLiked();
			else if (bookmark)
				return ((MNews) mArticle).isBookmarked();
		} else if (mArticle instanceof MReview) {
			if (like)
				return ((MReview) mArticle).isLiked();
			else if (bookmark)
				return ((MReview) mArticle).isBookmarked();
		} else if (mArticle instanceof MRestaurant) {
			if (like)
				return ((MRestaurant) mArticle).isLiked();
			else if (bookmark)
				return ((MRestaurant) mArticle).isBookmarked();
		} else if (mArticle instanceof MReservation) {
			if (like)
				return ((MReservation) mArticle).isLiked();
			else if (bookmark)
				return ((MReservation) mArticle).isBookmarked();
		} else if (mArticle instanceof MDelivery) {
			if (like)
				return ((MDelivery) mArticle).isLiked();
			else if (bookmark)
				return ((MDelivery) mArticle).isBookmarked();
		} else if (mArticle instanceof MReviewAndPhoto) {
			if (like)
				return ((MReviewAndPhoto) mArticle).isLiked();
			else if (bookmark)
				return ((MReviewAndPhoto) mArticle).isBookmarked();
		} else if (mArticle instanceof MRecipe) {
			if (like)
				return ((MRecipe) mArticle).isLiked();
			else if (bookmark)
				return ((MRecipe) mArticle).isBookmarked();
		}
		return false;
	}

	/**
	 * Reads the three flags from the model, all false for a null or unlisted model. The comment
	 * and like icons are only ever switched to their highlighted image, while the bookmark icon is
	 * set both ways because it toggles.
	 */
	private void initMenuBar() {
		boolean liked = false;
		boolean bookmarked = false;
		boolean commented = false;
		if (mArticle instanceof MNews) {
			liked = ((MNews) mArticle).isLiked();
			bookmarked = ((MNews) mArticle).isBookmarked();
			commented = ((MNews) mArticle).isCommented();
		} else if (mArticle instanceof MReview) {
			liked = ((MReview) mArticle).isLiked();
			bookmarked = ((MReview) mArticle).isBookmarked();
			commented = ((MReview) mArticle).isCommented();
		} else if (mArticle instanceof MRestaurant) {
			liked = ((MRestaurant) mArticle).isLiked();
			bookmarked = ((MRestaurant) mArticle).isBookmarked();
			commented = ((MRestaurant) mArticle).isCommented();
		} else if (mArticle instanceof MReservation) {
			liked = ((MReservation) mArticle).isLiked();
			bookmarked = ((MReservation) mArticle).isBookmarked();
			commented = ((MReservation) mArticle).isCommented();
		} else if (mArticle instanceof MDelivery) {
			liked = ((MDelivery) mArticle).isLiked();
			bookmarked = ((MDelivery) mArticle).isBookmarked();
			commented = ((MDelivery) mArticle).isCommented();
		} else if (mArticle instanceof MReviewAndPhoto) {
			liked = ((MReviewAndPhoto) mArticle).isLiked();
			bookmarked = ((MReviewAndPhoto) mArticle).isBookmarked();
			commented = ((MReviewAndPhoto) mArticle).isCommented();
		} else if (mArticle instanceof MRecipe) {
			liked = ((MRecipe) mArticle).isLiked();
			bookmarked = ((MRecipe) mArticle).isBookmarked();
			commented = ((MRecipe) mArticle).isCommented();
		}
		if (commented)
			ibComment.setImageResource(R.drawable.icon_bar_comment_highlight);
		if (liked)
			ibLike.setImageResource(R.drawable.icon_bar_like_highlight);

		if (bookmarked)
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
		else
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
	}

	/**
	 * Marks the model liked and raises its like count by one (9 becomes 10); MReviewAndPhoto gets
	 * only the flag.
	 */
	private void setArticleLikeState() {
		if (mArticle instanceof MNews) {
			((MNews) mArticle).setLiked(true);
			((MNews) mArticle).setLikesCount(((MNews) mArticle).getLikesCount() + 1);
		} else if (mArticle instanceof MReview) {
			((MReview) mArticle).setLiked(true);
			((MReview) mArticle).setLikesCount(((MReview) mArticle).getLikesCount() + 1);
		} else if (mArticle instanceof MRestaurant) {
			((MRestaurant) mArticle).setLiked(true);
			((MRestaurant) mArticle).setLikesCount(((MRestaurant) mArticle).getLikesCount() + 1);
		} else if (mArticle instanceof MReservation) {
			((MReservation) mArticle).setLiked(true);
			((MReservation) mArticle).setLikesCount(((MReservation) mArticle).getLikesCount() + 1);
		} else if (mArticle instanceof MDelivery) {
			((MDelivery) mArticle).setLiked(true);
			((MDelivery) mArticle).setLikesCount(((MDelivery) mArticle).getLikesCount() + 1);
		} else if (mArticle instanceof MReviewAndPhoto) {
			((MReviewAndPhoto) mArticle).setLiked(true);
		} else if (mArticle instanceof MRecipe) {
			((MRecipe) mArticle).setLiked(true);
			((MRecipe) mArticle).setLikesCount(((MRecipe) mArticle).getLikesCount() + 1);
		}
	}

	/**
	 * Sets the bookmark flag on any listed model class; a null model or MReadersChoice is left
	 * unchanged.
	 */
	private void setArtcileBookmarkState(boolean value) {
		if (mArticle instanceof MNews) {
			((MNews) mArticle).setBookmarked(value);
		} else if (mArticle instanceof MReview) {
			((MReview) mArticle).setBookmarked(value);
		} else if (mArticle instanceof MRestaurant) {
			((MRestaurant) mArticle).setBookmarked(value);
		} else if (mArticle instanceof MReservation) {
			((MReservation) mArticle).setBookmarked(value);
		} else if (mArticle instanceof MDelivery) {
			((MDelivery) mArticle).setBookmarked(value);
		} else if (mArticle instanceof MReviewAndPhoto) {
			((MReviewAndPhoto) mArticle).setBookmarked(value);
		} else if (mArticle instanceof MRecipe) {
			((MRecipe) mArticle).setBookmarked(value);
		}
	}

	@Override
	public void handleBookmarkedEvent() {
		// Records the bookmark in the model before the repaint, so initMenuBar reads the new
		// state.
		setArtcileBookmarkState(true);
		initMenuBar();
	}

	@Override
	public void handleUnBookmarkedEvent() {
		setArtcileBookmarkState(false);
		initMenuBar();
	}

	@Override
	public void handleLikedEvent() {
		// Raises the count only for an item not yet liked, so a repeated liked event does not
		// count twice: 9 becomes 10 once and stays 10.
		if (!checkArticleState(true, false)) {
			setArticleLikeState();
		}
		initMenuBar();
	}

	@Override
	public void handleViewEvent() {
		// nothing to do here
	}

	@Override
	public void handleErrorEvent() {
		// nothing to do here

	}

	@Override
	public void handleRatingEvent(float rate, int ratingCount) {
		// nothing to do here

	}

	@Override
	public void handleNoteEvent(boolean isWriteNote) {
		// nothing to do here
	}
}
