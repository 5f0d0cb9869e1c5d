/*
 * Shows a focusable, full-size tweet composer prefilled with a title and passes the edited text to
 * the fragment's Twitter calls. The constructor only shows the window, so one of the setData
 * overloads must follow: that is where the views are found, fonts and listeners set and the
 * keyboard requested. On Tweet, an article id selects an upload with an image URL or an image
 * file, and no id selects a plain update with the link.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;

import java.io.File;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.utility.FontUtility;

@SuppressLint({ "ViewConstructor", "SimpleDateFormat" })
public class TwitterPopupWindow extends PopupWindow implements View.OnClickListener {

	private BaseFragment fragment;
	private View contentView;
	private LineEditText etContent;
	private Button btnCancel;
	private Button btnTweet;
	private String articleId, imageUrl;
	private String tweetContent, tweetTitle;
	private File image;
	private String link;

	public TwitterPopupWindow(BaseFragment fragment, int width, int height, View view,
			View parantView) {
		super(view, width, height, true);
		contentView = view;
		this.fragment = fragment;
		setAnimationStyle(R.style.AnimationPopupSlideVerticalUp);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		showAtLocation(parantView, Gravity.NO_GRAVITY, 0, 0);
	}

	// Clears image so the URL takes the upload path in onClick.
	public void setData(String tweetTitle, String imageUrl, String articleId, String link) {
		this.tweetTitle = tweetTitle;
		this.imageUrl = imageUrl;
		this.articleId = articleId;
		this.link = link;
		image = null;
		findViews();
	}
	
	// Clears imageUrl so onClick uploads this file instead.
	public void setData(String tile,File image,String articleId,String link){
		this.tweetTitle = tile;
		this.image = image;
		this.articleId = articleId;
		this.imageUrl = null;
		this.link = link;
		findViews();
	}
	
	// Leaves the id, image and link from any earlier call; if none was made, articleId stays null
	// and Tweet posts a plain update.
	public void setData(String tweetTitle){
		this.tweetTitle = tweetTitle;
		findViews();
	}

	private void findViews() {
		etContent = (LineEditText) contentView.findViewById(R.id.etContent);
		btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
		btnTweet = (Button) contentView.findViewById(R.id.btnTweet);

		etContent.setTypeface(FontUtility.get(fragment.getActivity(),
				"Oswald-Regular.ttf"));
		btnCancel.setTypeface(FontUtility.get(fragment.getActivity(),
				"Oswald-Bold.ttf"));
		btnTweet.setTypeface(FontUtility.get(fragment.getActivity(),
				"Oswald-Bold.ttf"));

		btnCancel.setOnClickListener(this);
		btnTweet.setOnClickListener(this);

		etContent.setText(tweetTitle);
		etContent.requestFocus();
		
		// The keyboard request is posted 200 ms later on the view's queue, after the focus request
		// above, instead of in the same pass.
		etContent.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) 
			            fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			        keyboard.showSoftInput(etContent, 0); 
				
			}
		}, 200);
	}

	@Override
	public void onClick(View v) {

		if (v == btnCancel) {
			dismiss();
		}
		if (v == btnTweet) {
			// imageUrl wins over image when both are set; with neither, nothing is sent but the
			// popup still closes.
			if (articleId != null) {
				tweetContent = etContent.getText().toString();
				if (imageUrl != null) {
					fragment.auth_twitter_upload(tweetContent, imageUrl,
							articleId, link);
				} else if(image != null){
					fragment.auth_twitter_upload(tweetContent, image,
							articleId, link);
				}
				dismiss();
			} else {
				fragment.auth_twitter_update(etContent.getText().toString(), link);
				dismiss();
			}

		}
	}

}
