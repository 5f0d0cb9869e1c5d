package sg.peltetia.soshiok_android.push.inbox;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.urbanairship.richpush.RichPushMessage;

import java.util.List;

/**
 * A {@link FragmentStatePagerAdapter} for providing pages for
 * each message in the user's Rich Push Inbox.
 */
public class MessageFragmentAdapter extends FragmentStatePagerAdapter {

	/**
	 * The list of messages.
	 */
	private List<RichPushMessage> messages;

	public MessageFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		// This returns null while no list is set or when the position is past its end.
		if (messages != null && position < messages.size()) {
			String messageId = messages.get(position).getMessageId();
			// The position is passed so the page shows an "n of m" counter and can step through
			// the inbox.
			fragment = MessageFragment.newInstance(messageId, position);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	/**
	 * With POSITION_NONE, every page is recreated after notifyDataSetChanged, so a replaced list
	 * never leaves stale pages.
	 */
	@Override
	public int getItemPosition(Object object) {
		// force the rich push messages to rebuilt from scratch
		return POSITION_NONE;
	}

	/**
	 * Set the list of messages for the adapter.
	 * 
	 * @param messages
	 *            list of messages.
	 */
	public void setRichPushMessages(List<RichPushMessage> messages) {
		// The list is kept as given, not copied.
		this.messages = messages;
		// Notify the adapter that the data set has changed
		notifyDataSetChanged();
	}
}
