/*
 * Shows an intro tour of four images in a swipeable pager with a dot indicator, and a button that
 * moves on to email registration. findViews builds the adapter, attaches it to the pager, then
 * binds the indicator to that pager. After the view exists, onActivityCreated hides the action bar
 * and sets the sliding menu mode. The inner adapter inflates one page per entry of items when the
 * pager asks for it, and removes that page's view when the pager drops it.
 */
package sg.peltetia.soshiok_android.fragment.makankaki;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.networking.NetRating;

public class MakanKakiStartedFragment extends BaseFragment implements View.OnClickListener{

  private ViewPager viewPager;
  private ImageButton btnGetStarted;
  private CirclePageIndicator pagerIndicator;
  private MakanKakiWelcomePagerAdapter pagerAdapter;
  /**
   * The array order is the page order, and getCount uses its length, so adding a drawable id adds
   * a page.
   */
  private int [] items = {
      R.drawable.black_tour_step1_nl,
      R.drawable.black_tour_step2_nl,
      R.drawable.black_tour_step3_nl,
      R.drawable.black_tour_step4_nl,
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    
    NetRating.trackingEvent("Enter Intro_Makankaki_View", mContext);
    View view = inflater.inflate(R.layout.makan_kaki_get_started_fragment, container, false);
    findViews(view);
    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.actionBar.hide();
    // disable sliding menu touch
    this.settingSlingMenu(2);
  }
  
  private void findViews(View view){
    viewPager = (ViewPager) view.findViewById(R.id.pagerGetStarted);
    btnGetStarted = (ImageButton) view.findViewById(R.id.btnGetStarted);
    pagerIndicator = (CirclePageIndicator) view.findViewById(R.id.pager_indicator);
    
    pagerAdapter = new MakanKakiWelcomePagerAdapter();
    viewPager.setAdapter(pagerAdapter);
    // The indicator is bound after setAdapter because CirclePageIndicator needs a pager that
    // already has an adapter.
    pagerIndicator.setViewPager(viewPager);
    
    btnGetStarted.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // There is only one clickable view, so comparing by reference is enough.
    if(v == btnGetStarted){
      switchContent(new MakanKakiRegisterEmailFragment(), true);
    }
  }
  
  public class MakanKakiWelcomePagerAdapter extends PagerAdapter{

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The page is inflated without attaching and then added to the container here, so it is
      // added exactly once.
      View view = LayoutInflater.from(mContext).inflate(R.layout.makan_kaki_getstarted_item, container, false);
      ImageView ivItem = (ImageView) view.findViewById(R.id.ivGetStartedItem);
      
      ivItem.setImageResource(items[position]);
      ((ViewPager)container).addView(view);
      
      // The view itself is the key object, which isViewFromObject then matches with equals.
      return view;
    }

    @Override
    public int getCount() {
      return items.length;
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
      // Removes the view that instantiateItem added, when the pager drops a page beyond its
      // offscreen limit.
      container.removeView((View)object);
    }
    
    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes the pager treat every page as gone after notifyDataSetChanged and
      // build it again.
      return POSITION_NONE;
    }
  };
  
}
