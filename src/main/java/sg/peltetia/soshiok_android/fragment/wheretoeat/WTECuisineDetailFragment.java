/*
 * Shows the restaurants of one cuisine as an alphabetically sorted, sectioned list that loads one
 * page at a time from the server. Each page needs two requests: the restaurant request's listener
 * parses the page and then asks a second service for presenter info for those ids, and only that
 * second reply merges the data into the shared restaurants list, re-sorts it and refreshes the
 * view. The page, isLoading and isLastPage fields are shared by the pull-to-refresh, last-item,
 * success and error callbacks, which bump, reset or roll back the page counter. Tapping a row
 * opens the restaurant detail, and a search submit opens a restaurant search listing.
 */
package sg.peltetia.soshiok_android.fragment.wheretoeat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.widget.SearchView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseNavigationStandardFragment;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MCuisine;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.StringMatcher;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.IndexableListView;
import sg.peltetia.soshiok_android.widget.RefreshIndexableListView;
import sg.peltetia.soshiok_android.widget.SectionAdapter;
import sg.peltetia.soshiok_android.widget.Sectionizer;

/**
 * Lint is told to accept the argument-taking constructor; the no-argument constructor below is the
 * one the framework calls when it re-creates the fragment.
 */
@SuppressLint("ValidFragment")
public class WTECuisineDetailFragment extends BaseNavigationStandardFragment
        implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchMenuListener {

    private LinearLayout llAds;
    private TextView header;
    private RestaurantAdapter adapter;
    private RestaurantSectionAdapter adapterSection;
    private RefreshIndexableListView lvRestaurants;
    private MCuisine cuisine;
    /**
     * Backing list shared by the fragment and RestaurantAdapter: ArrayAdapter works on the list it
     * is given, so adapter.sort and adapter.clear change this same list, and getView and
     * onItemClick read from it directly.
     */
    private List<MRestaurant> restaurants;
    private int totalItem = 0;
    /**
     * Number of the last page requested; it is 0 before any request, so the first getAllRestaurant
     * asks for page 1, and a value of 1 when a reply arrives marks a fresh first load.
     */
    private int page = 0;
    /**
     * Lets the analytics page name be built once per fragment instance rather than on every
     * onCreateView, such as when returning from a detail screen.
     */
    private boolean isFirst = true;
    /**
     * True from the start of a request until its second reply or either error arrives; it keeps
     * the last-item listener from starting a second next-page load.
     */
    private boolean isLoading = false;
    /**
     * Set when a page parses to no restaurants; stops further scroll loading until a
     * pull-to-refresh clears it.
     */
    private boolean isLastPage = false;

    /**
     * This constructor sets cuisine and restaurants, and the methods below read both. After a
     * framework re-creation the no-argument constructor creates restaurants and cuisine comes back
     * from the saved state.
     */
    public WTECuisineDetailFragment(MCuisine sr) {
        cuisine = sr;
        restaurants = new ArrayList<MRestaurant>();
        pagePre = pageAT;

    }

    public WTECuisineDetailFragment() {
        restaurants = new ArrayList<MRestaurant>();
        pagePre = pageAT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null cuisine means the argument constructor ran on this instance, so the saved
        // copy is read only after a re-creation through the no-argument constructor.
        if (savedInstanceState != null && cuisine == null) {
            cuisine = (MCuisine) savedInstanceState.getSerializable("cuisine");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cuisine", cuisine);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isFirst && cuisine != null) {
            isFirst = false;
            // The analytics page name is derived from pagePre, set in the constructors, plus the
            // cuisine type; the tagging parameters are cleared at the same moment.
            pageAT = ATTagging.createPage(pagePre, cuisine.getType());
            paramsAT.clear();
        }
        NetRating.trackingEvent("Enter Cuisine_Details_View " + cuisine.getType(), mContext);
        View view = inflater.inflate(R.layout.wte_restaurant_list_fragment, null);
        findViews(view);
        setHasOptionsMenu(true);

        // The ad is attached to llAds only once its load callback fires, and only if it is not
        // GONE at that point.
        adView = createAdView(ConstantAds.ADSIZE_320X50, "/5908/SoShiok_Android/WhereToEat",
                new BaseFragment.AdsLoaded() {

            @Override
            public void onLoaded() {
                isHeadingAdLoaded = true;
                if (adView.getVisibility() != View.GONE) {
                    llAds.addView(adView);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sorting here runs before any data arrives, which also primes the index scroller through
        // sortAdapterWithAlphabet.
        sortAdapterWithAlphabet();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Both branches pass this fragment as the search listener with the same hint; they differ
        // in where "Cuisine" is passed and in one flag.
        if (isShowBackButton) {

            showCustomActionBar(false, "Cuisine", null, false, false, this, "Search for Restaurants...");
        } else {
            showCustomActionBar(false, null, "Cuisine", true, false, this, "Search for Restaurants...");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty list triggers a load, so coming back to this fragment from a detail screen
        // keeps the pages already loaded instead of restarting at page 1.
        if (restaurants.size() == 0) {
            getAllRestaurant();
        }

        if (cuisine != null) {
            ATTagging.tagCustomVariable(mContext, "Cuisine::" + pageAT + "::" + "WhereToEat_SubListing_Page", "7", " ",
                    " ", "1", !UserUtility.isLogin(mContext), true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ArrayAdapter.clear empties the shared restaurants list too, not just the adapter.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }

    private void findViews(View view) {
        llAds = (LinearLayout) view.findViewById(R.id.llAds);
        lvRestaurants = (RefreshIndexableListView) view.findViewById(R.id.lvRestaurants);
        header = (TextView) view.findViewById(R.id.header);
        header.setText(cuisine.getType());

        // init adapter
        adapter = new RestaurantAdapter(mContext, R.layout.wte_content_fragment, restaurants);
        // The list is given the section adapter, which wraps the plain adapter with section_header
        // headers titled by NumericAndAlphabetSectionizer.
        adapterSection = new RestaurantSectionAdapter(mContext, adapter, R.layout.section_header, R.id.title,
                new NumericAndAlphabetSectionizer());
        lvRestaurants.setAdapter(adapterSection);

        lvRestaurants.setOnItemClickListener(this);

        lvRestaurants.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<IndexableListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<IndexableListView> refreshView) {
                // Page returns to 0 so getAllRestaurant requests page 1 again; the list is emptied
                // and redrawn first so the old rows disappear while the reload runs.
                page = 0;
                isLastPage = false;

                restaurants.clear();
                adapter.notifyDataSetChanged();

                getAllRestaurant();

            }
        });

        lvRestaurants.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // A next page is requested only when no request is in flight and the last reply
                // was not empty; for example, with pages 1 and 2 shown, reaching the bottom asks
                // for page 3.
                if (isLoading || isLastPage)
                    return;

                getAllRestaurant();
            }
        });
    }

    public void getAllRestaurant() {
        // The counter is bumped before the request so it names the page being fetched; both error
        // listeners and the merge failure undo this step.
        page++;
        isLoading = true;
        showProgressBar(true);
        SoshiokVolley.getSfClient().getRestaurantsByCuisineId(cuisine.getId(), page, getListener(),
                getErrorRestaurantListener());

    }

    @SuppressLint("DefaultLocale")
    public void sortAdapterWithAlphabet() {
        // Names are compared in lower case, so "burger" and "Burger" sort together; the sort
        // reorders the shared restaurants list in place.
        adapter.sort(new Comparator<MRestaurant>() {
            @Override
            public int compare(MRestaurant lhs, MRestaurant rhs) {
                return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
            }
        });

        // After sorting, the scroller gets the first letter of the last, alphabetically greatest
        // name; for "Zen", "ajisen", "Burger" the order becomes ajisen, Burger, Zen and "Z" is
        // passed.
        lvRestaurants.getRefreshableView().getmScroller().setHasValue(true);
        if (restaurants.size() > 0) {
            lvRestaurants.getRefreshableView().getmScroller()
                    .setRealSectiinHasValue("" + restaurants.get(restaurants.size() - 1).getName().charAt(0));
        }
        adapter.notifyDataSetChanged();
    }

    private Response.Listener<JSONObject> getListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {

                final List<MRestaurant> tmpRestaurants = DataParsingController.parseRestaurantsArrayData(json);
                // An empty page marks the end of the data; the presenter request still runs for it
                // and the page counter is not rolled back.
                if (tmpRestaurants.isEmpty())
                    isLastPage = true;
                String ids = MRestaurant.getIdsFromRestaurants(tmpRestaurants);

                SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "where_to_eat", ids,
                        new Response.Listener<JSONArray>() {

                            @Override
                            public void onResponse(JSONArray jsonArr) {
                                // isLoading and the progress bar are reset here whether the merge
                                // below succeeds or throws.
                                isLoading = false;
                                showProgressBar(false);
                                try {
                                    MRestaurant.mergeVnvRestaurantInfo(tmpRestaurants, jsonArr);
                                    // On page 1 the held rows are replaced rather than appended,
                                    // so rows from an earlier load are dropped instead of
                                    // duplicated.
                                    if (page == 1)
                                        restaurants.clear();
                                    restaurants.addAll(tmpRestaurants);
                                    sortAdapterWithAlphabet();
                                    lvRestaurants.onRefreshComplete();
                                } catch (SoshiokException e) {
                                    e.printStackTrace();
                                    // A merge failure rolls the page back like the error listeners
                                    // do, so the next load asks for the same page again.
                                    if (page > 0)
                                        page--;
                                    lvRestaurants.onRefreshComplete();
                                    ToastUtility.showToastWithImage(mContext, -1, "Connection Failed",
                                            Toast.LENGTH_SHORT);
                                }

                            }
                        }, getErrorPresenterListener());

            }
        };
    }

    private Response.ErrorListener getErrorRestaurantListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {

                // Undoes the increment so the next scroll to the bottom asks for the same page
                // again; the counter never drops below 0.
                if (page > 0)
                    page--;
                isLoading = false;
                showProgressBar(false);
                lvRestaurants.onRefreshComplete();

                Log.e("Connection Failed", "Connection Failed => " + err.getMessage() + " stack trace: "
                        + err.getStackTrace());
                VolleyErrorHelper.getMessage(err, mContext);
                ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", Toast.LENGTH_SHORT);
            }
        };
    }

    private Response.ErrorListener getErrorPresenterListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                // A failure of the second request also rolls back; the parsed page is discarded,
                // and the next load refetches both the restaurant page and its presenter info.
                if (page > 0)
                    page--;
                isLoading = false;
                showProgressBar(false);
                lvRestaurants.onRefreshComplete();
                Log.e("Connection Failed", "Connection Failed => " + err.getMessage() + " stack trace: "
                        + err.getStackTrace());
                VolleyErrorHelper.getMessage(err, mContext);
                ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", Toast.LENGTH_SHORT);
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The id is cast to int and used as an index into restaurants, which holds the sorted
        // order.
        ATTagging.tagClicks(mContext,
                "Restaurant Article: " + restaurants.get((int) id).getName() + " button is clicked", "19", "",
                ATParams.clicType.navigation);
        goToWTEDetail(restaurants.get((int) id));
    }

    private void goToWTEDetail(MRestaurant mRestaurant) {
        // When hosted by any other activity, the click is only tagged and no navigation happens.
        if (getActivity() != null && getActivity() instanceof ContentActivity) {
            ContentActivity activity = (ContentActivity) getActivity();
            activity.switchContent(new WTERestaurantDetailFragment(mRestaurant), true);
        }
    }

    public class RestaurantSectionAdapter extends SectionAdapter<MRestaurant> implements SectionIndexer {
        /**
         * 27 index entries: '#' at index 0 stands for names starting with a digit, then A to Z at
         * indexes 1 to 26; getSections and getPositionForSection both rely on this order.
         */
        private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        public RestaurantSectionAdapter(final Context context, final BaseAdapter listAdapter,
                final int sectionHeaderLayoutId, final int sectionTitleTextViewId,
                final Sectionizer<MRestaurant> sectionizer) {
            super(context, listAdapter, sectionHeaderLayoutId, sectionTitleTextViewId, sectionizer);

        }

        @SuppressLint("DefaultLocale")
        @Override
        public int getPositionForSection(int section) {
            // Iterate over the sections in reverse order until you find a next
            // section then return that item's position
            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < getCount(); j++) {
                    if (i == 0) {
                        // For numeric section
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(
                                    String.valueOf(((MRestaurant) getItem(j)).getName().toUpperCase().charAt(0)),
                                    String.valueOf(k)))
                                return j;
                        }
                    } else {
                        if (StringMatcher.match(
                                String.valueOf(((MRestaurant) getItem(j)).getName().toUpperCase().charAt(0)),
                                String.valueOf(mSections.charAt(i))))
                            return j;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            // One single-character string per character of mSections, so array positions equal the
            // section indexes passed to getPositionForSection.
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));

            return sections;
        }

    }

    public class RestaurantAdapter extends ArrayAdapter<MRestaurant> {

        private RestaurantHolder holder;
        private Context ctx;

        public RestaurantAdapter(Context context, int layoutResourceId, List<MRestaurant> activities) {
            super(context, layoutResourceId, activities);
            this.ctx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Row data comes from the shared restaurants list by position, the same list the
            // adapter holds.
            MRestaurant restaurant = restaurants.get(position);

            // View lookups and fonts are set up only when a new row is inflated; recycled rows
            // reuse the holder stored in their tag.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                row = inflater.inflate(R.layout.wte_restaurant_row, parent, false);
                holder = new RestaurantHolder();
                holder.tvName = (TextView) row.findViewById(R.id.tvNameRes);
                holder.tvAddr = (TextView) row.findViewById(R.id.tvAddr);

                holder.tvName.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
                holder.tvAddr.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

                row.setTag(holder);
            } else {

                holder = (RestaurantHolder) row.getTag();
            }

            if (holder != null) {
                holder.tvName.setText(TextRefineUtil.refineString(restaurant.getName()));
                // A missing location blanks the address, so a recycled row does not keep the
                // previous restaurant's address.
                if (restaurant.getLocation() != null)
                    holder.tvAddr.setText(TextRefineUtil.refineString(restaurant.getLocation()));
                else
                    holder.tvAddr.setText("");
            }

            return row;
        }
    }

    /**
     * Caches a row's name and address views so recycled rows skip findViewById.
     */
    public static class RestaurantHolder {
        public TextView tvName;
        public TextView tvAddr;

    }

    private class NumericAndAlphabetSectionizer implements Sectionizer<MRestaurant> {
        @SuppressLint("DefaultLocale")
        @Override
        public String getSectionTitleForItem(final MRestaurant instance) {

            // The title is the uppercased first character of the name; a name starting with a
            // digit gets that digit as its title, while the index groups digits under '#'.
            return instance.getName().toUpperCase().substring(0, 1);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Both search paths open WTERestaurantListFragment with the query; this one also hides the
        // keyboard, while onQuerySubmit tags the search first.
        switchContent(new WTERestaurantListFragment(query), true);
        hideSoftKeyboard();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the default handling; the list is not filtered as the
        // user types.
        return false;
    }

    @Override
    public boolean onQuerySubmit(String s) {
        ATTagging.sendTag(mContext, "InternalSearch", "2", true);
        ATTagging.tagSearch(mContext, s, "2", "", ATParams.clicType.navigation);
        switchContent(new WTERestaurantListFragment(s), true);
        return true;
    }

    @Override
    public boolean onSearchCancel() {
        // No action is taken when the search is cancelled or opened.
        return false;
    }

    @Override
    public boolean onSearchOpen() {
        return false;
    }
}
