/*
 * Shows one user review with its photo and lets the reader like, bookmark, comment on, share or
 * delete it, or go to submit a new review. The review model is passed to the constructor or
 * restored from the saved bundle. onCreateView looks up the views, and onActivityCreated sets up
 * the action bar and binds the model into them through fillData. Button clicks call the inherited
 * like, bookmark and comment helpers, and the results come back through the ActionButtonListener
 * callbacks. Those callbacks update the model flags and repaint the icons through initMenuBar.
 * Delete runs through a confirmation dialog and a network call that, on success, opens the review
 * list with a refresh requested.
 */
package sg.peltetia.soshiok_android.fragment.userreviewsandphotos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.at.ATParams;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.interfaces.LoginHandle;
import sg.peltetia.soshiok_android.model.MReviewAndPhoto;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.LoginPopupWindow;

/**
 * The lint check is suppressed because the fragment has a constructor that takes arguments as well
 * as the no-arg one.
 */
@SuppressLint("ValidFragment")
public class UserReviewsAndPhotosArticleFragment extends BaseDetailFragment implements View.OnClickListener, BaseDetailFragment.ActionButtonListener {

    LinearLayout llAds;
    ImageButton ibBookmark;
    ImageButton ibComment;
    ImageButton ibShare;
    ImageButton ibClose;
    ImageButton ibLike;
    TextView tvTitle;
    TextView tvAuthor;
    TextView tvTime;
    ImageView ivThumb;
    WebView wvContent;

    /**
     * The review on display. findView, fillData and the click handlers use it without null checks,
     * so it must be set before the view is created.
     */
    MReviewAndPhoto mReviewAndPhoto;

    /** Page Html **/
    private static final String PAGE_HTML = "<html>\n" +
            "  <style type=\"text/css\"> \n" +
            "   @font-face { \n" +
            "       font-family: MyFont; \n" +
            "       src: url(\"file:///android_asset/fonts/Roboto-Regular.ttf\") \n" +
            "   } \n" +
            "   body { \n" +
            "       font-family: MyFont; \n" +
            "       font-size: 16pt; \n" +
            "   } \n" +
            "  </style> \n" +
            "  <body>\n    %s<br>\n  </body>\n</html>";


    Button btnSubmit;
    TextView tvLocation;

    /**
     * Used when the system recreates the fragment. The model stays null until onCreate reads it
     * back from the saved bundle.
     */
    public UserReviewsAndPhotosArticleFragment() {
        // Keeps the base page tag in pagePre so that fillData can build the titled page tag from
        // it.
        pagePre = pageAT;
    }

    public UserReviewsAndPhotosArticleFragment(MReviewAndPhoto mReviewAndPhoto) {
        this.mReviewAndPhoto = mReviewAndPhoto;

        pagePre = pageAT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when no model was supplied through the constructor, so a passed-in review
        // takes priority over a saved one.
        if (savedInstanceState != null && mReviewAndPhoto == null) {
            mReviewAndPhoto = (MReviewAndPhoto) savedInstanceState.getSerializable("mReviewAndPhoto");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the model so that an instance built with the no-arg constructor can restore it in
        // onCreate. This requires MReviewAndPhoto to be Serializable.
        outState.putSerializable("mReviewAndPhoto", mReviewAndPhoto);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_reviews_and_photos_article_fragment, container, false);
        // Registers this fragment as the base class's action listener, so like and bookmark
        // results arrive in the handle*Event methods below.
        actionListener = this;
        findView(view);

        // The ad loads asynchronously and is added to llAds only in the load callback, so llAds
        // must already be set when that callback fires.
        adView = createAdView(ConstantAds.ADSIZE_320X50, "/5908/SoShiok_Android/UserReview", new BaseFragment.AdsLoaded() {
            @Override
            public void onLoaded() {
                llAds.addView(adView);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // The same title goes into a different slot of the custom action bar depending on whether
        // a back button is shown.
        if (isShowBackButton) {
            showCustomActionBar(false, "Users' Reviews & Photos", null, false);
        } else {
            showCustomActionBar(false, null, "Users' Reviews & Photos", false);
        }

        // Runs each time the activity is created. The views are bound again every time, while the
        // analytics tagging inside is guarded by isFirst.
        fillData();
    }

    private void findView(View view) {
        llAds = (LinearLayout) view.findViewById(R.id.llAds);

        ibLike = (ImageButton) view.findViewById(R.id.ibLike);
        ibBookmark = (ImageButton) view.findViewById(R.id.ibBookmark);
        ibComment = (ImageButton) view.findViewById(R.id.ibComment);
        ibShare = (ImageButton) view.findViewById(R.id.ibShare);

        ibLike.setOnClickListener(this);
        ibBookmark.setOnClickListener(this);
        ibComment.setOnClickListener(this);
        ibShare.setOnClickListener(this);

        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        tvLocation= (TextView) view.findViewById(R.id.tvLocation);
        ibClose = (ImageButton) view.findViewById(R.id.ibClose);
        ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
        wvContent = (WebView) view.findViewById(R.id.wvContent);
        // A fully transparent background lets the layout's own background show behind the HTML.
        wvContent.setBackgroundColor(0x00000000);

        ibClose.setOnClickListener(this);

        // check If owner articles
        if (UserUtility.isLogin(mContext)) {
            // Show close button.
            if (TextRefineUtil.refineString(mReviewAndPhoto.getOwnerToken()).equals(UserUtility.getUser(mContext).getToken()) == true) {
                // The delete button is shown only when the logged-in user's token equals the
                // review's owner token. Otherwise it keeps the visibility set in the layout.
                ibClose.setVisibility(View.VISIBLE);
            }
        }

        // set font
        tvTime.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
        tvTitle.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
        tvAuthor.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
        tvLocation.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
    }

    /**
     * Makes tagging happen once per fragment instance. The flag is not saved in the bundle, so a
     * recreated instance starts at true again.
     */
    private boolean isFirst = true;
    @SuppressLint("SimpleDateFormat")
    private void fillData() {
        if (isFirst && mReviewAndPhoto != null) {
            // set tag
            isFirst = false;

            // Builds the page tag from the saved prefix plus the review title.
            pageAT = ATTagging.createPage(pagePre, mReviewAndPhoto.getTitle());

            // paramsAT is a list shared with the base class. Clearing it drops entries from any
            // earlier page before the new ones are added.
            paramsAT.clear();
            paramsAT.add(new BasicNameValuePair("3", "2"));

            // The author parameter is added only when the name is not null. Title and author are
            // passed as empty strings when null.
            if (mReviewAndPhoto.getAuthorName() != null) {
                paramsAT.add(new BasicNameValuePair("5", mReviewAndPhoto.getAuthorName()));
            }

            ATTagging.sendTag(mContext);
            ATTagging.tagCustomVariable(mContext,
                    mReviewAndPhoto.getTitle() == null ? "" : mReviewAndPhoto.getTitle(),
                    "10",
                    mReviewAndPhoto.getAuthorName() == null ? "" : mReviewAndPhoto.getAuthorName(), "", "",
                    UserUtility.isLogin(mContext), true
            );
        }

        tvTitle.setText(TextRefineUtil.refineString(mReviewAndPhoto.getTitle()));
        tvAuthor.setText("By "+TextRefineUtil.refineString(mReviewAndPhoto.getAuthorName()));

        // Unlike the title and author, the address is set without going through refineString.
        tvLocation.setText(mReviewAndPhoto.getAddress());

        // TextUtils.isEmpty is true for both null and empty strings, so in either case the image
        // view is removed from the layout rather than left blank.
        if (!TextUtils.isEmpty(mReviewAndPhoto.getImageUrl())) {
            imageLoader.displayImage(mReviewAndPhoto.getImageUrl(), ivThumb, options);
        } else {
            ivThumb.setVisibility(View.GONE);
        }

        wvContent.loadDataWithBaseURL(
                "file:///android_asset", String.format(PAGE_HTML, mReviewAndPhoto.getReviewContent()), "text/html", "utf-8", null
        );

        try {
            // Only a yyyy-MM-dd prefix is read. DateFormat.parse stops after the pattern, so a
            // trailing time part is ignored. The result is re-rendered as weekday, abbreviated
            // month, two-digit day and year.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date createAt = df.parse(mReviewAndPhoto.getCreatedDate());

            String dateShow = android.text.format.DateFormat.format("EEEE, MMM dd, yyyy", createAt).toString();
            tvTime.setText(dateShow);
        } catch (ParseException e) {
            // If parsing fails, the text falls back to a different getter, getCreatedAt, shown as
            // raw text.
            tvTime.setText(TextRefineUtil.refineString(mReviewAndPhoto.getCreatedAt()));
            e.printStackTrace();
        }

        // init MenuBar
        initMenuBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops the back stack. The method returns true for every item, so every menu
        // selection is consumed here.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The branches match on view identity against the fields set in findView.
        if (v == ibClose) {
            ATTagging.tagClicks(mContext, "close button is clicked", "19", "", ATParams.clicType.navigation);

            // Delete Article
            showConfirmDialog();
        } else if (v == ibComment) {
            ATTagging.tagClicks(mContext, "comment button is clicked", "19", "", ATParams.clicType.navigation);

            // Comment article
            goToComment(
                    mReviewAndPhoto.getId(), mReviewAndPhoto.getTitle(),
                    "review_and_photo", mReviewAndPhoto
            );
        } else if (v == ibLike) {
            ATTagging.tagClicks(mContext, "like button is clicked", "19", "", ATParams.clicType.navigation);

            // If the review is already liked, only a toast is shown and no request is sent.
            if (mReviewAndPhoto.isLiked()) {
                // Show toast message here
                ToastUtility.showToastWithImage(mContext, -1, "Previously Liked!", Toast.LENGTH_SHORT);
            } else {
                // Like article here
                if (UserUtility.isLogin(mContext)) {
                    // The icon is highlighted before the request finishes, but only for logged-in
                    // users. The liked flag itself changes only in handleLikedEvent.
                    ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
                }
                likeArticle(
                        "review_and_photo",
                        mReviewAndPhoto.getId(),
                        mReviewAndPhoto.getTitle()
                );
            }
        } else if (v == ibBookmark) {
            ATTagging.tagClicks(mContext, "bookmark button is clicked", "19", "", ATParams.clicType.navigation);

            // Bookmark works as a toggle. The icon changes immediately, while isBookmarked flips
            // only when the base class calls handleBookmarkedEvent or handleUnBookmarkedEvent.
            if (mReviewAndPhoto.isBookmarked()) {
                ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);

                // Unbookmark article
                unbookmarkArticle(
                        "review_and_photo",
                        mReviewAndPhoto.getId()
                );
            } else {
                // check login
                if (UserUtility.isLogin(mContext)) {
                    ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
                }

                // Bookmark article
                bookmarkArticle(
                        "review_and_photo",
                        mReviewAndPhoto.getId()
                );
            }
        } else if (v == ibShare) {
            ATTagging.tagClicks(mContext, "share button is clicked", "19", "", ATParams.clicType.navigation);

            // Sharing is not supported
            Toast.makeText(mContext, getString(R.string.shared_not_support), Toast.LENGTH_SHORT).show();
        } else if (v == btnSubmit) {
            ATTagging.tagClicks(mContext, "submit button is clicked", "19", "", ATParams.clicType.navigation);

            if (UserUtility.isLogin(mContext)) {
                // A logged-in user goes straight to the list fragment, built with true, under the
                // USER_REVIEWS_AND_PHOTOS tag. That tag is the one deleteUsersReviewsAndPhotos
                // later looks up.
                switchContent(new UserReviewsAndPhotosFragment(true), false, true, "USER_REVIEWS_AND_PHOTOS");
            } else {
                // show popup login and go to submit page if login success
                showLoginPopup();
            }
        }
    }

    @Override
    public void handleBookmarkedEvent() {
        // Setting the flag before repainting makes the next bookmark click take the unbookmark
        // branch.
        mReviewAndPhoto.setBookmarked(true);

        initMenuBar();
    }

    @Override
    public void handleUnBookmarkedEvent() {
        mReviewAndPhoto.setBookmarked(false);

        initMenuBar();
    }

    @Override
    public void handleLikedEvent() {
        // The guard skips the repaint when the review is already marked as liked.
        if (!mReviewAndPhoto.isLiked()) {
            mReviewAndPhoto.setLiked(true);

            initMenuBar();
        }
    }

    /**
     * This and the handlers below are required by ActionButtonListener and do nothing on this
     * screen.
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

    /**
     * The comment and like icons are only ever switched to highlighted here, never back. The
     * bookmark icon is set in both directions, so it always matches isBookmarked.
     */
    private void initMenuBar() {
        // check Comment
        if (mReviewAndPhoto.isCommented()) {
            ibComment.setImageResource(R.drawable.icon_bar_comment_highlight);
        }

        // check like
        if (mReviewAndPhoto.isLiked()) {
            ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
        }

        // check bookmark
        if (mReviewAndPhoto.isBookmarked()) {
            ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
        } else {
            ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through Yes or No.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        // set title
        alertDialogBuilder.setTitle("Confirm");

        // set dialog message
        alertDialogBuilder
                .setMessage("Are you sure to delete ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ATTagging.tagClicks(mContext, "delete photo button is clicked", "19", "", ATParams.clicType.navigation);

                        deleteUsersReviewsAndPhotos();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        ATTagging.tagClicks(mContext, "don't delete photo button is clicked", "19", "", ATParams.clicType.navigation);

                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private void deleteUsersReviewsAndPhotos() {

        // The delete request is keyed by the review id. Network failures go to the base class's
        // error listener, not to the listener below.
        SoshiokVolley.getVnvClient().deleteUserReviewsAndPhotos(
                mContext,
                mReviewAndPhoto.getId(), new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject json) {
                        // A null response is ignored without any message to the user.
                        if (json != null) {
                            try {
                                // The status is compared case-insensitively. If the status or
                                // message key is missing, the JSONException is caught below and
                                // only logged.
                                if (json.getString("status").equalsIgnoreCase("success")) {
                                    // displays success
                                    ToastUtility.showToastWithImage(mContext, -1, "Delete success", Toast.LENGTH_SHORT);

                                    // go to user review page
                                    UserReviewsAndPhotosFragment frag = (UserReviewsAndPhotosFragment) getActivity().getSupportFragmentManager().findFragmentByTag("USER_REVIEWS_AND_PHOTOS");
                                    // Reuses the list fragment already registered under the tag if
                                    // there is one, otherwise creates a new one. Either way
                                    // setRefresh(true) asks it to reload without the deleted
                                    // review.
                                    if (frag == null) {
                                        frag = new UserReviewsAndPhotosFragment();
                                    }
                                    frag.setRefresh(true);

                                    switchContent(frag, false, true, "USER_REVIEWS_AND_PHOTOS");
                                } else {
                                    // toast an message of display failed
                                    ToastUtility.showToastWithImage(mContext, -1, json.getString("message"), Toast.LENGTH_SHORT);
                                }

                            } catch (JSONException e) {
                                Log.e("UsersReviewsAndPhotosArticle", "Error delete article");
                                e.printStackTrace();
                            }
                        }
                    }
                }, getErrorListener());
    }

    private void showLoginPopup() {
        // Go to Login page
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because it becomes the content of the popup, not
        // part of this fragment's hierarchy.
        View v = inflater.inflate(R.layout.login_page_signin, null, false);

        // The popup fills the window and is given the fragment's root view along with the inflated
        // login layout.
        LoginPopupWindow loginPopup = new LoginPopupWindow(this, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT, v, getView());
        loginPopup.setHandleLogin(new LoginHandle() {

            @Override
            public void onLoginSuccess() {
                // toast message success
                ToastUtility.showToastWithImage(mContext, -1, "Login successfully", Toast.LENGTH_SHORT);

                // go to submit review, user may logged and registed new
                // again.
                switchContent(new UserReviewsAndPhotosFragment(true), false, true, "USER_REVIEWS_AND_PHOTOS");
            }

            @Override
            public void onLoginFailed() {
                // A failed login only shows a toast, and the user stays on this review.
                ToastUtility.showToastWithImage(mContext, -1, "Login failed", Toast.LENGTH_SHORT);
            }
        });
    }

}
