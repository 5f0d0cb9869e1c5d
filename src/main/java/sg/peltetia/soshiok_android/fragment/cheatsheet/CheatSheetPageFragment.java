/*
 * Shows one page of a cheat sheet grid: up to five entries from a list shared by all pages, where
 * page n starts at list index n*5. create() stores the page number, the count for this page and
 * the whole list in the arguments; onCreate reads them, and findViews binds the slots and fills
 * the first mNoItems of them. onClick maps a tapped slot back to its list entry and opens its
 * detail screen through ContentActivity.
 */
package sg.peltetia.soshiok_android.fragment.cheatsheet;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MCheatSheet;
import sg.peltetia.soshiok_android.utility.FontUtility;

public class CheatSheetPageFragment extends BaseFragment  implements View.OnClickListener {
    public static final String TAG = "CheatSheetPageFragment";
    private TextView  tvNo1, tvNo2, tvNo3, tvNo4, tvNo5, tvNo6;
    private ImageView ivNo1, ivNo2, ivNo3, ivNo4, ivNo5, ivNo6;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private RelativeLayout vNo1, vNo2, vNo3, vNo4, vNo5,vNo6;
    /**
     * Slots in fill order; index i here matches textViews[i], imageViews[i] and list offset i
     * within the page.
     */
    List<RelativeLayout> views = new ArrayList<RelativeLayout>();
    private List<MCheatSheet> cheatSheets;
    public static final String ARG_PAGE = "page";
    DisplayImageOptions csOptions;
    public static final String ARG_NO_ITEMS = "no_item";
    public static final String ARG_LIST = "list";
    /**
     * mNoItems must be at most five, the number of slots, and mPageNumber*5+mNoItems must not
     * exceed the list size, or the lookups below go out of bounds.
     */
    private int mPageNumber, mNoItems;
    public static CheatSheetPageFragment create(int pageNumber, int no, List<MCheatSheet> mList) {
    	Log.e(TAG, "page create");
    	CheatSheetPageFragment fragment = new CheatSheetPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putInt(ARG_NO_ITEMS, no);
        // The cast requires mList to be an ArrayList of Parcelable items; any other List type
        // throws a ClassCastException.
        args.putParcelableArrayList(ARG_LIST,(ArrayList<? extends Parcelable>) mList);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mNoItems = getArguments().getInt(ARG_NO_ITEMS);
        cheatSheets = getArguments().getParcelableArrayList(ARG_LIST);
    	Log.e(TAG, "page onCreate");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup container, Bundle savedInstanceState) {
    	Log.e(TAG, "page onCreateView");
    	ViewGroup rootView = (ViewGroup) inflater
    			.inflate(R.layout.cheatsheet_page_fragment, container, false);
    	
        findViews(rootView);
    	return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	Log.e(TAG, "page onActivityCreated");
    }

    private void findViews(ViewGroup rootView) {
    	vNo1 = (RelativeLayout) rootView.findViewById(R.id.view_no_1);
    	vNo2 = (RelativeLayout) rootView.findViewById(R.id.view_no_2);
    	vNo3 = (RelativeLayout) rootView.findViewById(R.id.view_no_3); 
    	vNo4 = (RelativeLayout) rootView.findViewById(R.id.view_no_4);
    	vNo5 = (RelativeLayout) rootView.findViewById(R.id.view_no_5);
    	vNo6 = (RelativeLayout) rootView.findViewById(R.id.view_no_6);
    	// views is a field and findViews runs on every onCreateView, so clearing keeps slots from
    	// an earlier view from piling up ahead of the new ones.
    	views.clear();
    	views.add(vNo1);
    	views.add(vNo2);
    	views.add(vNo3);
    	// The layout's fourth slot is not added, so list offsets 3 and 4 go to view_no_5 and
    	// view_no_6; the image and text arrays follow the same order.
    	views.add(vNo5);
    	views.add(vNo6);
    	ivNo1 = (ImageView) rootView.findViewById(R.id.iv_no_1);
    	ivNo2 = (ImageView) rootView.findViewById(R.id.iv_no_2);
    	ivNo3 = (ImageView) rootView.findViewById(R.id.iv_no_3);  
    	ivNo5 = (ImageView) rootView.findViewById(R.id.iv_no_5);
    	ivNo6 = (ImageView) rootView.findViewById(R.id.iv_no_6);
    	ImageView[] imageViews = {ivNo1, ivNo2, ivNo3, ivNo5, ivNo6};
    	tvNo1 = (TextView) rootView.findViewById(R.id.tv_name_1);
    	tvNo2 = (TextView) rootView.findViewById(R.id.tv_name_2);
    	tvNo3 = (TextView) rootView.findViewById(R.id.tv_name_3);    
    	tvNo5 = (TextView) rootView.findViewById(R.id.tv_name_5);
    	tvNo6 = (TextView) rootView.findViewById(R.id.tv_name_6);
    	tvNo1.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
    	tvNo2.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
    	tvNo3.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
    	tvNo5.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
    	tvNo6.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
    	TextView[] textViews = {tvNo1, tvNo2, tvNo3, tvNo5, tvNo6};
    	// Worked example: page 2 with 3 items fills slots 1, 2 and 3 from list indices 10, 11 and
    	// 12; the other slots keep their layout visibility and get no click listener.
    	for(int i=0; i<mNoItems;i++){
        	views.get(i).setVisibility(View.VISIBLE);
        	views.get(i).setOnClickListener(this);
        	textViews[i].setText(cheatSheets.get(mPageNumber*5+i).getName());
    		String imageUrl = cheatSheets.get(mPageNumber*5+i).getImage();
    		if (imageUrl != null && imageUrl.length() > 0) {
    			imageLoader.displayImage(imageUrl, imageViews[i] , options, animateFirstListener);
    		}
    	}
    	
    }
    
    public int getPageNumber() {
    	return mPageNumber;
    }
    
    /**
     * Does nothing unless the host is a ContentActivity; otherwise it switches the content to a
     * detail fragment built with the tapped cheat sheet.
     */
    public void goToCheatSheetDetail(MCheatSheet cS){
    	if (getActivity() != null
                && getActivity() instanceof ContentActivity) {
                ContentActivity activity = (ContentActivity) getActivity();
                activity.switchContent(new CheatSheetDetailFragment(cS), true);
            }
    }

    @Override
    public void onClick(View arg0) {
    	// Compares the clicked view against each filled slot by identity and uses the same page
    	// offset as findViews, so tapping slot i opens the entry shown in it.
    	for(int i=0; i<mNoItems;i++){
	    	if(arg0==views.get(i))
	    		goToCheatSheetDetail(cheatSheets.get(mPageNumber*5+i));
    	}
    }
}
