/*
 * Hosts the rewards screen as three tabs (guide, redeem and profile) above a banner ad. Each tab
 * button doubles as its own selection flag: the selected one carries the bg_btn_nav background,
 * the others have none, and onClick acts only on a button whose background is null.
 * showContentView swaps the guide or redeem child fragment into layout_content, or hands the
 * profile off through switchContent. Redeem and profile need a logged-in user; otherwise a login
 * popup opens and nextTagRewards finishes the switch on success. modeIndex and isFirst are
 * fragment fields, so they outlive the view and let the tab highlight be restored without
 * replacing content.
 */
package sg.peltetia.soshiok_android.fragment.rewards;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.at.ATParams;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.ConstantAds;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.menu.ProfileFragment;
import sg.peltetia.soshiok_android.interfaces.LoginHandle;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.LoginPopupWindow;

public class RewardsFragment extends BaseDetailFragment implements View.OnClickListener {
	
	Button bt_explore_rewards, bt_profile, bt_guide;
	/**
	 * Set by each showContentView call; on the not-logged-in paths it is left uncommitted, and
	 * nextTagRewards later commits its replace on it.
	 */
	FragmentTransaction transaction;
	private LinearLayout llAds;
	/**
	 * Remembers which tab asked for login, true for redeem and false for profile, so
	 * nextTagRewards knows where to continue.
	 */
	private boolean isTagRedeem = true;
	private boolean isFirst = true;
	/**
	 * Tab to re-highlight in updateMenuTab, 0 for guide and 1 for redeem; it is set only when that
	 * content is actually shown.
	 */
	private int modeIndex = 0;
	
	/**
	 * Presets the tagging level and page name for the guide tab, which is the tab shown first, and
	 * empties any inherited parameters.
	 */
	public RewardsFragment() {
		this.levelAT = "15";
		this.pagePre = "";
		this.pageAT = "Guide";
		this.paramsAT.clear();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Puts the page name back to the guide after creation, matching the tab that the first
		// onActivityCreated shows.
		pageAT = "Guide";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Tags the page view on every resume with the current tab's page name; the first boolean
		// passed is the negation of the login state.
		ATTagging.tagCustomVariable(mContext,
				pageAT + "::Rewards_Page",
				"15", " ", " ", "1",
				(UserUtility.isLogin(mContext) == true) ? false : true, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
				
		NetRating.trackingEvent("Enter Rewards_View", mContext);
		
		View v = inflater.inflate(R.layout.rewards_fragment, container, false);
		
		findView(v);
		
		// The callback fills llAds only when adView is not GONE, and removeAllViews first keeps at
		// most one ad in the container if the load fires again.
		adView = createAdView(ConstantAds.ADSIZE_320X50, "YOUR_AD_UNIT_ID", new BaseFragment.AdsLoaded() {
			
			@Override
			public void onLoaded() {
				isHeadingAdLoaded = true;
				if(adView.getVisibility() != View.GONE)
				{
					llAds.removeAllViews();
					llAds.addView(adView);
				}
			}
		});

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
		actionBar.setDisplayHomeAsUpEnabled(false);	
		showCustomActionBar(true, null,
				"Rewards", false);
		// Only the first view creation loads the guide content; later ones leave the child content
		// in place and just restore the highlight from modeIndex.
		if (isFirst)
		{
			isFirst = false;
			showContentView(true, false, false);
		}
		else
			updateMenuTab(modeIndex);
	}
	
	private void findView(View rootView) {
		llAds = (LinearLayout) rootView.findViewById(R.id.ll_ads);
		bt_guide = (Button)rootView.findViewById(R.id.btnGuide);
		bt_explore_rewards = (Button)rootView.findViewById(R.id.btnRedeem);
		bt_profile = (Button)rootView.findViewById(R.id.btnProfile);
		bt_guide.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		bt_explore_rewards.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		bt_profile.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		
		bt_guide.setOnClickListener(this);
		bt_explore_rewards.setOnClickListener(this);
		bt_profile.setOnClickListener(this);	
		
	}

	@Override
	public void onClick(View v) {
		// A null background means the button is not the selected tab, so tapping the current tab
		// skips the switch, while the tagging call below still runs for every click.
		if(v == bt_guide && bt_guide.getBackground() == null){
			ATTagging.tagClicks(mContext, "guide clicked", "19", "", ATParams.clicType.navigation);
			refreshBanner();
			showContentView(true, false, false);
			pageAT = "Guide";
			paramsAT.clear();
		} else if(v == bt_explore_rewards && bt_explore_rewards.getBackground() == null){
			ATTagging.tagClicks(mContext, "redeem clicked", "19", "", ATParams.clicType.navigation);
			refreshBanner();
			showContentView(false, true, false);
			pageAT = "Redeem";
			paramsAT.clear();
		} else if(v == bt_profile && bt_profile.getBackground() == null){
			ATTagging.tagClicks(mContext, "your_profile clicked", "19", "", ATParams.clicType.navigation);
			refreshBanner();
			showContentView(false, false, true);
		}
		// The profile tab keeps the page name that its ProfileFragment set, for the screens it opens.
		ATTagging.tagCustomVariable(mContext,
				(v == bt_profile ? "Profile" : pageAT) + "::" + "Rewards_Page",
				"15", " ", " ", "1",
				(UserUtility.isLogin(mContext) == true) ? false : true, true);

	}
	
	/**
	 * The first true flag wins, in the order guide, redeem, profile. A transaction is begun each
	 * time, but only the guide and logged-in redeem paths commit it. Example:
	 * showContentView(false, true, false) without a login sets isTagRedeem to true, opens the
	 * popup and leaves the tab highlight unchanged.
	 */
	private void showContentView(boolean check1, boolean check2,
			boolean check3) {
		transaction = this.getChildFragmentManager().beginTransaction();
		if(check1 == true){
			// Rewards guide
			modeIndex = 0;
			bt_profile.setBackgroundDrawable(null);
			bt_explore_rewards.setBackgroundDrawable(null);
			bt_guide.setBackgroundResource(R.drawable.bg_btn_nav);
			// commitAllowingStateLoss lets the swap go through even after the activity has saved
			// its state, at the cost of the change possibly not being restored.
			transaction.replace(R.id.layout_content, new RewardsGuideFragment(), "REWARDS_GUIDE").commitAllowingStateLoss();
		} else if(check2 == true){
			// Rewards Redeem
			if(UserUtility.isLogin(mContext))
			{
				modeIndex = 1;
				bt_guide.setBackgroundDrawable(null);
				bt_explore_rewards.setBackgroundResource(R.drawable.bg_btn_nav);
				bt_profile.setBackgroundDrawable(null);
				// The redeem fragment gets the stored game user as read at switch time.
				transaction.replace(R.id.layout_content, new RewardsRedeemFragment(UserUtility.getMGMUser(mContext)), "REWARDS_REDEEM").commitAllowingStateLoss();
			}
			else
			{
				isTagRedeem = true;
				showLoginPopup();
			}
		} else if(check3 == true){
			// show User Profile content
			if(UserUtility.isLogin(mContext))
			{
				bt_guide.setBackgroundDrawable(null);
				bt_explore_rewards.setBackgroundDrawable(null);
				bt_profile.setBackgroundResource(R.drawable.bg_btn_nav);
				// Reuses a ProfileFragment already registered with the activity's fragment manager
				// under USER_PROFILE rather than building another; the profile is shown through
				// switchContent, not in layout_content.
				ProfileFragment fragment = (ProfileFragment) getActivity().getSupportFragmentManager().findFragmentByTag("USER_PROFILE");
				if(fragment == null) {
					fragment = new ProfileFragment();
				}
				switchContent(fragment, true, "USER_PROFILE");
			}
			else
			{
				isTagRedeem = false;
				showLoginPopup();
			}
		}
	}
	
	/**
	 * Changes only button backgrounds and leaves the content as it is; an index other than 0, 1 or
	 * 2 leaves all three buttons unchanged.
	 */
	private void updateMenuTab(int index)
	{
		if(index == 0){
			// Rewards guide
			bt_profile.setBackgroundDrawable(null);
			bt_explore_rewards.setBackgroundDrawable(null);
			bt_guide.setBackgroundResource(R.drawable.bg_btn_nav);
		} else if(index == 1){
			// Rewards Redeem
				bt_guide.setBackgroundDrawable(null);
				bt_explore_rewards.setBackgroundResource(R.drawable.bg_btn_nav);
				bt_profile.setBackgroundDrawable(null);
		} else if(index == 2){
			// show User Profile content
				bt_guide.setBackgroundDrawable(null);
				bt_explore_rewards.setBackgroundDrawable(null);
				bt_profile.setBackgroundResource(R.drawable.bg_btn_nav);
		}
	}

	
	/**
	 * Opens the login layout in a full-size popup over this fragment's root view. On success
	 * control moves to nextTagRewards; on failure only a toast appears and the current tab stays
	 * selected.
	 */
	private void showLoginPopup() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.login_page_signin, null, false);

		LoginPopupWindow loginPopup = new LoginPopupWindow(this,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				v, this.getView());
		loginPopup.setHandleLogin(new LoginHandle() {

			@Override
			public void onLoginSuccess() {
				nextTagRewards();
			}

			@Override
			public void onLoginFailed() {
				ToastUtility.showToastWithImage(mContext, -1,
						"Login failed",
						Toast.LENGTH_SHORT);
			}
		});
	}
	
	// Continues to the tab the user picked before logging in
	private void nextTagRewards() {

		// Commits on the transaction begun by the showContentView call that opened the popup, so
		// that call must have run first.
		if (isTagRedeem) {
			modeIndex = 1;
			bt_guide.setBackgroundDrawable(null);
			bt_explore_rewards.setBackgroundResource(R.drawable.bg_btn_nav);
			bt_profile.setBackgroundDrawable(null);
			
			transaction.replace(R.id.layout_content, new RewardsRedeemFragment(UserUtility.getMGMUser(mContext)), "REWARDS_REDEEM" ).commitAllowingStateLoss();
		} else {
			bt_guide.setBackgroundDrawable(null);
			bt_explore_rewards.setBackgroundDrawable(null);
			bt_profile.setBackgroundResource(R.drawable.bg_btn_nav);
			ProfileFragment fragment = (ProfileFragment) getActivity().getSupportFragmentManager().findFragmentByTag("USER_PROFILE");
			if(fragment == null) {
				fragment = new ProfileFragment();
			}
			switchContent(fragment, true, "USER_PROFILE");
		}
	}
	
}
