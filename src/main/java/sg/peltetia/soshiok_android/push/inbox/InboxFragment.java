/*
 * Shows a list of rich push messages and keeps a multi-selection of them by message id. The
 * messages list is handed to the adapter in onActivityCreated, and from then on both share the
 * same list. Any change must therefore mutate that list in place and notify the adapter. The
 * selection lives in its own list of ids, so it survives refreshes, and setMessages prunes it to
 * ids that are still shown. clearSelection and selectAll use the adapter directly, so they need
 * onActivityCreated to have run first.
 */
package sg.peltetia.soshiok_android.push.inbox;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * List of rich push messages with a multi-selection kept by message id. Subclasses give the row
 * layout, the empty text and the row binder, and hear about opened rows and selection changes.
 */
public abstract class InboxFragment extends SherlockListFragment {

	public interface OnMessageListener {
		void onMessageOpen(RichPushMessage message, int position);

		void onSelectionChanged();
	}

	protected RichPushMessageAdapter adapter;
	/**
	 * This instance is shared with the adapter, and assigning a new list would leave the adapter
	 * showing the old one.
	 */
	protected List<RichPushMessage> messages = new ArrayList<RichPushMessage>();
	/**
	 * The selection stores ids rather than message objects, so it still matches after setMessages
	 * replaces the objects with fresh ones that have the same ids.
	 */
	private List<String> selectedMessageIds = new ArrayList<String>();
	private OnMessageListener listener;

	public abstract int getRowLayoutId();

	public abstract int getEmptyListStringId();

	protected abstract RichPushMessageAdapter.ViewBinder createMessageBinder();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter wraps the messages list itself and takes its row layout and binder from the
		// subclass.
		adapter = new RichPushMessageAdapter(getActivity(), getRowLayoutId(), messages, createMessageBinder());
		setListAdapter(adapter);
		setEmptyText(getString(getEmptyListStringId()));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (listener != null) {
			// The click position is used directly as an index into messages, the same list the
			// adapter shows.
			listener.onMessageOpen(messages.get(position), position);
		}
	}

	public void setMessageListener(OnMessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the shown messages; selected ids whose message is gone are dropped.
	 */
	public void setMessages(List<RichPushMessage> newMessages) {
		// Clearing and refilling keeps the list instance that the adapter holds.
		messages.clear();
		messages.addAll(newMessages);
		List<String> ids = new ArrayList<String>();
		for (RichPushMessage message : messages) {
			ids.add(message.getMessageId());
		}
		// Example: selected [a, b] and new messages [b, c] leave the selection as [b]. The
		// listener is not told about this change.
		selectedMessageIds.retainAll(ids);
		// Before onActivityCreated there is no adapter yet. The messages are still stored and
		// appear once the adapter is created over this list.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public boolean isMessageSelected(String messageId) {
		return selectedMessageIds.contains(messageId);
	}

	public void onMessageSelected(String messageId, boolean checked) {
		// The contains check keeps ids unique. Unchecking an id that is not selected does nothing,
		// yet the listener is still called on every call.
		if (checked && !selectedMessageIds.contains(messageId)) {
			selectedMessageIds.add(messageId);
		} else if (!checked) {
			selectedMessageIds.remove(messageId);
		}
		if (listener != null) {
			listener.onSelectionChanged();
		}
	}

	public List<String> getSelectedMessages() {
		// A copy is returned, so callers cannot change the selection through it.
		return new ArrayList<String>(selectedMessageIds);
	}

	public void clearSelection() {
		// This line assumes the adapter exists, meaning onActivityCreated has already run.
		selectedMessageIds.clear();
		adapter.notifyDataSetChanged();
		if (listener != null) {
			listener.onSelectionChanged();
		}
	}

	public void selectAll() {
		// Clearing first keeps the selection free of duplicates. The result is exactly the ids of
		// the current messages in their list order.
		selectedMessageIds.clear();
		for (RichPushMessage message : messages) {
			selectedMessageIds.add(message.getMessageId());
		}
		adapter.notifyDataSetChanged();
		if (listener != null) {
			listener.onSelectionChanged();
		}
	}
}
