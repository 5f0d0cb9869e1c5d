/*
 * Shows one reader's choice entry: the headline, photo and author, the review as HTML in a
 * WebView, the restaurant with its static map, and a bar for like, bookmark, comment and share.
 * setGroupSection decides which section is visible and places a fresh comment list in the child
 * container; the buttons call it with a single flag set. This fragment registers itself as
 * actionListener, and its handler methods update the entry object and then redraw the icons
 * through initMenuBar. The entry and the flags go into the saved-state bundle, so the empty
 * constructor can rebuild the screen.
 */
package sg.peltetia.soshiok_android.fragment.readerschoice;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.CommentFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewSubViewFragment;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * One reader's choice entry in three sections, picked by the buttons: the review, the restaurant
 * (name, address, map) and the comments. The constructor flags choose the first section shown, in
 * that priority order.
 */
@SuppressLint("ValidFragment")
public class ReaderChoiceSubViewFragment extends BaseDetailFragment implements View.OnClickListener,
		BaseDetailFragment.ActionButtonListener {

	/**
	 * Used with String.format: %s receives the review markup unescaped, so any literal percent
	 * sign added to this CSS must be written as %%.
	 */
	private static final String PAGE_HTML = "<html>\n"
			+ "  <style type=\"text/css\"> \n"
			+ "   @font-face { \n"
			+ "       font-family: MyFont; \n"
			+ "       src: url(\"file:///android_asset/fonts/Oswald-Regular.ttf\") \n"
			+ "   } \n"
			+ "   body { \n"
			+ "       font-family: MyFont; \n"
			+ "       font-size: 16pt; \n"
			+ "   } \n"
			+ "  </style> \n"
			+ "  <body bgcolor=\"#ffffff\">\n" + "    %s<br>\n" + "  </body>\n"
			+ "</html>";

	private MReadersChoice readerChoice;
	/**
	 * Hold the requested sections until setGroupSection replaces them with the one section
	 * actually shown.
	 */
	private boolean isShowReview, isShowResInfo, isShowComment;

	private TextView tvTitle, tvName, tvResName, tvAddress, tvEmptyLocation;
	private Button btnReview, btnRestaurant, btnComment;
	private ImageButton ibLike, ibBookmark, ibComment, ibShare, ibLocation;
	private ImageView ivThumb;
	private WebView wvReview;
	private View layoutSectionReview, layoutSectionRestaurant, subViewContent;
	private LinearLayout layoutAds;

	/**
	 * A fragment built this way gets its entry only from a saved state in onCreate, and
	 * onCreateView needs that entry.
	 */
	public ReaderChoiceSubViewFragment() {
	}

	public ReaderChoiceSubViewFragment(MReadersChoice readerChoice, boolean isShowReview, boolean isShowResInfo,
			boolean isShowComment) {
		this.readerChoice = readerChoice;
		this.isShowReview = isShowReview;
		this.isShowResInfo = isShowResInfo;
		this.isShowComment = isShowComment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bundle is read only while no entry is set, so an entry passed to the constructor is
		// kept.
		if (savedInstanceState != null && readerChoice == null) {
			readerChoice = (MReadersChoice) savedInstanceState.getSerializable("readerChoice");
			isShowReview = savedInstanceState.getBoolean("isShowReview");
			isShowResInfo = savedInstanceState.getBoolean("isShowResInfo");
			isShowComment = savedInstanceState.getBoolean("isShowComment");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("readerChoice", readerChoice);
		outState.putBoolean("isShowReview", isShowReview);
		outState.putBoolean("isShowResInfo", isShowResInfo);
		outState.putBoolean("isShowComment", isShowComment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter ReadersChoice_SubView " + readerChoice.getHeadline(), mContext);
		View view = inflater.inflate(R.layout.reader_choice_subcontent, container, false);
		// Set before the views are filled, so the like and bookmark results reach the handlers
		// below.
		actionListener = this;
		findViews(view);
		return view;
	}

	/**
	 * Besides finding the views, fills them from the entry and sets the initial icons, so it needs
	 * readerChoice set.
	 */
	private void findViews(View view) {
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		btnReview = (Button) view.findViewById(R.id.btnSectionReview);
		btnRestaurant = (Button) view.findViewById(R.id.btnSectionRestaurant);
		btnComment = (Button) view.findViewById(R.id.btnSectionComment);
		layoutSectionReview = view.findViewById(R.id.layoutSectionReview);
		layoutSectionRestaurant = view.findViewById(R.id.layoutSectionRestaurant);
		subViewContent = view.findViewById(R.id.subViewContent);
		layoutAds = (LinearLayout) view.findViewById(R.id.layout_ads);
		ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
		tvName = (TextView) view.findViewById(R.id.tvName);
		wvReview = (WebView) view.findViewById(R.id.wvReview);
		tvResName = (TextView) view.findViewById(R.id.tvResName);
		tvAddress = (TextView) view.findViewById(R.id.tvAddress);
		ibLocation = (ImageButton) view.findViewById(R.id.ibLocation);
		tvEmptyLocation = (TextView) view.findViewById(R.id.tvEmptyLocation);
		ibLike = (ImageButton) view.findViewById(R.id.ibLike);
		ibBookmark = (ImageButton) view.findViewById(R.id.ibBookmark);
		ibComment = (ImageButton) view.findViewById(R.id.ibComment);
		ibShare = (ImageButton) view.findViewById(R.id.ibShare);

		tvTitle.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
		tvName.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
		tvResName.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
		tvAddress.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
		btnReview.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		btnRestaurant.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		btnComment.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

		btnReview.setOnClickListener(this);
		btnRestaurant.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		ibLocation.setOnClickListener(this);
		ibLike.setOnClickListener(this);
		ibBookmark.setOnClickListener(this);
		ibComment.setOnClickListener(this);
		ibShare.setOnClickListener(this);

		tvTitle.setText(TextRefineUtil.refineString(readerChoice.getHeadline()));
		imageLoader.displayImage(readerChoice.getImageUrl(), ivThumb, options);
		// The author name is shown in orange, followed by the creation text, after Html.fromHtml
		// parses the markup.
		tvName.setText(Html.fromHtml("By <font color='#e55b00'>"
				+ TextRefineUtil.refineString(readerChoice.getAuthorName()) + "</font> | "
				+ TextRefineUtil.refineString(readerChoice.getCreateAt())));
		// An empty review is shown as a fixed placeholder paragraph instead of a blank page.
		String content = TextUtils.isEmpty(readerChoice.getReviewContent()) ? "<p>Information blank.</p>"
				: readerChoice.getReviewContent();
		// The asset base URL lets the page load files from the app's assets, such as the font the
		// template names.
		wvReview.loadDataWithBaseURL("file:///android_asset", String.format(PAGE_HTML, content), "text/html",
				"utf-8", null);
		tvResName.setText(TextRefineUtil.refineString(readerChoice.getRestaurantName()));
		tvAddress.setText(TextRefineUtil.refineString(readerChoice.getAddress()));
		// Without a map URL the map button is hidden, so its click handler, which parses that URL,
		// cannot run.
		if (TextUtils.isEmpty(readerChoice.getStaticMapUrl())) {
			ibLocation.setVisibility(View.GONE);
			tvEmptyLocation.setVisibility(View.VISIBLE);
		} else {
			imageLoader.displayImage(readerChoice.getStaticMapUrl(), ibLocation, options);
		}
		initMenuBar();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(false, null, getString(R.string.readers_choice), false);
		// Runs here because the views and the child fragment manager it uses already exist.
		setGroupSection(isShowReview, isShowResInfo, isShowComment);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	/**
	 * Review wins over restaurant, restaurant over comments; with no flag set, the review shows.
	 */
	public void setGroupSection(boolean review, boolean resInfo, boolean comment) {
		// Only one flag ends up true. For example, (false, true, true) gives restaurant shown and
		// comments off, and (false, false, false) falls through to the review.
		isShowComment = comment && !review && !resInfo;
		isShowResInfo = resInfo && !review;
		isShowReview = !isShowComment && !isShowResInfo;
		btnReview.setSelected(isShowReview);
		btnRestaurant.setSelected(isShowResInfo);
		btnComment.setSelected(isShowComment);
		layoutSectionReview.setVisibility(isShowReview ? View.VISIBLE : View.GONE);
		layoutSectionRestaurant.setVisibility(isShowResInfo ? View.VISIBLE : View.GONE);
		subViewContent.setVisibility(isShowComment ? View.VISIBLE : View.GONE);
		// Ads are made visible on every switch; the comment list can hide them again through the
		// listener below.
		layoutAds.setVisibility(View.VISIBLE);
		if (isShowComment) {
			// Each switch to comments replaces the container with a new CommentFragment hosted by
			// this fragment's child manager; the other sections only hide that container.
			getChildFragmentManager().beginTransaction().replace(R.id.subViewContent,
					new CommentFragment(readerChoice.getId(), readerChoice.getHeadline(), "readerschoice", true,
							readerChoice, new ActionCommentListener() {
								@Override
								public void onCommentSuccess() {
									// After a comment is posted, the like and bookmark icons are
									// redrawn from the entry.
									initMenuBar();
								}
							}, new ReviewSubViewFragment.ShowHideAdsListener() {
								@Override
								public void onShowAds() {
									layoutAds.setVisibility(View.VISIBLE);
								}

								@Override
								public void onHideAds() {
									layoutAds.setVisibility(View.GONE);
								}
							})).commit();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnReview) {
			setGroupSection(true, false, false);
		} else if (v == btnRestaurant) {
			setGroupSection(false, true, false);
		} else if (v == btnComment || v == ibComment) {
			setGroupSection(false, false, true);
		} else if (v == ibLocation) {
			// OneMap x,y: the center of the static map shown
			String[] xy = Uri.parse(readerChoice.getStaticMapUrl()).getQueryParameter("center").split(",");
			// Requires the map URL to carry a "center" parameter holding two comma-separated
			// values, which are passed on as strings.
			gotoRestaurantMap(xy[0], xy[1], readerChoice, "readerschoice");
		} else if (v == ibLike) {
			// A liked entry is never unliked here; a repeat tap only shows a toast.
			if (readerChoice.isLiked()) {
				ToastUtility.showToastWithImage(mContext, -1, "Previously Liked!", Toast.LENGTH_SHORT);
			} else {
				if (UserUtility.isLogin(mContext)) {
					// The icon changes at once only for a logged-in user; the entry itself is
					// updated when handleLikedEvent runs.
					ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
				}
				likeArticle("readerschoice", readerChoice.getId(), readerChoice.getHeadline());
			}
		} else if (v == ibBookmark) {
			if (readerChoice.isBookmarked()) {
				// The icon changes before the server answers; handleUnBookmarkedEvent then updates
				// the entry.
				ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
				unbookmarkArticle("readerschoice", readerChoice.getId());
			} else {
				if (UserUtility.isLogin(mContext)) {
					ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
				}
				bookmarkArticle("readerschoice", readerChoice.getId());
			}
		} else if (v == ibShare) {
			shareFacebook(readerChoice);
		}
	}

	/**
	 * The like icon is only ever set to highlighted here and never reset, while the bookmark icon
	 * follows the entry both ways.
	 */
	private void initMenuBar() {
		if (readerChoice.isLiked()) {
			ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
		}
		if (readerChoice.isBookmarked()) {
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
		} else {
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
		}
	}

	@Override
	public void handleBookmarkedEvent() {
		readerChoice.setBookmarked(true);
		initMenuBar();
	}

	@Override
	public void handleUnBookmarkedEvent() {
		readerChoice.setBookmarked(false);
		initMenuBar();
	}

	@Override
	public void handleLikedEvent() {
		// The guard makes the like count grow by one only, even if the event arrives twice.
		if (!readerChoice.isLiked()) {
			readerChoice.setLiked(true);
			readerChoice.setLikesCount(readerChoice.getLikesCount() + 1);
			initMenuBar();
		}
	}

	/**
	 * These events change nothing on this screen.
	 */
	@Override
	public void handleViewEvent() {
	}

	@Override
	public void handleErrorEvent() {
	}

	@Override
	public void handleRatingEvent(float rate, int rateCount) {
	}

	@Override
	public void handleNoteEvent(boolean isWriteNote) {
	}
}
