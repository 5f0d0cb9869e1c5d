/*
 * Shows one cheat sheet as a swipeable pager of gallery cards, each a ViewFlipper that flips
 * between two faces on a tap, with a circle page indicator. The cheat sheet comes from the
 * constructor or, after recreation, from saved state. onCreateView reads its gallery, builds the
 * pager and sets the inherited tracking fields pageAT and paramsAT for the first card. Each page
 * change rebuilds those fields for the selected card and sends a tagging call with its page
 * number.
 */
package sg.peltetia.soshiok_android.fragment.cheatsheet;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.BaseActivityWithMenu;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MCheatSheet;
import sg.peltetia.soshiok_android.model.MCheatSheet.MCheatSheetGallery;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.AnimationFactory;
import sg.peltetia.soshiok_android.widget.EllipsizingTextView;
import sg.peltetia.soshiok_android.widget.HackyViewPageScrollView;

@SuppressLint("ValidFragment")
public class CheatSheetDetailFragment extends BaseFragment {
	
	public final static String TAG = "CheatSheetDetailFragment";

	private EllipsizingTextView tvTitle;
	private CirclePageIndicator pagerIndicator;
	private HackyViewPageScrollView viewPager;
	private CheatSheetDetailPagerAdapter adapter;
	private MCheatSheet cheatSheet;
	
	/**
	 * Points to the cheat sheet's own gallery list from onCreateView onward; the adapter and the
	 * page listener both read it, so a position selected in the pager indexes the same entry shown
	 * on that page.
	 */
	List<MCheatSheetGallery> gallery;
	private boolean isFirst = true;
	/**
	 * Leaves cheatSheet null, so it must be restored from saved state in onCreate before
	 * onCreateView reads it. Copies the inherited pageAT into pagePre, so tracking pages created
	 * later are built from the page value current at construction.
	 */
	public CheatSheetDetailFragment(){
		 pagePre = pageAT;
	}

	/**
	 * cheatSheet is set here, or restored from the saved state in onCreate, and every lifecycle
	 * method below reads it.
	 */
	public CheatSheetDetailFragment(MCheatSheet cs){
		 this.cheatSheet = cs;
		 pagePre = pageAT;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && cheatSheet == null) {
			cheatSheet = savedInstanceState.getParcelable("cheatSheet");
		}
		gallery = new ArrayList<MCheatSheet.MCheatSheetGallery>();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cheatSheet", cheatSheet);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.cheatsheet_detail_fragment, null);
		setHasOptionsMenu(true);
		gallery = cheatSheet.getGallery();
		NetRating.trackingEvent("Enter CheatSheet_Card_View "+cheatSheet.getName(), mContext);
		findViews(v);
		if (getActivity() != null) {
			BaseActivityWithMenu act = (BaseActivityWithMenu) getActivity();
			// Margin touch mode lets the sliding menu open only from a swipe at the screen edge,
			// leaving swipes in the middle to the pager.
			act.changeTouchModeSlidingMenu(SlidingMenu.TOUCHMODE_MARGIN);
		}
		// Names the tracking page after the cheat sheet when the gallery is empty, otherwise after
		// the first card, the page the pager opens on, and then adds one name-value pair;
		// onPageSelected rebuilds both for each card selected later.
		if(isFirst){
			paramsAT.clear();
			if(gallery.size()==0){
				pageAT = ATTagging.createPage(pagePre, cheatSheet.getName());
			}
			else{
				MCheatSheetGallery item = gallery.get(0);
				pageAT = ATTagging.createPage(pagePre, item.getCheatSheetName());
				paramsAT.add(new BasicNameValuePair(
						"3", "2"));
			}
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(isShowBackButton){
			// The same title is passed in a different argument slot depending on whether the back
			// button is shown.
			showCustomActionBar(false, "Foodie Guides", null, false);
		}
		else{
			showCustomActionBar(false, null, "Foodie Guides", false);
		}
		setContentForRightMenu("RMENU_RECENT_ACTIVITIES");
	}
	@Override
    public void onResume() {
		super.onResume();
		// Tags page number "1", the first card, each time the fragment resumes.
		ATTagging.tagCustomVariableWithPageNumber(mContext, "1", cheatSheet.getName(), "9", "", "", "",
                UserUtility.isLogin(mContext), true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		
		default:
			break;
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * Order matters: the adapter is set on the pager before setViewPager, because the indicator
	 * needs the pager to already have an adapter.
	 */
	void findViews(View view) {
		tvTitle = (EllipsizingTextView) view.findViewById(R.id.tvTitle);
		tvTitle.setMaxLines(1);
		tvTitle.setText(TextRefineUtil.refineString(cheatSheet.getName()));
		viewPager = (HackyViewPageScrollView) view.findViewById(R.id.pager);
		adapter = new CheatSheetDetailPagerAdapter(gallery);
		// Keeps three pages on each side alive, so a card within that range is not rebuilt and
		// keeps its flipped face when the user swipes back.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(adapter);
		pagerIndicator = (CirclePageIndicator) view.findViewById(R.id.pager_indicator);
		pagerIndicator.setViewPager(viewPager);
		// Set on the indicator rather than the pager, because the indicator registers itself as
		// the pager's listener in setViewPager and forwards page events here; setting one on the
		// pager would replace the indicator's.
		pagerIndicator.setOnPageChangeListener(new OnPageChangeListener());
		pagerIndicator.notifyDataSetChanged();
		
		
	}
	 /**
	  * Builds a fresh card view for each position with no recycling; the view itself is the key
	  * object, which is why isViewFromObject compares identity and destroyItem removes that same
	  * view.
	  */
	 public class CheatSheetDetailPagerAdapter extends PagerAdapter {
		 private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		 private List<MCheatSheetGallery> mGallery;
		 
		 public CheatSheetDetailPagerAdapter(List<MCheatSheetGallery> articles) {
			this.mGallery = articles;
		}
			@Override
		    public int getCount() {	        	
		            return mGallery.size();       	
		    }

		    @Override
		    public boolean isViewFromObject(View view, Object object) {
		        return view == object;
		    }
		    
		    @Override 
		    public Object instantiateItem(ViewGroup container, int position) {
		    	final MCheatSheetGallery article = mGallery.get(position);
		    	GalleryHolder holder = new GalleryHolder();
		        View view = LayoutInflater.from(mContext).inflate(R.layout.cheatsheet_detail_page_fragment,container,false);
		        holder.viewAnimator = (ViewFlipper) view.findViewById(R.id.viewFlippter);
				holder.ivItem = (ImageView) view.findViewById(R.id.ivItem);
				holder.tvItem1 = (TextView) view.findViewById(R.id.tvItem1);
				holder.tvCaption = (TextView) view.findViewById(R.id.tvCaption);
				holder.tvItem2 = (TextView) view.findViewById(R.id.tvItem2);
				holder.tvItem1.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
				holder.tvCaption.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
				holder.tvItem2.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				// An empty name leaves both name views with whatever text the layout gives them;
				// the same holds for an empty image URL or caption below.
				if(!TextUtils.isEmpty(article.getCheatSheetName())){
					
					holder.tvItem1.setText(TextRefineUtil.refineString(article.getCheatSheetName()));
					holder.tvCaption.setText(TextRefineUtil.refineString(article.getCheatSheetName()));
				}
				if(!TextUtils.isEmpty(article.getImage())){
					imageLoader.displayImage(article.getImage(), holder.ivItem, options, animateFirstListener);
				}
				
				if(!TextUtils.isEmpty(article.getCaption())){
					holder.tvItem2.setText(Html.fromHtml(TextRefineUtil.refineString(article.getCaption())));
				}
				// Tapping either the flipper or the caption view flips the same card left to right
				// between its two faces.
				holder.viewAnimator.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						AnimationFactory.flipTransition(holder.viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
					
					}
				});
				  holder.tvItem2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							AnimationFactory.flipTransition(holder.viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
							
						}
					});
				
		        
		        ( (ViewPager) container).addView(view);
		        return view;
		    }
		    
		    @Override
		    public void restoreState(Parcelable state, ClassLoader loader) {
		        super.restoreState(state, loader);
		    }
		    
		    @Override
		    public void destroyItem(ViewGroup container, int position, Object object) {
		        container.removeView((View) object);
		      
		    }
		    
		    @Override
		    public Parcelable saveState() {
		        return super.saveState();
		    }
		    
		    @Override
		    public void startUpdate(View container) {
		        
		    }
		    @Override
		    public int getItemPosition(Object object) {
		    	  // POSITION_NONE makes the pager destroy and rebuild every page whenever
		    	  // notifyDataSetChanged is called.
		    	  return POSITION_NONE;
		    }
	   

	 }
	 /**
	  * Holds the views of one card; a new holder is made per page and captured by that page's
	  * click listeners.
	  */
	 public static class GalleryHolder {
		ImageView ivItem;
		TextView tvItem1;
		ViewFlipper  viewAnimator;
		TextView tvCaption;
		TextView tvItem2;
	 }
	 
	 private class OnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				MCheatSheetGallery item = gallery.get(position);
				pageAT = ATTagging.createPage(pagePre, item.getCheatSheetName());
				paramsAT.clear();
				paramsAT.add(new BasicNameValuePair(
						"3", "2"));
				Log.v("cheatsheetdetailfrag", "on page selected: page: "+position);
				// The page number sent is one-based: selecting position 2 tags page "3".
				ATTagging.tagCustomVariableWithPageNumber(mContext, ""+(position+1), cheatSheet.getName(), "9", "", "", "",
		                UserUtility.isLogin(mContext), true);
			}
		}
}
