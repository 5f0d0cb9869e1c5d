/*
 * Shows a centred rating popup for one item, identified by a type and an id. The constructor wires
 * the views before showing the popup. Pressing Rate sends the bar's value to the fragment's
 * rateArticle, and either button closes the popup.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.utility.FontUtility;

@SuppressLint("ViewConstructor")
public class PopupRating extends PopupWindow implements View.OnClickListener {
	private View contentView;
	private BaseDetailFragment fragment;
	private Button btnCancel, btnRate;
	private RatingBar ratingBar;
	private TextView tvTitleRating;
	/**
	 * Passed unchanged to rateArticle together with id.
	 */
	private String type;
	private String id;

	public PopupRating(BaseDetailFragment fr, String type, String id, int width,
			int height, View view, View parantView) {
		super(view, width, height, true);
		this.contentView = view;
		this.fragment = fr;
		this.type = type;
		this.id = id;
		
		findViews();
		setAnimationStyle(R.style.AnimationPopupSlideVertical);

		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.showAtLocation(parantView, Gravity.CENTER, 0, 0);
	}

	private void findViews() {
		btnCancel = (Button) contentView.findViewById(R.id.btnCancelLogin);
		btnRate = (Button) contentView.findViewById(R.id.btnRating);
		ratingBar = (RatingBar) contentView.findViewById(R.id.ratingBar);
		tvTitleRating = (TextView) contentView.findViewById(R.id.tvTitleRating);
		
		btnCancel.setTypeface(FontUtility.get(fragment.getActivity(), "Oswald-Regular.ttf"));
		btnRate.setTypeface(FontUtility.get(fragment.getActivity(), "Oswald-Regular.ttf"));
		tvTitleRating.setTypeface(FontUtility.get(fragment.getActivity(), "Oswald-Bold.ttf"));
		
		btnCancel.setOnClickListener(this);
		btnRate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnCancel) {
			// Cancel only closes the popup
		} else if (v == btnRate) {
			// The float rating becomes text through string concatenation, so 3.5 stars is sent as
			// "3.5" and 4 stars as "4.0".
			fragment.rateArticle(type, id, ratingBar.getRating() + "");
		}
		// This runs after either branch, so any click routed here closes the popup.
		dismiss();
	}

}
