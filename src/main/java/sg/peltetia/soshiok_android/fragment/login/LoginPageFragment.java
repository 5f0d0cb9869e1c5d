/*
 * Builds the login screen and wires every control to one click handler; each resume marks
 * ContentActivity as being on the login page. Email login checks both fields, hides the keyboard
 * and calls the base class's login with this fragment as the LoginHandle. Facebook login passes
 * the same handle, so both end in onLoginSuccess or onLoginFailed. Success toasts, refreshes the
 * left menu's entries and goes home, while Skip goes home directly. Register and forgot password
 * open popups sized to the display, and the terms and privacy links each switch to
 * TermsAndCondittionFragment with a title and a URL.
 */
package sg.peltetia.soshiok_android.fragment.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.LeftMenuFragment;
import sg.peltetia.soshiok_android.fragment.termsAndCondittion.TermsAndCondittionFragment;
import sg.peltetia.soshiok_android.interfaces.LoginHandle;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.widget.ForgotPasswordPopupWindow;
import sg.peltetia.soshiok_android.widget.RegisterPopupWindow;

/**
 * Full-screen login page opened from the welcome screen: email or Facebook login, register, forgot
 * password, terms and privacy links, or skip to the home screen. A successful login refreshes the
 * left menu and goes home.
 */
public class LoginPageFragment extends BaseFragment implements View.OnClickListener, LoginHandle {

	private EditText etEmail, etPassword;
	private ImageButton ibLogin, ibLoginFB;
	private TextView tvRegister, tvForgotPassword, tvTermsConditions, tvPrivacyPolicy;
	private Button btnSkip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Login_Tour_View", mContext);
		View view = inflater.inflate(R.layout.login_page_fragment, container, false);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		etEmail = (EditText) view.findViewById(R.id.etEmail);
		etPassword = (EditText) view.findViewById(R.id.etPassword);
		ibLogin = (ImageButton) view.findViewById(R.id.ibLogin);
		ibLoginFB = (ImageButton) view.findViewById(R.id.ibLoginFB);
		tvRegister = (TextView) view.findViewById(R.id.tvRegister);
		tvForgotPassword = (TextView) view.findViewById(R.id.tvForgotPass);
		tvTermsConditions = (TextView) view.findViewById(R.id.tvTermsConditions);
		tvPrivacyPolicy = (TextView) view.findViewById(R.id.tvPrivacyPolicy);
		btnSkip = (Button) view.findViewById(R.id.btnSkip);

		etEmail.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		etPassword.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		tvRegister.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		tvForgotPassword.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		btnSkip.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));

		ibLogin.setOnClickListener(this);
		ibLoginFB.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		tvForgotPassword.setOnClickListener(this);
		tvTermsConditions.setOnClickListener(this);
		tvPrivacyPolicy.setOnClickListener(this);
		btnSkip.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hides the action bar, since this page fills the screen.
		actionBar.hide();
		settingSlingMenu(2);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, not only on creation, so returning to this page sets the flag
		// again.
		ContentActivity.isInLoginPage = true;
	}

	@Override
	public void onClick(View v) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		if (v == ibLogin) {
			// The email is trimmed but the password is not, so an email of only spaces counts as
			// empty while a password's spaces are sent as typed.
			String email = etEmail.getText().toString().trim();
			String password = etPassword.getText().toString();
			if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
				ToastUtility.showToastWithImage(mContext, -1, "Please enter your email and password", Toast.LENGTH_SHORT);
				return;
			}
			// The keyboard is hidden only after the fields pass the check, so a failed check
			// leaves it open for correction.
			hideSoftKeyboard();
			login(email, password, this);
		} else if (v == ibLoginFB) {
			getUserDataFromFacebook(this);
		} else if (v == tvRegister) {
			View viewRegister = inflater.inflate(R.layout.login_page_register, null, false);
			// The register popup gets this fragment, while the forgot-password popup gets only the
			// activity.
			new RegisterPopupWindow(this, display.getWidth(), display.getHeight(), viewRegister, getView());
		} else if (v == tvForgotPassword) {
			View viewForgotPassword = inflater.inflate(R.layout.login_page_forgot_password, null, false);
			new ForgotPasswordPopupWindow(getActivity(), display.getWidth(), display.getHeight(),
					viewForgotPassword, getView());
		} else if (v == tvTermsConditions) {
			switchContent(new TermsAndCondittionFragment("Terms & Conditions",
					"http://www.publisher.example/terms-and-conditions/online-contests/"), true);
		} else if (v == tvPrivacyPolicy) {
			switchContent(new TermsAndCondittionFragment("Privacy Policy",
					"http://publisher.example/legal/pdpa.html"), true);
		} else if (v == btnSkip) {
			goHome();
		}
	}

	@Override
	public void onLoginSuccess() {
		ToastUtility.showToastWithImage(mContext, -1, "Login successfully", Toast.LENGTH_SHORT);
		// The left menu is looked up by the tag "LEFT_MENU_FRM". When no fragment holds that tag,
		// the refresh is skipped and the menu's Login entry keeps its text until the menu calls
		// initializeData itself.
		LeftMenuFragment leftMenu = (LeftMenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("LEFT_MENU_FRM");
		if (leftMenu != null) {
			// Refreshed so the menu's last entry turns to Logout now that the user is logged in.
			leftMenu.initializeData();
		}
		goHome();
	}

	@Override
	public void onLoginFailed() {
		ToastUtility.showToastWithImage(mContext, -1, "Login failed", Toast.LENGTH_SHORT);
	}

	private void goHome() {
		// Reuses the HomeFragment held under "mContent", else builds a new one; the cast assumes
		// that tag always holds a HomeFragment.
		HomeFragment homeFrg = (HomeFragment) getActivity().getSupportFragmentManager().findFragmentByTag("mContent");
		if (homeFrg == null) {
			homeFrg = new HomeFragment();
		}
		switchContent(homeFrg, false, "mContent");
	}
}
