/*
 * Stand-in for Urban Airship's UAirship (com.urbanairship): the library's entry point. It keeps the
 * application context (from takeOff, or from the first activity reported to Analytics) and the
 * analytics object.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.analytics.Analytics;

public class UAirship {

	private static UAirship sharedAirship;

	private final Analytics analytics = new Analytics();
	private Context applicationContext;

	private UAirship() {
	}

	public static synchronized UAirship shared() {
		if (sharedAirship == null) {
			sharedAirship = new UAirship();
		}
		return sharedAirship;
	}

	public static void takeOff(Application application) {
		shared().setApplicationContext(application);
	}

	public Analytics getAnalytics() {
		return analytics;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(Context context) {
		applicationContext = context.getApplicationContext();
	}
}
