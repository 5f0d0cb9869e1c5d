/*
 * Shows one inbox rich-push message and lets the user step through the inbox by swiping. The
 * factory methods store the message id and position as arguments. onCreateView builds the message
 * view and the swipe detector. onActivityCreated looks the message up, marks it read, sets the
 * action bar and loads the message. Swipes call onSearchOpen or onSearchCancel, which move the
 * position field through the inbox list, update the "n of m" title, and load the new message and
 * mark it read.
 */
package sg.peltetia.soshiok_android.push.inbox;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.urbanairship.Logger;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;
import com.urbanairship.widget.RichPushMessageView;

import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;

/**
 * Fragment to show rich push message view
 * 
 */
public class MessageFragment extends BaseFragment implements
		SearchMenuListener {

	/**
	 * The Rich Push Message ID argument key.
	 */
	private static final String MESSAGE_ID_KEY = "sg.peltetia.soshiok_android.richpush.URL_KEY";
	/**
	 * A value of -1 under this key marks a fragment created without an inbox position.
	 */
	private static final String MESSAGE_POSITION = "position";

	/**
	 * Created in onCreateView; it must exist before onActivityCreated loads the message into it.
	 */
	private RichPushMessageView browser;
	/**
	 * The index in the inbox message list of the message now shown; it starts at 0.
	 */
	private int position = 0;

	/**
	 * MessageFragmentAdapter calls this with each page index.
	 */
	public static MessageFragment newInstance(String messageId, int position) {
		MessageFragment fragment = new MessageFragment();
		// Pass data by arguments
		Bundle args = new Bundle();
		args.putString(MESSAGE_ID_KEY, messageId);
		args.putInt(MESSAGE_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Factory method to get a new instance for a Rich Push message.
	 */
	public static MessageFragment newInstance(String messageId) {
		MessageFragment fragment = new MessageFragment();
		// Pass data by arguments
		Bundle args = new Bundle();
		args.putString(MESSAGE_ID_KEY, messageId);
		// The -1 makes the action bar show the message title instead of a counter.
		args.putInt(MESSAGE_POSITION, -1);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		browser = new RichPushMessageView(container.getContext());
		browser.setLayoutParams(container.getLayoutParams());
		// A swipe to the left steps to the next message (onSearchOpen), to the right to the
		// previous one (onSearchCancel); the bar has no search button here to call them.
		final GestureDetector swipe = new GestureDetector(container.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						// Flings that are more vertical than horizontal are ignored, e.g.
						// velocityX -300 with velocityY 800.
						if (Math.abs(velocityX) <= Math.abs(velocityY)) {
							return false;
						}
						// A negative velocityX means the finger moved left.
						if (velocityX < 0) {
							onSearchOpen();
						} else {
							onSearchCancel();
						}
						return true;
					}
				});
		browser.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the message view still get every touch for scrolling and
				// links; the detector only watches.
				swipe.onTouchEvent(event);
				return false;
			}
		});
		return browser;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
		// Returns true for every item, so no other handler sees any menu selection.
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This assumes the fragment was built by a factory method, so the arguments are set.
		String messageId = getArguments().getString(MESSAGE_ID_KEY);
		int position = getArguments().getInt(MESSAGE_POSITION);

		// With -1 the field keeps its initial 0, so later swipes count from the first inbox
		// message.
		if (position >= 0) {
			this.position = position;
		}

		// Returns null when the id is not in the inbox; the else branch handles that case.
		RichPushMessage messageFromPush = RichPushManager.shared()
				.getRichPushUser().getInbox().getMessage(messageId);

		setHasOptionsMenu(true);

		if (messageFromPush != null) {
			messageFromPush.markRead();
			// The branches differ only in the second argument, "Inbox" or null.
			if (isShowBackButton) {
				if (position >= 0) {
					// The counter is 1-based, e.g. position 2 in an inbox of 10 shows "3 of 10".
					showCustomActionBar(
							false,
							"Inbox",
							(position + 1)
									+ " of "
									+ RichPushManager.shared()
											.getRichPushUser().getInbox()
											.getCount(), false, false, this,
							null);
				} else {
					showCustomActionBar(false, "Inbox",
							messageFromPush.getTitle(), false, false, this,
							null);
				}

			} else {
				if (position >= 0) {
					showCustomActionBar(false, null, (position + 1) + " of "
							+ RichPushManager.shared().getRichPushUser()
							.getInbox().getCount(), false, false, this, null);
				} else {
					showCustomActionBar(false, null,
							messageFromPush.getTitle(), false, false, this,
							null);
				}
			}
			settingSlingMenu(1);
			browser.loadRichPushMessage(messageFromPush);
		} else {
			// If we couldn't get the message, we obviously can't display it.
			// Alert and return.
			Logger.info("Couldn't retrieve message for ID: " + messageId);
		}

		// This runs whether or not the message was found, so up navigation stays available.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onQuerySubmit(String query) {
		return false;
	}

	@Override
	public boolean onSearchCancel() {
		// The lower bound keeps the index at 0 or above after the decrement; the upper bound
		// covers an inbox that shrank. E.g. position 3 of 5 becomes 2 and shows "3 of 5".
		if (position > 0
				&& position < RichPushManager.shared().getRichPushUser()
						.getInbox().getMessages().size()) {
			position--;
			RichPushMessage messageFromPush = RichPushManager.shared()
					.getRichPushUser().getInbox().getMessages().get(position);

			if (isShowBackButton) {
				showCustomActionBar(
						false,
						"Inbox",
						(position + 1)
								+ " of "
								+ RichPushManager.shared().getRichPushUser()
										.getInbox().getCount(), false, false,
						this, null);
			} else {
				showCustomActionBar(
						false,
						null,
						(position + 1)
								+ " of "
								+ RichPushManager.shared().getRichPushUser()
										.getInbox().getCount(), false, false,
						this, null);
			}
			browser.loadRichPushMessage(messageFromPush);
			messageFromPush.markRead();
		}
		// Returns true even when the position did not move.
		return true;
	}

	@Override
	public boolean onSearchOpen() {
		// Comparing against size - 1 keeps the incremented index valid: at 3 of 5 it moves to 4
		// ("5 of 5"), and at 4 nothing happens.
		if (position >= 0
				&& position < RichPushManager.shared().getRichPushUser()
						.getInbox().getMessages().size() - 1) {
			position++;
			RichPushMessage messageFromPush = RichPushManager.shared()
					.getRichPushUser().getInbox().getMessages().get(position);
			if (isShowBackButton) {
				showCustomActionBar(
						false,
						"Inbox",
						(position + 1)
								+ " of "
								+ RichPushManager.shared().getRichPushUser()
										.getInbox().getCount(), false, false,
						this, null);
			} else {
				showCustomActionBar(
						false,
						null,
						(position + 1)
								+ " of "
								+ RichPushManager.shared().getRichPushUser()
										.getInbox().getCount(), false, false,
						this, null);
			}
			browser.loadRichPushMessage(messageFromPush);
			messageFromPush.markRead();
		}
		return true;
	}
}
