/*
 * Shows the full detail page for one reader's-choice item taken from a list the caller shares with
 * this fragment. If the item is already marked loaded it is drawn at once; otherwise it is fetched
 * by id, parsed, put back into the shared list at the same index, and then drawn along with
 * refreshed action-bar icons. The action bar handles like, comment, bookmark and share, and the
 * buttons in the body open a sub-view fragment showing one section, the map or a rating popup.
 * Callbacks from the base class, such as handleLikedEvent and handleBookmarkedEvent, update the
 * model and the views after those requests. The item, its position and the list are saved in the
 * instance bundle and restored in onCreate, and findViews must run before fillData because
 * fillData writes into the views and avatar slots that findViews collects.
 */
package sg.peltetia.soshiok_android.fragment.readerschoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.android.volley.Response;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.model.MUser;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.EmailUtils;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.SoshiokTypeSpan;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.CircleImage;
import sg.peltetia.soshiok_android.widget.PopupRating;
import sg.peltetia.soshiok_android.widget.TwitterPopupWindow;

/**
 * The lint suppression allows the extra constructor that takes the list; when the system rebuilds
 * the fragment through the no-argument constructor, the fields come back from the saved bundle
 * instead.
 */
@SuppressLint("ValidFragment")
public class ReaderChoiceDetailFragment extends BaseDetailFragment implements View.OnClickListener,
		BaseDetailFragment.ActionButtonListener {
	private WebView wvReview;

	private ImageView ivThumb;
	private TextView tvName;
	private Button btnReview, btnLocation;
	private Button btnComment, tvResInfo;
	private ImageView ivBookmark;
	private ImageButton btnRate, ibLocation;
	private TextView tvUserRating;
	private RatingBar ratingBar;
	private LinearLayout layoutReview, layoutComment;

	private TextView tvEmptyComment;
	private TextView tvEmptyLocation;

	private TextView tvTitleCmt;
	private TextView tvLastCmt;
	private CircleImage ivLastAvar;

	private TextView tvDateTime;
	private TextView tvReview;
	private LinearLayout layoutAds;

	private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();

	/**
	 * Shared with the caller: pos is the index of readerChoice in this list, and the response
	 * listener swaps the loaded copy into that slot so the caller's list also holds the loaded
	 * data.
	 */
	private List<MReadersChoice> lstReadersChoice;
	private MReadersChoice readerChoice;
	private int pos;
	/**
	 * Kept from onPrepareOptionsMenu so that fillMenu can change the Like and Bookmark icons by
	 * their index, which depends on the order the items are added.
	 */
	private Menu menu;
	/**
	 * The root view of the layout, used as the anchor for the Twitter popup.
	 */
	private View v;

	/* liked avatar area */
	private TextView tvTitleLiked;
	private CircleImage ivLiked1;
	private CircleImage ivLiked2;
	private CircleImage ivLiked3;
	private CircleImage ivLiked4;
	private CircleImage ivLiked5;

	/**
	 * Holds the five liked-avatar views in display order, so index 0 to 4 maps to ivLiked1 to
	 * ivLiked5.
	 */
	private ArrayList<CircleImage> listLikedAvatar;

	/**
	 * Format template with one %s, which receives the review HTML; its font is read from the app's
	 * assets through a file URL.
	 */
	private static final String PAGE_HTML = "<html>\n"
			+ "  <style type=\"text/css\"> \n"
			+ "   @font-face { \n"
			+ "       font-family: MyFont; \n"
			+ "       src: url(\"file:///android_asset/fonts/Oswald.ttf\") \n"
			+ "   } \n"
			+ "   body { \n"
			+ "       font-family: MyFont; \n"
			+ "       font-size: 16pt; \n"
			+ "   } \n"
			+ "  </style> \n"
			+ "  <body bgcolor=\"#ffffff\">\n" + "    %s<br>\n" + "  </body>\n"
			+ "</html>";

	/**
	 * Used when the system recreates the fragment; every field is then null or zero until onCreate
	 * reads the saved bundle.
	 */
	public ReaderChoiceDetailFragment() {

	}

	/**
	 * Reads the element at pos right away, so pos must be a valid index or get throws
	 * IndexOutOfBoundsException.
	 */
	public ReaderChoiceDetailFragment(List<MReadersChoice> listReadersChoice,
			int pos) {
		this.readerChoice = listReadersChoice.get(pos);
		this.pos = pos;
		this.lstReadersChoice = listReadersChoice;
		listLikedAvatar = new ArrayList<CircleImage>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when the fields are empty, which means the instance was rebuilt rather
		// than kept alive with its fields on the back stack.
		if (savedInstanceState != null && readerChoice == null) {
			readerChoice = (MReadersChoice) savedInstanceState.getSerializable("readerChoice");
			pos = savedInstanceState.getInt("pos");
			lstReadersChoice = (List<MReadersChoice>) savedInstanceState.getSerializable("lstReadersChoice");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("readerChoice", readerChoice);
		outState.putInt("pos", pos);
		// The list must be a Serializable implementation such as ArrayList; any other List makes
		// this cast throw ClassCastException.
		outState.putSerializable("lstReadersChoice", (Serializable) lstReadersChoice);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter ReadersChoice_Details_View "+readerChoice.getHeadline(), mContext);
		View view = inflater.inflate(R.layout.reader_choice_detail_fragment,
				null);
		this.v = view;
		actionListener = this;
		// A fresh list is needed each time the view is inflated, because findViews appends five
		// views; reusing the list would leave indexes 0 to 4 pointing at the views of an old
		// layout.
		listLikedAvatar = new ArrayList<CircleImage>();
		findViews(view);
		setCountView("readerschoice", readerChoice.getId());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("Details isLoaded:", readerChoice.isLoaded() + "");
		// The loaded flag is set only by the detail response listener, so an item that arrives
		// with only summary data triggers one fetch, and a later visit draws the cached copy.
		if (readerChoice.isLoaded()) {
			fillData(readerChoice);
		} else
			getReaderChoiceDetails();
		setHasOptionsMenu(true);
	}

	/**
	 * Adds the items with ids 0 to 6 that onOptionsItemSelected dispatches on. Like and Bookmark
	 * are the items at index 0 and 2, which fillMenu relies on, and their icons reflect the
	 * current liked and bookmarked state.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// initialize menu buttons
		int idDrawbleLike = R.drawable.icon_like_large;

		if (readerChoice.isLiked()) {
			idDrawbleLike = R.drawable.icon_liked_large;
		}

		int idDrawableBookmark = R.drawable.icon_favourite;

		if (readerChoice.isBookmarked()) {
			idDrawableBookmark = R.drawable.icon_favourited;
		}

		// add menu buttons
		menu.add(0, 0, 0, "Like").setIcon(idDrawbleLike).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, 1, 0, "Comment").setIcon(R.drawable.icon_comment_large)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, 2, 0, "Bookmark").setIcon(idDrawableBookmark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The submenu item itself, id 3, has no branch in onOptionsItemSelected; only its children
		// 4, 5 and 6 act.
		SubMenu subMenuShare = menu.addSubMenu(0, 3, 0, "Share");
		subMenuShare.add(0, 4, 0, "Share Facebook")
				.setIcon(R.drawable.icon_facebook_sharemenu);
		subMenuShare.add(0, 5, 1, "Share Twitter")
				.setIcon(R.drawable.icon_twitter_sharemenu);
		subMenuShare.add(0, 6, 2, "Share email")
				.setIcon(R.drawable.icon_mail_sharemenu);
		subMenuShare.getItem().setIcon(R.drawable.icon_share).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		this.menu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The display size and the Twitter layout are computed for every selection, but only the
		// id 5 branch uses them.
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		LayoutInflater inflaterTwitter = (LayoutInflater) getActivity()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		View vTwitter = inflaterTwitter.inflate(R.layout.dialog_twitter, null,
				false);
		if (item.getItemId() == android.R.id.home) {
			// back button clicked
			getActivity().getSupportFragmentManager().popBackStack();
		} else if (item.getItemId() == 0) {
			// like button clicked
			if (readerChoice.isLiked()) {
				ToastUtility
						.showToastWithImage(mContext, -1, "Previously Liked!", 0);
			} else {
				// The icon and the avatar row change before the server replies, and only for a
				// logged-in user. likeArticle is called either way, and handleLikedEvent later
				// updates the model.
				if (UserUtility.isLogin(mContext))
				{
					item.setIcon(R.drawable.icon_liked_large);
					updateLikedAvatar();
				}
				likeArticle("readerschoice", readerChoice.getId(),
						readerChoice.getHeadline());
			}
		} else if (item.getItemId() == 2) {
			// bookmark button clicked
			if (readerChoice.isBookmarked()) {
				// The icon is reset immediately, and handleUnBookmarkedEvent clears the ribbon
				// once the unbookmark completes.
				item.setIcon(R.drawable.icon_favourite);
				unbookmarkArticle("readerschoice", readerChoice.getId());

			} else {
				
				// As with Like, the filled icon is shown ahead of the reply only when a user is
				// logged in.
				if (UserUtility.isLogin(mContext))
				{
					item.setIcon(R.drawable.icon_favourited);
				}
				bookmarkArticle("readerschoice", readerChoice.getId());
			}
		} else if (item.getItemId() == 1) {
			goToSubContentReview(false, false, true, readerChoice);

		} else if (item.getItemId() == 4) {
			shareFacebook(readerChoice);

		} else if (item.getItemId() == 5) {
			TwitterPopupWindow twitterPopup = new TwitterPopupWindow(this,
					display.getWidth(), display.getHeight(), vTwitter, v);
			twitterPopup.setData(readerChoice.getRestaurantName(),
					readerChoice.getImageUrl(), readerChoice.getId(),
					"http://www.soshiok.com/");

		} else if (item.getItemId() == 6) {
			// Downloads the item image into a fixed file on external storage, overwriting it on
			// each share. The email intent, carrying the headline, the review content and the file
			// as an attachment, is started only if the download returned a file; otherwise nothing
			// happens.
			final AQuery aq = new AQuery(mContext);
			File sdCard = Environment.getExternalStorageDirectory();
			final File imageFile = new File(sdCard, "image_send_mail.png");
			aq.download(readerChoice.getImageUrl(), imageFile,
					new AjaxCallback<File>() {
						@Override
						public void callback(String url, File file,
								AjaxStatus status) {
							if (file != null)
							{
								Intent emailIntent = EmailUtils
										.createShareEmailIntent(
												mContext,
												readerChoice.getHeadline(),
												readerChoice
														.getReviewContent(),
												Uri.fromFile(file), null);
								startActivity(emailIntent);
							}
						}
					});
		}

		// Every selection is reported as consumed, including ids that have no branch.
		return true;
	}

	/**
	 * Fetches the item by its id; success goes to the listener below, and errors go to the base
	 * class error listener.
	 */
	public void getReaderChoiceDetails() {
		SoshiokVolley.getVnvClient().getReadersChoiceById(mContext,
				readerChoice.getId(), getDetailReaderChoiceListenrer(),
				getErrorListener());
	}

	private Response.Listener<JSONObject> getDetailReaderChoiceListenrer() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// Replaces the field with a new parsed object, so later reads such as isLiked and
				// the menu refresh use the server data.
				readerChoice = DataParsingController.parseReadersChoice(json);
				readerChoice.setLoaded(true);
				// Removing and then inserting at pos keeps the list's size and order while
				// swapping in the loaded item.
				lstReadersChoice.remove(pos);
				lstReadersChoice.add(pos, readerChoice);
				// after the screen has left, onActivityCreated draws the loaded copy if it shows again
				if (!isAdded()) {
					return;
				}
				fillData(readerChoice);
				// Uses the menu stored by onPrepareOptionsMenu to bring the Like and Bookmark
				// icons in line with the parsed state.
				fillMenu();
			}
		};
	}

	/**
	 * Draws every section from the given item; the parameter shadows the field of the same name.
	 */
	private void fillData(MReadersChoice readerChoice) {
		imageLoader.displayImage(readerChoice.getImageUrl(), ivThumb, options,
				animateFirstListener);
		tvName.setText(Html.fromHtml("By <font color='#e55b00'>"
				+ TextRefineUtil.refineString(readerChoice.getAuthorName())
				+ "</font>"));

		tvDateTime.setText(TextRefineUtil.refineString(getString(R.string.readers_choice)
				+ " | " + readerChoice.getCreateAt()));
		String summaryContent;
		// An empty or null review is replaced by a placeholder paragraph, so the web view never
		// shows a blank page.
		summaryContent = (TextUtils.isEmpty(readerChoice.getReviewContent())) ? "<p>Information blank.</p>"
				: readerChoice.getReviewContent();

		// Loaded with an asset base URL so the template's file URL for the font can be resolved.
		wvReview.loadDataWithBaseURL("file:///android_asset",
				String.format(PAGE_HTML, summaryContent), "text/html", "utf-8",
				null);

		// Builds two lines, the label and the address, and treats a null address as empty text;
		// generateSpannableString then styles the label and the address differently.
		btnLocation.setText(
				generateSpannableString(
						getString(R.string.location)
								+ "\n"
								+ (readerChoice.getAddress() == null ? "" 
										: readerChoice.getAddress()),
						getString(R.string.location), 
						(readerChoice.getAddress() == null ? "" 
								: readerChoice.getAddress())
						),
				TextView.BufferType.SPANNABLE);
		tvResInfo.setText(
				generateSpannableString(
						getString(R.string.restaurant_information) + "\n"
								+ readerChoice.getRestaurantName(),
						getString(R.string.restaurant_information), readerChoice
								.getRestaurantName()), TextView.BufferType.SPANNABLE);
		// The map thumbnail is loaded only when a URL exists, and goToRestaurantMap reads its
		// center from that same URL.
		if (!TextUtils.isEmpty(readerChoice.getStaticMapUrl()))
			imageLoader.displayImage(readerChoice.getStaticMapUrl(),
					this.ibLocation, animateFirstListener);

		tvTitleCmt.setText(this.getString(R.string.comment) + " ("
				+ readerChoice.getCommentsCount() + ")");
		// Shows the last comment with its avatar when one exists, and otherwise shows only the
		// empty-comment text.
		if (!TextUtils.isEmpty(readerChoice.getLastCommentContent())) {
			// show comment layout
			this.ivLastAvar.setVisibility(View.VISIBLE);
			this.tvLastCmt.setVisibility(View.VISIBLE);
			this.tvEmptyComment.setVisibility(View.GONE);
			imageLoader.displayImage(
					readerChoice.getLastCommentUserAvatar(), ivLastAvar,
					optionsAvatar);
			tvLastCmt.setText(TextRefineUtil.refineString(readerChoice.getLastCommentContent()));
		} else {
			// show empty comment layout
			this.ivLastAvar.setVisibility(View.GONE);
			this.tvLastCmt.setVisibility(View.GONE);
			this.tvEmptyComment.setVisibility(View.VISIBLE);
		}

		// fill avatar liked's area
		tvTitleLiked.setText(getString(R.string.liked) + " ("
				+ TextRefineUtil.refineString(Integer.toString(readerChoice.getLikesCount()) + ")"));
		List<MUser> listLikedUser = readerChoice.getLastLikedBy();
		
		// Stops at five because there are five avatar views. For example, 8 likers fill slots 0 to
		// 4, while 2 likers fill slots 0 and 1 and leave the rest unchanged.
		for (int i = 0; i < listLikedUser.size() && i != 5; i++) {
			imageLoader.displayImage(listLikedUser.get(i).getAvatar(), listLikedAvatar.get(i), optionsAvatar);
		}

		// Only sets the ribbon; clearing it is left to handleUnBookmarkedEvent.
		if (readerChoice.isBookmarked()) {
			ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
		}
	}

	/**
	 * Index 0 and 2 are Like and Bookmark because of the order in which onPrepareOptionsMenu adds
	 * them.
	 */
	private void fillMenu() {
		int idDrawbleLike = R.drawable.icon_like_large;
		if (readerChoice.isLiked()) {
			idDrawbleLike = R.drawable.icon_liked_large;
		}

		int idDrawableBookmark = R.drawable.icon_favourite;
		if (readerChoice.isBookmarked()) {
			idDrawableBookmark = R.drawable.icon_favourited;
		}

		menu.getItem(0).setIcon(idDrawbleLike).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.getItem(2).setIcon(idDrawableBookmark).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	/**
	 * Caches the views, routes their clicks to onClick, sets their fonts and builds the avatar
	 * list in order. It must run before fillData.
	 */
	private void findViews(View v) {
		layoutAds = (LinearLayout) v.findViewById(R.id.layout_ads);
		ivThumb = (ImageView) v.findViewById(R.id.ivThumb);
		ivBookmark = (ImageView) v.findViewById(R.id.imgBookmarkedReaderChoice);
		tvName = (TextView) v.findViewById(R.id.tvName);
		tvDateTime = (TextView) v.findViewById(R.id.tvDateTime);
		tvReview = (TextView) v.findViewById(R.id.tvReview);
		btnReview = (Button) v.findViewById(R.id.btnReview);
		wvReview = (WebView) v.findViewById(R.id.wvReview);

		tvResInfo = (Button) v
				.findViewById(R.id.tvResInfo);
		btnLocation = (Button) v.findViewById(R.id.btnLocation);

		btnRate = (ImageButton) v.findViewById(R.id.btnRating);
		ibLocation = (ImageButton) v.findViewById(R.id.ibLocation);
		tvUserRating = (TextView) v.findViewById(R.id.tvUserRating);
		ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);

		tvTitleCmt = (TextView) v.findViewById(R.id.tvTitleCmt);
		layoutComment = (LinearLayout) v.findViewById(R.id.layoutComment);
		ivLastAvar = (CircleImage) v.findViewById(R.id.ivLastAvatar);
		tvLastCmt = (TextView) v.findViewById(R.id.tvComment);
		btnComment = (Button) v.findViewById(R.id.btnComment);

		btnReview.setOnClickListener(this);
		btnLocation.setOnClickListener(this);
		tvResInfo.setOnClickListener(this);
		btnRate.setOnClickListener(this);
		ibLocation.setOnClickListener(this);
		layoutReview = (LinearLayout) v.findViewById(R.id.layoutReview);
		btnComment.setOnClickListener(this);
		this.tvEmptyComment = (TextView) v.findViewById(R.id.tvEmptyComment);
		this.tvEmptyLocation = (TextView) v.findViewById(R.id.tvEmptyLocation);

		this.tvEmptyComment.setTypeface(FontUtility.get(mContext,
				"Oswald-Light.ttf"));
		this.tvEmptyLocation.setTypeface(FontUtility.get(mContext,
				"Oswald-Light.ttf"));

		tvTitleLiked = (TextView) v.findViewById(R.id.tvTitleLike);
		ivLiked1 = (CircleImage) v.findViewById(R.id.ivAvatar1);
		ivLiked2 = (CircleImage) v.findViewById(R.id.ivAvatar2);
		ivLiked3 = (CircleImage) v.findViewById(R.id.ivAvatar3);
		ivLiked4 = (CircleImage) v.findViewById(R.id.ivAvatar4);
		ivLiked5 = (CircleImage) v.findViewById(R.id.ivAvatar5);
		

		tvResInfo.setTypeface(FontUtility.get(getActivity(),
				"Oswald-Regular.ttf"));
		tvReview.setTypeface(FontUtility.get(getActivity(),
				"Oswald-Regular.ttf"));
		btnLocation.setTypeface(FontUtility.get(getActivity(),
				"Oswald-Regular.ttf"));
		tvUserRating.setTypeface(FontUtility.get(getActivity(),
				"Oswald-Regular.ttf"));
		tvLastCmt.setTypeface(FontUtility.get(getActivity(),
				"Oswald-Regular.ttf"));
		tvTitleCmt.setTypeface(FontUtility.get(getActivity(),
				"Oswald-Regular.ttf"));
		tvTitleLiked.setTypeface(FontUtility.get(getActivity(),
				"Oswald-Regular.ttf"));
		tvName.setTypeface(FontUtility.get(getActivity(),
				"Oswald-Regular.ttf"));
		tvDateTime.setTypeface(FontUtility.get(getActivity(),
				"Oswald-Regular.ttf"));
		// The order of these adds fixes the slot indexes that fillData and updateLikedAvatar use.
		listLikedAvatar.add(ivLiked1);
		listLikedAvatar.add(ivLiked2);
		listLikedAvatar.add(ivLiked3);
		listLikedAvatar.add(ivLiked4);
		listLikedAvatar.add(ivLiked5);

		// stretch the overlay buttons to the height of their layouts once laid out
		wvReview.post(new Runnable() {
			@Override
			public void run() {
				// The casts need btnReview and btnComment to sit inside RelativeLayout parents.
				RelativeLayout.LayoutParams paramBtnReview = (RelativeLayout.LayoutParams) btnReview
						.getLayoutParams();
				paramBtnReview.height =  layoutReview.getHeight();
				btnReview.setLayoutParams(paramBtnReview);

				RelativeLayout.LayoutParams paramBtnComment = (RelativeLayout.LayoutParams) btnComment
						.getLayoutParams();
				paramBtnComment.height = layoutComment.getHeight();
				btnComment.setLayoutParams(paramBtnComment);
			}
		});
	}

	/**
	 * The location and restaurant-info buttons both open the restaurant section; review and
	 * comment open their own sections; the map thumbnail opens the map, and the rating button
	 * opens the popup.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnLocation:
			goToSubContentReview(false, true, false, readerChoice);
			break;
		case R.id.ibLocation:
			goToRestaurantMap();
			break;

		case R.id.btnRating:
			showRatingPopup();
			break;

		case R.id.btnReview:
			goToSubContentReview(true, false, false, readerChoice);
			break;
		case R.id.tvResInfo:
			goToSubContentReview(false, true, false, readerChoice);
			break;
		case R.id.btnComment:
			goToSubContentReview(false, false, true, readerChoice);
			break;
		}
	}

	public void goToRestaurantMap() {
		// The map takes OneMap x,y (not latitude and longitude): the center of the static map shown.
		// Without a static map there is no place to show.
		String center = TextUtils.isEmpty(readerChoice.getStaticMapUrl()) ? null : Uri.parse(readerChoice.getStaticMapUrl()).getQueryParameter("center");
		if (center == null) {
			return;
		}
		// For example, a center of "100,200" splits into "100" and "200", which are passed as x
		// and y.
		String[] xy = center.split(",");
		gotoRestaurantMap(xy[0], xy[1], readerChoice, "readerschoice");
	}

	/**
	 * Exactly one of the flags selects the section the sub-view shows. The options menu is
	 * switched off first so that this fragment's items don't appear over the sub-view, and the
	 * switch happens only when the host is a ContentActivity.
	 */
	public void goToSubContentReview(boolean review, boolean res,
			boolean comment, MReadersChoice info) {
		this.setHasOptionsMenu(false);
		if (getActivity() != null && getActivity() instanceof ContentActivity) {
			ContentActivity activity = (ContentActivity) getActivity();
			ReaderChoiceSubViewFragment subFragment = new ReaderChoiceSubViewFragment(
					info, review, res, comment);
			activity.switchContent(subFragment, true, false);
		}
	}

	private void showRatingPopup() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The popup receives the content type, the item id, the screen size, an inflated rating
		// layout and btnRate as its anchor.
		new PopupRating(this, "readerschoice",
				readerChoice.getId(), display.getWidth(), display.getHeight(),
				inflater.inflate(R.layout.dialog_rating, null, false), btnRate);
	}

	/**
	 * Colors the first occurrence of textBold black, then gives the first occurrence of textNormal
	 * gray color, 0.8 relative size and the light font. For example, with the label "Location" and
	 * the text "Location\nABC", offsets 0 to 8 become black and offsets 9 to 12 get the gray
	 * style. textNormal is styled only if textBold is found, and a null allText yields an empty
	 * string.
	 */
	public SpannableString generateSpannableString(String allText,
			String textBold, String textNormal) {
		SpannableString spannable;
		if (allText == null) {
			spannable = new SpannableString("");
		} else {
			spannable = new SpannableString(allText);
			int startBold = allText.indexOf(textBold);

			if (startBold != -1) {
				// Despite its name, this holds the end offset of the bold range, not its length.
				int lengthBold = startBold + textBold.length();
				spannable.setSpan(new ForegroundColorSpan(Color.BLACK),
						startBold, lengthBold, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				int startNormal = allText.indexOf(textNormal);
				if (startNormal != -1) {
					int lengthNormal = startNormal + textNormal.length();
					spannable.setSpan(
							new StyleSpan(
									android.graphics.Typeface.NORMAL),
							startNormal,
							lengthNormal,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					spannable.setSpan(new ForegroundColorSpan(Color.GRAY),
							startNormal, lengthNormal,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new RelativeSizeSpan(0.8f), startNormal,
							lengthNormal, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(
							new SoshiokTypeSpan(FontUtility.get(getActivity(),
									"Oswald-Light.ttf")), startNormal,
							lengthNormal, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

		}

		return spannable;
	}

	/**
	 * Runs after a bookmark succeeds: it updates the model, shows the ribbon and asks the base
	 * class to refresh the menu items.
	 */
	@Override
	public void handleBookmarkedEvent() {
		readerChoice.setBookmarked(true);
		ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
		refreshMenuItems();
	}

	@Override
	public void handleUnBookmarkedEvent() {
		readerChoice.setBookmarked(false);
		// Resource 0 clears the ribbon image; the menu icon was already reset when the action was
		// chosen.
		ivBookmark.setImageResource(0);
	}

	@Override
	public void handleErrorEvent() {

	}

	/**
	 * The isLiked guard makes a repeated event count only once. For example, 7 likes become 8 on
	 * the first event and stay 8 afterwards.
	 */
	@Override
	public void handleLikedEvent() {
		if (!readerChoice.isLiked()) {
			readerChoice.setLiked(true);
			int newLikesCount = readerChoice.getLikesCount() + 1;
			readerChoice.setLikesCount(newLikesCount);
			refreshMenuItems();
		}
	}

	@Override
	public void handleViewEvent() {
		// Only the local count changes; nothing on screen is redrawn here.
		readerChoice.setViewsCount(readerChoice.getViewsCount() + 1);
	}

	@Override
	public void handleNoteEvent(boolean isWriteNote) {

	}

	@Override
	public void handleRatingEvent(float rate, int rateCount) {
		// Values outside 0 to 5 are ignored and leave the bar as it was.
		if (rate >= 0f && rate <= 5f)
			ratingBar.setRating(rate);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("Result", "have result");

	}

	/**
	 * Called only from the like action for a logged-in user who hasn't liked yet, before the model
	 * is updated. It shows the count plus one, puts the current user's avatar in slot 0 and shifts
	 * up to four earlier likers into slots 1 to 4; for example, 3 likes are shown as 4, and likers
	 * A, B and C move to slots 1, 2 and 3.
	 */
	private void updateLikedAvatar() {
		List<MUser> listLikedUser = readerChoice.getLastLikedBy();
		tvTitleLiked.setText(getString(R.string.liked)+ "(" + TextRefineUtil.refineString(Integer.toString(readerChoice.getLikesCount()+1) + ")"));
		imageLoader.displayImage(UserUtility.getUser(mContext).getAvatar(), listLikedAvatar.get(0), optionsAvatar);

		for (int i = 0; i < listLikedUser.size() && i != 4; i++) {
			imageLoader.displayImage(listLikedUser.get(i).getAvatar(), listLikedAvatar.get(i+1), optionsAvatar);
		}
	}

}
