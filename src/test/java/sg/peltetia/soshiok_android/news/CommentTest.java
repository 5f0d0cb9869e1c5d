/*
 * Drives a news article's comment screen through ContentActivity: opening it from the news list
 * through the detail's comment button, posting as a guest who logs in through the popup, surviving
 * a rotation, and the checks made before and after posting. Each test starts from a fresh launch
 * with the News menu open. openComments is the shared way in, and send types into the compose
 * field and taps send. The field is not cleared by the test, so the assertions see whatever the
 * fragment leaves in it.
 */
package sg.peltetia.soshiok_android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.peltetia.soshiok_android.AppRobot.list;
import static sg.peltetia.soshiok_android.AppRobot.tap;
import static sg.peltetia.soshiok_android.AppRobot.text;
import static sg.peltetia.soshiok_android.news.Screens.rows;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.base.CommentFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsDetailFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsFragment;
import sg.peltetia.soshiok_android.utility.UserUtility;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {

	/**
	 * A fresh launch for each test. The rotation test swaps in the recreated instance locally
	 * rather than replacing this field.
	 */
	private ContentActivity activity;

	@Before
	public void start() {
		activity = AppRobot.launch();
		AppRobot.openMenu(activity, "News");
	}

	/**
	 * Waits for the title row to appear because the news list fills asynchronously. It then taps
	 * that row, taps the detail's comment button, and returns the comment fragment that ends up
	 * shown.
	 */
	private CommentFragment openComments(String title) {
		NewsFragment news = AppRobot.shown(activity, NewsFragment.class);
		ListView l = list(news, R.id.listNewsArticle);
		AppRobot.await(() -> rows(l).contains(title));
		Screens.tapRow(l, title);
		tap(AppRobot.shown(activity, NewsDetailFragment.class), R.id.ibComment);
		return AppRobot.shown(activity, CommentFragment.class);
	}

	private static void send(CommentFragment comments, String text) {
		((EditText) comments.getView().findViewById(R.id.tfCompose)).setText(text);
		tap(comments, R.id.btnSend);
	}

	/**
	 * new char[n] holds n NUL characters and replace turns each one into c. For example,
	 * repeat('a', 3) gives "aaa" and n = 0 gives "".
	 */
	private static String repeat(char c, int n) {
		return new String(new char[n]).replace('\0', c);
	}

	@Test
	public void commentsOfTheArticleShowAndAGuestPostsAfterLoggingIn() {
		CommentFragment comments = openComments("Chefs cook for charity");
		assertEquals("Chefs cook for charity", text(comments, R.id.tvTitle));
		ListView l = list(comments, R.id.listComment);
		// An existing comment must be listed first, so the later checks can tell that posting kept
		// the older rows.
		AppRobot.await(() -> rows(l).contains("Is it halal?"));

		String mine = "We went on the Saturday and the fried carrot cake was worth the long queue.";
		send(comments, mine);
		// The guest's send leads to the login popup. After logging in, the typed text ends up as
		// the top row without being sent again.
		AppRobot.logInThroughPopup("demo@food-portal.example", "makan123");
		AppRobot.await(() -> rows(l).size() > 0 && rows(l).get(0).equals(mine));
		assertTrue(rows(l).contains("Is it halal?"));

		// the article counts it too
		int count = rows(l).size();
		// The count is taken after the new comment shows, so the article's comment counter must
		// match the list including it.
		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();
		NewsDetailFragment detail = AppRobot.shown(activity, NewsDetailFragment.class);
		AppRobot.await(() -> text(detail, R.id.tvCountCmt).equals(String.valueOf(count)));
	}

	@Test
	public void turningTheDeviceKeepsTheCommentsOpenWithoutTheReturnSplash() {
		ListView l = list(openComments("Chefs cook for charity"), R.id.listComment);
		AppRobot.await(() -> rows(l).contains("Is it halal?"));
		// turn hands back the recreated activity, so the fragments are looked up on it rather than
		// on the old one.
		ContentActivity again = AppRobot.turn(activity);

		CommentFragment comments = AppRobot.shown(again, CommentFragment.class);
		assertEquals("Chefs cook for charity", text(comments, R.id.tvTitle));
		AppRobot.await(() -> rows(list(comments, R.id.listComment)).contains("Is it halal?"));
		// The recreated activity must not have started any other activity.
		assertNull(shadowOf(again).getNextStartedActivity());
		// the article under it was made again too
		again.getSupportFragmentManager().popBackStack();
		// Idling lets the pop finish, so the next lookup finds the detail fragment rather than the
		// comment screen.
		AppRobot.idle();
		assertEquals("Chefs cook for charity", text(AppRobot.shown(again, NewsDetailFragment.class), R.id.tvTitlePlace));
	}

	@Test
	public void postingChecksLoginEmptyTextLengthAndTheServersAnswer() {
		CommentFragment comments = openComments("Craft beer pairs with local food");
		ListView l = list(comments, R.id.listComment);
		EditText field = (EditText) comments.getView().findViewById(R.id.tfCompose);

		// a guest is asked to log in; with nothing typed, nothing is sent afterwards
		send(comments, "");
		AppRobot.logInThroughPopup("ahmad@mail.example", "sedap2015");
		// Waits for the login to be stored before the checks that need a logged-in user.
		AppRobot.await(() -> UserUtility.isLogin(activity));

		send(comments, "");
		assertEquals("Content is empty", ShadowToast.getTextOfLatestToast());

		// One short of the 50-character minimum. The text must stay in the field so it can be
		// edited.
		String short49 = repeat('a', 49);
		send(comments, short49);
		assertEquals("You must enter at least 50 characters", ShadowToast.getTextOfLatestToast());
		assertEquals(short49, field.getText().toString());

		// 50 blanks pass the app's checks, but the server finds the comment empty
		send(comments, repeat(' ', 50));
		// The server's answer arrives later, so this waits for the toast among all toasts shown
		// rather than the latest one. Even on failure the field ends up empty.
		AppRobot.await(() -> AppRobot.toasts().contains("Comment Failed"));
		assertEquals("", field.getText().toString());

		String exactly50 = repeat('b', 50);
		// Exactly 50 non-blank characters is the lowest accepted length, and the post lands as the
		// first row.
		send(comments, exactly50);
		AppRobot.await(() -> rows(l).size() > 0 && rows(l).get(0).equals(exactly50));
	}
}
