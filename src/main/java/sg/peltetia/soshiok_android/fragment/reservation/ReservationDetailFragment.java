/*
 * Shows one reservation's details: title, image, counts, address with a map image, rating and a
 * booking button. It also handles the like, bookmark, comment, rate, map and share actions. The
 * shared mReservation comes from a constructor or from saved state in onCreate, and onCreateView
 * reads it straight away. onCreateView finds the views, records a view, may request map
 * coordinates, and requests an ad. onResume then either fetches the full record by id and draws it
 * in the response, or draws the model it already holds. The base class calls the handle*Event
 * methods after actions, and these update the model first and then the views.
 */
package sg.peltetia.soshiok_android.fragment.reservation;

import android.annotation.SuppressLint;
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.at.ATParams;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * The reservation detail fragment
 */
@SuppressLint({"ValidFragment", "ResourceAsColor"})
public class ReservationDetailFragment extends BaseDetailFragment implements BaseDetailFragment.ActionButtonListener,
        View.OnClickListener {

    // Container that receives the ad view only once the ad has loaded.
    private LinearLayout llAds;

    /**
     * The Action bar image buttons
     */
    private ImageButton ibLike;

    private ImageButton ibBookmark;
    private ImageButton ibComment;
    private ImageButton ibShare;
    private ImageView ivThumb;
    private TextView tvTitle;
    private ImageView ivBookmark;
    private TextView tvCuisineName;
    private TextView tvCommentCount;
    private TextView tvLikeCount;
    private TextView tvViewCount;

    private ImageButton ibLocation;
    private Button btnAdress;
    private TextView tvEmptyAdress;

    private RatingBar ratingBar;
    private ImageButton btnRate;
    private TextView tvUserRating;
    private RelativeLayout rlRate;

    private MReservation mReservation;
    private boolean isDataLoaded;
    // Booking button, hidden by fillViews when the reservation has no booking link.
    ImageButton ibBookNow;
    // Base address of the map image; getRestaurantGeometry appends the query that builds the full
    // static map URL.
    private String getMapUrl = "http://www.onemap.sg/API/services.svc/getMap";
    // Stays true until the first fillViews that has a model, so page tagging runs once per
    // fragment instance.
    private boolean isFirst = true;

    // Leaves mReservation null, so it has to be restored in onCreate before onCreateView reads it.
    public ReservationDetailFragment() {
        pagePre = pageAT;
    }

    // isDataLoaded starts false, so the first onResume fetches the full reservation by id before
    // drawing.
    public ReservationDetailFragment(MReservation mReservation) {
        this.mReservation = mReservation;
        isDataLoaded = false;
        pagePre = pageAT;
    }

    // Marks the data as loaded, so onResume draws the given model directly with no network
    // request.
    public ReservationDetailFragment(MReservation mReservation, boolean pIsDataLoaded) {
        this.mReservation = mReservation;
        isDataLoaded = true;
        pagePre = pageAT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when the field is still null, so a model passed to a constructor wins over
        // the saved copy.
        if (savedInstanceState != null && mReservation == null) {
            mReservation = (MReservation) savedInstanceState.getSerializable("mReservation");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putSerializable("mReservation", mReservation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mReservation must be non-null here, because its name is read before any view exists.
        NetRating.trackingEvent("Enter Reservations_Details_View " + mReservation.getName(),
                mContext);

        // Registers this fragment as the base's action listener, so the handle*Event callbacks
        // below reach it.
        actionListener = this;
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.reservations_detail_fragment, null);
        findViews(view);

        // Records a view for this reservation id; the updated count reaches the screen through
        // handleViewEvent.
        setCountView("reservation", mReservation.getId());

        // Coordinates are requested only when no static map URL is known; the callback stores the
        // built URL on the model and shows the map.
        if (mReservation.getStaticMapUrl() == null) {

            getRestaurantGeometry();
        }
        // The ad is attached to llAds only in the loaded callback, so an ad that never loads
        // leaves the container empty.
        adView = createAdView(ConstantAds.ADSIZE_320X50,
                "/5908/SoShiok_Android/Reservation", new BaseFragment.AdsLoaded() {

                    @Override
                    public void onLoaded() {
                        llAds.addView(adView);
                    }
                });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A failed fetch leaves isDataLoaded false, so every later resume retries; once a response
        // arrives, resumes only redraw from the model.
        if (!isDataLoaded) {
            getReservationData();

        } else {
            fillViews();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        actionBar.setDisplayHomeAsUpEnabled(false);
        showCustomActionBar(false, null, "Reservations", true,
                false, null, null);
        // standard navigation mode
        actionBar.setNavigationMode(0);
        setContentForRightMenu("RMENU_RECENT_ACTIVITIES");

    }

    // The response goes to getListener, which parses it and fills the views; failures go to
    // getErrorListener.
    public void getReservationData() {

        SoshiokVolley.getVnvClient().getReservationById(mContext, mReservation.getId(),
                getListener(), getErrorListener());

    }

    public Response.Listener<JSONObject> getListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                MReservation mTempReservation = DataParsingController.parseReservationData(json);
                // The fetched data is handed to the existing mReservation rather than replacing
                // the field. fillViews runs only after isDataLoaded is set, so a later resume will
                // not fetch again. An answer that comes after the screen has left is drawn by
                // that resume.
                mReservation.updateReservationData(mTempReservation);
                isDataLoaded = true;
                if (isAdded()) {
                    fillViews();
                }
            }
        };
    }

    // Logs the failure, passes it to VolleyErrorHelper and shows a short toast; the model and
    // isDataLoaded stay unchanged.
    @Override
    public Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                Log.e("Connection Failed", "Connection Failed => " + err.getMessage() + " stack trace: " + err.getStackTrace());
                VolleyErrorHelper.getMessage(err, mContext);
                ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", Toast.LENGTH_SHORT);

            }
        };
    }

    // Has to run before fillViews and every handle*Event method, since it assigns every view field
    // those methods touch. The cuisine name is always hidden here and is not shown again in this
    // class.
    private void findViews(View view) {

        llAds = (LinearLayout)view.findViewById(R.id.layout_ads);

        ibLike = (ImageButton)view.findViewById(R.id.ibLike);
        ibBookmark = (ImageButton)view.findViewById(R.id.ibBookmark);
        ibComment = (ImageButton)view.findViewById(R.id.ibComment);
        ibShare = (ImageButton)view.findViewById(R.id.ibShare);

        ibLike.setOnClickListener(this);
        ibBookmark.setOnClickListener(this);
        ibComment.setOnClickListener(this);
        ibShare.setOnClickListener(this);

        tvTitle = (TextView)view.findViewById(R.id.tvTitlePlace);
        ivBookmark = (ImageView)view.findViewById(R.id.imgBookmarked);
        tvCuisineName = (TextView)view.findViewById(R.id.tvCuisineName);
        ivThumb = (ImageView)view.findViewById(R.id.ivThumb);

        tvCommentCount = (TextView)view.findViewById(R.id.tvCountCmt);
        tvLikeCount = (TextView)view.findViewById(R.id.tvCountLike);
        tvViewCount = (TextView)view.findViewById(R.id.tvCountView);

        tvCuisineName.setVisibility(View.GONE);
        tvTitle.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
        tvCuisineName.setTypeface(FontUtility.get(getActivity(), "Oswald-Light.ttf"));
        tvCommentCount.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
        tvLikeCount.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
        tvViewCount.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));

        ibLocation = (ImageButton)view.findViewById(R.id.ibLocation);
        btnAdress = (Button)view.findViewById(R.id.btnLocation);
        tvEmptyAdress = (TextView)view.findViewById(R.id.tvEmptyLocation);

        btnAdress.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
        tvEmptyAdress.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));

        btnAdress.setOnClickListener(this);
        ibLocation.setOnClickListener(this);

        rlRate = (RelativeLayout)view.findViewById(R.id.rl_rate);
        ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
        btnRate = (ImageButton)view.findViewById(R.id.btnRating);
        tvUserRating = (TextView)view.findViewById(R.id.tvUserRating);

        tvUserRating.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
        btnRate.setOnClickListener(this);

        rlRate.setOnClickListener(this);

        ibBookNow = (ImageButton)view.findViewById(R.id.btn_book_now);
        ibBookNow.setOnClickListener(this);

    }

    // Draws everything from mReservation. It is reached from onResume or from the fetch response,
    // and the second path runs only while the fragment is added.
    private void fillViews() {

        // tag the page only once, under the new page name kept in 'pageAT'
        if (isFirst && mReservation != null) {
            isFirst = false;
            // pageAT, set here, is reused as pagePre when the constructors create new instances of
            // this fragment.
            pageAT = ATTagging.createPage(pagePre, mReservation.getName());
            paramsAT.clear();
            paramsAT.add(new BasicNameValuePair("3", "1"));
            ATTagging.tagCustomVariable(mContext, pageAT + "::"
                    + (mReservation.getName() == null ? "" : mReservation.getName()),
                    "12", " ", " ",
                    "1", !UserUtility.isLogin(mContext), true);
        }

        // Only the bookmarked case sets the marker image here; handleUnBookmarkedEvent clears it
        // when a bookmark is removed.
        if (mReservation.isBookmarked()) {
            ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
        }

        // Set top text views
        tvTitle.setText(mReservation.getName());

        imageLoader.displayImage(mReservation.getImageUrl(), ivThumb, options);

        // The comment count is requested for this id rather than read from the model, and that
        // request fills tvCommentCount.
        getCommentCounts("reservation", mReservation.getId(), tvCommentCount);
        tvLikeCount.setText(mReservation.getLikesCount() + "");
        tvViewCount.setText(mReservation.getViewsCount() + "");

        // Builds the text as a label line plus the refined address, and also passes the two parts
        // so the helper can style each one.
        btnAdress.setText(TextRefineUtil.generateSpannableString(getActivity(),
                getString(R.string.address) + "\n" + TextRefineUtil.refineString(mReservation
                        .getAddress()), getString(R.string.address),
                TextRefineUtil.refineString(mReservation.getAddress())), TextView.BufferType.SPANNABLE);

        // A null or empty map URL shows the placeholder text instead of the map image;
        // getRestaurantGeometry can still switch this later once its answer arrives.
        if (TextUtils.isEmpty(mReservation.getStaticMapUrl())) {
            ibLocation.setVisibility(View.GONE);
            tvEmptyAdress.setVisibility(View.VISIBLE);

        } else {
            imageLoader.displayImage(mReservation.getStaticMapUrl(), ibLocation, options);

            ibLocation.setVisibility(View.VISIBLE);
            tvEmptyAdress.setVisibility(View.GONE);
        }

        // The count label changes only when at least one rating exists; otherwise the layout's own
        // text stays, while the bar still shows the model rating.
        if (mReservation.getRateCount() > 0)
        tvUserRating.setText(getString(R.string.users_ratings) + " (" + mReservation.getRateCount() + ")");
        ratingBar.setRating(mReservation.getRating());

        // A null or empty booking link hides the button, and nothing in this class shows it again.
        if (mReservation.getBooking() == null || mReservation.getBooking().equals("")) {
            ibBookNow.setVisibility(View.GONE);
        }

        // Brings the toolbar icons in line with the model after every fill.
        initMenuBar();
    }

    @Override
    public void handleBookmarkedEvent() {
        // The model flag is set before initMenuBar, because initMenuBar picks the icons from the
        // model state.
        mReservation.setBookmarked(true);
        ivBookmark.setVisibility(View.VISIBLE);
        ivBookmark.setImageResource(R.drawable.icon_bookmark_yellow);
        initMenuBar();
    }

    @Override
    public void handleUnBookmarkedEvent() {
        mReservation.setBookmarked(false);
        ivBookmark.setImageResource(0);
        ivBookmark.setVisibility(View.GONE);
        initMenuBar();
    }

    @Override
    public void handleLikedEvent() {
        // Guards against counting a like twice: with 4 likes, the first event shows 5 and a
        // repeated event changes nothing.
        if (!mReservation.isLiked()) {
            mReservation.setLiked(true);
            mReservation.setLikesCount(mReservation.getLikesCount() + 1);
            tvLikeCount.setText(mReservation.getLikesCount() + "");
            initMenuBar();
        }
    }

    @Override
    public void handleViewEvent() {
        // Shows the view count held by the model; this method itself does not change the count.
        tvViewCount.setText(mReservation.getViewsCount() + "");
    }

    @Override
    public void handleErrorEvent() {
    }

    @Override
    public void handleNoteEvent(boolean isWriteNote) {

    }

    @Override
    public void handleRatingEvent(float rate, int rateCount) {
        // Rejects values outside 0 to 5 and also NaN, since both comparisons are false for NaN;
        // for example 5.5 or NaN returns before any view or the model changes.
        if (!(rate >= 0 && rate <= 5))
            return;

        ratingBar.setRating(rate);
        mReservation.setRating(rate);
        mReservation.setRateCount(rateCount);
        tvUserRating.setText(getString(R.string.users_ratings) + " (" + mReservation.getRateCount()
                + ")");
    }

    // Picks the branch by the identity of the clicked view, and every branch tags the click before
    // acting.
    @Override
    public void onClick(View v) {

        if (v == ibBookNow) {

            ATTagging.tagClicks(mContext, "booknow button is clicked",
                    "12", "", ATParams.clicType.navigation);
            NetRating.trackingEvent("Enter Reservations_Order_View " + mReservation.getName(),
                    mContext);

            // Only null is checked here; an empty link cannot be clicked because fillViews has
            // already hidden the button.
            if (mReservation.getBooking() != null) {
                goToWebViewFragment(mReservation.getBooking(), mReservation.getName());
            }
        } else if (v == ibComment) {

            ATTagging.tagClicks(mContext, "comment button is clicked", "19",
                    "", ATParams.clicType.navigation);
            goToComment(mReservation.getId(), mReservation.getName(), true, "reservation", mReservation);

        } else if (v == rlRate || v == btnRate) {
            ATTagging.tagClicks(mContext, "rate button is clicked", "19",
                    "", ATParams.clicType.navigation);
            showRatingPopup(mReservation.getId(), btnRate, "reservation");

        } else if (v == ibLocation || v == btnAdress) {
            ATTagging.tagClicks(mContext, "location button is clicked",
                    "19", "", ATParams.clicType.navigation);
            goToRestaurantMap();
        } else if (v == ibLike) {

            ATTagging.tagClicks(mContext, "like button is clicked", "19", "",
                    ATParams.clicType.navigation);
            // An earlier like ends here with a toast, and no request is sent.
            if (mReservation.isLiked()) {
                ToastUtility.showToastWithImage(mContext, -1, "Previously Liked!",
                        Toast.LENGTH_SHORT);
                return;
            }
            // The icon is highlighted at once only for a logged-in user; the model count changes
            // later, in handleLikedEvent.
            if (UserUtility.isLogin(mContext))
                ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
            likeArticle("reservation", mReservation.getId(), mReservation.getName());
        } else if (v == ibBookmark) {
            ATTagging.tagClicks(mContext, "bookmark button is clicked",
                    "19", "", ATParams.clicType.navigation);
            // Toggles by the model's current flag; the flag itself changes only in
            // handleBookmarkedEvent or handleUnBookmarkedEvent.
            if (mReservation.isBookmarked()) {
                ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
                unbookmarkArticle("reservation", mReservation.getId());
            } else {
                if (UserUtility.isLogin(mContext))
                    ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
                bookmarkArticle("reservation", mReservation.getId());
            }
        } else if (v == ibShare) {

            ATTagging.tagClicks(mContext, "share button is clicked", "19",
                    "", ATParams.clicType.navigation);
            Toast.makeText(mContext, getString(R.string.shared_not_support), Toast.LENGTH_SHORT)
                    .show();

        }
    }

    // The comment and like icons are only ever switched to highlighted here, while the bookmark
    // icon is set for both states.
    private void initMenuBar() {
        if (mReservation.isCommented()) {
            ibComment.setImageResource(R.drawable.icon_bar_comment_highlight);
        }
        if (mReservation.isLiked()) {
            ibLike.setImageResource(R.drawable.icon_bar_like_highlight);
        }
        if (mReservation.isBookmarked()) {
            ibBookmark.setImageResource(R.drawable.icon_bar_bookmark_highlight);
        } else {
            ibBookmark.setImageResource(R.drawable.icon_bar_bookmark);
        }
    }

    // Takes the map position from the "center" query value of the static map URL: "center=12,34"
    // gives x "12" and y "34". Any other shape leaves both as empty strings, which are still
    // passed on.
    public void goToRestaurantMap() {
        String urlMap = mReservation.getStaticMapUrl();
        String x = "", y = "";

        if (!TextUtils.isEmpty(urlMap)) {
            String urlQueryParam = Uri.parse(urlMap).getQueryParameter("center");
            String arrXY[] = urlQueryParam.split(",");
            if (arrXY != null && arrXY.length == 2) {
                x = arrXY[0];
                y = arrXY[1];
            }
        }
        // Skips the navigation when the fragment is no longer attached to an activity.
        if (getActivity() != null)
            gotoRestaurantMap(x, y, mReservation, "reservation");
    }

    // Sends the model's location values as text, takes x and y from the first entry of
    // "geometries", and builds a static map URL centred and marked at that point.
    private void getRestaurantGeometry() {

        if (mReservation != null) {

            SoshiokVolley.getVnvClient().getRestaurantGeometry(mContext,
                    mReservation.getLocationX() + "", mReservation.getLocationY() + "", new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject jsonObj, AjaxStatus status) {
                            try {

                                if (jsonObj != null) {
                                    // getJSONArray throws JSONException when the key is missing;
                                    // that is caught below, so the views keep whatever fillViews
                                    // set.
                                    JSONArray jsonArr = jsonObj.getJSONArray("geometries");
                                    if (jsonArr != null && jsonArr.length() > 0) {
                                        JSONObject jsonXY = jsonArr.getJSONObject(0);
                                        // getString also throws when "x" or "y" is missing, so no
                                        // URL is built from partial data.
                                        String x = jsonXY.getString("x").toString();
                                        String y = jsonXY.getString("y").toString();

                                        String imgMapUrl = getMapUrl + "?token="
                                                + "YOUR_ONEMAP_TOKEN"
                                                + "&bm=sm&level=7&size=" + "300,110" + "&center="
                                                + x + "," + y + "&" + "points=" + x + "," + y + ":"
                                                + "http://assets.example/anchor.png";

                                        // Stored on the model so a later fillViews,
                                        // goToRestaurantMap and saved state all use the same map
                                        // URL.
                                        mReservation.setStaticMapUrl(imgMapUrl);

                                        ibLocation.setVisibility(View.VISIBLE);
                                        tvEmptyAdress.setVisibility(View.GONE);
                                        imageLoader.displayImage(imgMapUrl, ibLocation, options);
                                    }
                                } else {
                                    // A null response hides both the map and the placeholder text,
                                    // so the address area shows neither.
                                    ibLocation.setVisibility(View.GONE);
                                    tvEmptyAdress.setVisibility(View.GONE);
                                }

                            } catch (JSONException e) {
                                // A JSON error is only printed, and neither the model nor the map
                                // views change.
                                e.printStackTrace();
                            }
                        }
                    });

        }

    }

}
