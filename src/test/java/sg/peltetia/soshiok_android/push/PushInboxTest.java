package sg.peltetia.soshiok_android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import com.actionbarsherlock.view.ActionMode;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.HomeWelcomeFragment;
import sg.peltetia.soshiok_android.push.inbox.MessageFragment;
import sg.peltetia.soshiok_android.push.inbox.RichPushSampleInboxFragment;

/** The inbox from the left menu, the message view and a push opened by the user. */
@RunWith(RobolectricTestRunner.class)
public class PushInboxTest {

	private ContentActivity activity;
	private RichPushSampleInboxFragment inboxScreen;
	private final RichPushInbox inbox = RichPushManager.shared().getRichPushUser().getInbox();

	@Before
	public void openInbox() throws Exception {
		activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Inbox");
		inboxScreen = AppRobot.shown(activity, RichPushSampleInboxFragment.class);
		refresh();
	}

	/**
	 * Taps the bar's refresh button and waits until the list shows what the back-end keeps. The inbox lives on
	 * from the test before with the same titles, so first the inbox's work queue is let run to its end: no
	 * refresh still under way can swap its messages later in the test.
	 */
	private void refresh() throws Exception {
		List<String> expected = titles(server());
		barView(R.id.ibIconSearch).performClick();
		java.lang.reflect.Field worker = RichPushManager.class.getDeclaredField("worker");
		worker.setAccessible(true);
		((java.util.concurrent.ExecutorService) worker.get(RichPushManager.shared())).submit(() -> { }).get();
		AppRobot.await(() -> rows().equals(expected));
	}

	private static JSONArray server() throws Exception {
		try (InputStream in = new URL("http://backend-app.example/api/push/messages").openStream()) {
			return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	private static List<String> titles(JSONArray messages) throws Exception {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < messages.length(); i++)
			t.add(messages.getJSONObject(i).getString("title"));
		return t;
	}

	private static JSONObject serverMessage(String id) throws Exception {
		JSONArray all = server();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("message_id").equals(id))
				return all.getJSONObject(i);
		return null;
	}

	private ListView list() {
		return inboxScreen.getListView();
	}

	private List<String> rows() {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			t.add(((RichPushMessage) list().getAdapter().getItem(i)).getTitle());
		return t;
	}

	private View barView(int id) {
		return activity.getSupportActionBar().getCustomView().findViewById(id);
	}

	private String barTitle() {
		return ((TextView) barView(R.id.tvTitle)).getText().toString();
	}

	private void tapRow(int position) {
		list().performItemClick(null, position, position);
		AppRobot.idle();
	}

	@Test
	public void inboxShowsTheBackEndsMessagesWithTheUnreadCount() throws Exception {
		JSONArray all = server();
		int unread = 0;
		for (int i = 0; i < all.length(); i++)
			unread += all.getJSONObject(i).getBoolean("unread") ? 1 : 0;
		assertEquals("Inbox (" + unread + ")", barTitle());
		assertEquals(all.length(), inbox.getCount());

		// a refresh the back-end does not answer: the failure dialog, the messages stay
		String port = System.getProperty("http.proxyPort");
		try (java.net.ServerSocket dead = new java.net.ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
			dead.close();
			barView(R.id.ibIconSearch).performClick();
			AppRobot.await(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(all.length(), rows().size());
	}

	@Test
	public void editMarksReadAndUnreadSelectsAllAndDeletes() throws Exception {
		barView(R.id.ibt_edit).performClick();
		ActionMode mode = actionMode();
		assertNotNull(mode);
		// in edit mode a tap selects instead of opening
		RichPushMessage first = inbox.getMessages().get(0);
		tapRow(0);
		assertTrue(inboxScreen.isMessageSelected(first.getMessageId()));
		boolean wasRead = first.isRead();
		int action = wasRead ? R.id.mark_unread : R.id.mark_read;
		assertTrue(mode.getMenu().findItem(action).isVisible());
		assertFalse(mode.getMenu().findItem(wasRead ? R.id.mark_read : R.id.mark_unread).isVisible());
		inboxScreen.onActionItemClicked(mode, mode.getMenu().findItem(action));
		AppRobot.idle();
		assertEquals(!wasRead, first.isRead());
		AppRobot.await(() -> {
			try {
				return serverMessage(first.getMessageId()).getBoolean("unread") == wasRead;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(barTitle().equals("Inbox (" + inbox.getUnreadCount() + ")"));

		// select all / deselect all from the selection dropdown
		barView(R.id.ibt_edit).performClick();
		mode = actionMode();
		mode.getCustomView().findViewById(R.id.selection_button).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_select_all));
		assertEquals(inbox.getCount(), inboxScreen.getSelectedMessages().size());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_deselect_all));
		assertTrue(inboxScreen.getSelectedMessages().isEmpty());

		// delete the oldest message: gone from the list and from the back-end
		barView(R.id.ibt_edit).performClick();
		mode = actionMode();
		int last = inbox.getCount() - 1;
		String gone = inbox.getMessages().get(last).getMessageId();
		String goneTitle = inbox.getMessages().get(last).getTitle();
		tapRow(last);
		inboxScreen.onActionItemClicked(mode, mode.getMenu().findItem(R.id.delete));
		AppRobot.idle();
		assertFalse(rows().contains(goneTitle));
		AppRobot.await(() -> {
			try {
				return serverMessage(gone) == null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	private ActionMode actionMode() throws Exception {
		java.lang.reflect.Field f = RichPushSampleInboxFragment.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		return (ActionMode) f.get(inboxScreen);
	}

	@Test
	public void messageViewMarksReadShowsItsPositionAndSteps() throws Exception {
		int count = inbox.getCount();
		assertTrue(count >= 3);
		RichPushMessage second = inbox.getMessages().get(1);
		tapRow(1);
		MessageFragment view = AppRobot.shown(activity, MessageFragment.class);
		assertTrue(second.isRead());
		AppRobot.await(() -> {
			try {
				return !serverMessage(second.getMessageId()).getBoolean("unread");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("2 of " + count, barTitle());

		swipe(view.getView(), -1);
		assertEquals("3 of " + count, barTitle());
		assertTrue(inbox.getMessages().get(2).isRead());
		swipe(view.getView(), 1);
		swipe(view.getView(), 1);
		assertEquals("1 of " + count, barTitle());
		// no step before the first message
		swipe(view.getView(), 1);
		assertEquals("1 of " + count, barTitle());
	}

	/**
	 * A quick horizontal swipe across the view: direction -1 to the left, 1 to the right. Its 20 moves fill the
	 * whole history of Robolectric's VelocityTracker: a pooled tracker keeps points of an earlier test's drag in
	 * the slots a shorter gesture leaves, and counts them into the fling's velocity.
	 */
	private static void swipe(View root, int direction) {
		View v = root instanceof com.urbanairship.widget.RichPushMessageView ? root : ((android.view.ViewGroup) root).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		float step = 25, from = direction < 0 ? 600 : 100, y = 200;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 20; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, MotionEvent.ACTION_MOVE, from + direction * i * step, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 105, MotionEvent.ACTION_UP, from + direction * 20 * step, y, 0));
		AppRobot.idle();
	}

	@Test
	public void openedPushShowsItsMessageOrTheMainScreen() throws Exception {
		RichPushMessage third = inbox.getMessages().get(2);
		Intent started = openNotification(third.getMessageId());
		ContentActivity opened = Robolectric.buildActivity(ContentActivity.class, started).setup().get();
		AppRobot.shown(opened, MessageFragment.class);
		assertEquals("3 of " + inbox.getCount(),
				((TextView) opened.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(third.isRead());

		// a plain push (no rich message id) opens the main screen
		started = openNotification(null);
		assertFalse(started.hasExtra(ContentActivity.EXTRA_MESSAGE_ID));
		opened = Robolectric.buildActivity(ContentActivity.class, started).setup().get();
		AppRobot.shown(opened, HomeWelcomeFragment.class);
	}

	/** Sends the stand-in's notification-opened broadcast and returns the activity PushReceiver starts. */
	private static Intent openNotification(String messageId) {
		Intent opened = new Intent("com.urbanairship.push.NOTIFICATION_OPENED")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (messageId != null)
			opened.putExtra("_uamid", messageId);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		RuntimeEnvironment.getApplication().sendBroadcast(opened);
		AppRobot.idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ContentActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}
}
