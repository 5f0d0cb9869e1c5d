/*
 * Shows the rewards guide as a swipeable pager of five full-width images, with a circle indicator
 * below it. initializeData builds the image list and adapter before findViews binds them, because
 * the pager needs the adapter when setAdapter runs. RewardGuideAdapter inflates one row per page,
 * and on the last page it reveals a link that opens the terms and conditions screen through
 * switchContent.
 */
package sg.peltetia.soshiok_android.fragment.rewards;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.termsAndCondittion.TermsAndCondittionFragment;
import sg.peltetia.soshiok_android.widget.HackyViewPageScrollView;

public class RewardsGuideFragment extends BaseDetailFragment {

	public RewardsGuideFragment() {
	}
	
	// Image show
	private HackyViewPageScrollView pagerGuide;
	private CirclePageIndicator indicatorGuide;
	private RewardGuideAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the view is not attached here and the root's layout
		// parameters are not resolved against a container.
		View view = inflater.inflate(R.layout.explore_soshiok_fragment, null);
		initializeData();
		findViews(view);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		settingSlingMenu(0);
	}

	private void initializeData() {
		// List order is page order. The adapter shows the terms link at every position from 4 up,
		// so adding images would put the link on each new page too.
		List<Integer> listScreen = new ArrayList<Integer>();
		listScreen.add(R.drawable.new_rewards_guide1);
		listScreen.add(R.drawable.new_rewards_guide2);
		listScreen.add(R.drawable.new_rewards_guide3);	
		listScreen.add(R.drawable.new_rewards_guide4);
		listScreen.add(R.drawable.new_rewards_guide5);
		
		
		
		adapter = new RewardGuideAdapter(listScreen);
	}

	private void findViews(View view) {
		pagerGuide = (HackyViewPageScrollView) view
				.findViewById(R.id.pager_explore);		
		indicatorGuide = (CirclePageIndicator) view
				.findViewById(R.id.pager_indicator_explore);
	
		pagerGuide.setAdapter(adapter);
		indicatorGuide.setViewPager(pagerGuide);
	}
	
	// ADAPTER
	public class RewardGuideAdapter extends PagerAdapter {
		private List<Integer> mScreen;

		/**
		 * Keeps the given list itself, so getCount follows its size.
		 */
		public RewardGuideAdapter(List<Integer> resImages) {
			this.mScreen = resImages;
		}

		@Override
		public int getCount() {
			return mScreen.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// instantiateItem returns the page view itself as its key, so comparing identity is
			// enough.
			return v == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			SoshiokExploreHolder holder = new SoshiokExploreHolder();
			// A fresh row and holder are made for every page; the holder is not stored on the view
			// and is never reused.
			View itemView = LayoutInflater.from(mContext).inflate(
					R.layout.explore_soshiok_row, container, false);
			Integer imgRs = mScreen.get(position);
			holder.ivIntro = (ImageView) itemView.findViewById(R.id.iv_intro);
			holder.llo = (LinearLayout) itemView.findViewById(R.id.llo_reward);
			holder.ivIntro1 = (ImageView) itemView
					.findViewById(R.id.iv_intro_click);
			// Only the last page shows the terms and conditions link
			if (position == 0 || position == 1 || position == 2|| position == 3) {
				holder.llo.setVisibility(View.GONE);
			} else {
				holder.llo.setVisibility(View.VISIBLE);

				// Tapping the image opens the terms screen as a new fragment through
				// switchContent, passing a title and the page address.
				holder.ivIntro1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.v("test", "test terms and conditions");
						switchContent(new TermsAndCondittionFragment(
								"Terms & Conditions",
								"http://www.publisher.example/terms-and-conditions/online-contests/"), true);
					}
				});
			}
			holder.ivIntro.setImageResource(imgRs);
			((HackyViewPageScrollView) container).addView(itemView);
			return itemView;
		}

		@Override
		public float getPageWidth(int position) {
			// Each page fills the pager's full width.
			return (float) 1;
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
			((HackyViewPageScrollView) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged
			// instead of keeping the existing ones.
			return POSITION_NONE;
		}

	}

	/**
	 * Per-page view references, filled in instantiateItem.
	 */
	public class SoshiokExploreHolder {
		ImageView ivIntro, ivIntro1;
		LinearLayout llo;
	}
	
}
