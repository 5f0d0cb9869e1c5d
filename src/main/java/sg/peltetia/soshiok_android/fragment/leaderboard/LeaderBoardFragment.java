/*
 * Shows the leaderboard list from the win-prize request, with buttons for the winners popup, the
 * signed-in user's achievements popup and the challenge screen. getLeaderboard refills the users
 * and winners lists in place and stores the event time. The adapter reads users directly, and the
 * winners button is enabled only while winners is non-empty. The load runs only when users is
 * empty, so a fragment returning from the back stack reuses the lists it holds. Both requests
 * share one error listener that hides the progress bar and shows a fixed failure toast.
 */
package sg.peltetia.soshiok_android.fragment.leaderboard;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.model.MGMUser;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.challenge.ChallengeFragment;
import sg.peltetia.soshiok_android.networking.GameMakiVolley;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.AchievementsPopupWindow;
import sg.peltetia.soshiok_android.widget.CircleImage;
import sg.peltetia.soshiok_android.widget.WinnersPopupWindow;

/**
 * Users ranked by points, from the back-end's win_prize answer:
 * {"event_time": s, "winners": [user], "leaderboard": [user]} (users as MGMUser). The last
 * event's winners open in a popup, the signed-in user's badges in another; Challenges opens the
 * challenge screen.
 */
public class LeaderBoardFragment extends BaseFragment implements View.OnClickListener {

	private ListView lvLeaderboard;
	private TextView tvTitle, tvEmpty;
	private Button btnWinners, btnBadges, btnChallenges;
	private LeaderBoardAdapter adapter;
	/**
	 * These lists belong to the fragment instance and outlive its view; both are cleared and
	 * refilled in place, never replaced, because the adapter and the popup hold them.
	 */
	private List<MGMUser> users = new ArrayList<MGMUser>();
	private List<MGMUser> winners = new ArrayList<MGMUser>();
	private String eventTime;

	/**
	 * Stored as each row's tag, so recycled rows skip the view lookups and font setup.
	 */
	public static class LeaderBoardHolder {
		public ImageView ivRank;
		public TextView tvRank, tvPoints, tvName;
		public CircleImage ivAvatar;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Leaderboard_View", mContext);
		View view = inflater.inflate(R.layout.leaderboard_fragment, container, false);
		lvLeaderboard = (ListView) view.findViewById(R.id.lv_leaderboard);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
		btnWinners = (Button) view.findViewById(R.id.btnWinners);
		tvTitle.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
		btnWinners.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
		btnWinners.setOnClickListener(this);
		btnBadges = (Button) view.findViewById(R.id.btnBadges);
		btnChallenges = (Button) view.findViewById(R.id.btnChallenges);
		btnBadges.setOnClickListener(this);
		btnChallenges.setOnClickListener(this);
		// Set here as well because the view can be rebuilt after winners were loaded; on a first
		// visit the button stays disabled until the answer arrives.
		btnWinners.setEnabled(!winners.isEmpty());
		adapter = new LeaderBoardAdapter(mContext, users);
		lvLeaderboard.setAdapter(adapter);
		// The empty view shows whenever users has no entries, including after a failed or
		// unparsable load.
		lvLeaderboard.setEmptyView(tvEmpty);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// isShowBackButton, from the base class, decides whether "Leaderboard" goes in the second
		// or the third argument of showCustomActionBar.
		if (isShowBackButton) {
			showCustomActionBar(false, "Leaderboard", null, false);
		} else {
			showCustomActionBar(false, null, "Leaderboard", false);
		}
		if (users.isEmpty()) {
			getLeaderboard();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	private void getLeaderboard() {
		showProgressBar(true);
		SoshiokVolley.getVnvClient().getWinPrize(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				try {
					Gson gson = new Gson();
					users.clear();
					// getJSONArray throws when a key is missing. Leaderboard is read first, so a
					// missing "leaderboard" leaves users empty and winners unchanged. A missing
					// "winners" leaves users filled and winners emptied; in both cases eventTime
					// keeps its old value.
					users.addAll(Arrays.asList(gson.fromJson(json.getJSONArray("leaderboard").toString(), MGMUser[].class)));
					winners.clear();
					winners.addAll(Arrays.asList(gson.fromJson(json.getJSONArray("winners").toString(), MGMUser[].class)));
					// The null default keeps eventTime null when "event_time" is absent.
					eventTime = json.optString("event_time", null);
				} catch (JSONException e) {
					Log.e("LeaderBoardFragment", "Bad leaderboard answer: " + e.getMessage());
				}
				// Runs after the catch too, so the list and the button always reflect whatever was
				// parsed before any failure.
				adapter.notifyDataSetChanged();
				btnWinners.setEnabled(!winners.isEmpty());
			}
		}, getErrorListener());
	}

	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				showProgressBar(false);
				VolleyErrorHelper.getMessage(err, mContext);
				// The toast always reads "Connection Failed" whatever the error; 0 is the value of
				// Toast.LENGTH_SHORT.
				ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", 0);
			}
		};
	}

	@Override
	public void onClick(View v) {
		if (v == btnWinners) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_winners, null, false);
			// The popup gets the winners list and eventTime as they stand; the button is clickable
			// only when winners is non-empty.
			new WinnersPopupWindow(this, winners, eventTime, display.getWidth(), display.getHeight(), popupView, getView());
		} else if (v == btnBadges) {
			showAchievements();
		} else if (v == btnChallenges) {
			switchContent(new ChallengeFragment(), true);
		}
	}

	/** The signed-in user's badges, from the game server, in the achievements popup. */
	private void showAchievements() {
		showProgressBar(true);
		GameMakiVolley.getAchievements(UserUtility.getUser(mContext).getToken(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				List<String> badges = new ArrayList<String>();
				// A missing "achievements" array gives an empty badge list, and the popup still
				// opens.
				JSONArray urls = json.optJSONArray("achievements");
				for (int i = 0; urls != null && i < urls.length(); i++) {
					badges.add(urls.optString(i));
				}
				// The answer can arrive after the fragment has left its activity or lost its view;
				// both are needed to size and anchor the popup, so it is not opened then.
				if (getActivity() == null || getView() == null) {
					return;
				}
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_achievements, null, false);
				new AchievementsPopupWindow(LeaderBoardFragment.this, display.getWidth(), display.getHeight(), popupView, getView(), badges);
			}
		}, getErrorListener());
	}

	private class LeaderBoardAdapter extends ArrayAdapter<MGMUser> {
		/**
		 * One listener is created per adapter and shared by every row.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public LeaderBoardAdapter(Context context, List<MGMUser> list) {
			super(context, R.layout.leaderboard_row, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MGMUser user = getItem(position);
			View row = convertView;
			LeaderBoardHolder holder;
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.leaderboard_row, parent, false);
				holder = new LeaderBoardHolder();
				holder.ivRank = (ImageView) row.findViewById(R.id.iv_rank);
				holder.tvRank = (TextView) row.findViewById(R.id.tv_rank);
				holder.tvPoints = (TextView) row.findViewById(R.id.tv_points);
				holder.ivAvatar = (CircleImage) row.findViewById(R.id.iv_avatar);
				holder.tvName = (TextView) row.findViewById(R.id.tv_name);
				holder.tvRank.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
				holder.tvPoints.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
				holder.tvName.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
				row.setTag(holder);
			} else {
				holder = (LeaderBoardHolder) row.getTag();
			}
			// The crown comes from the list position, not from the user's data, so the list must
			// arrive in rank order. Positions 0, 1 and 2 get gold, silver and copper crowns, and
			// every later row gets the same icon.
			if (position == 0) {
				holder.ivRank.setImageResource(R.drawable.icon_gold_crown);
			} else if (position == 1) {
				holder.ivRank.setImageResource(R.drawable.icon_silver_crown);
			} else if (position == 2) {
				holder.ivRank.setImageResource(R.drawable.icon_copper_crown);
			} else {
				holder.ivRank.setImageResource(R.drawable.icon_chocolate_shoshiok);
			}
			// The padding is reset to 0 below the top three because recycled rows keep the padding
			// of the row they showed before.
			holder.tvRank.setPadding(0, position < 3 ? 38 : 0, 0, 0);
			// The shown rank is the position plus one; e.g. position 0 shows 1.
			holder.tvRank.setText(String.valueOf(position + 1));
			holder.tvPoints.setText(String.valueOf(user.getPoints()));
			holder.tvName.setText(user.getName());
			// Avatars load through the base class's avatar options, with the adapter's shared
			// listener.
			imageLoader.displayImage(user.getPhotoSmall(), holder.ivAvatar, optionsAvatar, animateFirstListener);
			return row;
		}
	}
}
