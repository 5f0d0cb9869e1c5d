/*
 * Shows a reward item with the user's avatar, name and points, plays an ad panel first, then
 * reveals the redeem area. onCreateView inflates the layout, and findView wires the views,
 * listeners and animations and fills in the data. An AdView is then added and loaded. When the ad
 * loads, the ad panel slides in and the Skip button leads on. When it fails to load, the same
 * reveal as Skip runs. Either way, the end of the fade-in slides the ticket panel in. Redeem
 * requires the terms toggle to be checked, then calls the server, which returns the new balance.
 */
package sg.peltetia.soshiok_android.fragment.rewards;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.termsAndCondittion.TermsAndCondittionFragment;
import sg.peltetia.soshiok_android.model.MGMUser;
import sg.peltetia.soshiok_android.model.MRewardItem;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.GameMakiVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.CircleImage;

/**
 * Both constructor arguments are dereferenced without null checks, in the constructor and in
 * findView. The no-argument constructor is for the system's re-creation, which restores both from
 * the saved state in onCreate.
 */
@SuppressLint("ValidFragment")
public class RewardsDetailFragment extends BaseFragment implements
		View.OnClickListener {
	public static final String TAG = "RewardsDetailFragment";

	/**
	 * layout_ads is the outer ad panel that is shown, hidden and animated. layoutAds is the
	 * container inside it that receives the AdView.
	 */
	private LinearLayout layout_terms, layout_ads, layout_btn_redeem,
			layout_ticket, layoutAds;
	private RelativeLayout layout_machine;
	private ImageButton ibSkip, ibCancel, ibRedeem;
	private ImageView ivThumb;
	private CircleImage ivAvatar;
	private ToggleButton tbAgree;
	private TextView tvName, tvPoints, tvTitle, tvPrice, tvDescription,
			tvTermTitle, tvTOS;

	/**
	 * All four are loaded in findView. The listeners on animUpIn and animFadeIn both show
	 * layout_ticket and start animDownIn when they end.
	 */
	private Animation animFadeOut, animFadeIn, animUpIn, animDownIn;
	private AdView adView;
	private MRewardItem mRewardItem;
	private MGMUser mgmUser;

	public RewardsDetailFragment() {
	}

	/**
	 * Besides keeping the arguments, it moves the inherited tagging state forward: the current
	 * page becomes the previous one, a new page is built from the item name, the params are
	 * cleared and a tag is sent. A system re-creation through the no-argument constructor skips
	 * this.
	 */
	public RewardsDetailFragment(MRewardItem mRewardItem, MGMUser mgmUser) {
		this.mRewardItem = mRewardItem;
		this.mgmUser = mgmUser;
		
		pagePre = pageAT;
		pageAT = ATTagging.createPage(pagePre, mRewardItem.getName());
		paramsAT.clear();
		ATTagging.sendTag(mContext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both objects are restored together, but only when the constructor did not already supply
		// the item.
		if (savedInstanceState != null && mRewardItem == null) {
			mRewardItem = (MRewardItem) savedInstanceState.getSerializable("mRewardItem");
			mgmUser = (MGMUser) savedInstanceState.getSerializable("mgmUser");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("mRewardItem", mRewardItem);
		outState.putSerializable("mgmUser", mgmUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.rewards_detail_fragment,
				container, false);
		findView(view);

		// init google ads
		adView = new AdView(mContext);
		// AdSize takes width and height in dp, so the ad slot is 275 by 267 dp.
		adView.setAdSize(new AdSize(275, 267));
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		layoutAds.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// The ad panel appears and slides down. The machine, terms and redeem areas stay
				// hidden until Skip is tapped.
				layout_ads.setVisibility(View.VISIBLE);
				layout_ads.startAnimation(animDownIn);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed ad does not block the user. The panel fades out and the rest is
				// revealed exactly as in the ibSkip branch of onClick.
				super.onAdFailedToLoad(errorCode);
				layout_ads.startAnimation(animFadeOut);
				layout_ads.setVisibility(View.GONE);
				layout_machine.setVisibility(View.VISIBLE);
				layout_terms.setVisibility(View.VISIBLE);
				layout_btn_redeem.setVisibility(View.VISIBLE);
				layout_terms.startAnimation(animFadeIn);
				layout_machine.startAnimation(animFadeIn);
				layout_btn_redeem.startAnimation(animFadeIn);
			}
		});
		return view;
	}

	/**
	 * Called once per inflated view. Besides lookups and listeners, it binds data straight from
	 * mgmUser and mRewardItem, so both must be non-null by now.
	 */
	private void findView(View view) {

		// find layouts
		layout_ads = (LinearLayout) view.findViewById(R.id.layout_ads);
		layout_machine = (RelativeLayout) view
				.findViewById(R.id.layout_machine);
		layout_terms = (LinearLayout) view.findViewById(R.id.layout_terms);
		layout_btn_redeem = (LinearLayout) view
				.findViewById(R.id.layout_btn_redeem);
		layout_ticket = (LinearLayout) view.findViewById(R.id.layout_ticket);
		layoutAds = (LinearLayout) view.findViewById(R.id.layout_ads_inside);
		ibSkip = (ImageButton) view.findViewById(R.id.ibSkip);
		ibSkip.setOnClickListener(this);

		ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
		ivAvatar = (CircleImage) view.findViewById(R.id.ivAvatar);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvPoints = (TextView) view.findViewById(R.id.tvPoints);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvPrice = (TextView) view.findViewById(R.id.tvPrice);
		tvDescription = (TextView) view.findViewById(R.id.tvDescription);
		tbAgree = (ToggleButton) view.findViewById(R.id.tbAgree);

		tvTermTitle = (TextView) view.findViewById(R.id.tvTerms);
		tvTOS = (TextView) view.findViewById(R.id.tvTOS);
		tvTermTitle.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		tvTOS.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvTOS.setOnClickListener(this);

		// ImageButton
		ibCancel = (ImageButton) view.findViewById(R.id.btnCancel);
		ibRedeem = (ImageButton) view.findViewById(R.id.btnRedeem);
		ibCancel.setOnClickListener(this);
		ibRedeem.setOnClickListener(this);

		// load animation
		animDownIn = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_down_in_ticket);
		animFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
		animFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		animUpIn = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_up_in_roof);

		// set font
		tvName.setTypeface(FontUtility.get(getActivity(), "Roboto-Regular.ttf"));
		tvPoints.setTypeface(FontUtility.get(getActivity(),
				"Roboto-Regular.ttf"));
		tvTitle.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));
		tvPrice.setTypeface(FontUtility.get(getActivity(), "Roboto-Bold.ttf"));

		// listener for animation
		animUpIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Ends the roof slide-up by showing the ticket and sliding it down.
				layout_ticket.setVisibility(View.VISIBLE);
				layout_ticket.startAnimation(animDownIn);
			}
		});

		animFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The ticket only appears after the fade-in of the revealed areas finishes, so it
				// slides in last.
				layout_ticket.setVisibility(View.VISIBLE);
				layout_ticket.startAnimation(animDownIn);
			}
		});

		// set data
		imageLoader
				.displayImage(mgmUser.getPhotoSmall(), ivAvatar, optionsAvatar);
		tvName.setText(mgmUser.getName());
		// Fills the same "Points: " label that redeem refreshes after a successful redemption.
		tvPoints.setText("Points: "
				+ TextRefineUtil.refineString(mgmUser
						.getPointsAvailableInBundle()));
		imageLoader.displayImage(mRewardItem.getImageLarge(), ivThumb, options);
		tvTitle.setText(mRewardItem.getName());
		// Shows the raw price followed by " Points", for example 500 becomes "500 Points".
		tvPrice.setText(mRewardItem.getPrice() + " Points");
		tvDescription.setText(mRewardItem.getDescription());

	}

	/**
	 * Redeems the item for its price; the answer holds the user's points left, which are stored
	 * and shown.
	 */
	private void redeem() {
		// Every path through both listeners turns the progress bar off again. The token comes from
		// the user stored by UserUtility, not from mgmUser.
		showProgressBar(true);
		GameMakiVolley.redeemReward(UserUtility.getUser(mContext).getToken(), mRewardItem.getId(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				// optString returns "" for a missing key, so a reply without status takes the
				// error branch. That branch then shows the "error" text, or an empty toast if that
				// key is missing too.
				if ("success".equals(json.optString("status"))) {
					mgmUser.setPointsAvailableInBundle(json.optString("pointsAvailableInBundle"));
					// The updated user is written back as Gson JSON, so later reads of the stored
					// user see the new balance, not only this label.
					UserUtility.setMGMUser(mContext, new Gson().toJson(mgmUser));
					tvPoints.setText("Points: "
							+ TextRefineUtil.refineString(mgmUser
									.getPointsAvailableInBundle()));
					ToastUtility.showToastWithImage(mContext, -1,
							"You have redeemed " + mRewardItem.getName(), Toast.LENGTH_SHORT);
				} else {
					ToastUtility.showToastWithImage(mContext, -1,
							json.optString("error"), Toast.LENGTH_SHORT);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				showProgressBar(false);
				// Network and HTTP failures are turned into a message by VolleyErrorHelper, with
				// no change to the points.
				ToastUtility.showToastWithImage(mContext, -1,
						VolleyErrorHelper.getMessage(err, mContext), Toast.LENGTH_SHORT);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Only calls super, since all setup happens in onCreateView and findView.
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			// The fragment is popped first and the click is tagged afterwards, still through
			// mContext.
			getActivity().getSupportFragmentManager().popBackStack();
			ATTagging.tagClicks(mContext, 
					"btn cancel clicked",
					"19",
					"", ATParams.clicType.navigation);
			break;
		case R.id.ibSkip:
			// The fade-out starts, but GONE takes effect at once. The three revealed areas share
			// animFadeIn, whose end listener brings in the ticket.
			layout_ads.startAnimation(animFadeOut);
			layout_ads.setVisibility(View.GONE);
			layout_machine.setVisibility(View.VISIBLE);
			layout_btn_redeem.setVisibility(View.VISIBLE);
			layout_terms.setVisibility(View.VISIBLE);
			layout_terms.startAnimation(animFadeIn);
			layout_machine.startAnimation(animFadeIn);
			layout_btn_redeem.startAnimation(animFadeIn);
			
			ATTagging.tagClicks(mContext, 
					"btn skip clicked",
					"19",
					"", ATParams.clicType.navigation);
			break;
		case R.id.tvTOS:
			// Sets the ContentActivity flag before switching to the terms page, with true as
			// switchContent's second argument.
			ContentActivity.setOnAdPresentScreen(true);
			switchContent(
					new TermsAndCondittionFragment("Terms & Conditions",
							"http://www.publisher.example/terms-and-conditions/online-contests/"),
					true);
			
			ATTagging.tagClicks(mContext, 
					"btn terms and conditions clicked",
					"19",
					"", ATParams.clicType.navigation);
			break;

		case R.id.btnRedeem:
			// An unchecked toggle shows the terms toast, a checked one redeems; the click is tagged
			// either way.
			if (!tbAgree.isChecked()) {
				ToastUtility.showToastWithImage(mContext, -1,
						"You must accept Terms & Conditions", Toast.LENGTH_SHORT);
			} else {
				redeem();
			}
			ATTagging.tagClicks(mContext, 
					"btn redeem clicked",
					"19",
					"", ATParams.clicType.navigation);
			break;

		default:
			break;
		}
	}
}
