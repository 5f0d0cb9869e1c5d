/*
 * Feeds a seven-page ViewPager with slides, each built from its own rc_create_slide layout. Every
 * slide shows the address string and the current user's avatar, and some also show the headline,
 * rating or user name. The six-argument constructor stores headline, address and rating and looks
 * up the user through UserUtility. The three-argument one stores only the loader and options,
 * leaving the text fields null, rating at 0 and user null, so no avatar or name is bound.
 * instantiateItem picks the layout by position, binds the fields that layout has, adds the view to
 * the pager and returns it as the key for isViewFromObject and destroyItem.
 */
package sg.peltetia.soshiok_android.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.model.MUser;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.CircleImage;

public class ReadersChoiceCreateAdapter extends PagerAdapter {
	private Context mContext;
	/**
	 * Null with the three-argument constructor, in which case TextView.setText(null) shows empty
	 * text.
	 */
	private String headline, address;
	private DisplayImageOptions optionAvatar;
	private ImageLoader imageLoader;
	/**
	 * Stays null unless the six-argument constructor finds a user, and every slide checks it
	 * before loading the avatar.
	 */
	private MUser user = null;
	/**
	 * Bound only to the RatingBar on position 1, and 0 with the shorter constructor.
	 */
	private float rating;
	
	public ReadersChoiceCreateAdapter (Context context, ImageLoader imageLoader, DisplayImageOptions option){
		mContext = context;
		this.imageLoader = imageLoader;
		optionAvatar = option;
	}
	public ReadersChoiceCreateAdapter (Context context, String headLine, String add, ImageLoader imageLoader, DisplayImageOptions option, float rating){
		mContext = context;
		headline = headLine;
		address = add;
		this.imageLoader = imageLoader;
		optionAvatar = option;
		this.rating = rating;
		// The user is read once here, so later changes to the stored user reach the slides only
		// through a new adapter.
		user = UserUtility.getUser(mContext);
		
	}
	@Override
	public int getCount() {
		return 7;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
	
	/**
	 * Though not annotated, this overrides the ViewGroup form of PagerAdapter.instantiateItem, so
	 * the pager calls it for every page it lays out.
	 */
	public Object instantiateItem(ViewGroup container, int position) {
		View slide01, slide02, slide03, slide04, slide05, slide06, slide07;
		// Each position inflates a different layout with its own view ids. The headline is bound
		// on positions 0, 1, 2 and 6, the rating only on 1 and the user's name only on 2, while
		// the address and avatar are bound everywhere.
		switch (position){
		case 0: 
			slide01 = LayoutInflater.from(mContext).inflate(R.layout.rc_create_slide01, container, false);
			TextView tvLocation01 = (TextView) slide01.findViewById(R.id.tvLocationSlide01);
			TextView tvHeadLine01 = (TextView) slide01.findViewById(R.id.tvHeadLineSlide01);
			CircleImage ivAvtSlide01 = (CircleImage) slide01.findViewById(R.id.ivAvatarSlide01);
			tvLocation01.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
			tvHeadLine01.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
			tvLocation01.setText(address);
			tvHeadLine01.setText(headline);
			if(user != null){
				imageLoader.displayImage(user.getAvatar(), ivAvtSlide01, optionAvatar);
			}
			// Positions 0 to 3 get tags SLIDE01 to SLIDE04, which findViewWithTag can match, while
			// positions 4 to 6 stay untagged.
			slide01.setTag("SLIDE01");
			((ViewPager)container).addView(slide01);
			return slide01;
		case 1:
			slide02 = LayoutInflater.from(mContext).inflate(R.layout.rc_create_slide02, container, false);
			TextView tvLocation02 = (TextView) slide02.findViewById(R.id.tvLocationSlide02);
			TextView tvHeadLine02 = (TextView) slide02.findViewById(R.id.tvHeadLineSlide02);
			CircleImage ivAvtSlide02 = (CircleImage) slide02.findViewById(R.id.ivAvatarSlide02);
			RatingBar ratingSlide02 = (RatingBar) slide02.findViewById(R.id.ratingSlide02);
			tvLocation02.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
			tvHeadLine02.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
			tvLocation02.setText(address);
			tvHeadLine02.setText(headline);
			if(user != null){
				imageLoader.displayImage(user.getAvatar(), ivAvtSlide02, optionAvatar);
			}
			ratingSlide02.setRating(rating);
			slide02.setTag("SLIDE02");
			((ViewPager)container).addView(slide02);
			return slide02;
		case 2:
			slide03 = LayoutInflater.from(mContext).inflate(R.layout.rc_create_slide03, container, false);
			TextView tvLocation03 = (TextView) slide03.findViewById(R.id.tvLocationSlide03);
			TextView tvHeadLine03 = (TextView) slide03.findViewById(R.id.tvHeadLineSlide03);
			CircleImage ivAvtSlide03 = (CircleImage) slide03.findViewById(R.id.ivAvatarSlide03);
			TextView tvNameSlide03 = (TextView) slide03.findViewById(R.id.tvNameSlide03);
			tvLocation03.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
			tvNameSlide03.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
			tvHeadLine03.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
			tvLocation03.setText(address);
			tvHeadLine03.setText(headline);
			if(user != null){
				// With no user, both the name and the avatar are skipped, leaving whatever the
				// layout itself shows.
				tvNameSlide03.setText(user.getName());
				imageLoader.displayImage(user.getAvatar(), ivAvtSlide03, optionAvatar);
			}
			slide03.setTag("SLIDE03");
			((ViewPager)container).addView(slide03);
			return slide03;
		case 3: 
			slide04 = LayoutInflater.from(mContext).inflate(R.layout.rc_create_slide04, container, false);
			TextView tvLocation04 = (TextView) slide04.findViewById(R.id.tvLocationSlide04);
			CircleImage ivAvtSlide04 = (CircleImage) slide04.findViewById(R.id.ivAvatarSlide04);
			tvLocation04.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
			tvLocation04.setText(address);
			if(user != null){
				imageLoader.displayImage(user.getAvatar(), ivAvtSlide04, optionAvatar);
			}
			slide04.setTag("SLIDE04");
			((ViewPager)container).addView(slide04);
			return slide04;
		case 4:
			slide05 = LayoutInflater.from(mContext).inflate(R.layout.rc_create_slide05, container, false);
			TextView tvLocation05 = (TextView) slide05.findViewById(R.id.tvLocationSlide05);
			CircleImage ivAvtSlide05 = (CircleImage) slide05.findViewById(R.id.ivAvatarSlide05);
			tvLocation05.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
			tvLocation05.setText(address);
			if(user != null){
				imageLoader.displayImage(user.getAvatar(), ivAvtSlide05, optionAvatar);
			}
			((ViewPager)container).addView(slide05);
			return slide05;
		case 5:
			slide06 = LayoutInflater.from(mContext).inflate(R.layout.rc_create_slide06, container, false);
			TextView tvLocation06 = (TextView) slide06.findViewById(R.id.tvLocationSlide06);
			CircleImage ivAvtSlide06 = (CircleImage) slide06.findViewById(R.id.ivAvatarSlide06);
			tvLocation06.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
			tvLocation06.setText(address);
			if(user != null){
				imageLoader.displayImage(user.getAvatar(), ivAvtSlide06, optionAvatar);
			}
			((ViewPager)container).addView(slide06);
			return slide06;
		// Covers position 6 and any index outside 0 to 6, so an unexpected position still gets the
		// final slide.
		default:
			slide07 = LayoutInflater.from(mContext).inflate(R.layout.rc_create_slide07, container, false);
			TextView tvLocation07 = (TextView) slide07.findViewById(R.id.tvLocationSlide07);
			CircleImage ivAvtSlide07 = (CircleImage) slide07.findViewById(R.id.ivAvatarSlide07);
			TextView tvHeadLine07 = (TextView) slide07.findViewById(R.id.tvHeadLineSlide07);
			tvLocation07.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
			tvHeadLine07.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
			tvLocation07.setText(address);
			tvHeadLine07.setText(headline);
			if(user != null){
				imageLoader.displayImage(user.getAvatar(), ivAvtSlide07, optionAvatar);
			}
			((ViewPager) container).addView(slide07);
			return slide07;
		}
		
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same view that instantiateItem returned as the page key.
		container.removeView((View)object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE forces the pager to destroy and re-instantiate every page on
		// notifyDataSetChanged instead of keeping existing views.
		return POSITION_NONE;
	}
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);
	}
	@Override
	public Parcelable saveState() {
		// Deferring to PagerAdapter means no state of this adapter's own is saved or restored.
		return super.saveState();
	}
	@Override
	public void startUpdate(View container) {
	}

}
