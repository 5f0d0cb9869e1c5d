/*
 * Stand-in for Urban Airship's Logger (com.urbanairship): the library's log, written to logcat.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {

	private static final String TAG = "UALib";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
