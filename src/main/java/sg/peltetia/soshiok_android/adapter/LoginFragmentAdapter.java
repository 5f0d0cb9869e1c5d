/*
 * Supplies the login screen's four slides to a ViewPager. Each slide is an inflated login_slide
 * view whose title and detail text come from string resources and are set in Oswald typefaces
 * obtained through FontUtility. instantiateItem adds the view to the pager and returns the view
 * itself as the page key. isViewFromObject matches that key with equals, and destroyItem removes
 * it.
 */
package sg.peltetia.soshiok_android.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.utility.FontUtility;

public class LoginFragmentAdapter extends PagerAdapter{
	private Context mContext;
	public LoginFragmentAdapter(Context context){
		mContext = context;
	}
	@Override
	public int getCount() {
		// Fixed at four, so positions 0 to 3 map to the slide01 through slide04 strings.
		return 4;
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// attachToRoot is false, so the layout params are generated for the container while each
		// branch attaches the view itself with addView.
		View slide =LayoutInflater.from(mContext).inflate(R.layout.login_slide, container, false);
		TextView tvTitle = (TextView) slide.findViewById(R.id.tvTitlePlace);
		TextView tvDetail = (TextView) slide.findViewById(R.id.tvDetail);
		tvTitle.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
		tvDetail.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
		switch (position){
		case 0:
			tvTitle.setText(mContext.getString(R.string.login_title_slide01));
			tvDetail.setText(mContext.getString(R.string.login_detail_slide01));
			((ViewPager)container).addView(slide);
			break;
		case 1:
			tvTitle.setText(mContext.getString(R.string.login_title_slide02));
			tvDetail.setText(mContext.getString(R.string.login_detail_slide02));
			((ViewPager)container).addView(slide);
			break;
		case 2:
			tvTitle.setText(mContext.getString(R.string.login_title_slide03));
			tvDetail.setText(mContext.getString(R.string.login_detail_slide03));
			((ViewPager)container).addView(slide);
			break;
		// Covers position 3 and any other index, so an unexpected position still shows the last
		// slide's text.
		default:
			tvTitle.setText(mContext.getString(R.string.login_title_slide04));
			tvDetail.setText(mContext.getString(R.string.login_detail_slide04));
			((ViewPager)container).addView(slide);
			break;
		}
		
		return slide;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every existing page as gone on notifyDataSetChanged,
		// so all pages are destroyed and instantiated again.
		return POSITION_NONE;
	}
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		// Both state methods defer to PagerAdapter, so this adapter adds nothing to save or
		// restore.
		super.restoreState(state, loader);
	}
	@Override
	public Parcelable saveState() {
		return super.saveState();
	}
	@Override
	public void startUpdate(View container) {
		
	}
	
}
