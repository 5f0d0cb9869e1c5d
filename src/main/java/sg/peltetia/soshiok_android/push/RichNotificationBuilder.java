package sg.peltetia.soshiok_android.push;

import android.app.NotificationManager;
import android.content.Context;

import com.urbanairship.UAirship;

/**
 * Rich push notifications are shown as one "inbox" notification under a fixed id, so opening the
 * inbox can take it down.
 */
public class RichNotificationBuilder {

	public static final int INBOX_NOTIFICATION_ID = 9000000;

	public static void dismissInboxNotification() {
		NotificationManager manager = (NotificationManager) UAirship.shared().getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(INBOX_NOTIFICATION_ID);
	}
}
