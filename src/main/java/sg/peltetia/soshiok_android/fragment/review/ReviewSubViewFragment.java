/*
 * Displays one review inside a fragment with section buttons, an action bar of like, bookmark,
 * comment and share icons, and an ad strip. onCreate restores the review before onCreateView runs
 * findViews, which reads the review's title and restaurant. onActivityCreated then highlights a
 * section button and swaps the matching child fragment in through the activity's fragment manager.
 * Clicks re-enter the same setGroupSection path, or change the review's liked and bookmarked flags
 * and the icons that mirror them. The comment section reports back through two listeners, which
 * repaint the icons or toggle the ad strip.
 */
package sg.peltetia.soshiok_android.fragment.review;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.actionbarsherlock.view.MenuItem;
import com.at.ATParams;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.base.CommentFragment;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.EllipsizingTextView;
import sg.peltetia.soshiok_android.widget.SharePopupWindow;

/**
 * Shows one review with three mutually exclusive sections (review, restaurant info, comments)
 * swapped into subViewContent. The review must come from the four-argument constructor (or, after
 * a framework re-creation, from the saved state), because findViews reads its title and restaurant.
 */
@SuppressLint("ValidFragment")
public class ReviewSubViewFragment extends BaseDetailFragment implements View.OnClickListener, BaseDetailFragment.ActionButtonListener{

	private EllipsizingTextView tvTitle;
	private Button btnReview, btnRestaurant, btnComment;
	private ImageButton ibLike, ibBookmark, ibComment, ibShare;
	/**
	 * Built on the first share click that opens it and kept afterwards, so later clicks only show
	 * or dismiss the same popup.
	 */
	SharePopupWindow sharePopup;

	/**
	 * Only the four-argument constructor and onCreate write these three flags; setGroupSection
	 * works on its own arguments, so onSaveInstanceState stores the section chosen at
	 * construction, not the one last clicked.
	 */
	private boolean isShowReview = true;
	private boolean isShowResInfo = false;
	private boolean isShowComment = false; 
	private FragmentTransaction transaction;
	
	private LinearLayout layoutAds;
	
	private MReview review = null;

	public final String MENU_COMMENT = "Comment";
	public final String MENU_BOOKMARK = "Bookmark";
	public final String MENU_SHARE = "Share";
	public final String MENU_LIKE = "Like";
	public final String MENU_NOTE = "Note";
	public final int ID_MENU_LIKE = 0;
	public final int ID_MENU_COMMENT = 1;
	public final int ID_MENU_BOOKMARK = 2;
	public final int ID_MENU_SHARE = 3;
	public final int ID_SUBMENU_SHARE_FACEBOOK = 4;
	public final int ID_SUBMENU_SHARE_TWITTER = 5;
	public final int ID_SUBMENU_SHARE_EMAIL = 6;
	
	/**
	 * Leaves review null, so onCreate must find it in the saved state before findViews
	 * dereferences it.
	 */
	public ReviewSubViewFragment(){}
		
	@SuppressLint("ValidFragment")
	public ReviewSubViewFragment(MReview review, boolean isShowReview, boolean isShowResInfo, boolean isShowComment) {
		this.review = review;
		this.isShowReview = isShowReview;
		this.isShowResInfo = isShowResInfo;
		this.isShowComment = isShowComment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null check keeps a review already set by the constructor from being replaced by
		// bundle contents.
		if (savedInstanceState != null && review == null) {
			review = (MReview) savedInstanceState.getSerializable("review");
			isShowReview = savedInstanceState.getBoolean("isShowReview");
			isShowResInfo = savedInstanceState.getBoolean("isShowResInfo");
			isShowComment = savedInstanceState.getBoolean("isShowComment");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("review", review);
		outState.putBoolean("isShowReview", isShowReview);
		outState.putBoolean("isShowResInfo", isShowResInfo);
		outState.putBoolean("isShowComment", isShowComment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ADJUST_NOTHING stops the window from resizing when the keyboard opens; onDestroyView
		// switches to ALWAYS_HIDDEN when the view is torn down.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.review_subcontent, container,
				false);
		
		// Registers this fragment with the base class as its action listener, the role its
		// ActionButtonListener implementation fills.
		actionListener = this;
		findViews(view);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(false, null, "Reviews", false);
		
		// Must run after findViews, because setGroupSection marks the section buttons as selected
		// and then commits a fragment transaction.
		setGroupSection(isShowReview, isShowResInfo, isShowComment);
		
		// When the ad arrives, it is appended to layoutAds unless the ad view is GONE; the comment
		// section's hide callback acts on layoutAds, not on adView.
		adView = createAdView(ConstantAds.ADSIZE_320X50, "YOUR_AD_UNIT_ID", new BaseFragment.AdsLoaded() {
			@Override
			public void onLoaded() {
				isHeadingAdLoaded = true;
				
				if(adView.getVisibility() != View.GONE)
					layoutAds.addView(adView);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so no menu selection falls through to other handlers.
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	private void findViews(View view) {
		
		layoutAds = (LinearLayout) view.findViewById(R.id.layout_ads);
		// menu bar
		ibLike = (ImageButton) view.findViewById(R.id.ibLike);
		ibBookmark = (ImageButton) view.findViewById(R.id.ibBookmark);
		ibComment = (ImageButton) view.findViewById(R.id.ibComment);
		ibShare = (ImageButton) view.findViewById(R.id.ibShare);

		ibLike.setOnClickListener(this);
		ibBookmark.setOnClickListener(this);
		ibComment.setOnClickListener(this);
		ibShare.setOnClickListener(this);
		
		tvTitle = (EllipsizingTextView) view.findViewById(R.id.tvTitle);
		tvTitle.setMaxLines(1);
		tvTitle.setText(review.getTitle());

		btnReview = (Button) view.findViewById(R.id.btnSectionReview);
		btnRestaurant = (Button) view.findViewById(R.id.btnSectionRestaurant);
		// With no restaurant, the button is disabled; onClick repeats the null check before
		// switching to restaurant info.
		if(review.getRestaurant() == null)
		{
			btnRestaurant.setEnabled(false);
		}
		btnComment = (Button) view.findViewById(R.id.btnSectionComment);

		btnReview.setTypeface(FontUtility.get(getActivity(), "Roboto-Regular.ttf"));
		btnRestaurant.setTypeface(FontUtility.get(getActivity(),"Roboto-Regular.ttf"));
		btnComment.setTypeface(FontUtility.get(getActivity(),"Roboto-Regular.ttf"));
		tvTitle.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		
		btnReview.setOnClickListener(this);
		btnRestaurant.setOnClickListener(this);
		btnComment.setOnClickListener(this);

		initMenuBar();
	}

	/**
	 * Button highlight and shown content always take the same three flags, so they cannot drift
	 * apart.
	 */
	public void setGroupSection(boolean isShowReview, boolean isShowRestInfo, boolean isShowComment) {
		
		btnReview.setSelected(isShowReview);
		btnRestaurant.setSelected(isShowRestInfo);
		btnComment.setSelected(isShowComment);
		
		showContentFragment(isShowReview, isShowRestInfo, isShowComment);
	}

	/**
	 * Review takes precedence over restaurant info, which takes precedence over comments: (false,
	 * true, true) shows restaurant info. If all three are false, the transaction is begun but
	 * never committed, and the content stays as it was.
	 */
	public void showContentFragment(boolean isShowReview, boolean isShowRestInfo, boolean isShowComment) {
		transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		if (isShowReview) 
		{
			transaction.replace(R.id.subViewContent, new SubReviewFragment(review)).commit();
		}
		else
		{
			if (isShowRestInfo)
			{
				transaction.replace(R.id.subViewContent, new SubRestInfomationFragment(review)).commit();
			}
			else  if(isShowComment){
				// onCommentSuccess reruns initMenuBar so the icons are repainted from the review's
				// flags after a comment.
				transaction.replace(R.id.subViewContent, new CommentFragment(review.getId(), review.getTitle(), "review", true, review, new ActionCommentListener() {
					
					@Override
					public void onCommentSuccess() {
						
						initMenuBar();
					}
				}, new ShowHideAdsListener() {
					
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

	}

	@Override
	public void onClick(View v) {
		
		// Any click makes the ad strip visible again, undoing a hide requested by the comment
		// section.
		layoutAds.setVisibility(View.VISIBLE);
		
		if (v == btnReview) {
			ATTagging.tagClicks(mContext, "review button clicked","19" ,"", ATParams.clicType.navigation);
			setGroupSection(true, false, false);
		} else if (v == btnRestaurant) {
			ATTagging.tagClicks(mContext, "restaurant button clicked","19" ,"", ATParams.clicType.navigation);
			if(review.getRestaurant() != null)
				setGroupSection(false, true, false);
		} else if (v == btnComment) {
			ATTagging.tagClicks(mContext, "comment button clicked::"+review.getTitle(),"19" ,"", ATParams.clicType.navigation);
			setGroupSection(false, false, true);

		} else if (v == ibComment) {
			ATTagging.tagClicks(mContext, "comment button clicked::"+review.getTitle(),"19" ,"", ATParams.clicType.navigation);
			setGroupSection(false, false, true);

		} else if (v == ibLike) {
			ATTagging.tagClicks(mContext, "like button clicked::"+review.getTitle(),"19" ,"", ATParams.clicType.navigation);
			// An already-liked review only gets a toast and sends no request. Otherwise
			// likeArticle is always called, but the icon is highlighted early only for a logged-in
			// user.
			if (review.isLiked()) {
				ToastUtility.showToastWithImage(mContext, -1, "Previously Liked!", 0);
			} else {
				// mark as liked right away only when the user is logged in
				if(UserUtility.isLogin(mContext))
				{
					review.setLiked(true);
					ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
				}
				likeArticle("review", review.getId(), review.getTitle());
			}
		}  else if (v == ibBookmark) {
			ATTagging.tagClicks(mContext, "bookmark button clicked::"+review.getTitle(),"19" ,"", ATParams.clicType.navigation);
			// Unbookmarking updates the flag and icon straight away, with no login check.
			// Bookmarking does so only when logged in, and bookmarkArticle is called either way.
			if (review.isBookmarked()) {
				review.setBookmarked(false);
				ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
				unbookmarkArticle("review", review.getId());
			}else {
				if(UserUtility.isLogin(mContext))
				{
					review.setBookmarked(true);
					ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
				}
				bookmarkArticle("review", review.getId());
			}
		} else if (v == ibShare) {
			ATTagging.tagClicks(mContext, "share button clicked::"+review.getTitle(),"19" ,"", ATParams.clicType.navigation);
			// The result of changeBtShare picks the branch: true opens the popup (building it on
			// first use, else calling show), false dismisses it. The dismiss listener calls
			// changeBtShare again, so the button state follows the popup however it closes.
			if(changeBtShare(ibShare)){
				if(sharePopup == null){
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.dialog_share, null, false);  

					sharePopup = new SharePopupWindow(this, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,layout, getView());
					sharePopup.setData(review);
					
					sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							changeBtShare(ibShare);	
						}
					});
				} 
				else {
					sharePopup.show();
				}								
			}else{
				if(sharePopup != null)
				{
					sharePopup.dismiss();
				}
			}
		}
	}

	/**
	 * The comment and like icons are only ever switched to highlighted here. Bookmark is set in
	 * both directions because it can be undone.
	 */
	private void initMenuBar() {
		if(review.isCommented())
			ibComment.setImageResource(R.drawable.icon_bar_comment_highlight);
		if(review.isLiked())
			ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
		if(review.isBookmarked())
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
		else
			ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
	}
	
	@Override
	public void handleBookmarkedEvent() {
		// Only the bookmarked path calls refreshMenuItems; handleUnBookmarkedEvent changes the
		// flag alone.
		review.setBookmarked(true);
		refreshMenuItems();
	}
	
	@Override
	public void handleUnBookmarkedEvent() {
		review.setBookmarked(false);
	}
	
	@Override
	public void handleViewEvent() {}

	@Override
	public void handleLikedEvent() {}

	@Override
	public void handleNoteEvent(boolean isEmpty) {}
	
	@Override
	public void handleRatingEvent(float ratingNumber, int countTotal) {}
	
	@Override
	public void handleErrorEvent() {}
	
	@Override
	public void onDestroyView() {
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onDestroyView();
	}
	
	/**
	 * Implemented inline in showContentFragment and handed to CommentFragment, which uses it to
	 * toggle the visibility of layoutAds.
	 */
	public interface ShowHideAdsListener{
		public void onShowAds();
		public void onHideAds();
	}
}
