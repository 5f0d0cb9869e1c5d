/*
 * Builds one page of a paged cheat sheet grid. getView inflates the page layout, and findViews
 * gathers the slot containers, images and names into lists that share the same order. fillData
 * then fills the first slots from the shared list, starting at mPageNumber times the number of
 * slots per page. When isAdsLoadSucceed is true, slot 4 is kept visible for an ad, its image, name
 * and the row background are hidden, and it is left out of the lists, so five slots carry data;
 * otherwise all six do. A click on a filled slot maps back to the same list index and opens a
 * detail fragment through the hosting activity.
 */
package sg.peltetia.soshiok_android.fragment.cheatsheet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.at.ATParams;
import com.google.android.gms.ads.AdView;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MCheatSheet;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.utility.FontUtility;

/**
 * The constructor takes arguments, which Android lint rejects for fragments; the annotation turns
 * that check off. Instances here serve as page builders through getView.
 */
@SuppressLint("ValidFragment")
public class CheatSheetPageView extends BaseFragment implements View.OnClickListener {
    /**
     * Zero-based page index; it is the ViewPager position the adapter passes in.
     */
    private int mPageNumber;
    /**
     * Number of slots to fill on this page. fillData overwrites it with the list size when the
     * whole list fits on one page.
     */
    private int mNoItems;
    private RoundedImageView ivNo1, ivNo2, ivNo3, ivNo4, ivNo5, ivNo6;
    private RelativeLayout vNo1, vNo2, vNo3, vNo4, vNo5, vNo6;
    private TextView tvNo1, tvNo2, tvNo3, tvNo4, tvNo5, tvNo6;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    DisplayImageOptions csOptions;
    private Activity mContext;
    /**
     * Held by reference, so it reads the same list the owning fragment fills and clears.
     */
    private List<MCheatSheet> cheatSheets;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private ImageView ivBgCheatsheet;

    public CheatSheetPageView(int pageNumber, int noItems,
                              List<MCheatSheet> cheatSheets2, Activity context,
                              ImageLoader imageLoader2, DisplayImageOptions options2, AdView adVieww) {
        this.mPageNumber = pageNumber;
        this.mNoItems = noItems;
        this.cheatSheets = cheatSheets2;
        this.imageLoader = imageLoader2;
        this.options = options2;
        this.mContext = context;
    }

    /**
     * Container that the ad view is added to once it has loaded; it is set in findViews.
     */
    private LinearLayout layoutAds;

    public ViewGroup getView(ViewGroup container) {
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(mContext)
                .inflate(R.layout.cheatsheet_page_fragment, container, false);

        // Only one of the two layouts is built: ad mode frees slot 4 for the ad, and the other
        // mode uses all six slots for data.
        if (isAdsLoadSucceed) {
            findViews(rootView, true);// true for show ads or no

            // The ad view is attached only inside the load callback, so layoutAds stays empty
            // until the ad arrives.
            adView = createAdView(ConstantAds.ADSIZE_141X141, "/5908/SoShiok_Android/Cheat_Sheet", new AdsLoaded() {
                @Override
                public void onLoaded() {
                    layoutAds.addView(adView);
                }
            }, mContext);
        } else {
            findViews(rootView, false);
        }

        return rootView;
    }

    /**
     * Slot containers in display order; index i here matches index i in the image and text lists
     * built in findViews. Entries are appended on each findViews call.
     */
    List<RelativeLayout> views = new ArrayList<RelativeLayout>();
    private boolean isAdsLoadSucceed = false;

    private void findViews(ViewGroup rootView, boolean isAdsLoaded) {
        layoutAds = (LinearLayout) rootView.findViewById(R.id.layout_ads);
        vNo1 = (RelativeLayout) rootView.findViewById(R.id.view_no_1);
        vNo2 = (RelativeLayout) rootView.findViewById(R.id.view_no_2);
        vNo3 = (RelativeLayout) rootView.findViewById(R.id.view_no_3);
        vNo4 = (RelativeLayout) rootView.findViewById(R.id.view_no_4);
        vNo5 = (RelativeLayout) rootView.findViewById(R.id.view_no_5);
        vNo6 = (RelativeLayout) rootView.findViewById(R.id.view_no_6);

        views.add(vNo1);
        views.add(vNo2);
        views.add(vNo3);
        // In ad mode slot 4 is not a data slot. It stays visible as the ad's place, and leaving it
        // out shifts slots 5 and 6 down to indices 3 and 4.
        if (!isAdsLoaded) {
            views.add(vNo4);
        } else {
            vNo4.setVisibility(View.VISIBLE);
        }
        views.add(vNo5);
        views.add(vNo6);

        ivNo1 = (RoundedImageView) rootView.findViewById(R.id.iv_no_1);
        ivNo2 = (RoundedImageView) rootView.findViewById(R.id.iv_no_2);
        ivNo3 = (RoundedImageView) rootView.findViewById(R.id.iv_no_3);
        ivNo4 = (RoundedImageView) rootView.findViewById(R.id.iv_no_4);
        ivNo5 = (RoundedImageView) rootView.findViewById(R.id.iv_no_5);
        ivNo6 = (RoundedImageView) rootView.findViewById(R.id.iv_no_6);

        ivBgCheatsheet = (ImageView) rootView.findViewById(R.id.iv_bg_row);

        if (isAdsLoaded) {
            ivNo4.setVisibility(View.GONE);
            ivBgCheatsheet.setVisibility(View.GONE);
        }

        // Must stay aligned with views: the same slots, in the same order, with slot 4 dropped in
        // ad mode.
        List<ImageView> imageViews = new ArrayList<ImageView>();
        if (!isAdsLoaded) {
            imageViews.add(ivNo1);
            imageViews.add(ivNo2);
            imageViews.add(ivNo3);
            imageViews.add(ivNo4);
            imageViews.add(ivNo5);
            imageViews.add(ivNo6);
        } else {
            imageViews.add(ivNo1);
            imageViews.add(ivNo2);
            imageViews.add(ivNo3);
            imageViews.add(ivNo5);
            imageViews.add(ivNo6);
        }

        tvNo1 = (TextView) rootView.findViewById(R.id.tv_name_1);
        tvNo2 = (TextView) rootView.findViewById(R.id.tv_name_2);
        tvNo3 = (TextView) rootView.findViewById(R.id.tv_name_3);
        tvNo4 = (TextView) rootView.findViewById(R.id.tv_name_4);
        tvNo5 = (TextView) rootView.findViewById(R.id.tv_name_5);
        tvNo6 = (TextView) rootView.findViewById(R.id.tv_name_6);
        if (isAdsLoaded) {
            tvNo4.setVisibility(View.GONE);
        }
        tvNo1.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
        tvNo2.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
        tvNo3.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));

        if (!isAdsLoaded) {
            tvNo4.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
        }

        tvNo5.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
        tvNo6.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));

        List<TextView> textViews = new ArrayList<TextView>();
        if (!isAdsLoaded) {
            textViews.add(tvNo1);
            textViews.add(tvNo2);
            textViews.add(tvNo3);
            textViews.add(tvNo4);
            textViews.add(tvNo5);
            textViews.add(tvNo6);
        } else {
            textViews.add(tvNo1);
            textViews.add(tvNo2);
            textViews.add(tvNo3);
            textViews.add(tvNo5);
            textViews.add(tvNo6);
        }

        // The slot count per page passed here must match the 5 or 6 that onClick uses to map a
        // click back to a list index.
        if (!isAdsLoaded) {
            fillData(6, imageViews, textViews);
        } else {
            fillData(5, imageViews, textViews);
        }

    }

    /**
     * Fills slot i with the item at mPageNumber * counts + i. For example, with 14 items and 6
     * slots, page 2 has mNoItems 2 and shows items 12 and 13.
     */
    public void fillData(int counts, List<ImageView> imageViews, List<TextView> textViews) {
        // True when the whole list fits in one page (size at most counts). Only as many slots as
        // there are items are filled, indexed from page 0.
        if (cheatSheets.size() < counts + 1) {
            mNoItems = cheatSheets.size();
            for (int i = 0; i < mNoItems; i++) {
                views.get(i).setVisibility(View.VISIBLE);
                views.get(i).setOnClickListener(this);
                textViews.get(i)
                        .setText(
                                cheatSheets.get(mPageNumber * counts + i).getName());
                String imageUrl = cheatSheets.get(mPageNumber * counts + i).getImage();
                // Null or empty URLs skip the loader, leaving the slot's image as laid out.
                if (imageUrl != null && imageUrl.length() > 0) {
                    imageLoader.displayImage(imageUrl, imageViews.get(i), options,
                            animateFirstListener);
                }
            }

        } else {

            for (int i = 0; i < mNoItems; i++) {
                views.get(i).setVisibility(View.VISIBLE);
                views.get(i).setOnClickListener(this);
                textViews.get(i)
                        .setText(
                                cheatSheets.get(mPageNumber * counts + i).getName());
                String imageUrl = cheatSheets.get(mPageNumber * counts + i).getImage();
                if (imageUrl != null && imageUrl.length() > 0) {
                    imageLoader.displayImage(imageUrl, imageViews.get(i), options,
                            animateFirstListener);
                }
            }

        }
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * Tags the click with the item's name, then opens its detail fragment. It does nothing when
     * there is no context, and it tags without navigating when the activity is not a
     * ContentActivity.
     */
    public void goToCheatSheetDetail(MCheatSheet cS) {
        if (mContext != null) {
            ATTagging.tagClicks(mContext, cS.getName() + " clicked",
                    "19", "", ATParams.clicType.navigation);
            if (mContext instanceof ContentActivity) {
                ContentActivity activity = (ContentActivity) mContext;
                activity.switchContent(new CheatSheetDetailFragment(cS), true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the first mNoItems slots are filled and have this listener, so the search is
        // limited to them. Identity comparison finds the clicked container's slot index.
        for (int i = 0; i < mNoItems; i++) {
            if (v == views.get(i)) {
                // Uses 5 or 6 per page, matching what findViews passed to fillData, so slot i
                // resolves to the item it displays.
                if (isAdsLoadSucceed) {
                    goToCheatSheetDetail(cheatSheets.get(mPageNumber * 5 + i));
                } else {
                    goToCheatSheetDetail(cheatSheets.get(mPageNumber * 6 + i));
                }
            }
        }
    }

    public void clear() {

    }

}
