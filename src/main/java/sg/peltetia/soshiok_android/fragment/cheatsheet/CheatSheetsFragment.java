/*
 * Lists cheat sheets in a ViewPager with a circle indicator. It fetches the full list through
 * SoshiokVolley, splits it into pages of itemsPerPageCounts, and builds each page as a
 * CheatSheetPageView. Every response replaces the shared cheatSheets list, recomputes mNumPage and
 * notifies both the adapter and the indicator. Search works on the same list: opening search
 * copies the list and page count into backups, submitting clears the list and fetches results, and
 * cancelling restores the backups. onDestroy nulls the lists so that responses arriving later are
 * ignored.
 */
package sg.peltetia.soshiok_android.fragment.cheatsheet;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.widget.SearchView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MCheatSheet;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.HackyViewPageScrollView;

/**
 * Handles the search bar through both the platform-style query listener and the app's
 * SearchMenuListener callbacks.
 */
public class CheatSheetsFragment extends BaseFragment implements
        View.OnClickListener, SearchView.OnQueryTextListener, SearchMenuListener {
    public static final String TAG = "CheatSheetsFragment";

    ViewPager mPager;
    private CheatSheetPagerAdapter mPagerAdapter2;
    private CirclePageIndicator pagerIndicator;
    /**
     * Static, so the value is shared by every instance of this fragment. The adapter reports it as
     * its page count.
     */
    private static int mNumPage = 0;
    /**
     * Page count saved by onSearchOpen and put back by onSearchCancel.
     */
    private int mNumPageBackup = 0;
    List<MCheatSheet> cheatSheets = new ArrayList<MCheatSheet>();
    /**
     * Copy of the browse list taken when search opens, used to restore the list without a new
     * request.
     */
    ArrayList<MCheatSheet> cheatSheetsBackup = new ArrayList<MCheatSheet>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        NetRating.trackingEvent("Enter CheatSheet_Listing_View", mContext);
        Log.e(TAG, "on create view");
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.cheatsheets_fragment, null);
        // Starts at six items per page; loadAds may lower this to five once an ad is shown.
        itemsPerPageCounts = 6;
        findViews(v);
        // Data is requested only when nothing is loaded yet, so a view rebuilt with the list
        // intact reuses it.
        if (cheatSheets == null || cheatSheets.size() == 0) {
            getData();
        }
        return v;
    }

    /**
     * Sets the tagging level and page values that the search callbacks later switch between.
     */
    public CheatSheetsFragment() {
        isSearchMode = false;
        levelAT = "9";
        pagePre = "";
        pageAT = "FoodieGuides";
        paramsAT.clear();
    }

    private int itemsPerPageCounts;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showCustomActionBar(Boolean.valueOf(true),
                null,
                "Foodie Guides",
                true,
                true,
                this,
                "Search for Foodie Guides...");
        actionBar.setDisplayHomeAsUpEnabled(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        ATTagging.tagCustomVariable(mContext, "FoodieGuides_Listing_Page",
                "9", " ", " ", "1", !UserUtility.isLogin(mContext),
                true);
        settingSlingMenu(0);

        // An active query means the user was in search mode, so the search bar is refilled with it
        // after resuming.
        if (!TextUtils.isEmpty(query)) {
            this.restoreSearchBar(query);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the lists is the signal the response listeners check, so a response that arrives
        // after destroy changes nothing.
        if (cheatSheets != null) {
            cheatSheets.clear();
            cheatSheets = null;
        }

        if (cheatSheetsBackup != null) {
            cheatSheetsBackup.clear();
            cheatSheetsBackup = null;
        }
    }

    private void getData() {
        showProgressBar(true);
        SoshiokVolley.getSfClient().getAllCheatSheets(mContext, 1,
                getListener(),
                getErrorListener());
    }

    private void getSearchData() {
        showProgressBar(true);
        SoshiokVolley.getSfClient().searchCheatSheets(query, 1, getLocalSearchListener(),
                getErrorListener());
    }

    void findViews(View view) {
        Log.e(TAG, "findViews");
        mPager = (HackyViewPageScrollView) view.findViewById(R.id.pager);
        pagerIndicator = (CirclePageIndicator) view
                .findViewById(R.id.pager_indicator);
        mPagerAdapter2 = new CheatSheetPagerAdapter();
        mPager.setAdapter(mPagerAdapter2);
        pagerIndicator.setViewPager(mPager);

    }

    private Response.Listener<JSONObject> getLocalSearchListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // The fragment has been destroyed, so the response is dropped and the progress bar
                // is left alone.
                if (cheatSheets == null) {
                    return;
                }
                showProgressBar(false);
                List<MCheatSheet> lstTmp = DataParsingController
                        .parseCheatSheetsData(json);
                cheatSheets.clear();
                cheatSheets.addAll(lstTmp);

                Log.e("cheatSheets in listener", cheatSheets.size() + "");
                // Records the query with its result count before the pages are rebuilt.
                ATTagging.tagSearchWithResult(mContext, query,
                        cheatSheets.size() + "", "2", "",
                        ATParams.clicType.navigation);
                // Number of pages rounded up: with 14 items at 6 per page, 14 % 6 = 2, so 14 / 6 +
                // 1 = 3 pages; with 12 items it is exactly 2.
                mNumPage = cheatSheets.size() % itemsPerPageCounts == 0 ? cheatSheets
                        .size() / itemsPerPageCounts : cheatSheets.size()
                        / itemsPerPageCounts + 1;
                // The indicator keeps its own page count and needs a separate notify to redraw its
                // dots.
                mPagerAdapter2.notifyDataSetChanged();
                pagerIndicator.notifyDataSetChanged();
            }
        };
    }

    private Response.Listener<JSONObject> getListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (cheatSheets == null) {
                    return;
                }
                showProgressBar(false);
                List<MCheatSheet> lstTmp = DataParsingController
                        .parseCheatSheetsData(json);
                cheatSheets.clear();
                cheatSheets.addAll(lstTmp);

                Log.e("cheatSheets in listener", cheatSheets.size() + "");
                mNumPage = cheatSheets.size() % itemsPerPageCounts == 0 ? cheatSheets
                        .size() / itemsPerPageCounts : cheatSheets.size()
                        / itemsPerPageCounts + 1;
                mPagerAdapter2.notifyDataSetChanged();
                pagerIndicator.notifyDataSetChanged();
            }
        };
    }

    private Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                showProgressBar(false);
                // Clears the pages and shows the message only when nothing is loaded; a failed
                // request over existing data leaves the current pages in place.
                if (cheatSheets != null && cheatSheets.isEmpty()) {
                    mNumPage = 0;
                    mPagerAdapter2.notifyDataSetChanged();
                    pagerIndicator.notifyDataSetChanged();
                    Toast.makeText(mContext, "Unable to load Foodie Guides", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The list and its pages are emptied at once, and pages are rebuilt when the search response
     * recomputes mNumPage.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        this.query = query;
        isSearchMode = true;
        cheatSheets.clear();
        mNumPage = 0;
        mPagerAdapter2.notifyDataSetChanged();
        pagerIndicator.notifyDataSetChanged();
        getSearchData();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    public class CheatSheetPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // the last page holds the remainder, or a full page when the count divides evenly
            int lastPageItems = cheatSheets.size() % itemsPerPageCounts == 0 ? itemsPerPageCounts
                    : cheatSheets.size() % itemsPerPageCounts;
            // Only the page at position mNumPage - 1 gets lastPageItems. For example, with 14
            // items and 3 pages, position 2 gets 2 items and positions 0 and 1 get 6.
            CheatSheetPageView cheatSheetItem = new CheatSheetPageView(
                    position,
                    mNumPage == position + 1 ? lastPageItems
                            : itemsPerPageCounts, cheatSheets, getActivity(),
                    imageLoader, options, adView);
            View view = cheatSheetItem.getView(container);
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return mNumPage;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            super.restoreState(state, loader);
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so removing it frees that
            // page.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged,
            // so page contents and counts follow the refilled list.
            return POSITION_NONE;
        }
    }

    /**
     * Creates the ad, and once it loads, sets the page size to 6 if the ad view is gone or 5 if it
     * is visible. It then rebuilds the pager and fetches data if none is loaded.
     */
    public void loadAds(final View view) {
        adView = createAdView(ConstantAds.ADSIZE_141X141, "/5908/SoShiok_Android/Cheat_Sheet", new AdsLoaded() {
            @Override
            public void onLoaded() {
                if (adView.getVisibility() == View.GONE) {
                    itemsPerPageCounts = 6;
                } else {
                    itemsPerPageCounts = 5;
                }

                // Rebuilding the pager makes it pick up the new itemsPerPageCounts for both page
                // count and page content.
                findViews(view);
                if (cheatSheets == null || cheatSheets.size() == 0) {
                    getData();
                }
            }
        });
    }

    /**
     * Switches the tagging level and page to search, then searches as onQueryTextSubmit does.
     */
    @Override
    public boolean onQuerySubmit(String query) {
        // Search through the menu is tagged as internal search before it runs the same submit
        // path.
        levelAT = "2";
        pageAT = "InternalSearch";
        paramsAT.clear();
        return onQueryTextSubmit(query);
    }

    @Override
    public boolean onSearchCancel() {
        levelAT = "9";
        pageAT = "FoodieGuides";
        Log.e(TAG, "cancel search");
        // Clearing the query makes the next onSearchOpen take a fresh backup, and stops onResume
        // from refilling the search bar.
        query = null;
        cheatSheets.clear();
        // Restores the browse list and page count saved when search opened, without a network
        // request.
        cheatSheets.addAll(cheatSheetsBackup);
        mNumPage = mNumPageBackup;
        mPagerAdapter2.notifyDataSetChanged();
        pagerIndicator.notifyDataSetChanged();
        isSearchMode = false;
        return true;
    }

    @Override
    public boolean onSearchOpen() {

        // Takes a backup only when no query is active, so reopening search during a search keeps
        // the browse list and does not save the search results over it.
        if (TextUtils.isEmpty(query)) {
            cheatSheetsBackup.clear();
            cheatSheetsBackup.addAll(cheatSheets);
            mNumPageBackup = mNumPage;
        }
        Log.e("cheatSheetsBackup", cheatSheetsBackup.size() + "");
        return true;
    }
}
