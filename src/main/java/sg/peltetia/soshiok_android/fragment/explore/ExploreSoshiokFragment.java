/*
 * Shows seven drawable screens in a swipeable pager with a circle indicator and sends a page-view
 * tag for each screen the user sees. onCreateView sets the inherited tracking fields, builds the
 * adapter from the drawable list, then binds the pager and indicator. A nested PagerAdapter
 * inflates one image row per position and uses the view itself as the page key. onResume tags the
 * first page, and the page listener tags each later selection with a one-based number.
 */
package sg.peltetia.soshiok_android.fragment.explore;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.HackyViewPageScrollView;

public class ExploreSoshiokFragment extends BaseFragment {

    private HackyViewPageScrollView pagerExplore;
    private SoshiokExploreAdapter adapter;
    private CirclePageIndicator indicatorExplore;


    private static final String TAG = "ExploreSoshiokFragment";

    /**
     * Holds the image view of one explore page.
     */
    public static class SoshiokExploreHolder {
        ImageView ivIntro;
    }

    /**
     * Pager adapter showing the explore screens.
     */
    public class SoshiokExploreAdapter extends PagerAdapter {

        /**
         * Drawable resource ids in display order; getCount and instantiateItem both index this
         * list.
         */
        private List<Integer> mScreen;

        public SoshiokExploreAdapter(List<Integer> mScreen) {
            this.mScreen = mScreen;
        }

        @Override
        public int getCount() {
            return mScreen.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Correct because instantiateItem returns the inflated view itself as the page key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container,
                                      int position) {

            SoshiokExploreHolder holder;
            // Inflated with attachToRoot false and then added to the container once by hand, so
            // the row is never attached twice.
            View viewTemp = LayoutInflater.from(mContext).
                    inflate(R.layout.explore_soshiok_row, container, false);
            Integer article = mScreen.get(position);
            holder = new SoshiokExploreHolder();
            holder.ivIntro = (ImageView) viewTemp.findViewById(R.id.iv_intro);
            Log.e(TAG, "article int value is " + article);
            holder.ivIntro.setImageResource(article);
            ((ViewPager) container).addView(viewTemp);
            return viewTemp;

        }

        @Override
        public float getPageWidth(int position) {
            // A width of 1 makes each page fill the whole pager.
            return 1f;
        }


        @Override
        public void restoreState(Parcelable state,
                                 ClassLoader loader) {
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
            // Removes the same view instantiateItem added, since that view is the key object
            // passed back here.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping
            // existing ones.
            return POSITION_NONE;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Sets the page-tracking fields inherited from BaseFragment and clears the shared params
        // before this page uses them.
        levelAT = "17";
        pagePre = "";
        pageAT = "ExploreSoshiok";
        paramsAT.clear();

        settingSlingMenu(0);
        showCustomActionBar(true, null, "Explore SoShiok", false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        View view = inflater.inflate(R.layout.explore_soshiok_fragment, null);
        // Must run before findViews, which hands the adapter to the pager; in the reverse order
        // setAdapter would receive null.
        initializeData();
        findViews(view);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Always tags page "1", even when resuming on a later screen; the login flag is negated
        // for the tag.
        ATTagging.tagCustomVariableWithPageNumber(mContext, "1", "Explore_Page", "17", " ", " ", "1", !UserUtility.isLogin(mContext), true);
    }

    private void initializeData() {
        List<Integer> listScreen = new ArrayList<Integer>();
        listScreen.add(R.drawable.soshiok_explore_screen_1);
        listScreen.add(R.drawable.soshiok_explore_screen_2);
        listScreen.add(R.drawable.soshiok_explore_screen_3);
        listScreen.add(R.drawable.soshiok_explore_screen_4);
        listScreen.add(R.drawable.soshiok_explore_screen_5);
        listScreen.add(R.drawable.soshiok_explore_screen_6);
        listScreen.add(R.drawable.soshiok_explore_screen_7);
        // List order sets page order, so soshiok_explore_screen_1 is position 0.
        adapter = new SoshiokExploreAdapter(listScreen);

    }

    private void findViews(View view) {
        pagerExplore = (HackyViewPageScrollView) view.findViewById(R.id.pager_explore);
        indicatorExplore = (CirclePageIndicator) view.findViewById(R.id.pager_indicator_explore);

        pagerExplore.setAdapter(adapter);
        indicatorExplore.setViewPager(pagerExplore);
        // ViewPager keeps only one listener set this way, so onPageSelected moves the indicator by
        // hand.
        pagerExplore.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int page) {
                Log.v(TAG, "on page selected :" + page);
                indicatorExplore.setCurrentItem(page);
                // Page is zero-based; adding 1 makes the third screen (page 2) tag "3", consistent
                // with the "1" sent in onResume.
                ATTagging.tagCustomVariableWithPageNumber(mContext, String.valueOf(page + 1), "Explore_Page", "17", " ", " ", "1", !UserUtility.isLogin(mContext), true);
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int page) {


            }
        });
    }

}
