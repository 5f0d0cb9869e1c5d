/*
 * Stand-in for Urban Airship's RichPushMessage (com.urbanairship.richpush): one inbox message.
 */
package com.urbanairship.richpush;

import java.util.Collections;
import java.util.Date;

public class RichPushMessage {

	private final String messageId;
	private final String title;
	private final String body;
	private final Date sentDate;
	boolean unread;
	RichPushInbox inbox;

	RichPushMessage(String messageId, String title, String body, Date sentDate, boolean unread) {
		this.messageId = messageId;
		this.title = title;
		this.body = body;
		this.sentDate = sentDate;
		this.unread = unread;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getTitle() {
		return title;
	}

	/** The message's HTML. */
	public String getMessageBody() {
		return body;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public boolean isRead() {
		return !unread;
	}

	public void markRead() {
		if (unread && inbox != null) {
			inbox.markMessagesRead(Collections.singleton(messageId));
		} else {
			unread = false;
		}
	}
}
