/*
 * Shows a user's bookmarks or global-search results as a paged, pull-to-refresh list, then opens
 * the detail screen for a tapped item. Each server page is parsed into model objects and appended
 * to listBookmarks. listBookmarksSimple grows in step, with one null placeholder per new item. For
 * news, restaurants, reviews and recipes from bookmarks, a second request per item fetches the
 * full record, which replaces the placeholder at the same position. Either BookmarkAdapter (full
 * rows) or SimpleBookmarkAdapter (title, image, date) renders the lists, as chosen by type.
 * loadGeneration and the null checks after onDestroy keep late responses from writing into lists
 * that were reset or released.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.delivery.DeliveriesDetailFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsDetailFragment;
import sg.peltetia.soshiok_android.fragment.readerschoice.ReaderChoiceDetailFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeArticleFragment;
import sg.peltetia.soshiok_android.fragment.reservation.ReservationDetailFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewDetailFragment;
import sg.peltetia.soshiok_android.fragment.userreviewsandphotos.UserReviewsAndPhotosArticleFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantDetailFragment;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewAndPhoto;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.EllipsizingTextView;

/**
 * Subclasses are expected to create listing and whichever adapter matches type, and to bind that
 * adapter to listBookmarks or listBookmarksSimple, before any response reaches notifyAdapter.
 */
public class BaseBookmarkFragment extends BaseDetailFragment {

    /**
     * Log tag. Some calls below log under a longer literal instead.
     */
    private static final String TAG = "BookmarkBaseFragment";

    /**
     * The items parsed from the most recent page only. Each response replaces it, and its indexes
     * are offsets inside that page, not list positions.
     */
    protected List<Object> bookmarksArr;
    /**
     * Every loaded item in display order: summary objects from the page at first, then detailed
     * models once their fetch returns. Its length must match listBookmarksSimple, because both
     * lists are written at the same position.
     */
    protected List<Object> listBookmarks;
    /**
     * One entry per item in listBookmarks, at the same index. An entry stays null until a display
     * summary is built for it. SimpleBookmarkAdapter reads this list directly.
     */
    protected List<MSimpleBookmark> listBookmarksSimple;

    protected PullToRefreshListView listing;
    /**
     * Full-row adapter, used when type is 0. It must be set before a response arrives, since
     * notifyAdapter calls it without a null check.
     */
    protected BookmarkAdapter adapter;
    /**
     * Compact-row adapter, used when type is 1. It must be set before a response arrives for the
     * same reason.
     */
    protected SimpleBookmarkAdapter mBookmarkAdapter ;
    /**
     * Selects the rendering mode. 0 refreshes adapter, 1 refreshes mBookmarkAdapter and also
     * builds MSimpleBookmark entries when detail fetches return. Any other value refreshes neither
     * adapter.
     */
    protected int type;
    /**
     * When true, a response that leaves the list empty shows a "No results found" toast.
     */
    protected boolean isGlobalSearchFragment = false;
    /**
     * Raised each time the first page replaces the lists, so detail responses from an earlier load
     * are ignored.
     */
    private int loadGeneration = 0;

    /**
     * Empties and nulls the three lists. Every response listener starts with a listBookmarks null
     * check, so responses that arrive after destruction return before touching views or lists.
     */
    public void onDestroy() {
        super.onDestroy();
        if (bookmarksArr != null) {
            bookmarksArr.clear();
            bookmarksArr = null;
        }

        if (listBookmarks != null) {
            listBookmarks.clear();
            listBookmarks = null;
        }

        if (listBookmarksSimple != null) {
            listBookmarksSimple.clear();
            listBookmarksSimple = null;
        }
    }

    /**
     * Refreshes the adapter that matches the given mode, then always ends the pull-to-refresh
     * animation, even when the mode matches neither adapter.
     */
    private void notifyAdapter(int type){
        if (type == 0) {
            adapter.notifyDataSetChanged();
        } else if (type == 1) {
            mBookmarkAdapter.notifyDataSetChanged();
        }
        listing.onRefreshComplete();
    }


    /**
     * Starts with empty, non-null lists, so the first response can clear and append without null
     * checks.
     */
    public BaseBookmarkFragment() {
        bookmarksArr = new ArrayList<>();
        listBookmarks = new ArrayList<>();
        listBookmarksSimple = new ArrayList<>();
    }

    /**
     * Replaces every entry with null but keeps the size. Positions that pending detail fetches
     * will write to therefore stay valid.
     */
    protected void initListBookmarks(){
        if(listBookmarks != null){
            Log.e(TAG, "initListBookmarks");
            List<Object> newListBookmarks = new ArrayList<>();
            for(int i = 0; i < listBookmarks.size(); i++){
                newListBookmarks.add(null);
            }
            listBookmarks.clear();
            listBookmarks.addAll(newListBookmarks);
        }
    }

    /**
     * Same as initListBookmarks, applied to the simple list. The sizes of the two lists stay
     * equal.
     */
    protected void initListBookmarksSimple(){
        if(listBookmarksSimple != null){
            Log.e(TAG, "initListBookmarksSimple");
            List<MSimpleBookmark> newListBookmarks = new ArrayList<>();
            for(int i = 0; i < listBookmarksSimple.size(); i++){
                newListBookmarks.add(null);
            }
            listBookmarksSimple.clear();
            listBookmarksSimple.addAll(newListBookmarks);
        }
    }

    /**
     * Fetches the full review for the bookmark at position and swaps it into the lists. Only the
     * first parsed review is used. If the parse returns nothing, the summary object stays in
     * place.
     */
    public void getMoreDataForReview(final Object obj, final int position) {
        final MReview tempReview = (MReview) obj;
        // The generation current when the request is sent. If a first-page reload happens before
        // the response arrives, the values differ and the response is dropped, because its
        // position now refers to a different item.
        final int generation = loadGeneration;
        SoshiokVolley.getSfClient().getReviewsByIds(tempReview.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (listBookmarks == null || generation != loadGeneration) return;
                // Hides the progress bar on the first response of any kind, so it can disappear
                // while other detail fetches are still pending.
                showProgressBar(false);
                if (json != null) {
                    // parse array json data
                    List<MReview> lstTmp = DataParsingController.parseReviewArrayData(json);
                    if (!lstTmp.isEmpty()) {
                        MReview mReview = lstTmp.get(0);
                        // set some information
                        mReview.setId(tempReview.getId());
                        mReview.setViewsCount(tempReview.getViewsCount());
                        mReview.setLikesCount(tempReview.getLikesCount());
                        mReview.setCommentsCount(tempReview.getCommentsCount());
                        mReview.setLiked(tempReview.isLiked());
                        mReview.setBookmarked(tempReview.isBookmarked());
                        mReview.setRating(tempReview.getRating());
                        // Replaces the summary at its original list position. The position was
                        // computed when the page was appended.
                        listBookmarks.set(position, mReview);
                        // Only the compact mode needs a display summary. In full mode the
                        // placeholder in the simple list stays null.
                        if (type==1){
                            MSimpleBookmark mBookmark= new MSimpleBookmark(mReview.getTitle(),
                                    mReview.getFeaturedImage(),
                                    mReview.getCreatedDate());
                            listBookmarksSimple.set(position,mBookmark);
                        }
                        notifyAdapter(type);
                    }
                }
            }
        }, getErrorListener());
    }

    /**
     * Same flow as getMoreDataForReview for news items. Parsing can throw SoshiokException, which
     * is caught and printed, and the summary then stays in the list. No rating is copied here.
     */
    public void getMoreDataForNews(final Object obj, final int position) {
        final MNews tempNews = (MNews) obj;
        final int generation = loadGeneration;
        SoshiokVolley.getSfClient().getNewsByIds(tempNews.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (listBookmarks == null || generation != loadGeneration) return;
                showProgressBar(false);
                if (json != null) {
                    try {
                        List<MNews> lstTmp = DataParsingController.parseNewsArrayData(json);
                        if (!lstTmp.isEmpty()) {
                            MNews mNews = lstTmp.get(0);
                            //set some information
                            mNews.setId(tempNews.getId());
                            mNews.setViewsCount(tempNews.getViewsCount());
                            mNews.setLikesCount(tempNews.getLikesCount());
                            mNews.setCommentsCount(tempNews.getCommentsCount());
                            mNews.setLiked(tempNews.isLiked());
                            mNews.setBookmarked(tempNews.isBookmarked());
                            listBookmarks.set(position, mNews);
                            if (type==1){
                                MSimpleBookmark mBookmark= new MSimpleBookmark(mNews.getTitle(),
                                        mNews.getFeaturedImage(),
                                        mNews.getCreated_at());
                                listBookmarksSimple.set(position,mBookmark);
                            }
                            notifyAdapter(type);
                        }
                    } catch (SoshiokException e) {
                        e.printStackTrace();
                    }
                }
            }
        },getErrorListener());
    }

    /**
     * Same flow for restaurants, keyed by restaurant id. The display summary uses the restaurant
     * name as its title.
     */
    public void getMoreDataForRestaurant(final Object obj, final int position) {
        final MRestaurant tempRes = (MRestaurant) obj;
        final int generation = loadGeneration;
        SoshiokVolley.getSfClient().getRestaurantById(tempRes.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (listBookmarks == null || generation != loadGeneration) return;
                showProgressBar(false);
                if (json != null) {
                    // parse array json data
                    List<MRestaurant> lstTmp = DataParsingController.parseRestaurantsArrayData(json);
                    // An empty parse leaves the bookmark summary in the list and its simple entry
                    // null.
                    if (!lstTmp.isEmpty()) {
                        MRestaurant mRestaurant = lstTmp.get(0);
                        // set some information
                        mRestaurant.setId(tempRes.getId());
                        mRestaurant.setViewsCount(tempRes.getViewsCount());
                        mRestaurant.setLikesCount(tempRes.getLikesCount());
                        mRestaurant.setCommentsCount(tempRes.getCommentsCount());
                        mRestaurant.setBookmarked(tempRes.isBookmarked());
                        mRestaurant.setLiked(tempRes.isLiked());
                        mRestaurant.setRating(tempRes.getRating());
                        listBookmarks.set(position, mRestaurant);
                        if (type==1){
                            MSimpleBookmark mBookmark= new MSimpleBookmark(mRestaurant.getName(),
                                    mRestaurant.getFeaturedImage(),
                                   mRestaurant.getCreatedDate());
                            listBookmarksSimple.set(position,mBookmark);
                        }
                        notifyAdapter(type);
                    }
                }
            }
        }, getErrorListener());
    }

    /**
     * Same flow for recipes. The request and the carried-over id use getObjectId rather than
     * getId.
     */
    public void getMoreDataForRecipe(final Object obj, final int position) {
        final MRecipe tempRecipe = (MRecipe) obj;
        final int generation = loadGeneration;
        SoshiokVolley.getSfClient().getRecipeById(tempRecipe.getObjectId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (listBookmarks == null || generation != loadGeneration) return;
                showProgressBar(false);
                if (json != null) {
                    // parse array json data
                    List<MRecipe> lstTmp = DataParsingController.parseRecipesData(json);
                    if (!lstTmp.isEmpty()) {
                        MRecipe mRecipe = lstTmp.get(0);
                        // set some information
                        mRecipe.setObjectId(tempRecipe.getObjectId());
                        // Besides the id, counts, flags and rating are taken from the bookmark
                        // entry rather than from the fetched recipe.
                        mRecipe.setViewsCount(tempRecipe.getViewsCount());
                        mRecipe.setCommentsCount(tempRecipe.getCommentsCount());
                        mRecipe.setLikesCount(tempRecipe.getLikesCount());
                        mRecipe.setLiked(tempRecipe.isLiked());
                        mRecipe.setBookmarked(tempRecipe.isBookmarked());
                        mRecipe.setRating(tempRecipe.getRating());
                        listBookmarks.set(position, mRecipe);
                        if(type==1){
                            MSimpleBookmark mBookmark= new MSimpleBookmark(mRecipe.getTitle(),
                                    mRecipe.getFeaturedImage(),
                                    mRecipe.getCreatedDate());
                            listBookmarksSimple.set(position,mBookmark);
                        }
                        notifyAdapter(type);

                    }
                }
            }
        }, getErrorListener());
    }
    /**
     * Handles one page of bookmarks. It appends the page to both lists, then fills each new
     * position either right away (reservations, deliveries, user reviews and photos) or by a
     * detail fetch (news, restaurants, reviews, recipes). Items of any other type stay as they are
     * in listBookmarks, with a null entry in the simple list.
     */
    public Response.Listener<JSONArray> getListBookmarksListener() {
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray json) {
                // A null list means onDestroy has run, so the response is ignored.
                if (listBookmarks == null) return;
                bookmarksArr = DataParsingController.parseBookmarkData(json);
                // get more data for bookmarks
                Log.e("BookmarkBaseFragment bookmarksArr", bookmarksArr.size() + "");
                // The first page replaces everything. Raising the generation here, before any new
                // fetch is sent, makes earlier pending fetches stale while the fetches below
                // capture the new value.
                if (page == 1) {
                    loadGeneration++;
                    listBookmarksSimple.clear();
                    listBookmarks.clear();
                }
                // With an empty page, this call still ends the refresh animation. The loop below
                // is skipped and the progress bar is hidden in the else branch.
                if (bookmarksArr.isEmpty()) {
                    notifyAdapter(type);
                }
                // The offset where this page starts, read after any clear. Example: 10 items
                // already loaded and a page of 10 gives sizeBookmarks = 10, new positions 10 to
                // 19, and bookmarksArr indexes 0 to 9.
                int sizeBookmarks=listBookmarksSimple.size();
                for ( int i = 0; i < bookmarksArr.size(); i++){
                   listBookmarksSimple.add(null);
                }

                // Appended after the padding, so both lists grow by the same count and every new
                // position exists in both before set is called.
                listBookmarks.addAll(bookmarksArr);
                // Tested after the append, so the toast shows only when the whole list is empty,
                // not merely this page.
                if (isGlobalSearchFragment && listBookmarks.isEmpty()) {
                    ToastUtility.showToastWithImage(mContext, -1, "No results found", Toast.LENGTH_SHORT);
                }

                if (!bookmarksArr.isEmpty()) {
                    // i is the list position. i - sizeBookmarks is the index inside the current
                    // page.
                    for (int i = sizeBookmarks; i < bookmarksArr.size()+sizeBookmarks; i++) {
                        final Object obj = bookmarksArr.get(i-sizeBookmarks);

                        if (obj instanceof MNews) {
                            getMoreDataForNews(obj, i);
                        } else if (obj instanceof MRestaurant) {
                            getMoreDataForRestaurant(obj, i);
                        } else if (obj instanceof MReview) {
                            getMoreDataForReview(obj, i);
                        } else if (obj instanceof MRecipe) {
                            getMoreDataForRecipe(obj, i);
                        } else if (obj instanceof MReservation) {
                            // These types already carry a name, image and date, so the summary is
                            // built without a second request, and the adapter refreshes once per
                            // such item.
                            MReservation mReservation = (MReservation) obj;
                            MSimpleBookmark mSimpleBookmark= new MSimpleBookmark(mReservation.getName(),
                                    mReservation.getImageUrl(),
                                    mReservation.getCreatedAt());
                            listBookmarksSimple.set(i, mSimpleBookmark);
                            // Writes back the same object already at that position. Only the
                            // simple list actually changes.
                            listBookmarks.set(i, mReservation);
                            notifyAdapter(type);
                            showProgressBar(false);
                        } else if (obj instanceof MDelivery) {
                            MDelivery mDelivery = (MDelivery) obj;
                            MSimpleBookmark mSimpleBookmark= new MSimpleBookmark(mDelivery.getName(),
                                    mDelivery.getImageUrl(),
                                   mDelivery.getCreatedAt());
                            listBookmarksSimple.set(i, mSimpleBookmark);
                            listBookmarks.set(i, mDelivery);
                            notifyAdapter(type);
                            showProgressBar(false);
                        }  else if (obj instanceof MReviewAndPhoto){
                            MReviewAndPhoto mReviewAndPhoto = (MReviewAndPhoto) obj;
                            MSimpleBookmark mSimpleBookmark= new MSimpleBookmark(mReviewAndPhoto.getTitle(),
                                    mReviewAndPhoto.getImageUrl(),
                                    mReviewAndPhoto.getCreatedAt());
                            listBookmarksSimple.set(i, mSimpleBookmark);
                            listBookmarks.set(i, mReviewAndPhoto);
                            notifyAdapter(type);
                            showProgressBar(false);
                        }
                    }
                } else {
                    // Runs only for an empty page, because otherwise a detail response or an
                    // immediate branch hides the progress bar.
                    showProgressBar(false);
                }
            }
        };
    }

    /**
     * Handles one page of global-search results. Paging, generation and padding work as in
     * getListBookmarksListener, but no detail fetches are sent. News, restaurants, reviews and
     * recipes are shown from the search data as parsed, and their simple entries stay null.
     */
    public Response.Listener<JSONObject> getListGlobalSearchListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // A null list means onDestroy has run, so the response is ignored.
                if (listBookmarks == null) return;
                bookmarksArr = DataParsingController.parseResultGlobalSearch(json);
                // get more data for bookmarks
                Log.e("BookmarkBaseFragment bookmarksArr", bookmarksArr.size() + "");
                // A first page clears both lists and raises the generation, so pending detail
                // responses from the bookmark flow are discarded.
                if (page == 1) {
                    loadGeneration++;
                    listBookmarksSimple.clear();
                    listBookmarks.clear();
                }
                if (bookmarksArr.isEmpty()) {
                    notifyAdapter(type);
                }

                // The offset of this page in the list, taken after any clear. It works the same
                // way as in the bookmark listener.
                int sizeBookmarks=listBookmarksSimple.size();
                for ( int i = 0; i < bookmarksArr.size(); i++){
                    listBookmarksSimple.add(null);
                }

                listBookmarks.addAll(bookmarksArr);
                if (isGlobalSearchFragment && listBookmarks.isEmpty()) {
                    ToastUtility.showToastWithImage(mContext, -1, "No results found", Toast.LENGTH_SHORT);
                }

                if (!bookmarksArr.isEmpty()) {
                    for (int i = sizeBookmarks; i < bookmarksArr.size()+sizeBookmarks; i++) {
                        final Object obj = bookmarksArr.get(i - sizeBookmarks);

                        // Only a refresh is needed here. In compact mode these positions keep a
                        // null summary, and SimpleBookmarkAdapter leaves such rows unbound.
                        if (obj instanceof MNews) {
                            notifyAdapter(type);
                            showProgressBar(false);
                        } else if (obj instanceof MRestaurant) {
                            notifyAdapter(type);
                            showProgressBar(false);
                        } else if (obj instanceof MReview) {
                            notifyAdapter(type);
                            showProgressBar(false);
                        } else if (obj instanceof MRecipe) {
                            notifyAdapter(type);
                            showProgressBar(false);
                        } else if (obj instanceof MReservation) {
                            MReservation mReservation = (MReservation) obj;
                            MSimpleBookmark mSimpleBookmark= new MSimpleBookmark(mReservation.getName(),
                                    mReservation.getImageUrl(),
                                    mReservation.getCreatedAt());
                            listBookmarksSimple.set(i, mSimpleBookmark);
                            listBookmarks.set(i, mReservation);
                            notifyAdapter(type);
                            showProgressBar(false);
                        } else if (obj instanceof MDelivery) {
                            MDelivery mDelivery = (MDelivery) obj;
                            MSimpleBookmark mSimpleBookmark= new MSimpleBookmark(mDelivery.getName(),
                                    mDelivery.getImageUrl(),
                                    mDelivery.getCreatedAt());
                            listBookmarksSimple.set(i, mSimpleBookmark);
                            listBookmarks.set(i, mDelivery);
                            notifyAdapter(type);
                            showProgressBar(false);
                        }  else if (obj instanceof MReviewAndPhoto){
                            MReviewAndPhoto mReviewAndPhoto = (MReviewAndPhoto) obj;
                            MSimpleBookmark mSimpleBookmark= new MSimpleBookmark(mReviewAndPhoto.getTitle(),
                                    mReviewAndPhoto.getImageUrl(),
                                    mReviewAndPhoto.getCreatedAt());
                            listBookmarksSimple.set(i, mSimpleBookmark);
                            listBookmarks.set(i, mReviewAndPhoto);
                            notifyAdapter(type);
                            showProgressBar(false);
                        }
                    }
                } else {
                    showProgressBar(false);
                }
            }
        };
    }

    /**
     * The page is incremented before the request, so the listener, which sees the same inherited
     * counter, treats the request as the first page when the counter was 0 before this call. Pages
     * hold 10 items.
     */
    protected void getBookmarkData() {
        page++;
        showProgressBar(true);
        // The request is authenticated with the token of the user stored for this context.
        SoshiokVolley.getVnvClient().getBookmarksByToken(UserUtility.getUser(mContext).getToken(), page, 10, getListBookmarksListener(), getErrorListener());
    }

    /**
     * Same paging as getBookmarkData, for a search query. A new query only resets the list if the
     * caller has reset page so that this call requests page 1.
     */
    protected void getSearchResultData(String query) {
        showProgressBar(true);
        page++;
        SoshiokVolley.getVnvClient().getGlobalSearch(query, page, 10, getListGlobalSearchListener(), getErrorListener());
    }

    /**
     * Opens the detail screen for the tapped item, chosen by its runtime type. Nothing happens if
     * the fragment is detached, the host is not a ContentActivity, or the type is not one of those
     * listed.
     */
    public void goToArticle(Object obj) {
        if (getActivity() != null) {
            if (getActivity() instanceof ContentActivity) {
                ContentActivity activity = (ContentActivity) getActivity();
                // Every screen is opened through switchContent with the same second argument,
                // true.
                if (obj instanceof MRecipe) {
                    activity.switchContent(new RecipeArticleFragment((MRecipe) obj, true), true);
                } else if (obj instanceof MReview) {
                    activity.switchContent(new ReviewDetailFragment((MReview) obj), true);
                } else if (obj instanceof MReservation) {
                    activity.switchContent(new ReservationDetailFragment((MReservation) obj), true);
                } else if (obj instanceof MDelivery) {
                    activity.switchContent(new DeliveriesDetailFragment((MDelivery) obj), true);
                } else if (obj instanceof MNews) {
                    activity.switchContent(new NewsDetailFragment((MNews) obj), true);
                } else if (obj instanceof MRestaurant) {
                    activity.switchContent(new WTERestaurantDetailFragment((MRestaurant) obj), true);
                } else if (obj instanceof MReadersChoice) {
                    // The reader's-choice screen takes a list and a start index, so the single
                    // item is wrapped in a one-element list and opened at index 0.
                    List<MReadersChoice> lst = new ArrayList<MReadersChoice>();
                    lst.add((MReadersChoice) obj);
                    activity.switchContent(new ReaderChoiceDetailFragment(lst, 0), true);
                } else if (obj instanceof MReviewAndPhoto) {
                    activity.switchContent(new UserReviewsAndPhotosArticleFragment((MReviewAndPhoto) obj), true);
                }
            }
        }
    }

    /**
     * Renders listBookmarks with a different row layout for each model type. It reads the list
     * passed in, so it sees every append and replacement made by the listeners, provided that list
     * is listBookmarks.
     */
    public class BookmarkAdapter extends BaseAdapter {

        private Context ctx;
        /**
         * Inherited loader options and this listener are shared by every image request from this
         * adapter.
         */
        private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();
        private List<Object> bookmarks;
        /**
         * Holder of the row most recently bound. getView overwrites it on every call, so it
         * carries no state between rows.
         */
        private BookmarksHolder holder;

        public BookmarkAdapter(Context mContext, List<Object> bookmarks) {
            ctx = mContext;
            this.bookmarks = bookmarks;
        }

        /**
         * Must exceed the largest value getItemViewType returns (7), so that a recycled row always
         * has the same layout as the item it is reused for.
         */
        @Override
        public int getViewTypeCount() {
            return 8;
        }

        /**
         * Maps each model class to a fixed layout slot from 0 to 7. A null placeholder or any
         * other class gives -1.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = bookmarks.get(position);
            return (item instanceof MNews) ? 0 :
                    (item instanceof MReservation) ? 1 :
                            (item instanceof MReview) ? 2 :
                                    (item instanceof MRecipe) ? 3 :
                                            (item instanceof MRestaurant) ? 4 :
                                                (item instanceof MReadersChoice) ? 5 :
                                                        (item instanceof MDelivery) ? 6 :
                                                            (item instanceof MReviewAndPhoto) ? 7 :
                                                                    -1;
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int pos) {
            return bookmarks.get(pos);
        }

        /**
         * Every row reports id 0, so item ids can't tell rows apart.
         */
        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Standard recycling. A new row is inflated and its holder filled for its view type. A
         * recycled row reuses the holder stored in its tag. The item's fields are then bound for
         * the same type.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View row = convertView;
            Object item = bookmarks.get(pos);
            int type = getItemViewType(pos);

            if (row == null) {
                // Each type fills only the holder fields its layout has. Binding below touches
                // only those same fields.
                holder = new BookmarksHolder();

                if (type == 3) {
                    row = LayoutInflater.from(ctx).inflate(R.layout.recipes_detail_row, parent, false);
                    holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
                    holder.tvAuthrName = (TextView) row.findViewById(R.id.tvName);
                    holder.tvCountCmt = (TextView) row.findViewById(R.id.tvCountCmt);
                    holder.tvCountView = (TextView) row.findViewById(R.id.tvCountView);
                    holder.tvCountLike = (TextView) row.findViewById(R.id.tvCountLike);
                    holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);

                    holder.tvAuthrName.setTypeface(FontUtility.get(ctx, "Roboto-Bold.ttf"));

                    holder.tvTitle.setTypeface(FontUtility.get(ctx, "Roboto-Bold.ttf"));

                    holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvCountView.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));

                } else if (type == 2) {
                    row = LayoutInflater.from(ctx).inflate(R.layout.reviews_row, parent, false);
                    holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
                    holder.ivAvatar = (ImageView) row.findViewById(R.id.ivTitle);

                    holder.tvName = (TextView) row.findViewById(R.id.tvName);
                    holder.tvCountCmt = (TextView) row.findViewById(R.id.tvCountCmt);
                    holder.tvCountLike = (TextView) row.findViewById(R.id.tvCountLike);
                    holder.tvCountView = (TextView) row.findViewById(R.id.tvCountView);
                    holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);

                    holder.tvTitle.setTypeface(FontUtility.get(ctx, "Roboto-Bold.ttf"));

                    holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvCountView.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvName.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));

                } else if (type == 1) {
                    row = LayoutInflater.from(ctx).inflate(R.layout.reservation_row, parent, false);

                    holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
                    holder.tvCountCmt = (TextView) row.findViewById(R.id.tvCountCmt);
                    holder.tvCountLike = (TextView) row.findViewById(R.id.tvCountLike);
                    holder.tvCountView = (TextView) row.findViewById(R.id.tvCountView);
                    holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);

                    holder.tvTitle.setTypeface(FontUtility.get(ctx, "Roboto-Bold.ttf"));

                    holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvCountView.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                } else if (type == 6) {
                    row = LayoutInflater.from(ctx).inflate(R.layout.delivery_row, parent, false);

                    holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
                    holder.tvCountCmt = (TextView) row.findViewById(R.id.tvCountCmt);
                    holder.tvCountLike = (TextView) row.findViewById(R.id.tvCountLike);
                    holder.tvCountView = (TextView) row.findViewById(R.id.tvCountView);
                    holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);

                    holder.tvTitle.setTypeface(FontUtility.get(ctx, "Roboto-Bold.ttf"));

                    holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvCountView.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                } else if (type == 0) {
                    row = LayoutInflater.from(ctx).inflate(R.layout.news_row, parent, false);

                    holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
                    holder.tvCountCmt = (TextView) row.findViewById(R.id.tvCountCmt);
                    holder.tvCountLike = (TextView) row.findViewById(R.id.tvCountLike);
                    holder.tvCountView = (TextView) row.findViewById(R.id.tvCountView);
                    holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);

                    holder.tvTitle.setTypeface(FontUtility.get(ctx, "Roboto-Bold.ttf"));

                    holder.tvCountCmt.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvCountLike.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                    holder.tvCountView.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                } else if (type == 4) {
                    row = LayoutInflater.from(ctx).inflate(R.layout.wte_restaurant_row, parent, false);
                    holder.tvName = (TextView) row.findViewById(R.id.tvNameRes);
                    holder.tvAddr = (TextView) row.findViewById(R.id.tvAddr);

                    holder.tvName.setTypeface(FontUtility.get(ctx, "Roboto-Bold.ttf"));
                    holder.tvAddr.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                } else if (type == 5) {
                    row = LayoutInflater.from(ctx).inflate(R.layout.row_readers_choices_bookmark, parent, false);
                    holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
                } else if(type == 7) {
                    row = LayoutInflater.from(ctx).inflate(R.layout.row_user_reviews_and_photos, parent, false);

                    holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
                    holder.tvEllipsizingTitle = (EllipsizingTextView) row.findViewById(R.id.tvTitle);
                    holder.tvAuthrName = (TextView) row.findViewById(R.id.tvAuthor);

                    holder.tvEllipsizingTitle.setMaxLines(2);
                    holder.tvEllipsizingTitle.setTypeface(FontUtility.get(ctx, "Roboto-Bold.ttf"));
                    holder.tvAuthrName.setTypeface(FontUtility.get(ctx, "Roboto-Regular.ttf"));
                }
                // Stored so that later calls can skip findViewById for this row.
                row.setTag(holder);
            } else {
                holder = (BookmarksHolder) row.getTag();
            }

            // Items from search results have not gone through a detail fetch, so their fields come
            // only from the search parse.
            if (type == 3) {
                MRecipe recipe = (MRecipe) item;
                if (recipe.getAuthorName() != null)
                    holder.tvAuthrName.setText(recipe.getAuthorName());

                holder.tvCountCmt.setText(recipe.getCommentsCount() + "");
               holder.tvCountView.setText(recipe.getViewsCount() + "");
               holder.tvCountLike.setText(recipe.getLikesCount() + "");

                holder.tvTitle.setText(recipe.getTitle());

                imageLoader.displayImage(recipe.getFeaturedImage(), holder.ivThumb, options, animateFirstListener);

            } else if (type == 2) {
                MReview review = (MReview) item;

                holder.tvCountCmt.setText(review.getCommentsCount() + "");
                holder.tvCountLike.setText(review.getLikesCount() + "");
                holder.tvCountView.setText(review.getViewsCount() + "");
                holder.tvTitle.setText(review.getTitle());

                // The avatar loads whenever a reviewer exists. The name is written only when it is
                // non-empty, so a recycled row can keep the previous name.
                if (review.getReviewer() != null) {
                    if ((review.getReviewer().getName() != null) && !TextUtils.isEmpty(review.getReviewer().getName())) {
                        holder.tvName.setText(review.getReviewer().getName());
                    }
                    imageLoader.displayImage(review.getReviewer().getAvatarUrl(), holder.ivAvatar, optionsAvatar, animateFirstListener);
                }

                imageLoader.displayImage(review.getFeaturedImage(), holder.ivThumb, options, animateFirstListener);

            } else if (type == 1) {
                MReservation reservation = (MReservation) item;
                holder.tvTitle.setText(reservation.getName());
                holder.tvCountCmt.setText(reservation.getCommentsCount() + "");
                holder.tvCountLike.setText(reservation.getLikesCount() + "");
                holder.tvCountView.setText(reservation.getViewsCount() + "");

                imageLoader.displayImage(reservation.getImageUrl(), holder.ivThumb, options, animateFirstListener);

            } else if (type == 6) {
                MDelivery delivery = (MDelivery) item;
                holder.tvTitle.setText(delivery.getName());
                holder.tvCountCmt.setText(delivery.getCommentsCount() + "");
                holder.tvCountLike.setText(delivery.getLikesCount() + "");
                holder.tvCountView.setText(delivery.getViewsCount() + "");

                imageLoader.displayImage(delivery.getImageUrl(), holder.ivThumb, options, animateFirstListener);

            } else if (type == 0) {
                MNews news = (MNews) item;
                holder.tvTitle.setText(news.getTitle());
                holder.tvCountCmt.setText(news.getCommentsCount() + "");
                holder.tvCountLike.setText(news.getLikesCount() + "");
                holder.tvCountView.setText(news.getViewsCount() + "");

                imageLoader.displayImage(news.getFeaturedImage(), holder.ivThumb, options, animateFirstListener);

            } else if (type == 4) {
                MRestaurant restaurant = (MRestaurant) item;
                // The name is only set when non-null, otherwise the recycled row keeps its previous
                // name. A missing address is cleared.
                if (restaurant.getName() != null)
                    holder.tvName.setText(restaurant.getName());
                if (restaurant.getAddress() != null)
                    holder.tvAddr.setText(restaurant.getAddress());
                else
                    holder.tvAddr.setText("");
            } else if (type == 5) {
                MReadersChoice readerChoice = (MReadersChoice) item;
                imageLoader.displayImage(readerChoice.getImageUrl(), holder.ivThumb, options, animateFirstListener);
            } else if (type == 7) {
                MReviewAndPhoto mReviewAndPhoto = (MReviewAndPhoto) item;
                // An empty image URL hides the thumbnail, and a later non-empty one shows it
                // again, because recycled rows keep their visibility.
                if (!TextUtils.isEmpty(mReviewAndPhoto.getImageUrl())) {
                    holder.ivThumb.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(mReviewAndPhoto.getImageUrl(), holder.ivThumb, options, animateFirstListener);
                } else {
                    holder.ivThumb.setVisibility(View.GONE);
                }

                holder.tvEllipsizingTitle.setText(mReviewAndPhoto.getTitle());
                holder.tvAuthrName.setText(mReviewAndPhoto.getAuthorName());
            }

            return row;
        }
    }

    /**
     * One holder type serves all row layouts. For each row type, only the fields its branch in
     * getView assigns are non-null.
     */
    public static class BookmarksHolder {
        public ImageView ivThumb;
        public ImageView ivAvatar;
        public ImageView iconRecipe;
        public TextView tvResTitle;
        public TextView tvTitle;
        public TextView tvName;
        public TextView tvAddr;
        public TextView tvCountCmt;
        public TextView tvCountLike;
        public TextView tvCountView;
        public TextView tvAuthrName;
        public ImageView ivTitle;
        public EllipsizingTextView tvEllipsizingTitle;

    }

    /**
     * Renders listBookmarksSimple as title, date and optional thumbnail. The annotation silences
     * the lint warning about SimpleDateFormat being created without an explicit locale.
     */
    @SuppressLint("SimpleDateFormat")
    public class SimpleBookmarkAdapter extends ArrayAdapter<MSimpleBookmark> {

        private Context context;
        private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();
        private SimpleBookmarksHolder holder;

        /**
         * getCount comes from ArrayAdapter and uses objects, while getView reads
         * listBookmarksSimple. objects must be that same list, or counts and rows can disagree.
         */
        public SimpleBookmarkAdapter(Context context, int textViewResourceId, List<MSimpleBookmark> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // This may be a null placeholder for an item whose summary has not been built yet.
            MSimpleBookmark article = listBookmarksSimple.get(position);
            holder = new SimpleBookmarksHolder();

            // A new row gets its views and fonts once. A recycled row takes the holder from its
            // tag, replacing the holder created just above.
            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.bookmark_simple_row, parent, false);
                holder.ivThumb = (ImageView) row.findViewById(R.id.iv_thumb);
                holder.tvTitle = (EllipsizingTextView) row.findViewById(R.id.tv_title);
                holder.tvCreatedAt = (TextView) row.findViewById(R.id.tv_date);

                // font
                holder.tvTitle.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
                holder.tvCreatedAt.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

                holder.tvTitle.setMaxLines(2);
                row.setTag(holder);
            } else {
                holder = (SimpleBookmarksHolder) row.getTag();
            }

            // A null summary skips binding. A freshly inflated row then shows empty views, and a
            // recycled row keeps whatever it last showed.
            if (article != null) {
                /** get title */
                holder.tvTitle.setText(TextRefineUtil.refineString(article.getTitle()));
                /** get created date */
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The stored date is expected in the first pattern and is shown as weekday, month,
                // day and year. With no explicit locale, the day and month names follow the
                // device's default locale.
                SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE, MMM dd, yyyy");
                Date date = new Date();
                try {
                    date = sdf1.parse(article.getDate());
                    holder.tvCreatedAt.setText(sdf2.format(date));
                } catch (ParseException e) {
                    // A date that does not match the input pattern is shown as raw text, after
                    // TextRefineUtil processing.
                    holder.tvCreatedAt.setText(TextRefineUtil.refineString(article.getDate()));
                    e.printStackTrace();
                }
                // Rows without an image collapse the thumbnail. Since rows are recycled, the
                // visibility is set in both branches.
                if(!TextUtils.isEmpty(article.getImageUrl())){
                    holder.ivThumb.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(article.getImageUrl(), holder.ivThumb, options, animateFirstListener);
                } else {
                    holder.ivThumb.setVisibility(View.GONE);
                }
            }
            return row;
        }
    }

    /**
     * Holds the three views of bookmark_simple_row and is stored as the row's tag.
     */
    public class SimpleBookmarksHolder {
        public ImageView ivThumb;
        public EllipsizingTextView tvTitle;
        public TextView tvCreatedAt;
    }

    /**
     * Display summary for the compact list. The date is kept as the raw server string and parsed
     * only when the row is bound.
     */
    public class MSimpleBookmark{
        private String title;
        private String image;
        private String date;

        public MSimpleBookmark(){

        }

        /**
         * The image is a URL string that the adapter passes to the image loader, and the date
         * should match "yyyy-MM-dd HH:mm:ss" to be reformatted.
         */
        public MSimpleBookmark(String title, String image, String date){
            this.title = title;
            this.image = image;
            this.date = date;
        }

        public void setTitle(String title){
            this.title = title;
        }

        public void setImageUrl(String image){
            this.image = image;
        }

        public void setDate(String date){this.date = date;}

        public String getTitle(){
            return this.title;
        }

        public String getImageUrl(){
            return this.image;
        }

        public String getDate(){return this.date;}
    }
}
