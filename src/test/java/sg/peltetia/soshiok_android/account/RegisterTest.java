package sg.peltetia.soshiok_android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.login.LoginPageFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeWelcomeFragment;
import sg.peltetia.soshiok_android.utility.UserUtility;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private static View loginPage(ContentActivity activity) {
		AppRobot.shown(activity, HomeWelcomeFragment.class).getView().findViewById(R.id.ibLoginLogout).performClick();
		return AppRobot.shown(activity, LoginPageFragment.class).getView();
	}

	private static PopupWindow fillRegister(View page, String email, String password, String confirmation) {
		page.findViewById(R.id.tvRegister).performClick();
		PopupWindow popup = AppRobot.popupWindow();
		View form = popup.getContentView();
		AppRobot.type(form, R.id.etEmail, email);
		AppRobot.type(form, R.id.etPassword, password);
		AppRobot.type(form, R.id.etPassword2, confirmation);
		AppRobot.type(form, R.id.etFirstName, "Nur");
		AppRobot.type(form, R.id.etLastName, "Aisyah");
		return popup;
	}

	@Test
	public void registerWithAnAvatarThenLogIn() {
		ContentActivity activity = AppRobot.launch();
		View page = loginPage(activity);
		String email = "nur." + System.nanoTime() + "@mail.example";
		PopupWindow popup = fillRegister(page, email, "kuih123", "kuih123");
		View form = popup.getContentView();

		form.findViewById(R.id.ibCamera).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertSame(photo, ((BitmapDrawable) ((ImageButton) form.findViewById(R.id.ibCamera)).getDrawable()).getBitmap());

		form.findViewById(R.id.ibNext).performClick();
		AppRobot.awaitToast(activity.getString(R.string.thanks_message2));
		assertFalse(popup.isShowing());

		AppRobot.type(page, R.id.etEmail, email);
		AppRobot.type(page, R.id.etPassword, "kuih123");
		page.findViewById(R.id.ibLogin).performClick();
		AppRobot.await(() -> UserUtility.isLogin(activity));
		assertEquals("Nur Aisyah", UserUtility.getUser(activity).getName());
		assertTrue(UserUtility.getUser(activity).getAvatar().contains("/uploads/avatar-"));
	}

	@Test
	public void registerErrorsShowTheServersMessage() {
		ContentActivity activity = AppRobot.launch();
		PopupWindow popup = fillRegister(loginPage(activity), "nur." + System.nanoTime() + "@mail.example", "kuih123", "kuih124");
		popup.getContentView().findViewById(R.id.ibNext).performClick();
		AccountRobot.awaitDialog("Password confirmation doesn't match Password");
		assertTrue(popup.isShowing());

		popup = fillRegister(loginPage(AppRobot.launch()), "demo@food-portal.example", "kuih123", "kuih123");
		popup.getContentView().findViewById(R.id.ibNext).performClick();
		AccountRobot.awaitDialog("Email has already been taken");
	}

	@Test
	public void forgotPassword() {
		View page = loginPage(AppRobot.launch());
		page.findViewById(R.id.tvForgotPass).performClick();
		PopupWindow popup = AppRobot.popupWindow();
		View form = popup.getContentView();
		form.findViewById(R.id.ibSubmit).performClick();
		assertEquals("Email cannot be blank.", AccountRobot.toast());

		AppRobot.type(form, R.id.etEmail, "nobody@mail.example");
		form.findViewById(R.id.ibSubmit).performClick();
		AppRobot.awaitToast("Email not found");
		assertTrue(popup.isShowing());

		AppRobot.type(form, R.id.etEmail, "kavitha@mail.example");
		form.findViewById(R.id.ibSubmit).performClick();
		AppRobot.awaitToast("Please check your mailbox.");
		assertFalse(popup.isShowing());
	}
}
