/*
 * Shows a centered login popup that collects email and password. It hands each login attempt, made
 * with those credentials or through Facebook, to the owning fragment along with the LoginHandle
 * given to setHandleLogin. Both login paths and Cancel dismiss the popup. Register dismisses it
 * and opens a register popup, while Forgot Password opens its popup on top and keeps this one. The
 * terms and privacy links close the popup and switch the activity's main content to a page
 * fragment.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.termsAndCondittion.TermsAndCondittionFragment;
import sg.peltetia.soshiok_android.interfaces.LoginHandle;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;

@SuppressLint({ "ViewConstructor", "SimpleDateFormat" }) 
public class LoginPopupWindow extends PopupWindow implements View.OnClickListener {
	// Set at the end of the constructor and used only when Register or Forgot Password is tapped,
	// to size the next popup to the full display.
	Display display;
	private View contentView;
	// Set at the end of the constructor and used only to inflate the layouts for the register and
	// forgot-password popups.
	LayoutInflater inflater;
	private ImageButton ibCancel, ibLogin, ibLoginFB;
	private TextView tvRegister, tvForgotPassword;
	private String email;
	private String password;
	private EditText etEmail, etPassword;
	private BaseFragment fragment;
	// Passed to the fragment's login calls; it stays null unless setHandleLogin is called before a
	// login button is tapped.
	private LoginHandle handleLogin;

	// The popup shows itself from the constructor and logs an entry tracking event with NetRating.
	public LoginPopupWindow(BaseFragment fragment, int width, int height, View contentView, View parentView) {
		super(contentView, width, height, true);
		this.contentView = contentView;
		this.fragment = fragment;

		setAnimationStyle(R.style.AnimationPopupSlideVerticalUp);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		showAtLocation(parentView, Gravity.CENTER, 0, 0);

		// The terms and privacy views are not kept in fields, so onClick matches them by id rather
		// than by reference.
		TextView tvTermsConditions = (TextView) contentView.findViewById(R.id.tvTermsConditions);
		TextView tvPrivacyPolicy = (TextView) contentView.findViewById(R.id.tvPrivacyPolicy);

		tvTermsConditions.setOnClickListener(this);
		tvPrivacyPolicy.setOnClickListener(this);
		findViews();
		NetRating.trackingEvent("Enter Login_PopUp_In_App", fragment.getActivity());

		display = fragment.getActivity().getWindowManager().getDefaultDisplay();
		inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// Prefills both fields. The stored email and password are replaced with the field contents
	// when Login is tapped.
	public void setData(String email, String password) {
		this.email = email;
		this.password = password;
		etEmail.setText(email);
		etPassword.setText(password);
	}

	private void findViews() {
		ibCancel = (ImageButton) contentView.findViewById(R.id.ibCancel);
		etEmail = (EditText) contentView.findViewById(R.id.etEmail);
		etPassword = (EditText) contentView.findViewById(R.id.etPassword);
		ibLogin = (ImageButton) contentView.findViewById(R.id.ibLogin);
		ibLoginFB = (ImageButton) contentView.findViewById(R.id.ibLoginFB);
		tvRegister = (TextView) contentView.findViewById(R.id.tvRegister);
		tvForgotPassword = (TextView) contentView.findViewById(R.id.tvForgotPass);

		etEmail.setTypeface(FontUtility.get(fragment.getActivity(), "Roboto-Regular.ttf"));
		etPassword.setTypeface(FontUtility.get(fragment.getActivity(), "Roboto-Regular.ttf"));
		tvRegister.setTypeface(FontUtility.get(fragment.getActivity(), "Roboto-Regular.ttf"));
		tvForgotPassword.setTypeface(FontUtility.get(fragment.getActivity(), "Roboto-Regular.ttf"));

		ibCancel.setOnClickListener(this);
		ibLogin.setOnClickListener(this);
		ibLoginFB.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		tvForgotPassword.setOnClickListener(this);
	}

	// Dismisses first, then casts contentView's context to ContentActivity, so the content view
	// must have been inflated with that activity.
	public void switchContent(Fragment fragment, boolean addToBackstack) {
		dismiss();
		ContentActivity act = (ContentActivity) contentView.getContext();
		act.switchContent(fragment, addToBackstack);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvTermsConditions) {
			//Open Terms Conditions
			switchContent(new TermsAndCondittionFragment("Terms & Conditions",
					"http://www.publisher.example/terms-and-conditions/online-contests/"), true);
		} else if (v.getId() == R.id.tvPrivacyPolicy) {
			//Open Privacy  Policy
			switchContent(new TermsAndCondittionFragment("Privacy Policy",
					"http://publisher.example/legal/pdpa.html"), true);
		} else if (v == ibCancel) {
			dismiss();
		} else if (v == ibLogin) {
			// Reads the fields at tap time, so any edits made after setData are used.
			email = etEmail.getText().toString();
			password = etPassword.getText().toString();
			fragment.login(email, password, handleLogin);
			// Dismisses right after starting the login, so the outcome is reported only through
			// handleLogin.
			dismiss();
		} else if (v == ibLoginFB) {
			fragment.getUserDataFromFacebook(handleLogin);
			dismiss();
		} else if (v == tvRegister) {
			// The register popup replaces this one and is sized to the full display.
			dismiss();
			View viewRegister = inflater.inflate(R.layout.login_page_register, null, false);
			new RegisterPopupWindow(fragment, display.getWidth(), display.getHeight(), viewRegister,
					fragment.getView());
		} else if (v == tvForgotPassword) {
			// Unlike Register, this path does not dismiss, so the forgot-password popup opens over
			// the login popup.
			View viewForgotPassword = inflater.inflate(R.layout.login_page_forgot_password, null, false);
			new ForgotPasswordPopupWindow(fragment.getActivity(), display.getWidth(), display.getHeight(),
					viewForgotPassword, fragment.getView());
		}
	}

	// Returns the same handler that both email and Facebook login use.
	public LoginHandle getHandleLoginFb() {
		return handleLogin;
	}

	public void setHandleLogin(LoginHandle handleLoginFb) {
		this.handleLogin = handleLoginFb;
	}
}
