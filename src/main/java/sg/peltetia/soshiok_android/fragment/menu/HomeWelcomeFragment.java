/*
 * Shows a welcome screen with two stacked background images that cross-fade as the user swipes a
 * paged login carousel, plus buttons to log in or out and to enter the home screen. onCreateView
 * reads the login state once and findView wires the views, picks two random backgrounds and sets
 * the login or logout button image. The page listener attached in onResume shares posImgAbove and
 * posImgBelow with randomImageForBg, so each page change pushes the lower image up and draws a
 * fresh one below. Clicks replace this fragment through switchContent.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Random;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.adapter.LoginFragmentAdapter;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.login.LoginPageFragment;
import sg.peltetia.soshiok_android.utility.UserUtility;

public class HomeWelcomeFragment extends BaseFragment implements View.OnClickListener{

	private ImageView ivBgBelow, ivBgAbove;
	private ViewPager viewpager;
	private CirclePageIndicator indicator;
	private LoginFragmentAdapter adapter;
	private boolean isLogin = false;
	public static final String TAG = "HomeWelcomeFragment";
	private ImageButton ibEnter, ibLoginLogout;
	private int[] imagesBg = new int[] { R.drawable.login_image1,
			R.drawable.login_image2, R.drawable.login_image3,
			R.drawable.login_image4, R.drawable.login_image5,
			R.drawable.login_image6};

	/**
	 * These defaults only act as exclusions for the first two random picks in findView.
	 */
	private int posImgAbove = 0, posImgBelow = 1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_welcome_fragment, container, false);
		isLogin = UserUtility.isLogin(mContext);
		findView(view);

		return view;
	}

	private void findView(View view) {

		ivBgBelow = (ImageView) view.findViewById(R.id.ivBgBelow);
		ivBgAbove = (ImageView) view.findViewById(R.id.ivBgAbove);
		viewpager = (ViewPager) view.findViewById(R.id.pagerLogin);
		indicator = (CirclePageIndicator) view
				.findViewById(R.id.loginPageIndicator);
		ibEnter = (ImageButton) view.findViewById(R.id.ibEnter);
		ibLoginLogout = (ImageButton) view.findViewById(R.id.ibLoginLogout);
		
		ibEnter.setOnClickListener(this);
		ibLoginLogout.setOnClickListener(this);
		// With the defaults 0 and 1, the first pick comes from 2 to 5; the second call then
		// excludes that pick and the still-unchanged posImgBelow of 1.
		posImgAbove = randomImageForBg();
		posImgBelow = randomImageForBg();
		Log.d("GENERATE POS", posImgAbove + " " + posImgBelow);
		ivBgAbove.setImageResource(imagesBg[posImgAbove]);
		ivBgBelow.setImageResource(imagesBg[posImgBelow]);

		adapter = new LoginFragmentAdapter(mContext);
		viewpager.setAdapter(adapter);
		// Three pages on either side of the current one stay alive.
		viewpager.setOffscreenPageLimit(3);
		indicator.setViewPager(viewpager);
		if(isLogin)
		{
			ibLoginLogout.setImageResource(R.drawable.login_btn_logout);
		}
		else
		{
			ibLoginLogout.setImageResource(R.drawable.login_btn_login);
		}

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionBar.hide();
		// Passes 2 to settingSlingMenu in BaseFragment.
		settingSlingMenu(2);
	}

	// Picks a background index that differs from both images currently shown
	public int randomImageForBg() {
		Random rand = new Random();
		// nextInt() can be negative, so the remainder ranges from -5 to 5; negative values, like
		// repeats, trigger another recursive draw until an index from 0 to 5 comes up.
		int pos = rand.nextInt() % 6;
		if (pos == posImgAbove || pos == posImgBelow || pos < 0) {
			pos = randomImageForBg();
		}
		return pos;
	}

	public void onResume() {
		super.onResume();
		// A new listener is built on each resume, so its curPage and curOpacity start fresh every
		// time.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			private float maxOpacity = 1f;
			private float curOpacity = maxOpacity;
			private float curPage = 0;

			@Override
			public void onPageSelected(int pos) {
				if (pos != curPage) {
					// Finishes the fade: the top view goes fully opaque and the bottom view fully
					// transparent before their images are swapped.
					ObjectAnimator
							.ofFloat(ivBgAbove, "alpha",
									new float[] { curOpacity, maxOpacity })
							.start();
					ObjectAnimator
							.ofFloat(ivBgBelow, "alpha",
									new float[] { maxOpacity - curOpacity,
											0f }).start();

					// The image that was fading in below now sits on top, and a new index that
					// differs from both old indexes is loaded underneath.
					ivBgAbove.setImageResource(imagesBg[posImgBelow]);
					int tmp = posImgBelow;
					posImgBelow = randomImageForBg();
					posImgAbove = tmp;
					ivBgBelow.setImageResource(imagesBg[posImgBelow]);

					curPage = pos;
				}
				curOpacity = maxOpacity;
			}

			@Override
			public void onPageScrolled(int pos, float positionOffset,
					int positionOffsetPixels) {
				Log.d("Position offset", positionOffset + " " + curOpacity
						+ " " + positionOffsetPixels);
				// curOpacity never falls below 0.5: an offset of 0.2 gives 0.8, and 0.7 gives 0.7.
				if (positionOffset > 0.5) {
					curOpacity = positionOffset;
				} else {
					curOpacity = maxOpacity - positionOffset;
				}

				// Holds only while the offset is under 0.5. At 0.2 the top view ends at 0.8 and
				// the bottom at 0.2. At 0.7 the else branch leaves both at 0.7, and at exactly 0.5
				// both are set to 0.5.
				if (curOpacity - 0.01f > positionOffset) {

					ObjectAnimator
							.ofFloat(
									ivBgAbove,
									"alpha",
									new float[] { curOpacity,
											maxOpacity - positionOffset }).start();
					ObjectAnimator
							.ofFloat(
									ivBgBelow,
									"alpha",
									new float[] { maxOpacity - curOpacity,
											positionOffset }).start();
					curOpacity = maxOpacity - positionOffset;
				} else {

					ObjectAnimator
							.ofFloat(ivBgBelow, "alpha", new float[] {
									positionOffset, curOpacity }).start();
					ObjectAnimator
							.ofFloat(ivBgAbove, "alpha", new float[] {
									curOpacity, positionOffset }).start();
					curOpacity = positionOffset;
				}

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibLoginLogout:
			if(isLogin)
			{
				UserUtility.logoutUser(mContext);
				
				// The left menu is refreshed only if it exists under that tag, so it shows the
				// logged-out state.
				LeftMenuFragment leftMenu = (LeftMenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("LEFT_MENU_FRM");
				if(leftMenu != null)
				{
					leftMenu.initializeData();
				}
				switchContent(new LoginPageFragment(), false, "LOGIN");
			}
			else
			{
				switchContent(new LoginPageFragment(), false, "LOGIN");
			}
			break;
		case R.id.ibEnter:
			// An existing HomeFragment under the "mContent" tag is reused; a new one is made only
			// when none is found.
			HomeFragment homeFrg = (HomeFragment) getActivity().getSupportFragmentManager().findFragmentByTag("mContent");
			if(homeFrg == null)
			{
				homeFrg = new HomeFragment();
			}
			switchContent(homeFrg, false, "mContent");
			break;
		default:
			break;
		}
	}

}
