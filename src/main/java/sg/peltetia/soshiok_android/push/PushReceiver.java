/*
 * Turns push broadcasts into navigation. Opened notifications start ContentActivity, and when the
 * extras mark the notification as rich push, the message id is handed on to it. Received-push
 * broadcasts are ignored.
 */
package sg.peltetia.soshiok_android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.Logger;
import com.urbanairship.richpush.RichPushManager;

import sg.peltetia.soshiok_android.activity.ContentActivity;

public class PushReceiver extends BroadcastReceiver {

	private static final String logTag = "RichPushSample";
	public static final String ACTIVITY_NAME_KEY = "activity";
	/**
	 * The id is read from the incoming extras under this key, then passed to ContentActivity under
	 * a different key.
	 */
	public static final String EXTRA_MESSAGE_ID_KEY = "_uamid";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(logTag, "Received intent: " + intent.toString());
		String action = intent.getAction();

		// The literal goes first, so a null action never throws; any other action falls through
		// and does nothing.
		if ("com.urbanairship.push.PUSH_RECEIVED".equals(action)) {
			// in this case, we do not need receive push
		} else if ("com.urbanairship.push.NOTIFICATION_OPENED".equals(action)) {
			// We only handle this Rich Push (_uamid exists) notification,
			// otherwise, we start Main activity
			if (RichPushManager.isRichPushMessage(intent.getExtras())) {
				String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID_KEY);
				Logger.debug("Notified of a notification opened with id "
						+ messageId);
				Intent contentIntent = null;
				String activityClass = intent
						.getStringExtra(ACTIVITY_NAME_KEY);

				// Decide which activity should show depend on user push
				// notification
				if ("home".equals(activityClass)) {
					contentIntent = new Intent(context, ContentActivity.class);
				} else {
					contentIntent = new Intent(context, ContentActivity.class);
				}
				// ContentActivity must read the id from this key, not from the "_uamid" key it
				// arrived under.
				contentIntent.putExtra(
						"sg.peltetia.soshiok_android.MESSAGE_ID_RECEIVED", messageId);
				// NEW_TASK is needed because a receiver's Context is not an Activity; CLEAR_TOP
				// with SINGLE_TOP reuses an existing ContentActivity at the top and delivers the
				// intent through onNewIntent.
				contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(contentIntent);
			} else {
				// By default, we show Main Activity.
				Intent contentIntent = new Intent(context,
						ContentActivity.class);
				// The flags are the same as in the rich-push branch, but no message id extra is
				// added, so ContentActivity opens without one.
				contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(contentIntent);
			}
		}
	}
}
