/*
 * Shows a centred popup where the user reads and edits a personal note for one recipe. The
 * constructor shows the popup at once and then requests the saved note. Only when that response
 * arrives does findView look up the views, wire the buttons and fill in any saved text. Saving
 * hands the typed text to the owning fragment's writeNote. A failed request dismisses the popup
 * and notifies the fragment's action listener.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.model.MNote;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;

@SuppressLint("ViewConstructor")
public class PersonalNotePopupWindow extends PopupWindow implements View.OnClickListener {
	View contentView;
	ImageButton ibCancel, ibSave;
	TextView tvHeader;
	EditText etContent;
	Context mContext;
	EllipsizingTextView tvTitle;
	
	/**
	 * Owning detail screen; it supplies the activity context, saves the note and receives error
	 * events.
	 */
	BaseDetailFragment fragment;
	MRecipe mRecipe;
	
	public PersonalNotePopupWindow(BaseDetailFragment fr,MRecipe recipe, int width, int height, View view, View parantView) {
		super(view, width, height, true);
		this.contentView = view;
		this.fragment = fr;
		this.mRecipe = recipe;
		// The context comes from the fragment's activity, so the fragment must be attached when
		// the popup is built.
		this.mContext = fr.getActivity();
		
		setAnimationStyle(R.style.AnimationPopupSlideVerticalUp);
		
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.showAtLocation(parantView, Gravity.CENTER, 0, 0);
		
		getNote();
	}
	
	/**
	 * This runs from the note response, so the buttons have no listeners until the request
	 * returns. A null note, or one with empty content, leaves the edit field as the layout defines
	 * it.
	 */
	private void findView(MNote note){
		NetRating.trackingEvent("Enter Recipe_Note_View " + mRecipe.getTitle(), fragment.getActivity());
		tvHeader = (TextView) contentView.findViewById(R.id.tvHeader);
		ibCancel = (ImageButton) contentView.findViewById(R.id.ibCancel);
		ibSave = (ImageButton) contentView.findViewById(R.id.ibSave);
		
		etContent = (EditText) contentView.findViewById(R.id.etContent);
		
		tvTitle = (EllipsizingTextView) contentView.findViewById(R.id.tvTitle);
		
		tvHeader.setTypeface(FontUtility.get(fragment.getActivity(), "Oswald-Bold.ttf"));
		etContent.setTypeface(FontUtility.get(fragment.getActivity(), "Roboto-Regular.ttf"));
		tvTitle.setTypeface(FontUtility.get(fragment.getActivity(), "Roboto-Bold.ttf"));
		
		ibCancel.setOnClickListener(this);
		ibSave.setOnClickListener(this);
		
		tvTitle.setMaxLines(1);
		tvTitle.setText(mRecipe.getTitle());
		
		if(note != null && !TextUtils.isEmpty(note.getContent())){
			etContent.setText(note.getContent());
		}
	}

	/**
	 * Save passes the field's full current text, even when empty, then hides the keyboard before
	 * closing.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		if(v == ibCancel){
			this.dismiss();
		}else if(v == ibSave){
			fragment.writeNote(etContent.getText().toString(),mRecipe);
			fragment.hideSoftKeyboard();
			this.dismiss();
		}
	}
	
	public void getNote(){
		SoshiokVolley.getVnvClient().getRecipeNote(mContext, mRecipe.getId(), new Response.Listener<JSONObject>() {
		
			@Override
			public void onResponse(JSONObject response) {
				// A "status" field means there is no saved note; otherwise the response is the note itself
				try {
					response.getString("status");
					findView(null);
				} catch (JSONException e1) {
					Gson gson = new Gson();
					MNote note = gson.fromJson(response.toString(), MNote.class);
					findView(note);
					e1.printStackTrace();
				}
			}

		}, getErrorListener());
	}
	
	/**
	 * showProgressBar(false) runs here, when the listener is created just before the request is
	 * sent, not when an error arrives. On an error the popup is closed, and the fragment's action
	 * listener is notified if one is set.
	 */
	protected Response.ErrorListener getErrorListener() {

		fragment.showProgressBar(false);
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError e) {
				Log.e("Error", e.toString());
				Log.e("Connection Failed", "Connection Failed => " + e.getMessage() + 
						" stack trace: " + e.getStackTrace());

				VolleyErrorHelper.getMessage(e, mContext);

				ToastUtility.showToastWithImage(mContext,
						-1, "Connection Failed",
						0);
				dismiss();
				if (fragment.actionListener != null) {
					fragment.actionListener.handleErrorEvent();
				}

			}

		};

	}
}
