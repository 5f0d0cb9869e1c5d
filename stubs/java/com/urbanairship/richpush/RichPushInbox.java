/*
 * Stand-in for Urban Airship's RichPushInbox (com.urbanairship.richpush): the messages of the user's
 * inbox, kept in memory. RichPushManager fills it from the back-end; marking read/unread and
 * deleting change it at once and are posted back to the back-end. Used on the main thread.
 */
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RichPushInbox {

	public interface Listener {
		void onUpdateInbox();
	}

	private final Map<String, RichPushMessage> messages = new LinkedHashMap<String, RichPushMessage>();
	private final List<Listener> listeners = new ArrayList<Listener>();

	RichPushInbox() {
	}

	public RichPushMessage getMessage(String messageId) {
		return messages.get(messageId);
	}

	/** The messages, newest first. */
	public List<RichPushMessage> getMessages() {
		List<RichPushMessage> list = new ArrayList<RichPushMessage>(messages.values());
		Collections.sort(list, new Comparator<RichPushMessage>() {
			@Override
			public int compare(RichPushMessage a, RichPushMessage b) {
				return b.getSentDate().compareTo(a.getSentDate());
			}
		});
		return list;
	}

	public int getCount() {
		return messages.size();
	}

	public int getUnreadCount() {
		int count = 0;
		for (RichPushMessage message : messages.values()) {
			if (message.unread) {
				count++;
			}
		}
		return count;
	}

	public void addListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void markMessagesRead(Set<String> messageIds) {
		setUnread(messageIds, false);
	}

	public void markMessagesUnread(Set<String> messageIds) {
		setUnread(messageIds, true);
	}

	public void deleteMessages(Set<String> messageIds) {
		Set<String> deleted = new HashSet<String>();
		for (String id : messageIds) {
			if (messages.remove(id) != null) {
				deleted.add(id);
			}
		}
		if (!deleted.isEmpty()) {
			RichPushManager.shared().postUpdate("delete", deleted);
			notifyListeners();
		}
	}

	private void setUnread(Set<String> messageIds, boolean unread) {
		Set<String> changed = new HashSet<String>();
		for (String id : messageIds) {
			RichPushMessage message = messages.get(id);
			if (message != null && message.unread != unread) {
				message.unread = unread;
				changed.add(id);
			}
		}
		if (!changed.isEmpty()) {
			RichPushManager.shared().postUpdate(unread ? "unread" : "read", changed);
			notifyListeners();
		}
	}

	/** Replaces the contents with the back-end's list; returns the ids that were not in the inbox before. */
	List<String> setMessages(List<RichPushMessage> fresh) {
		List<String> added = new ArrayList<String>();
		Map<String, RichPushMessage> old = new LinkedHashMap<String, RichPushMessage>(messages);
		messages.clear();
		for (RichPushMessage message : fresh) {
			if (!old.containsKey(message.getMessageId())) {
				added.add(message.getMessageId());
			}
			message.inbox = this;
			messages.put(message.getMessageId(), message);
		}
		return added;
	}

	void notifyListeners() {
		for (Listener listener : new ArrayList<Listener>(listeners)) {
			listener.onUpdateInbox();
		}
	}
}
