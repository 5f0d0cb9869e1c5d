package sg.peltetia.soshiok_android.account;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.Backend;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.BookmarkFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeArticleFragment;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;

/** Account steps shared by this package's tests. */
final class AccountRobot {
	static final String PASSWORD = "secret1";
	private static int users;

	private AccountRobot() {
	}

	/** A new account made on the back-end (the register popup has its own test), so tests don't share data. */
	static String newUser(String first, String last) throws Exception {
		Backend.start();
		String email = first.toLowerCase() + (++users) + "." + System.nanoTime() + "@mail.example";
		String body = "user[email]=" + URLEncoder.encode(email, "UTF-8") + "&user[password]=" + PASSWORD
				+ "&user[password_confirmation]=" + PASSWORD + "&user[first_name]=" + first + "&user[last_name]=" + last;
		HttpURLConnection c = (HttpURLConnection) new URL("http://backend-app.example/api/users/register").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		if (c.getResponseCode() != 200)
			throw new AssertionError("register failed: " + c.getResponseCode());
		return email;
	}

	/** The texts that the list's rows show, row after row. */
	static String listText(View pullToRefreshList) {
		ListView list = ((PullToRefreshListView) pullToRefreshList).getRefreshableView();
		StringBuilder b = new StringBuilder();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			b.append(AppRobot.viewText(a.getView(i, null, list)));
		}
		return b.toString();
	}

	/** Waits for the list's rows to show the text. */
	static void awaitRow(View pullToRefreshList, String text) {
		AppRobot.await(() -> listText(pullToRefreshList).contains(text));
	}

	/** Logs a new user in and bookmarks the items (type, id pairs), oldest first. */
	static ContentActivity userWithBookmarks(String... items) throws Exception {
		String email = newUser("Siew", "Mei");
		ContentActivity activity = AppRobot.launch();
		AppRobot.logIn(activity, email, PASSWORD);
		for (int i = 0; i < items.length; i += 2) {
			boolean[] done = new boolean[1];
			SoshiokVolley.getVnvClient().bookmarkObject(activity, items[i], items[i + 1], r -> done[0] = true, null);
			AppRobot.await(() -> done[0]);
		}
		return activity;
	}

	/** Opens the recipe through the Bookmarks screen. */
	static RecipeArticleFragment openBookmarkedRecipe(ContentActivity activity, String title) {
		AppRobot.openMenu(activity, "Bookmarks");
		PullToRefreshListView list = (PullToRefreshListView) AppRobot.shown(activity, BookmarkFragment.class)
				.getView().findViewById(R.id.listBookmarks);
		awaitRow(list, title);
		list.getRefreshableView().performItemClick(null, 1, 0);
		RecipeArticleFragment recipe = AppRobot.shown(activity, RecipeArticleFragment.class);
		AppRobot.await(() -> AppRobot.viewText(recipe.getView()).contains(title));
		return recipe;
	}

	/** The message of the app's last toast (ToastUtility's custom view), or null. */
	static String toast() {
		AppRobot.idle();
		if (ShadowToast.getLatestToast() == null)
			return null;
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString();
	}

	/** Waits until the app's latest dialog (not its progress dialog) shows this message. */
	static void awaitDialog(final String message) {
		AppRobot.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}
}
