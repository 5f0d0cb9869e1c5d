/*
 * Shows the logged-in user's redeemable rewards in a grid, each cell with a thumbnail and a point
 * price. On view creation it fetches the game user with the session token and stores it, and only
 * then requests the rewards, so the two calls run in sequence. The rewards response fills the list
 * that the adapter reads, refreshes the stored user's bundle points and notifies the grid. A tap
 * opens RewardsDetailFragment with the chosen item and the current game user. isShow stops
 * responses from touching the fragment once it is destroyed.
 */
package sg.peltetia.soshiok_android.fragment.rewards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.at.ATParams;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MGMUser;
import sg.peltetia.soshiok_android.model.MRewardItem;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.GameMakiVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * The lint check is silenced because of the extra constructor. A fragment recreated by the system
 * goes through the no-argument constructor and starts with mgmUser null until the user request
 * answers.
 */
@SuppressLint("ValidFragment")
public class RewardsRedeemFragment extends BaseFragment {
	
	private static final String TAG = "RewardsFragment";
	/**
	 * This is the same list object the adapter was built on, so appending here and notifying shows
	 * the new items, and adapter.clear() empties it as well.
	 */
	private List<MRewardItem> lstRewards;
	private RewardsAdapter adapter;
	private GridView gvRewardItems;
	private MGMUser mgmUser;
	private RelativeLayout wheelRoof;
	private Animation animUpIn;
    /**
     * Guards the network callbacks: set true on each view creation and false in onDestroy.
     */
    private boolean isShow = true;
    
	public RewardsRedeemFragment()
	{
		this.pagePre = this.pageAT;
	}

	public RewardsRedeemFragment(MGMUser mgmUser)
	{
		this.mgmUser = mgmUser;
		this.pagePre = this.pageAT;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		isShow = true;
		
		View v = inflater.inflate(R.layout.rewards_redeem_fragment, container, false);
		// A fresh empty list on each view creation, made before findView builds the adapter on it,
		// so a returning view refetches from empty instead of appending to old items.
		lstRewards = new ArrayList<MRewardItem>();

		findView(v);
		getGameUser();
		
		return v;
	}
	
	/**
	 * Stores the game user, which getListener updates with the points of the rewards answer, then
	 * asks for the rewards.
	 */
	private void getGameUser() {
		// The rewards request starts only inside the user response, so the stored user exists
		// before getListener reads it back; a failure in either request reaches the same error
		// listener.
		GameMakiVolley.getUser(UserUtility.getUser(mContext).getToken(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				UserUtility.setMGMUser(mContext, json.toString());
				mgmUser = UserUtility.getMGMUser(mContext);
				GameMakiVolley.getRewards(UserUtility.getUser(mContext).getToken(), getListener(), getErrorListener());
			}
		}, getErrorListener());
	}
	
	private void findView(View view)
	{		
		gvRewardItems = (GridView) view.findViewById(R.id.gvItemRewards);
		wheelRoof = (RelativeLayout) view.findViewById(R.id.wheelRoof);
		// The roof slides in once per view creation, started at the end of findView.
		animUpIn = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_up_in_roof);
		adapter = new RewardsAdapter(mContext, R.layout.row_reward_items, lstRewards);
		gvRewardItems.setAdapter(adapter);
		gvRewardItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Passes whichever mgmUser is current at tap time; with the no-argument
				// constructor it is null until the user response arrives.
				RewardsDetailFragment rewardItem = new RewardsDetailFragment(
						lstRewards.get(position),  mgmUser);
				switchContent(rewardItem, true);
				ATTagging.tagClicks(mContext, "a reward " + lstRewards.get(position).getName() + " is clicked", "19", "", ATParams.clicType.navigation);
			}
		});
		wheelRoof.startAnimation(animUpIn);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pops the back stack only for the home button, yet returns true for every item, marking
		// all menu selections as handled.
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the adapter also empties lstRewards, since both share one list.
		isShow = false;
		if (adapter != null)
		{
			adapter.clear();
			adapter = null;
		}
	}
	
	private Response.Listener<JSONObject> getListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Responses that arrive after onDestroy are dropped.
				if (isShow) {
					List<MRewardItem> lstTemp = DataParsingController
							.parseRewardItemsData(response);

					lstRewards.addAll(lstTemp);

					try {
						// If pointsAvailableInBundle is missing, the items are still shown but the
						// stored user keeps its old points, because notifyDataSetChanged sits
						// after the catch.
						String pointsAvailableInBundle = response
								.getString("pointsAvailableInBundle");
						// Reads the stored user back instead of using the field, then writes the
						// updated copy back as JSON with Gson, so the next getMGMUser call sees
						// the new points.
						mgmUser = UserUtility.getMGMUser(mContext);
						mgmUser.setPointsAvailableInBundle(pointsAvailableInBundle);

						Gson gson = new Gson();
						UserUtility.setMGMUser(mContext, gson.toJson(mgmUser));

					} catch (JSONException e) {
						Log.e(TAG,
								"Can't get point available in bundle of user");
						e.printStackTrace();

					}
					adapter.notifyDataSetChanged();

				}
			}
		};
	}
	
	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			// Shared by both requests: it logs the error and shows one toast, leaving the grid as
			// it is, which is empty if the user request failed.
			@Override
			public void onErrorResponse(VolleyError err) {
				Log.e("Connection Failed", "Connection Failed => "
						+ err.getMessage() + " stack trace: "
						+ err.getStackTrace());
				VolleyErrorHelper.getMessage(err, mContext);
				ToastUtility.showToastWithImage(mContext, -1, "Connection Failed",
						Toast.LENGTH_SHORT);

				Log.e(TAG, err.toString());
			}
		};
	}
	
	public class RewardsHolder {
		public ImageView ivThumb;
		public TextView tvPoints;
	}
	
	public class RewardsAdapter extends ArrayAdapter<MRewardItem> {

		private List<MRewardItem> lstItems;
		/**
		 * A single holder field reused across calls; during getView it points at the current row's
		 * holder.
		 */
		private RewardsHolder holder;

		public RewardsAdapter(Context context, int textViewResourceId,
				List<MRewardItem> objects) {
			super(context, textViewResourceId, objects);
			lstItems = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Items come from the same list that ArrayAdapter counts, so positions line up.
			MRewardItem rewardItem = lstItems.get(position);

			// Rows are recycled: a new row is inflated and its holder stored as the tag only when
			// convertView is null; otherwise the tagged holder is reused.
			if (v == null) {

				LayoutInflater vi = LayoutInflater.from(mContext);
				v = vi.inflate(R.layout.row_reward_items, parent, false);

				holder = new RewardsHolder();
				holder.ivThumb = (ImageView) v.findViewById(R.id.ivThumb);
				holder.tvPoints = (TextView) v.findViewById(R.id.tvPoints);

				v.setTag(holder);
			} else {
				holder = (RewardsHolder) v.getTag();
			}

			imageLoader.displayImage(rewardItem.getImageSmall(), holder.ivThumb,
					options);
			
			holder.tvPoints.setText(String.valueOf(rewardItem.getPrice()));
			
			return v;
		}
	}
	
}
