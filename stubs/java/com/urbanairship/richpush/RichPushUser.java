/*
 * Stand-in for Urban Airship's RichPushUser (com.urbanairship.richpush): the device's user, owning its inbox.
 */
package com.urbanairship.richpush;

public class RichPushUser {

	private final RichPushInbox inbox = new RichPushInbox();

	public RichPushInbox getInbox() {
		return inbox;
	}
}
