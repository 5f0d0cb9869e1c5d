/*
 * Shows a centred, focusable popup that lists achievement badge images in a grid. The constructor
 * stores its inputs, binds the views and adapter in findViews, shows the popup at once and sends a
 * tracking event, so constructing it is all a caller does. The adapter takes each image URL and
 * loads it through the owning fragment's imageLoader and options.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;

@SuppressLint("ViewConstructor")
public class AchievementsPopupWindow extends PopupWindow implements OnClickListener
{
	private List<String> listAchievements;
	private View contentView;

	private GridView gvListItem;
	private AchievementsAdapter adapter;
	private TextView text_achievements;
	private ImageView ivClose;
	
	private BaseFragment fragment;

	public AchievementsPopupWindow(BaseFragment fragment, int width, int height, View contentView, View parantView,
	        List<String> listAchievements)
	{
		super(contentView, width, height, true);

		this.contentView = contentView;
		this.fragment = fragment;
		this.listAchievements = listAchievements;

		findViews();

		setAnimationStyle(R.style.AnimationPopupFade);

		// With a background drawable set, touches outside the popup can dismiss it; the empty
		// BitmapDrawable is there only for that.
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		showAtLocation(parantView, Gravity.CENTER, 0, 0);
		
		 NetRating.trackingEvent("Enter Bagdes_View",
        fragment.getActivity());
	}

	private void findViews()
	{
		text_achievements = (TextView) contentView.findViewById(R.id.text_achievements);
		gvListItem = (GridView) contentView.findViewById(R.id.gvListItem);
		// The adapter uses the list passed to the constructor, so that field must be set before
		// findViews runs.
		adapter = new AchievementsAdapter(fragment.getActivity(), R.layout.achievements_row, listAchievements);
		gvListItem.setAdapter(adapter);

		 Typeface titleFont = FontUtility.get(fragment.getActivity(), "Lobster.otf");
		 text_achievements.setTypeface(titleFont);
		
		ivClose = (ImageView) contentView.findViewById(R.id.ivClose);
		ivClose.setOnClickListener(this);
	}

	/**
	 * Each row holds one ImageView, found once when the row is created and reused through the
	 * row's tag holder.
	 */
	public class AchievementsAdapter extends ArrayAdapter<String>
	{

		private List<String> listAchievementsUrl;
		private Context ctx;
		private ImageLoadingListener animateFirstListener = new BaseFragment.AnimateFirstDisplayListener();
		AchievementsHolder holder = null;

		public AchievementsAdapter(Context context, int textViewResourceId, List<String> objects)
		{
			super(context, textViewResourceId, objects);
			this.ctx = context;
			this.listAchievementsUrl = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			// A recycled convertView already carries its AchievementsHolder, so only new rows are
			// inflated. The image is loaded for every row either way, because a recycled row may
			// still show another position's badge.
			View row = convertView;
			String achievementUrl = listAchievementsUrl.get(position);

			if (row == null)
			{

				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = inflater.inflate(R.layout.achievements_row, parent, false);

				holder = new AchievementsHolder();
				holder.ivAchievement = (ImageView) row.findViewById(R.id.ivAchievement);

				row.setTag(holder);
			}
			else
			{
				holder = (AchievementsHolder) row.getTag();
			}

			fragment.imageLoader.displayImage(achievementUrl, holder.ivAchievement, fragment.options,
			        animateFirstListener);

			return row;
		}
	}

	public class AchievementsHolder
	{
		ImageView ivAchievement;
	}

	/**
	 * ivClose is the only view given this listener, and a click on it dismisses the popup.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == ivClose)
		{
			dismiss();
		}
		
		dismiss();
	}
}
