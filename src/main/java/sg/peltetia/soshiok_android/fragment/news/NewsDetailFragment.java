/*
 * Shows one news article: its title, byline, publish date, featured image, counters and HTML body
 * in a WebView, with a bar of comment, like, bookmark and share buttons below. The article comes
 * in through the constructor and is written to and read back from the instance-state Bundle under
 * "curArticle". onCreateView inflates the layout and binds the views through findViews, and
 * onActivityCreated then fills them, so it relies on that binding having happened first. Clicks
 * start base-class actions, and the handle* callbacks of ActionButtonListener update curArticle
 * and re-sync the button icons through initMenuBar.
 */
package sg.peltetia.soshiok_android.fragment.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.at.ATParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.SharePopupWindow;

/**
 * ValidFragment is suppressed because of the constructor that takes an argument, and
 * SimpleDateFormat because the date format is built without an explicit Locale.
 */
@SuppressLint({ "ValidFragment", "SimpleDateFormat" })
public class NewsDetailFragment extends BaseDetailFragment implements
		BaseDetailFragment.ActionButtonListener, View.OnClickListener {
	private static final String PAGE_HTML = "<html>\n  <style type=\"text/css\"> \n   @font-face { \n       font-family: MyFont; \n       src: url(\"file:///android_asset/fonts/Roboto-Regular.ttf\") \n   } \n   body { \n       font-size: 15pt; \n color: #666666   } \n  </style> \n  <body bgcolor=\"#ffffff\">\n    %s<br>  </body>\n</html>";
	public static final String TAG = "NewsDetailFragment";
	// Keeps the custom-variable tagging in onCreateView to once per instance, even when the view
	// is rebuilt after returning from the back stack.
	private boolean isFirst = true;
	private TextView tvTitle;
	private TextView tvPublishDate;
	private TextView tvAuthorName;
	private TextView tvPublisherName;
	private TextView tvCountCmt;
	private TextView tvCountLike;
	private TextView tvCountView;
	private WebView wvContent;
	private ImageView ivThumb;
	private ImageView ivBookmark;
	private ImageButton ibLike;
	private ImageButton ibComment;
	private ImageButton ibShare;
	private ImageButton ibBookmark;
	// The single source for the counters and the like and bookmark icons; the handle* callbacks
	// change it in place.
	private MNews curArticle;
	private LinearLayout llAds;
	// Built lazily on the first share click and reused afterwards.
	SharePopupWindow sharePopup;

	/***
	 * Use this constructor for empty creation
	 */
	public NewsDetailFragment() {
		// The framework recreates fragments through this constructor, so curArticle stays null
		// until onCreate restores it from the saved Bundle.
		pagePre = pageAT;
	}

	/***
	 * Creates the fragment for the given news article.
	 * 
	 * @param newsArticle
	 *            : the article to display
	 */
	public NewsDetailFragment(MNews newsArticle) {
		curArticle = newsArticle;
		pagePre = pageAT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when no article was passed in, so a constructor argument takes precedence;
		// the key must match the one written in onSaveInstanceState.
		if (savedInstanceState != null && curArticle == null) {
			curArticle = (MNews) savedInstanceState.getSerializable("curArticle");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putSerializable requires MNews to be Serializable.
		outState.putSerializable("curArticle", curArticle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter News_Details_View "
				+ curArticle.getTitle(), mContext);

		if ((isFirst) && (curArticle != null)) {
			isFirst = false;
			// Null fields are replaced before tagging: the title becomes an empty string, and the
			// author falls back from author name to custom author and then to a single space; a
			// null article URL also becomes a space, otherwise it is prefixed with the site
			// address.
			ATTagging.tagCustomVariable(mContext, curArticle.getTitle() == null ? "" : curArticle.getTitle(),
					"6",
					curArticle.getAuthorName() == null ? (curArticle.getCustomAuthor() == null ? " "
							: curArticle.getCustomAuthor())
							: curArticle.getAuthorName(),
					curArticle.getArticleUrl() == null ? " "
							: "http://www.food-portal.example/" + curArticle.getArticleUrl(),
					"1", !UserUtility.isLogin (mContext),
					true);
			Log.v("news", "author name is " + curArticle.getAuthorName());
		}

		actionListener = this;
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.news_detail_fragments, null);
		findViews(view);
		// When the ad finishes loading, it is detached from any earlier parent before being added
		// to llAds, because a View can have only one parent and addView throws otherwise.
		adView = createAdView(ConstantAds.ADSIZE_320X50,
				"YOUR_AD_UNIT_ID", new BaseFragment.AdsLoaded() {

					@Override
					public void onLoaded() {
						if (adView.getParent() != null)
							((ViewGroup) adView.getParent()).removeView(adView);
						llAds.addView(adView);

					}
				});
		setCountView("news", curArticle.getId());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/* Init action bar */
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(false, null, "News", true, false, null, null);

		/* Init views */
		String output = null;
		if (curArticle.getCreated_at() != null) {

			// created_at is expected in this pattern; if parsing fails, the exception is only
			// printed and output stays null, which is then passed to refineString below.
			final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
			Date col;
			try {
				col = sdf.parse(curArticle.getCreated_at());
				String aa = col.toString();

				// Renders the parsed date as full weekday, full month name, two-digit day and
				// four-digit year.
				output = DateFormat.format("EEEE, MMMM dd, yyyy",
						sdf.parse(curArticle.getCreated_at())).toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		tvTitle.setText(curArticle.getTitle());

		// A value of "null" in any letter case counts as missing, just like an empty one. When
		// neither author field is usable, the author line is hidden and the publisher line gets
		// padding in its place.
		if (!TextUtils.isEmpty(curArticle.getAuthorName())
				&& !curArticle.getAuthorName().equalsIgnoreCase("null"))
			tvAuthorName.setText("By " + curArticle.getAuthorName());
		else if (!TextUtils.isEmpty(curArticle.getCustomAuthor())
				&& !curArticle.getCustomAuthor().equalsIgnoreCase("null"))
			tvAuthorName.setText("By " + curArticle.getCustomAuthor());
		else {
			tvPublisherName.setPadding(5, 10, 0, 5);
			tvAuthorName.setVisibility(View.GONE);
		}
		// The publisher uses the same fallback, from publisher name to custom publisher, and is
		// hidden when neither is usable.
		if (!TextUtils.isEmpty(curArticle.getPublisherName())
				&& !curArticle.getPublisherName().equalsIgnoreCase("null"))
			tvPublisherName.setText(curArticle.getPublisherName());
		else if (!TextUtils.isEmpty(curArticle.getCustomPublisher())
				&& !curArticle.getCustomPublisher().equalsIgnoreCase("null")) {
			tvPublisherName.setText(curArticle.getCustomPublisher());
		} else
			tvPublisherName.setVisibility(View.GONE);
		tvPublishDate.setText(TextRefineUtil.refineString(output));
		
		imageLoader.displayImage(curArticle.getFeaturedImage(), ivThumb,
				options);
		// Hands the comment counter view to the base class, which fills it from the article type
		// and id.
		getCommentCounts("news", curArticle.getId(), tvCountCmt);
		tvCountLike.setText(TextRefineUtil.refineString(String
				.valueOf(curArticle.getLikesCount())));
		tvCountView.setText(TextRefineUtil.refineString(String.valueOf(curArticle
				.getViewsCount())));

		// JavaScript runs in the article body, while file access is switched off.
		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.getSettings().setAllowFileAccess(false);
		// The two file-URL settings exist only from API 16, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wvContent.getSettings().setAllowFileAccessFromFileURLs(false);
			wvContent.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		

		// Only logs the video progress request and returns the default view.
		wvContent.setWebChromeClient(new WebChromeClient() {

			@Override
			public View getVideoLoadingProgressView() {
				Log.e("View getVideoLoadingProgressView",
						"i m View getVideoLoadingProgressView");

				return super.getVideoLoadingProgressView();
			}

		});

		// The asset base URL lets relative references in the article HTML resolve against the
		// app's assets folder.
		wvContent
				.loadDataWithBaseURL("file:///android_asset",
						curArticle.getContent(), "text/html", "utf-8", null);
		Log.v("current article", curArticle.getContent());

		// Check for bookmark
		if (curArticle.isBookmarked())
			ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
	}

	// Binds every view, routes the four bar buttons to onClick, applies the Roboto fonts and sets
	// the initial icons from the article state.
	private void findViews(View v) {
		llAds = (LinearLayout) v.findViewById(R.id.llAds);
		tvAuthorName = (TextView) v.findViewById(R.id.tvAuthorName);
		tvTitle = (TextView) v.findViewById(R.id.tvTitlePlace);
		ivBookmark = (ImageView) v.findViewById(R.id.imgBookmarked);
		tvPublisherName = (TextView) v.findViewById(R.id.tvPublisherName);
		tvPublishDate = (TextView) v.findViewById(R.id.tvPublishDate);
		wvContent = (WebView) v.findViewById(R.id.wvContentDetail);

		ivThumb = (ImageView) v.findViewById(R.id.ivThumb);

		tvCountCmt = (TextView) v.findViewById(R.id.tvCountCmt);
		tvCountLike = (TextView) v.findViewById(R.id.tvCountLike);
		tvCountView = (TextView) v.findViewById(R.id.tvCountView);

		ibLike = (ImageButton) v.findViewById(R.id.ibLike);
		ibBookmark = (ImageButton) v.findViewById(R.id.ibBookmark);
		ibComment = (ImageButton) v.findViewById(R.id.ibComment);
		ibShare = (ImageButton) v.findViewById(R.id.ibShare);

		ibLike.setOnClickListener(this);
		ibBookmark.setOnClickListener(this);
		ibComment.setOnClickListener(this);
		ibShare.setOnClickListener(this);
		
		tvTitle.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvAuthorName.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvPublisherName.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvPublishDate.setTypeface(FontUtility.get(getActivity(), "Roboto-Regular.ttf"));
		
		// init menu bar
		initMenuBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home pops the back stack; every item returns true, so all option selections are reported
		// as consumed.
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	@Override
	public void handleBookmarkedEvent() {
		// The model changes first so that initMenuBar, called at the end, picks the highlighted
		// bookmark icon.
		curArticle.setBookmarked(true);
		ivBookmark.setVisibility(View.VISIBLE);
		ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
		initMenuBar();
	}

	@Override
	public void handleUnBookmarkedEvent() {
		curArticle.setBookmarked(false);

		// Resource id 0 clears the image before the marker is hidden.
		ivBookmark.setImageResource(0);
		ivBookmark.setVisibility(View.GONE);
		initMenuBar();
	}

	@Override
	public void handleLikedEvent() {
		// The guard stops a repeated callback from counting the same like twice; unlike
		// onActivityCreated, the new count is shown without refineString.
		if (!curArticle.isLiked()) {
			curArticle.setLiked(true);
			curArticle.setLikesCount(curArticle.getLikesCount() + 1);
			tvCountLike.setText(String.valueOf(curArticle
					.getLikesCount()));
			initMenuBar();
		}
	}

	@Override
	public void handleViewEvent() {
		// Adds one locally on each callback without checking the article's liked-style flags.
		curArticle.setViewsCount(curArticle.getViewsCount() + 1);
		tvCountView.setText(String.valueOf(curArticle
				.getViewsCount()));
	}

	@Override
	public void handleErrorEvent() {
	}

	@Override
	public void handleRatingEvent(float rate, int count) {
	}

	@Override
	public void handleNoteEvent(boolean linked) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// Each branch tags the click with the article title and then acts on it.
		if (view == ibComment) {
			ATTagging.tagClicks(mContext, "comment button clicked::"
					+ curArticle.getTitle(), "19", "",
					ATParams.clicType.navigation);
			goToComment(curArticle.getId(), curArticle.getTitle(), true,
					"news", curArticle);
		} else if (view == ibLike) {
			ATTagging.tagClicks(mContext, "like button clicked::"
					+ curArticle.getTitle(), "19", "",
					ATParams.clicType.navigation);
			// An article that is already liked only gets a toast; otherwise the icon is
			// highlighted up front for logged-in users, and the model is changed later by
			// handleLikedEvent.
			if (curArticle.isLiked())
				ToastUtility.showToastWithImage(mContext, -1,
						"Previously Liked!", 0);
			else {
				if (UserUtility.isLogin(mContext))
					ibLike.setImageResource(R.drawable.icon_bar_like_highlight);

				likeArticle("news", curArticle.getId(),curArticle.getTitle());

			}
		} else if (view == ibBookmark) {
			ATTagging.tagClicks(mContext, "bookmark button clicked::"
					+ curArticle.getTitle(), "19", "",
					ATParams.clicType.navigation);
			// The icon changes before the request finishes; curArticle's bookmark flag is flipped
			// only in the handle callbacks.
			if (curArticle.isBookmarked()) {
				ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
				unbookmarkArticle("news", curArticle.getId());

			} else {
				if (UserUtility.isLogin(mContext))
					ibBookmark
							.setImageResource(R.drawable.icon_bar_bookmark_highlight);
				bookmarkArticle("news", curArticle.getId());
			}
		} else if (view == ibShare) {
			ATTagging.tagClicks(mContext, "share button clicked::"
					+ curArticle.getTitle(), "19", "",
					ATParams.clicType.navigation);
			// The return value of changeBtShare decides whether to show or dismiss. The dismiss
			// listener calls it again, so the button state follows the popup when it closes by
			// other means.
			if (changeBtShare(ibShare)) {
				/* Show popup window */
				if (sharePopup == null) {
					LayoutInflater layoutInflater = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View sharedView = layoutInflater.inflate(
							R.layout.dialog_share, null, false);
					// Built with this fragment's root view and the current article; later clicks
					// call show() on this same instance.
					sharePopup = new SharePopupWindow(this,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, sharedView, getView());
					sharePopup.setData(curArticle);
					sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							changeBtShare(ibShare);
						}
					});
				} else
					sharePopup.show();

			} else {
				if (sharePopup != null)
					sharePopup.dismiss();
			}
		}
	}

	/***
	 * Init the menu bar : Comment , Like , Bookmark
	 */

	private void initMenuBar() {
		// Set background for comment , like and bookmark if done by logged in
		// user
		if (curArticle.isCommented())
			ibComment.setImageResource(R.drawable.icon_bar_comment_highlight);
		// The comment and like icons are only ever set to highlighted here, never reset, while the
		// bookmark icon is set both ways so it follows unbookmarking.
		if (curArticle.isLiked())
			ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
		if (curArticle.isBookmarked())
			ibBookmark
					.setImageResource(R.drawable.icon_bar_bookmark_highlight);
		else
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
	}

	@Override
	public void onResume() {
		super.onResume();

	}
}
