/*
 * Shows a given view as a focusable popup centred over a parent, opening at once with the slide-up
 * animation and closing on outside touches. onClick dismisses it for any view whose click reaches
 * this listener.
 */
package sg.peltetia.soshiok_android.widget;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.koushikdutta.ion.builder.Builders;

import sg.peltetia.soshiok_android.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewImagePopupWindow extends PopupWindow implements View.OnClickListener{
	private View contentView;
	private Builders.ImageView imgView;
	private PhotoViewAttacher mAttacher;
	
	public ViewImagePopupWindow(int width, int height, View view,
			View parantView) {
		super(view, width, height, true);
		contentView = view;
		setAnimationStyle(R.style.AnimationPopupSlideVerticalUp);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		showAtLocation(parantView, Gravity.CENTER, 0, 0);
		
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

}
