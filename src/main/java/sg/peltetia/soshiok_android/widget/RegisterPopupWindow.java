/*
 * Collects the fields for a new account and an optional avatar in a popup, then submits them
 * through the shared network client. Tapping the camera button or the image area asks the fragment
 * to show its avatar menu. This popup is passed along so a chosen bitmap can come back through
 * setUserAvatar. Next shows a blocking progress dialog and encodes the avatar, or a default
 * drawable when none was set, as PNG bytes. The callback closes the dialog, then either dismisses
 * the popup on success or shows the server's error text.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;

@SuppressLint("ViewConstructor")
public class RegisterPopupWindow extends PopupWindow implements View.OnClickListener{
	
	//View
	View contentView;
	ImageButton ibCancel, ibNext, ibCamera;
	private RelativeLayout layoutImage;
	EditText etEmail, etPassword, etPassword2,
		etFirstName, etLastName;
	Context mContext;
	/**
	 * Avatar to upload; null means none was chosen, and createNewAccount then falls back to the
	 * default image. It is reset to null after a successful registration.
	 */
	Bitmap bmAvt;
	//BaseFragment
	public BaseFragment fragment;
	
	public RegisterPopupWindow(BaseFragment fragment, int width, int height,
			View contentView, View anchorView) {
		super(contentView, width,height, true);
		this.contentView = contentView;
		setAnimationStyle(R.style.AnimationPopupSlideVerticalUp);
		setOutsideTouchable(true);
		setSoftInputMode(32);
        setBackgroundDrawable(new BitmapDrawable());
        showAtLocation(anchorView, 0,0,0);
        // The context and fragment are assigned after showAtLocation but before findView, which
        // needs mContext to load the fonts.
        mContext = fragment.getActivity();
        this.fragment = fragment;
        findView();
	}
	
	private void findView(){
		ibCancel = (ImageButton) contentView.findViewById(R.id.ibCancel);
		ibNext = (ImageButton) contentView.findViewById(R.id.ibNext);
		ibCamera = (ImageButton) contentView.findViewById(R.id.ibCamera);
		
		etEmail = (EditText) contentView.findViewById(R.id.etEmail);
		etPassword = (EditText) contentView.findViewById(R.id.etPassword);
		etPassword2 = (EditText) contentView.findViewById(R.id.etPassword2);
		etFirstName = (EditText) contentView.findViewById(R.id.etFirstName);
		etLastName = (EditText) contentView.findViewById(R.id.etLastName);
		layoutImage = (RelativeLayout) contentView.findViewById(R.id.layout_image);
		
		etEmail.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		etPassword.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		etPassword2.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		etFirstName.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		etLastName.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		
		ibCancel.setOnClickListener(this);
		ibNext.setOnClickListener(this);
		ibCamera.setOnClickListener(this);
		layoutImage.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if(v == ibCancel) dismiss();
		else if(v == ibCamera || v == layoutImage)fragment.showDialogMenuRegister(this);
		else if(v == ibNext) createNewAccount();
	}
	
	/**
	 * Stores the bitmap that the next createNewAccount uploads and shows it on the camera button.
	 * ibCamera is set by findView, which the constructor runs first.
	 */
	public void setUserAvatar(Bitmap bitmap){
		bmAvt = bitmap;
		ibCamera.setImageBitmap(bmAvt);
	}
	
	public void createNewAccount(){
		// The dialog cannot be cancelled. It is dismissed in the request callback, or when the request
		// cannot be made.
		final ProgressDialog pd = new ProgressDialog(fragment.getActivity());
    	pd.setMessage("Registering...");
    	pd.setCancelable(false);
    	pd.setCanceledOnTouchOutside(false); 
    	pd.show();
		// The values are sent exactly as typed; a rejection comes back as a "failed" status whose
		// "error" text is shown in a dialog.
		String email = etEmail.getText().toString();
		String pass = etPassword.getText().toString();
		String passConfirmation = etPassword2.getText().toString();
		String fName = etFirstName.getText().toString();
		String lName = etLastName.getText().toString();
		
		// The decoded default is kept in bmAvt, so a retry after a failure reuses it instead of
		// decoding it again.
		if(bmAvt == null)
			bmAvt= BitmapFactory.decodeResource(this.fragment.getResources(),R.drawable.ic_default_avt);
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			// The whole bitmap is written as PNG into memory and sent as a byte array along with
			// the other fields.
			bmAvt.compress(Bitmap.CompressFormat.PNG, 100, bos);
			byte[] data = bos.toByteArray();
			SoshiokVolley.getVnvClient().createAccount(mContext, email, pass, passConfirmation, fName, lName, data,  new AjaxCallback<JSONObject>() {
		    
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
			    	pd.dismiss();
		            if(json != null){
		            	// successful ajax call
		            	Log.e("Regisger", json.toString());
		            	try {
		            		// Only "success" and "failed", in any letter case, lead anywhere. Any
		            		// other status, or a null json, just closes the progress dialog and
		            		// leaves the popup open for another try.
		            		if(json.getString("status").equalsIgnoreCase("success")){
			            		bmAvt = null;
			            		ToastUtility.showToastWithImage(mContext, -1, mContext.getString(R.string.thanks_message2), 1);
			            		RegisterPopupWindow.this.dismiss();
		            		}
		            		// getString throws if "error" is absent; that exception is caught
		            		// below and only logged.
		            		if(json.getString("status").equalsIgnoreCase("failed"))
		            			showErrorDialog("Register Form Error", json.getString("error"));
		            		
						} catch (JSONException e) {
							Log.e("Register", e.toString());
						}
		  
		            }else{
		            	
		            	Log.e("Register", "Error");
		            	
		            }
                    
		    	}
			});
		} catch (Exception e) {
			// Covers failures while encoding or starting the request. The progress dialog is
			// closed here because the user cannot cancel it.
			Log.e("Register", e.toString());
			pd.dismiss();
			showErrorDialog("Register Form Error", e.toString());
		}finally{
			if(bos != null)
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					Log.e("Register", e.toString());
				}
		}
		
	}
	
	/**
	 * Shows a modal message that only its OK button can close.
	 */
	private void showErrorDialog(String title, String mess){
		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(mContext);
		alertDlgBuilder.setTitle(title);
		alertDlgBuilder.setMessage(mess);
		alertDlgBuilder.setCancelable(false);
		
		alertDlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDlg = alertDlgBuilder.create();
		alertDlg.show();
	}
}
