/*
 * Shows a pull-to-refresh list of recent user activities and, when a row is tapped, opens the
 * detail screen for the item that activity points at. onCreateView finds the views, binds an
 * ArrayAdapter to listRecentActivities and starts the first fetch. Pulling the list empties it and
 * fetches again, and the response refills the same list in place. A tap maps the row's object type
 * to a goTo method. Reservation, readers' choice and delivery open at once with only the id set.
 * News, review, where-to-eat and recipe first load the item, then its presenter info, and only
 * then switch content.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.delivery.DeliveriesDetailFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsDetailFragment;
import sg.peltetia.soshiok_android.fragment.readerschoice.ReaderChoiceDetailFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeArticleFragment;
import sg.peltetia.soshiok_android.fragment.reservation.ReservationDetailFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewDetailFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantDetailFragment;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.model.MRecentActivity;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.widget.CircleImage;

public class RightMenuActivitiesFragment extends BaseFragment implements OnItemClickListener {
    public static final String TAG = "RightMenuFragment";

    /**
     * Backing list shared by the adapter and getView. It is only cleared and refilled, never
     * replaced, so the adapter keeps seeing the same reference.
     */
    private List<MRecentActivity> listRecentActivities = new ArrayList<MRecentActivity>();

    private RecentActivitiesAdapter raAdapter;
    private PullToRefreshListView lvRecentActivities;
    /**
     * Each of these holds the item last opened from a tapped row. It is set just before that
     * item's detail fragment is built.
     */
    private MRestaurant mRestaurant;
    private MNews mNews;
    private MReview mReview;
    private MRecipe mRecipe;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sent every time the view is created, including when the fragment comes back from the
        // back stack.
        NetRating.trackingEvent("Enter Recent_Activities_View", mContext);
        // Inflated without a parent, so the root's layout parameters are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.recent_activities_fragment, null);
        findViews(view);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Must run after findViews, because it binds the adapter to the list view that findViews
        // looks up.
        initializeData();
        return view;
    }

    private void initializeData() {
        // The adapter wraps the same list the listeners fill, so after clear and addAll a
        // notifyDataSetChanged call is enough to redraw the rows.
        raAdapter = new RecentActivitiesAdapter(mContext, R.layout.recent_activity_row, listRecentActivities);
        lvRecentActivities.setAdapter(raAdapter);
        lvRecentActivities.setOnItemClickListener(this);
        // The fetch is asynchronous, so the list stays empty until the response reaches
        // getListener.
        getRecentActivities();
    }

    /**
     * The type is matched ignoring case, so "News" and "news" both reach goToNews. The dialog is
     * shown first, and each branch is left to hide it. Branches that need no request hide it at
     * once; the others hide it when their requests end.
     */
    private void goToDetails(String type, String ids) {
        showDialog();
        Log.d("Recently Activities", type);
        if (type.equalsIgnoreCase("reservation")) {
            goToReservation(ids);
        } else if (type.equalsIgnoreCase("news")) {
            goToNews(ids);
        } else if (type.equalsIgnoreCase("review")) {
            goToReview(ids);
        } else if (type.equalsIgnoreCase("readerschoice")) {
            goToReadersChoice(ids);
        } else if (type.equalsIgnoreCase("delivery")) {
            goToDelivery(ids);
        } else if (type.equalsIgnoreCase("where_to_eat")) {
            goToWhereToEat(ids);
        } else if (type.equalsIgnoreCase("recipe")) {
            goToRecipe(ids);
        } else {
            // An unknown type opens nothing, so the dialog is hidden here rather than left on
            // screen.
            hideDialog();
        }
    }

    /**
     * Serves both the first load and every pull-to-refresh. Results go to getListener and failures
     * go to getErrorListener.
     */
    public void getRecentActivities() {
        SoshiokVolley.getVnvClient().getRecentActivites(getListener(), getErrorListener());
    }

    private void findViews(View view) {
        lvRecentActivities = (PullToRefreshListView) view.findViewById(R.id.lv_recent_activities);
        // The two true flags pause image loading while the list scrolls and while it flings, and
        // loading resumes when it stops.
        lvRecentActivities.setOnScrollListener(
                new PauseOnScrollListener(imageLoader, true, true));
        lvRecentActivities.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Emptied before the refetch so the response replaces the rows rather than
                // appending. The adapter is notified at once so the list view stays in step.
                listRecentActivities.clear();
                raAdapter.notifyDataSetChanged();
                getRecentActivities();
            }
        });
    }

    /**
     * A non-empty array is parsed and replaces the list's contents. A null or empty array leaves
     * the list as it is, which after a pull is already empty. For example, a three-element array
     * yields three rows. In every case the refresh indicator is stopped and the adapter is told to
     * redraw.
     */
    private Listener<JSONArray> getListener() {
        return new Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                if ((jsonArray != null) && (jsonArray.length() > 0)) {
                    List<MRecentActivity> recentActivities = DataParsingController.parseRecentActivitiesData(
                            jsonArray);
                    listRecentActivities.clear();
                    listRecentActivities.addAll(recentActivities);
                }
                // Also called after the first load, when no pull started a refresh.
                lvRecentActivities.onRefreshComplete();
                raAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * One listener shape is used both for the list fetch and for every detail request. It
     * therefore stops the refresh indicator and hides the dialog, whichever request failed.
     */
    private ErrorListener getErrorListener() {
        return new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                lvRecentActivities.onRefreshComplete();
                hideDialog();
                ToastUtility.showToastWithImage(mContext, -1, "Network Error", Toast.LENGTH_SHORT);
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long itemId) {
        // Positions are offset by the pull-to-refresh header row
        MRecentActivity mRecent = listRecentActivities.get(pos - 1);
        // The object id and type of the tapped activity choose the screen and the item to load. A
        // tap on the first data row arrives as pos 1 and reads element 0.
        String id = mRecent.getObjectId();
        String type = mRecent.getObjectType();
        goToDetails(type, id);
    }

    /**
     * Two requests run in sequence. The first fetches the news items by id. The second fetches
     * presenter info for the first item's content id, which is merged into the parsed list before
     * that item opens. The dialog is hidden when the second response arrives, or when either
     * request fails or finds nothing.
     */
    private void goToNews(String ids) {
        // Parsing the first response can throw SoshiokException. That case is logged and the
        // dialog hidden, so nothing opens.
        SoshiokVolley.getSfClient().getNewsByIds(ids, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    final List<MNews> lstTemp = DataParsingController.parseNewsArrayData(json);
                    Log.e(TAG, "Size: " + lstTemp.size());
                    if (!lstTemp.isEmpty()) {
                        // The second request is keyed by the first parsed item's content id under
                        // the kind "news". Only lstTemp.get(0) is opened afterwards.
                        SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "news",
                                lstTemp.get(0).getContentId(), new Listener<JSONArray>() {
                                    @Override
                                    public void onResponse(JSONArray json) {
                                        // The dialog is hidden before the merge, so it closes even
                                        // when the merge throws and no screen opens.
                                        hideDialog();
                                        try {
                                            // The merge writes the presenter info into lstTemp,
                                            // and its first element is the item shown.
                                            MNews.mergeVnvNewsInfo(lstTemp, json);
                                            mNews = lstTemp.get(0);
                                            NewsDetailFragment newDetailFragment = new NewsDetailFragment(mNews);
                                            switchContent(newDetailFragment, true);
                                        } catch (SoshiokException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }, getErrorListener());

                    } else {
                        hideDialog();
                    }
                } catch (SoshiokException e1) {
                    Log.e(TAG, e1.getMessage());
                    hideDialog();
                }

            }
        }, getErrorListener());
    }

    /**
     * No request is made here. The detail fragment receives a reservation that carries only the
     * tapped id.
     */
    private void goToReservation(String ids) {
        hideDialog();
        MReservation mReservation = new MReservation();
        mReservation.setId(ids);
        ReservationDetailFragment reservationDetailFragment = new ReservationDetailFragment(mReservation);
        switchContent(reservationDetailFragment, true);
    }

    /**
     * Same two-step flow as goToNews, but the presenter request is keyed by the parsed review's id
     * rather than a content id. The first parse is not wrapped in a try block here.
     */
    private void goToReview(String ids) {
        SoshiokVolley.getSfClient().getReviewsByIds(ids, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                final List<MReview> lstTemp = DataParsingController.parseReviewArrayData(json);
                if (!lstTemp.isEmpty()) {
                    SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "review",
                            lstTemp.get(0).getId(), new Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray jsonArr) {
                                    hideDialog();
                                    try {
                                        // Merges presenter info into the parsed reviews before the
                                        // first one is opened.
                                        MReview.mergeVnvReviewsInfo(lstTemp, jsonArr);
                                        mReview = lstTemp.get(0);
                                        ReviewDetailFragment reviewDetailFragment =
                                                new ReviewDetailFragment(mReview);
                                        switchContent(reviewDetailFragment, true);
                                    } catch (SoshiokException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, getErrorListener());
                } else {
                    hideDialog();
                }

            }
        }, getErrorListener());
    }

    /**
     * Wraps a reservation-free, id-only readers' choice in a one-element list and passes index 0,
     * the shape ReaderChoiceDetailFragment takes.
     */
    private void goToReadersChoice(String ids) {
        hideDialog();
        MReadersChoice mReadersChoice = new MReadersChoice();
        mReadersChoice.setId(ids);
        List<MReadersChoice> lstReadersChoice = new ArrayList<MReadersChoice>();
        lstReadersChoice.add(mReadersChoice);
        ReaderChoiceDetailFragment readerChoiceDetailFragment =
                new ReaderChoiceDetailFragment(lstReadersChoice, 0);
        switchContent(readerChoiceDetailFragment, true);
    }

    /**
     * Like goToReservation: the dialog is hidden and a delivery holding only the id is opened
     * without a request.
     */
    private void goToDelivery(String ids) {
        hideDialog();
        MDelivery mDelivery = new MDelivery();
        mDelivery.setId(ids);
        DeliveriesDetailFragment deliveriesDetailFragment = new DeliveriesDetailFragment(mDelivery);
        switchContent(deliveriesDetailFragment, true);
    }

    /**
     * Loads the restaurant by id, then requests presenter info under the kind "where_to_eat",
     * keyed by the parsed restaurant's id.
     */
    private void goToWhereToEat(String ids) {
        SoshiokVolley.getSfClient().getRestaurantById(ids, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                final ArrayList<MRestaurant> lstTemp =
                        DataParsingController.parseRestaurantsArrayData(json);
                if (!lstTemp.isEmpty()) {
                    SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext,
                            "where_to_eat", lstTemp.get(0).getId(), new Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray jsonArr) {
                                    hideDialog();
                                    try {
                                        MRestaurant.mergeVnvRestaurantInfo(lstTemp, jsonArr);
                                        mRestaurant = lstTemp.get(0);
                                        WTERestaurantDetailFragment wteRestaurantDetailFragment =
                                                new WTERestaurantDetailFragment(mRestaurant);
                                        switchContent(wteRestaurantDetailFragment, true);
                                    } catch (SoshiokException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, getErrorListener());
                } else {
                    hideDialog();
                }

            }
        }, getErrorListener());
    }

    /**
     * The presenter request is keyed by the tapped id itself, which is why ids is final and
     * captured by the inner listener. A merge failure here is logged with Log.e rather than
     * printed.
     */
    private void goToRecipe(final String ids) {
        SoshiokVolley.getSfClient().getRecipeById(ids, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                final List<MRecipe> lstTemp = DataParsingController.parseRecipesData(json);
                if (!lstTemp.isEmpty()) {
                    SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "recipe",
                            ids, new Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray jsonArr) {
                                    hideDialog();
                                    try {
                                        MRecipe.mergeVnvRecipesInfo(lstTemp, jsonArr);
                                        mRecipe = lstTemp.get(0);
                                        RecipeArticleFragment recipesDetailFragment =
                                                new RecipeArticleFragment(mRecipe,
                                                        true);
                                        switchContent(recipesDetailFragment, true);
                                    } catch (SoshiokException e) {
                                        Log.e(TAG, e.getMessage());
                                    }

                                }
                            }, getErrorListener());
                } else {
                    hideDialog();
                }

            }
        }, getErrorListener());
    }

    /**
     * Inner class, so getView can read the fragment's listRecentActivities, imageLoader,
     * optionsAvatar and mContext.
     */
    public class RecentActivitiesAdapter extends ArrayAdapter<MRecentActivity> {
        private Context ctx;

        public RecentActivitiesAdapter(Context context, int resource,
                List<MRecentActivity> objects) {
            super(context, resource, objects);
            // Kept to inflate new rows in getView.
            ctx = context;
        }

        /**
         * Holder for the row being bound. It is reassigned on every getView call, either from a
         * new row or from a recycled row's tag.
         */
        private RecentActivityHolder holder;

        /**
         * A single listener instance is passed to every avatar load made by this adapter.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reads from the fragment's list, the same list given to super, so position indexes
            // the same items the adapter counts.
            MRecentActivity recentActivity = listRecentActivities.get(position);
            Log.d(TAG, listRecentActivities.size() + " <---- size");

            // A new row is inflated against the parent but not attached. Its child views are
            // looked up once and stored in its tag, and recycled rows reuse that tag instead of
            // calling findViewById again.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                row = inflater.inflate(R.layout.recent_activity_row, parent, false);
                holder = new RecentActivityHolder();
                holder.ivAvatar = (CircleImage) row.findViewById(R.id.iv_avatar);
                holder.tvName = (TextView) row.findViewById(R.id.tv_name);
                holder.tvAction = (TextView) row.findViewById(R.id.tv_action);
                holder.tvTime = (TextView) row.findViewById(R.id.tv_time);

                // The same font is applied to the three text views only when the row is first
                // built. Recycled rows keep it.
                holder.tvTime.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
                holder.tvName.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
                holder.tvAction.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));

                row.setTag(holder);
            } else {
                holder = (RecentActivityHolder) row.getTag();
            }
            if (recentActivity != null) {
                holder.tvName.setText(new StringBuilder(recentActivity.getUserName().toString()).toString());
                // Action text is compared case-sensitively. "like" gives "Liked on X" and
                // "comment" gives "Commented on X". Any other action is shown raw, so "share"
                // becomes "share on X".
                if (recentActivity.getAction().equals("like")) {
                    holder.tvAction.setText("Liked on " + recentActivity.getObjectName());
                } else if (recentActivity.getAction().equals("comment")) {
                    holder.tvAction.setText("Commented on " + recentActivity.getObjectName());
                } else {
                    holder.tvAction.setText(new StringBuilder(recentActivity.getAction()).append(" on ")
                            .append(recentActivity.getObjectName())
                            .toString());
                }

                // The creation time is shown exactly as the activity model returns it.
                holder.tvTime.setText(recentActivity.getCreatedAt());
                // The avatar is loaded asynchronously with the base fragment's optionsAvatar.
                imageLoader.displayImage(recentActivity.getUserAvatar(), holder.ivAvatar,
                        optionsAvatar, animateFirstListener);

            }
            return row;
        }
    }

    /**
     * Static so it holds no reference to the fragment. Its package-private fields are filled once
     * per inflated row.
     */
    public static class RecentActivityHolder {
        TextView tvName;
        TextView tvAction;
        TextView tvTime;
        CircleImage ivAvatar;
    }
}
