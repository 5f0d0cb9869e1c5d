/*
 * Checks logging in and out against the back-end replacement, each test starting the app afresh
 * with AppRobot.launch. It covers email and password on the login page and in a popup, Facebook,
 * refused input, and logging out from the menu and from the welcome screen. The login state is
 * read from UserUtility, from the Facebook Session and from the left menu's last entry.
 */
package sg.peltetia.soshiok_android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.login.LoginPageFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeWelcomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.ProfileFragment;
import sg.peltetia.soshiok_android.utility.UserUtility;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The tests expect this entry to read Logout while a user is logged in and Login otherwise.
	 */
	private static String lastMenuEntry(ContentActivity activity) {
		ListView menu = (ListView) activity.findViewById(R.id.lv_left_menu);
		return String.valueOf(menu.getAdapter().getItem(menu.getAdapter().getCount() - 1));
	}

	@Test
	public void logInFromTheLoginPage() {
		ContentActivity activity = AppRobot.launch();
		// the addresses the app's connections ask a proxy for: the password must go over https
		List<URI> asked = new ArrayList<URI>();
		ProxySelector system = ProxySelector.getDefault();
		// Wraps the default selector so each URI asked about is recorded and still gets the
		// system's answer. The finally block puts the system selector back, so later tests don't
		// record into this list.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				asked.add(uri);
				return system.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				system.connectFailed(uri, address, e);
			}
		});
		try {
			AppRobot.logIn(activity, "demo@food-portal.example", "makan123");
		} finally {
			ProxySelector.setDefault(system);
		}
		assertEquals("Wei Ling Chua", UserUtility.getUser(activity).getName());
		assertEquals("Logout", lastMenuEntry(activity));
		boolean loggedInOverHttps = false;
		// No API host may be asked for over http, and at least one sign-in must reach an API host.
		// Since http already fails the assert for those hosts, that sign-in used another scheme.
		for (URI uri : asked) {
			boolean api = uri.getHost().equals("api.food-portal.example") || uri.getHost().equals("backend-app.example");
			assertFalse(uri.getPath(), api && uri.getScheme().equals("http"));
			loggedInOverHttps |= api && uri.getPath().endsWith("/users/sign_in");
		}
		assertTrue(loggedInOverHttps);
	}

	@Test
	public void logInFromThePopup() {
		ContentActivity activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Rewards");
		AppRobot.idle();
		// With nobody logged in, the profile button brings up a login popup. popupWindow runs the
		// main looper first, so the popup exists by then.
		activity.findViewById(R.id.btnProfile).performClick();
		View popup = AppRobot.popupWindow().getContentView();
		AppRobot.type(popup, R.id.etEmail, "ahmad@mail.example");
		AppRobot.type(popup, R.id.etPassword, "sedap2015");
		popup.findViewById(R.id.ibLogin).performClick();
		AppRobot.shown(activity, ProfileFragment.class);
		assertEquals("ahmad@mail.example", UserUtility.getUser(activity).getEmail());
		assertFalse(AppRobot.popupWindow().isShowing());
	}

	@Test
	public void logInWithFacebook() {
		ContentActivity activity = AppRobot.launch();
		AppRobot.shown(activity, HomeWelcomeFragment.class).getView().findViewById(R.id.ibLoginLogout).performClick();
		AppRobot.shown(activity, LoginPageFragment.class).getView().findViewById(R.id.ibLoginFB).performClick();
		AppRobot.shown(activity, HomeFragment.class);
		// The stored Facebook token must be the open session's, and the app's user must also hold
		// a non-empty token.
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(Session.getActiveSession().getAccessToken(), UserUtility.getFacebookToken(activity));
		assertFalse(UserUtility.getUser(activity).getToken().isEmpty());
		assertEquals("Logout", lastMenuEntry(activity));
	}

	@Test
	public void refusedLogins() {
		ContentActivity activity = AppRobot.launch();
		AppRobot.shown(activity, HomeWelcomeFragment.class).getView().findViewById(R.id.ibLoginLogout).performClick();
		View page = AppRobot.shown(activity, LoginPageFragment.class).getView();
		page.findViewById(R.id.ibLogin).performClick();
		// Empty fields are refused at once: toast() only runs the main looper, with no wait for
		// the back-end.
		assertEquals("Please enter your email and password", AccountRobot.toast());

		AppRobot.type(page, R.id.etEmail, "demo@food-portal.example");
		AppRobot.type(page, R.id.etPassword, "wrong");
		page.findViewById(R.id.ibLogin).performClick();
		// A wrong password shows Login failed and also Invalid email or password. No user is
		// stored and the login page stays.
		AppRobot.awaitToast("Login failed");
		assertTrue(AppRobot.toasts().contains("Invalid email or password"));
		assertNull(UserUtility.getUser(activity));
		assertEquals("Login", lastMenuEntry(activity));
		AppRobot.shown(activity, LoginPageFragment.class);
	}

	@Test
	public void profileAndBookmarksAskForALogin() {
		ContentActivity activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Profile");
		AppRobot.shown(activity, LoginPageFragment.class);
		// Home comes in between because shown returns as soon as the frame holds that class.
		// Without it, the login page left by Profile would pass the second check.
		AppRobot.openMenu(activity, "Home");
		AppRobot.openMenu(activity, "Bookmarks");
		AppRobot.shown(activity, LoginPageFragment.class);
	}

	@Test
	public void logOutFromTheMenuAndTheWelcomeScreen() {
		ContentActivity activity = AppRobot.launch();
		AppRobot.shown(activity, HomeWelcomeFragment.class).getView().findViewById(R.id.ibLoginLogout).performClick();
		AppRobot.shown(activity, LoginPageFragment.class).getView().findViewById(R.id.ibLoginFB).performClick();
		AppRobot.shown(activity, HomeFragment.class);
		AppRobot.openMenu(activity, "Logout");
		AppRobot.shown(activity, LoginPageFragment.class);
		assertNull(UserUtility.getUser(activity));
		assertNull(Session.getActiveSession());
		assertEquals("", UserUtility.getFacebookToken(activity));
		assertEquals("Login", lastMenuEntry(activity));
		assertFalse(AppRobot.toasts().contains("Login failed"));

		// The second launch follows a logged-in run. Once the welcome screen's button leads to the
		// login page, no user is stored.
		AppRobot.logIn(AppRobot.launch(), "demo@food-portal.example", "makan123");
		activity = AppRobot.launch();
		AppRobot.shown(activity, HomeWelcomeFragment.class).getView().findViewById(R.id.ibLoginLogout).performClick();
		AppRobot.shown(activity, LoginPageFragment.class);
		assertNull(UserUtility.getUser(activity));
		assertEquals("Login", lastMenuEntry(activity));
	}
}
