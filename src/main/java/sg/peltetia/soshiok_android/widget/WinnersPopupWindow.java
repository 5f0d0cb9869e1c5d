/*
 * Shows a centred popup listing prize winners with ranks, points, names and avatars, plus the
 * period they won for. The constructor stores the list and period, fills in a fallback period,
 * binds the views and adapter, then shows the window and sends a tracking event. This order
 * matters because findViews reads both fields. Rows reuse the leaderboard row layout and holder,
 * with crown icons for the first three places.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.Calendar;
import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.leaderboard.LeaderBoardFragment;
import sg.peltetia.soshiok_android.model.MGMUser;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;

@SuppressLint({ "ViewConstructor", "SimpleDateFormat" })
public class WinnersPopupWindow extends PopupWindow implements View.OnClickListener {

	private BaseFragment fragment;
	private View contentView;
	private TextView textTitle;
	private TextView textCongrat;
	private TextView textInfo, tvTime;
	private ListView lvWinners;
	private ImageButton ibClose;
	private ListWinnersAdapter adapter;
	private List<MGMUser> winners;
	private String eventTime;

	public WinnersPopupWindow(BaseFragment fragment, List<MGMUser> winners,
			String eventTime, int width, int height, View view, View parantView) {
		super(view, width, height, true);
		contentView = view;
		this.fragment = fragment;
		this.winners = winners;
		this.eventTime = eventTime;
		// Without a given period, the label falls back to the previous calendar month in English.
		// For example, a current month of March in year Y gives "February Y", and January rolls
		// back to "December Y-1".
		if (this.eventTime == null) {
			// The current month and year come from the device's default time zone and locale.
			Calendar calendar = Calendar.getInstance();
			switch (calendar.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
				this.eventTime = "December " + (calendar.get(Calendar.YEAR) - 1);
				break;
			case Calendar.FEBRUARY:
				this.eventTime = "January " + calendar.get(Calendar.YEAR);
				break;
			case Calendar.MARCH:
				this.eventTime = "February " + calendar.get(Calendar.YEAR);
				break;
			case Calendar.APRIL:
				this.eventTime = "March " + calendar.get(Calendar.YEAR);
				break;
			case Calendar.MAY:
				this.eventTime = "April " + calendar.get(Calendar.YEAR);
				break;
			case Calendar.JUNE:
				this.eventTime = "May " + calendar.get(Calendar.YEAR);
				break;
			case Calendar.JULY:
				this.eventTime = "June " + calendar.get(Calendar.YEAR);
				break;
			case Calendar.AUGUST:
				this.eventTime = "July " + calendar.get(Calendar.YEAR);
				break;
			case Calendar.SEPTEMBER:
				this.eventTime = "August " + calendar.get(Calendar.YEAR);
				break;
			case Calendar.OCTOBER:
				this.eventTime = "September " + calendar.get(Calendar.YEAR);
				break;
			case Calendar.NOVEMBER:
				this.eventTime = "October " + calendar.get(Calendar.YEAR);
				break;
			case Calendar.DECEMBER:
				this.eventTime = "November " + calendar.get(Calendar.YEAR);
				break;

			}
		}
		// Must run after eventTime and winners are set, since it shows the period and hands
		// winners to the adapter.
		findViews();
		setAnimationStyle(R.style.AnimationPopupFade);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		showAtLocation(parantView, Gravity.CENTER, 0, 0);
		NetRating.trackingEvent("Enter Win_Prize_View",
				this.fragment.getActivity());
	}

	@SuppressLint("ResourceAsColor")
	private void findViews() {
		textTitle = (TextView) contentView.findViewById(R.id.text_title);
		textCongrat = (TextView) contentView.findViewById(R.id.text_congrat);
		textInfo = (TextView) contentView.findViewById(R.id.text_info);
		tvTime = (TextView) contentView.findViewById(R.id.tv_time);
		lvWinners = (ListView) contentView.findViewById(R.id.lv_winners);
		ibClose = (ImageButton) contentView.findViewById(R.id.ib_close);

		textTitle.setTypeface(FontUtility.get(fragment.getActivity(),
				"Oswald-Bold.ttf"));
		textCongrat.setTypeface(FontUtility.get(fragment.getActivity(),
				"Roboto-Bold.ttf"));
		textInfo.setTypeface(FontUtility.get(fragment.getActivity(),
				"Roboto-Regular.ttf"));
		// The period text is set to black from resources, overriding the layout's colour.
		tvTime.setTextColor(fragment.getActivity().getResources().getColor(R.color.black));
		tvTime.setText(eventTime);
		
		ibClose.setOnClickListener(this);

		// The adapter gets the same list object that getView reads through the winners field, so
		// positions match the list order.
		adapter = new ListWinnersAdapter(fragment.getActivity(),
				R.layout.leaderboard_row, winners);
		lvWinners.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// Only the close button is wired to this listener, so only it dismisses the popup here.
		if (v == ibClose) {
			dismiss();
		}
	}

	// Row adapter for winners that keeps a view holder in each row's tag, so recycled rows skip
	// the view lookups and font setup.
	private class ListWinnersAdapter extends ArrayAdapter<MGMUser> {

		private Context context;
		/**
		 * One listener per adapter, passed to every avatar load.
		 */
		private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();

		public ListWinnersAdapter(Context ctx, int textViewResourceId,
				List<MGMUser> articles) {
			super(ctx, textViewResourceId, articles);
			context = ctx;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MGMUser article = winners.get(position);
			View row = convertView;
			LeaderBoardFragment.LeaderBoardHolder holder;
			// Only freshly inflated rows get their views looked up and fonts set; recycled rows
			// take the holder from their tag.
			if (row == null) {
				row = LayoutInflater.from(context).inflate(
						R.layout.leaderboard_row, parent, false);
				holder = new LeaderBoardFragment.LeaderBoardHolder();
				holder.ivRank = (ImageView) row.findViewById(R.id.iv_rank);
				holder.tvRank = (TextView) row.findViewById(R.id.tv_rank);
				holder.tvPoints = (TextView) row.findViewById(R.id.tv_points);
				holder.ivAvatar = (CircleImage) row.findViewById(R.id.iv_avatar);
				holder.tvName = (TextView) row.findViewById(R.id.tv_name);

				holder.tvRank.setTypeface(FontUtility.get(
						fragment.getActivity(), "Roboto-Bold.ttf"));
				holder.tvPoints.setTypeface(FontUtility.get(
						fragment.getActivity(), "Roboto-Bold.ttf"));
				holder.tvName.setTypeface(FontUtility.get(
						fragment.getActivity(), "Oswald-Regular.ttf"));

				row.setTag(holder);
			} else {
				holder = (LeaderBoardFragment.LeaderBoardHolder) row.getTag();
			}
			// Positions 0, 1 and 2 get gold, silver and copper crowns and 38 raw pixels of top
			// padding on the rank. Other positions get the default icon with zero padding, which
			// must be reset because a recycled top-three row keeps its old padding.
			if (position < 3) {
				holder.tvRank.setPadding(0, 38, 0, 0);
				if (position == 0)
					holder.ivRank.setImageResource(R.drawable.icon_gold_crown);
				else if (position == 1)
					holder.ivRank.setImageResource(R.drawable.icon_silver_crown);
				else if (position == 2)
					holder.ivRank.setImageResource(R.drawable.icon_copper_crown);
			} else {
				holder.tvRank.setPadding(0, 0, 0, 0);
				holder.ivRank
						.setImageResource(R.drawable.icon_chocolate_shoshiok);
			}
			// Ranks are 1-based, so position 0 shows "1".
			holder.tvRank.setText(String.valueOf(position + 1));
			holder.tvPoints.setText(String.valueOf(article.getPoints()));
			holder.tvName.setText(article.getName());
			((BaseFragment) fragment).imageLoader.displayImage(
					article.getPhotoSmall(), holder.ivAvatar,
					fragment.optionsAvatar, animateFirstListener);
			return row;
		}
	}

}
