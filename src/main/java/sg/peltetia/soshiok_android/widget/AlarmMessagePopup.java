/*
 * Shows a centred, focusable popup with a single message and a close button. The constructor binds
 * the views, sets the text and displays the popup immediately.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import sg.peltetia.soshiok_android.R;

@SuppressLint("ViewConstructor")
public class AlarmMessagePopup extends PopupWindow implements OnClickListener
{

	private View contentView;
	private TextView tvMessage;
	private ImageButton btnClose;
	
	private String message;
	
	public AlarmMessagePopup(String message, int width, int height, View contentView, View parantView)
	{
		super(contentView, width, height, true);

		this.contentView = contentView;
		this.message = message;
		
		findViews();
		
		setAnimationStyle(R.style.AnimationPopupFade);

		// The background drawable lets outside touches dismiss the popup, so the close button is
		// not the only way to close it.
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		showAtLocation(parantView, Gravity.CENTER, 0, 0);
	}

	private void findViews()
	{
		tvMessage = (TextView) contentView.findViewById(R.id.tvMessage);
		btnClose = (ImageButton) contentView.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
		tvMessage.setText(message);
	}

	@Override
	public void onClick(View v)
	{
		// The check ties dismissal to btnClose, the only view given this listener.
		if(v == btnClose)
		{
			dismiss();
		}
	}
}
