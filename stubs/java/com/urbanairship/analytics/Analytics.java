/*
 * Stand-in for Urban Airship's Analytics (com.urbanairship.analytics). It counts the started
 * activities; when the app comes to the foreground it syncs the rich push inbox with the back-end.
 */
package com.urbanairship.analytics;

import android.app.Activity;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushManager;

public class Analytics {

	private int startedActivities;

	public void activityStarted(Activity activity) {
		if (UAirship.shared().getApplicationContext() == null) {
			UAirship.shared().setApplicationContext(activity);
		}
		startedActivities++;
		Logger.debug("Activity started: " + activity.getClass().getSimpleName());
		if (startedActivities == 1) {
			Logger.debug("App foregrounded");
			RichPushManager.shared().refreshMessages();
		}
	}

	public void activityStopped(Activity activity) {
		if (startedActivities > 0) {
			startedActivities--;
		}
		Logger.debug("Activity stopped: " + activity.getClass().getSimpleName());
		if (startedActivities == 0) {
			Logger.debug("App backgrounded");
		}
	}
}
