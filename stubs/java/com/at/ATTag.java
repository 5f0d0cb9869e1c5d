/*
 * Stand-in for the AT Internet tagging SDK's ATTag (com.at), which no registry serves.
 * It keeps the site settings and logs every hit the app builds; nothing is sent anywhere.
 */
package com.at;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class ATTag {

	private static final String TAG = "ATTag";
	private static ATTag current;

	private final Context context;
	private final String log;
	private final String site;
	private String logDomain;

	private ATTag(Context context, String log, String site) {
		this.context = context == null ? null : context.getApplicationContext();
		this.log = log;
		this.site = site;
	}

	public static ATTag init(Context context, String log, String site) {
		current = new ATTag(context, log, site);
		return current;
	}

	public void setLogDomain(String logDomain) {
		this.logDomain = logDomain;
	}

	/** The visitor id, made once per installation and kept in the preferences. */
	public String getUniqueId() {
		if (context == null)
			return null;
		SharedPreferences prefs = context.getSharedPreferences("com.at.ATTag", Context.MODE_PRIVATE);
		String id = prefs.getString("idclient", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("idclient", id).commit();
		}
		return id;
	}

	static void record(String query) {
		String hit = current == null ? "?" + query : "https://" + current.log + current.logDomain + "/hit.xiti?s=" + current.site + "&" + query;
		Log.d(TAG, hit);
	}
}
