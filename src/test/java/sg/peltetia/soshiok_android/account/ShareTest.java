/*
 * Opens the share popup for a signed-in user's bookmarked recipe and checks what each share button
 * produces: the clipboard text, the intents for the browser, the Facebook sharer and Google+, the
 * tweet editor popup, and mail both with and without an app to handle it. openShare must run first
 * in each test, because it sets the activity and the share view that tap and the button lookups
 * read. tap clicks a button in whichever view share points at and waits for the next started
 * activity, so the twitter test points share at the tweet popup before tapping its button.
 */
package sg.peltetia.soshiok_android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeArticleFragment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static final String TITLE = "Hainanese Chicken Rice";
	private static final String LINK = "http://www.shareapp.example/recipes/hainanese-chicken-rice";

	private ContentActivity activity;
	private View share;

	/**
	 * Opens the recipe bookmarked under id 501 through the account helpers, clicks its share icon
	 * and keeps the popup's content view, so that later clicks find their buttons there.
	 */
	private void openShare() throws Exception {
		activity = AccountRobot.userWithBookmarks("recipe", "501");
		RecipeArticleFragment recipe = AccountRobot.openBookmarkedRecipe(activity, TITLE);
		recipe.getView().findViewById(R.id.ibShare).performClick();
		share = AppRobot.popupWindow().getContentView();
	}

	private Intent tap(int id) {
		share.findViewById(id).performClick();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda store the intent it polls for.
		// getNextStartedActivity takes each intent off the queue, so each tap returns the intent
		// of its own click as long as earlier intents were already taken.
		AppRobot.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void copyLinkBrowserFacebookAndGooglePlus() throws Exception {
		openShare();
		share.findViewById(R.id.ibCopyLink).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied", AccountRobot.toast());

		assertEquals(Uri.parse(LINK), tap(R.id.ibOpenChrome).getData());
		// The sharer URL carries the recipe link percent-encoded as its u parameter, which is why
		// the expected side applies Uri.encode.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(LINK),
				tap(R.id.ibShareFacebook).getDataString());
		String plus = tap(R.id.ibShareGoogle).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(plus, plus.contains(TITLE) && plus.contains(LINK));
	}

	@Test
	public void twitter() throws Exception {
		openShare();
		share.findViewById(R.id.ibShareTwitter).performClick();
		PopupWindow popup = AppRobot.popupWindow();
		View tweet = popup.getContentView();
		assertEquals(TITLE, AppRobot.text(tweet, R.id.etContent));
		AppRobot.type(tweet, R.id.etContent, "Must try: " + TITLE);
		share = tweet;
		Intent sent = tap(R.id.btnTweet);
		// The tweet may be started either as a chooser, with the text in the inner intent's
		// EXTRA_TEXT, or as a URL whose data string holds the encoded text; the test accepts both
		// forms.
		String text = sent.hasExtra(Intent.EXTRA_INTENT)
				? ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				: Uri.decode(sent.getDataString());
		assertTrue(text, text.contains("Must try: " + TITLE) && text.contains(LINK));
	}

	@Test
	public void mailWithAndWithoutAMailApp() throws Exception {
		openShare();
		share.findViewById(R.id.ibShareMail).performClick();
		// With no activity registered for the mail intent, the click only shows this toast and
		// starts nothing.
		AppRobot.awaitToast("No mail app found");

		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		// Registers a fake mail app for ACTION_SEND with an image type. The next click then
		// resolves it and starts a chooser whose EXTRA_INTENT names that package.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), mail);
		Intent chooser = tap(R.id.ibShareMail);
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", email.getPackage());
		assertEquals(TITLE, email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(TITLE));
	}
}
