/*
 * Shows a centered, focusable popup for editing the signed-in user's email, password, name and
 * avatar. It is prefilled from the locally stored user, with the passed owner as fallback. The
 * constructor finds and styles the views, fills them and displays the popup at once, so building
 * one also shows it. The camera button hands this popup to the fragment's register menu, and
 * setUserAvatar puts a picked bitmap into bmAvt. The next button calls editProfile, which
 * compresses the avatar to PNG and sends every field through the Volley client's editAccount; on
 * success it stores the returned JSON as the user and refreshes a ProfileFragment host.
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
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.menu.ProfileFragment;
import sg.peltetia.soshiok_android.model.MGMUser;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

@SuppressLint({ "ViewConstructor", "SimpleDateFormat" })
public class EditProfilePopupWindow extends PopupWindow implements
		View.OnClickListener {
	
	private EditText etEmail;
	private EditText etNewPassword;
	private EditText etConfirmNewPassword;
	private EditText etFirstName;
	private EditText etLastName;
	private ImageButton ibNext;
	private ImageButton ibClose;
	private ImageButton ibCamera;
	// Avatar to upload; null means editProfile takes it from the default drawable or from the
	// camera button's current image. Reset to null after a successful save.
	Bitmap bmAvt;
	private MGMUser owner;
	private BaseFragment fragment;
	private Context mContext;
	// Set from outside; when true and no bitmap was picked, editProfile uploads the default avatar
	// drawable instead of the image shown on the button.
	public boolean isUserRemoveAvatar = false;
	private View contentView;

	public EditProfilePopupWindow(BaseFragment fragment, MGMUser owner,
			int width, int height, View view, View parantView) {
		// Passing true makes the popup focusable so its EditTexts can take keyboard input.
		super(view, width, height, true);
		contentView = view;
		this.fragment = fragment;
		this.owner = owner;
		this.mContext = fragment.getActivity();
		findViews();
		fillViews();
		this.setAnimationStyle(R.style.AnimationPopupFade);
		this.setOutsideTouchable(true);
		// A background drawable is set so that touches outside the popup and the back key can
		// dismiss it.
		this.setBackgroundDrawable(new BitmapDrawable());
		// Shown from the constructor, so the views must already be found and filled above.
		this.showAtLocation(parantView, Gravity.CENTER, 0, 0);
		
		// UP TO NET RATING
		
		NetRating.trackingEvent("Enter Win_Prize_View",
				fragment.getActivity());
	}

	// Looks up each input and button in the content view, registers this popup as the click
	// listener of all three buttons, and applies the Roboto regular typeface to the five text
	// fields.
	private void findViews() {
		etEmail = (EditText) contentView.findViewById(R.id.etEmail);
		etNewPassword = (EditText) contentView
				.findViewById(R.id.etNewPassword);
		etConfirmNewPassword = (EditText) contentView
				.findViewById(R.id.etConfirmNewPassword);
		etFirstName = (EditText) contentView.findViewById(R.id.etFirstName);
		etLastName = (EditText) contentView.findViewById(R.id.etLastName);
		ibClose = (ImageButton) contentView.findViewById(R.id.ib_close);
		ibNext = (ImageButton) contentView.findViewById(R.id.ibNext);
		ibCamera = (ImageButton) contentView.findViewById(R.id.ibCamera);


		ibClose.setOnClickListener(this);
		ibNext.setOnClickListener(this);
		ibCamera.setOnClickListener(this);
		


		etEmail.setTypeface(FontUtility.get(fragment.getActivity(),
				"Roboto-Regular.ttf"));
		etNewPassword.setTypeface(FontUtility.get(
				fragment.getActivity(), "Roboto-Regular.ttf"));
		etConfirmNewPassword.setTypeface(FontUtility.get(
				fragment.getActivity(), "Roboto-Regular.ttf"));
		etFirstName.setTypeface(FontUtility.get(fragment.getActivity(),
				"Roboto-Regular.ttf"));
		etLastName.setTypeface(FontUtility.get(fragment.getActivity(),
				"Roboto-Regular.ttf"));

	}

	private void fillViews() {
		// Fill views with the stored user's data, falling back to the owner
		if (!TextUtils
				.isEmpty(UserUtility.getUser(fragment.getActivity()).getEmail()))
			etEmail.setText(UserUtility.getUser(fragment.getActivity())
					.getEmail());
		else if (!TextUtils.isEmpty(owner.getEmail()))
			etEmail.setText(owner.getEmail());

		String name = "";
		String firstName = "";
		String lastName = "";

		// The name follows the same rule as the email: the stored user first, else the owner,
		// whose name may still be null.
		if (!TextUtils
				.isEmpty(UserUtility.getUser(fragment.getActivity()).getName())) {
			name = UserUtility.getUser(fragment.getActivity()).getName();
		} else {
			name = owner.getName();
		}

		// Splits the full name at its first space: "a b c" gives first name "a" and last name "b
		// c". A name without spaces becomes the first name with an empty last name, and null,
		// empty or a single space leaves both fields empty.
		if (name != null && !name.equals("") && !name.equals(" ")) {
			if (name.indexOf(" ") == -1) {
				firstName = name;
				lastName = "";
			} else {
				firstName = name.substring(0, name.indexOf(" "));
				lastName = name.substring(name.indexOf(" ") + 1, name.length());
			}
		}
		etFirstName.setText(firstName);
		etLastName.setText(lastName);

		// The avatar URL comes from the stored user if present, else from the owner's large photo;
		// the fragment's shared image loader draws it into the camera button, whose drawable
		// editProfile may later upload.
		if (!TextUtils.isEmpty(UserUtility.getUser(
				fragment.getActivity()).getAvatar()))
			((BaseFragment) fragment).imageLoader.displayImage(UserUtility
					.getUser(fragment.getActivity()).getAvatar(), ibCamera,
					((BaseFragment) fragment).options);
		else if (!TextUtils.isEmpty(owner.getPhotoLarge())) {
			((BaseFragment) fragment).imageLoader.displayImage(
					owner.getPhotoLarge(), ibCamera,
					((BaseFragment) fragment).options);
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch sets the fragment flag before acting, so the fragment can tell the request
		// came from this popup.
		if (v == ibNext) {
			fragment.isFromEditProfilePopup = true;
			editProfile();
		} else if (v == ibClose) {
			dismiss();
		} else if (v == ibCamera) {
			fragment.isFromProfile = true;
			fragment.showDialogMenuRegister(this);
		}

	}

	// Keeps the picked bitmap for upload and shows it on the camera button at once.
	public void setUserAvatar(Bitmap bm) {
		this.bmAvt = bm;
		ibCamera.setImageBitmap(bm);
	}

	// Opens a blocking HTTP connection on the calling thread and decodes the body. It returns null
	// on any IOException, and can also return null when the stream is not a decodable image.
	public static Bitmap getBitmapFromURL(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);

			return myBitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Fetches link and builds a Drawable named src from its content; any exception yields null.
	public Drawable loadImageFromURL(String link, String src) {
		Drawable d;
		try {
			URL url = new URL(link);
			InputStream is = (InputStream) url.getContent();

			d = Drawable.createFromStream(is, src);

			return d;
		} catch (Exception e) {
			return null;
		}
	}

	// Shows a non-cancelable progress dialog, which each handled outcome below dismisses.
	public void editProfile() {
		final ProgressDialog pd = new ProgressDialog(fragment.getActivity());
		pd.setMessage("Loading...");
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		String email = etEmail.getText().toString();
		String confPass = etNewPassword.getText().toString();
		String newPass = etConfirmNewPassword.getText().toString();
		String firstName = etFirstName.getText().toString();
		String lastName = etLastName.getText().toString();

		// Without a picked bitmap, the upload falls back to the default resource when the avatar
		// was removed, otherwise to the bitmap drawn on the camera button. That cast expects a
		// BitmapDrawable, and a failure there lands in the catch below.
		if (bmAvt == null) {
			if (isUserRemoveAvatar) {
				bmAvt = BitmapFactory.decodeResource(fragment.getResources(),
						R.drawable.ic_default_avt);
			} else {
				Drawable user_avatar = ibCamera.getDrawable();
				bmAvt = ((BitmapDrawable) user_avatar).getBitmap();
			}
		}
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 does not change the bytes.
			bmAvt.compress(Bitmap.CompressFormat.PNG, 100, bos);
			final byte[] avatar = bos.toByteArray();
			SoshiokVolley.getVnvClient().editAccount(
					fragment.getActivity(),
					email,
					confPass,
					newPass,
					firstName,
					lastName,
					avatar,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							Log.e("url", url);
							// A null JSON means no parseable reply came back; the progress dialog
							// is dismissed before the error shows.
							if (json == null) {
								pd.dismiss();
								showErrorDialog("Edit Profile Error",
										"Connection Failed");
								return;
							}
							Log.e("callback", json.toString());
							pd.dismiss();
							try {
								if (json.getString("status")
										.equalsIgnoreCase("success")) {
									UserUtility.setUser(
											fragment.getActivity(),
											json.toString());
									// Cleared so that a later edit re-reads the avatar instead of
									// resending this bitmap.
									bmAvt = null;
									ToastUtility
											.showToastWithImage(
													fragment.getActivity(),
													-1,
													"Your profile is updated successful",
													Toast.LENGTH_LONG);
									dismiss();
									// Only a ProfileFragment host re-fills its views from the
									// newly stored user.
									if (fragment instanceof ProfileFragment) {
										((ProfileFragment) fragment).fillViews();
									}
								}

								if (json.getString("status").equalsIgnoreCase(
										"failed")) {
									showErrorDialog("Edit Profile Error",
											json.getString("error"));
								}
							} catch (JSONException e) {
								// Reached when the reply lacks a status string, or a failed reply
								// lacks an error string.
								showErrorDialog(
										"Edit Profile Error",
										"Password confirmation error or the app got another error from server");
							}
						}
					});
		} catch (Exception e) {
			// Catches failures while building the request, such as a missing avatar bitmap, before
			// any callback can run.
			Log.e("Register", e.toString());
			pd.dismiss();
			showErrorDialog("Edit Profile Error", e.toString());
		} finally {
			// The stream is closed whether or not the request started; toByteArray already copied
			// its bytes out.
			try {
				if (bos != null) {
					bos.flush();
					bos.close();
				}
			} catch (IOException e) {
				Log.e("Register", e.toString());
			}
		}
	}

	// Builds a modal dialog that only its OK button closes.
	private void showErrorDialog(final String title, String error) {
		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(
				fragment.getActivity());
		alertDlgBuilder.setTitle(title);
		alertDlgBuilder.setMessage(error);
		alertDlgBuilder.setCancelable(false);
		alertDlgBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDlg = alertDlgBuilder.create();
		alertDlg.show();
	}

}
