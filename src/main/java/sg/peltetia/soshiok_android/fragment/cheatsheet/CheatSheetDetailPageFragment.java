/*
 * Shows one gallery entry, its name and image, chosen by a page number. create() packs the page
 * number, an item count and the gallery list into the fragment's arguments; onCreate unpacks them
 * and sets the image options, and onCreateView inflates the page layout and lets findViews fill in
 * the entry for that page. onCreate reads the arguments directly, so the fragment must be made
 * through create().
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
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MCheatSheet;
import sg.peltetia.soshiok_android.utility.FontUtility;

public class CheatSheetDetailPageFragment extends BaseFragment  implements View.OnClickListener {

    private TextView tvItem;
    private ImageView ivItem;
    public static final String TAG = "CheatSheetDetailPageFragment";
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private RelativeLayout rlItem ;
    private List<MCheatSheet.MCheatSheetGallery> gallery;
    public static final String ARG_PAGE = "page";
    DisplayImageOptions csOptions;
    public static final String ARG_NO_ITEMS = "no_item";
    public static final String ARG_LIST = "list";
    private int mPageNumber, mNoItems;
    /**
     * The cast requires mList to be an ArrayList whose items are Parcelable; any other List type
     * throws a ClassCastException here.
     */
    public static CheatSheetDetailPageFragment create(int pageNumber, int no, List<MCheatSheet.MCheatSheetGallery> mList) {
    	CheatSheetDetailPageFragment fragment = new CheatSheetDetailPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putInt(ARG_NO_ITEMS, no);
        args.putParcelableArrayList(ARG_LIST,(ArrayList<? extends Parcelable>) mList);
        fragment.setArguments(args);
        Log.e("passed", "ok");
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mNoItems = getArguments().getInt(ARG_NO_ITEMS);
        gallery = getArguments().getParcelableArrayList(ARG_LIST);
    	// Replaces the inherited options that displayImage uses below: bg_cell_default is shown
    	// while loading, and images are cached in memory and on disc.
    	options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.bg_cell_default).cacheInMemory(true)
		.cacheOnDisc(true).build();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup container, Bundle savedInstanceState) {
    	ViewGroup rootView = (ViewGroup) inflater
    			.inflate(R.layout.cheatsheet_detail_page_fragment, container, false);
    	
        findViews(rootView);
    	return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setContentForRightMenu("RMENU_RECENT_ACTIVITIES");
    }

    private void findViews(ViewGroup rootView) {
    	rlItem = (RelativeLayout) rootView.findViewById(R.id.rlItem);
    	ivItem = (ImageView) rootView.findViewById(R.id.ivItem);
    	tvItem = (TextView) rootView.findViewById(R.id.tvItem);
    	tvItem.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
    	// Shows only the gallery entry for this page; it is read when mPageNumber is below mNoItems,
    	// so mNoItems must not exceed the list size.
    	for(int i=0; i<mNoItems;i++){
    		// Only the iteration where i equals mPageNumber does work: with mPageNumber 2 and
    		// mNoItems 5, only gallery entry 2 is shown; with mPageNumber 5 and mNoItems 5,
    		// nothing is, and rlItem keeps its layout visibility.
    		if (i != mPageNumber) continue;
        	Log.e("passed", "ok");
        	rlItem.setVisibility(View.VISIBLE);
        	rlItem.setOnClickListener(this);        	
        	tvItem.setText(gallery.get(i).getCheatSheetName());
    		String imageUrl = gallery.get(i).getImage();
    		// A null or empty URL skips loading, leaving ivItem with its layout image.
    		if (imageUrl != null && imageUrl.length() > 0) {
    			imageLoader.displayImage(imageUrl, ivItem, options, animateFirstListener);
    		}
    	}
    }
    
    /**
     * Returns the page number read from the arguments in onCreate.
     */
    public int getPageNumber() {
    	return mPageNumber;
    }

	@Override
	public void onClick(View arg0) {
		
	}
}
