/*
 * Stand-in for Urban Airship's RichPushManager (com.urbanairship.richpush). It owns the user and
 * inbox; refreshMessages fetches the inbox from the back-end replacement
 * (GET http://backend-app.example/api/push/messages: a JSON array of
 * {message_id, title, body, sent_date "yyyy-MM-dd HH:mm:ss" UTC, unread}); inbox changes are posted
 * to .../push/messages/read, /unread and /delete as {"message_ids":[...]}. Network work runs in order
 * on one background thread; results arrive on the main thread. A message this device has not seen
 * before and that is unread arrives as a push: the PUSH_RECEIVED broadcast (message id as "_uamid"),
 * and the one inbox notification (id 9000000, the id the app dismisses it by) is posted or updated;
 * its tap sends the NOTIFICATION_OPENED broadcast for the newest of those messages.
 */
package com.urbanairship.richpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RichPushManager {

	/**
	 * Nothing here calls onUpdateUser or onRetrieveMessage. Only onUpdateMessages fires, from
	 * onRefreshed, after each refreshMessages, with false when the fetch or the parse failed.
	 */
	public interface Listener {
		void onUpdateMessages(boolean success);

		void onUpdateUser(boolean success);

		void onRetrieveMessage(boolean success, String messageId);
	}

	private static final String MESSAGES_URL = "http://backend-app.example/api/push/messages";
	private static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	private static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	private static final String EXTRA_MESSAGE_ID = "_uamid";
	private static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	private static final int INBOX_NOTIFICATION_ID = 9000000;
	private static final String CHANNEL_ID = "com.urbanairship.default";
	private static final String PREFS = "com.urbanairship.richpush";
	private static final String KEY_SEEN = "seen_message_ids";

	private static RichPushManager sharedManager;

	private final RichPushUser user = new RichPushUser();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "RichPushManager");
			t.setDaemon(true);
			return t;
		}
	});

	private RichPushManager() {
	}

	public static synchronized RichPushManager shared() {
		if (sharedManager == null) {
			sharedManager = new RichPushManager();
		}
		return sharedManager;
	}

	public static boolean isRichPushMessage(Bundle extras) {
		return extras != null && extras.containsKey(EXTRA_MESSAGE_ID);
	}

	public RichPushUser getRichPushUser() {
		return user;
	}

	public void addListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/** Fetches the inbox from the back-end; listeners hear onUpdateMessages(success). */
	public void refreshMessages() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				List<RichPushMessage> fetched = null;
				try {
					fetched = parseMessages(request("GET", MESSAGES_URL, null));
				} catch (IOException e) {
					Logger.error("Inbox refresh failed: " + e);
				} catch (JSONException e) {
					Logger.error("Inbox refresh failed: " + e);
				} catch (ParseException e) {
					Logger.error("Inbox refresh failed: " + e);
				}
				final List<RichPushMessage> result = fetched;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onRefreshed(result);
					}
				});
			}
		});
	}

	/** Posts an inbox change ("read", "unread" or "delete") for the given messages to the back-end. */
	void postUpdate(final String action, Set<String> messageIds) {
		final JSONObject body = new JSONObject();
		try {
			body.put("message_ids", new JSONArray(messageIds));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					request("POST", MESSAGES_URL + "/" + action, body.toString());
				} catch (IOException e) {
					Logger.error("Inbox " + action + " failed: " + e);
				}
			}
		});
	}

	private void onRefreshed(List<RichPushMessage> fetched) {
		if (fetched != null) {
			RichPushInbox inbox = user.getInbox();
			List<String> added = inbox.setMessages(fetched);
			inbox.notifyListeners();
			deliverPushes(added);
		}
		for (Listener listener : new ArrayList<Listener>(listeners)) {
			listener.onUpdateMessages(fetched != null);
		}
	}

	private void deliverPushes(List<String> addedIds) {
		Context context = UAirship.shared().getApplicationContext();
		if (context == null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Set<String> seen = new HashSet<String>(prefs.getStringSet(KEY_SEEN, new HashSet<String>()));
		RichPushMessage newest = null;
		int count = 0;
		for (String id : addedIds) {
			RichPushMessage message = user.getInbox().getMessage(id);
			// seen.add runs before the read check, so a message that arrives already read is still
			// recorded as seen. Such a message never gives a PUSH_RECEIVED broadcast, even if it
			// is later marked unread on the back-end.
			if (seen.add(id) && !message.isRead()) {
				Intent received = new Intent(ACTION_PUSH_RECEIVED).setPackage(context.getPackageName());
				received.putExtra(EXTRA_MESSAGE_ID, id).putExtra(EXTRA_ALERT, message.getTitle());
				context.sendBroadcast(received);
				count++;
				if (newest == null || message.getSentDate().after(newest.getSentDate())) {
					newest = message;
				}
			}
		}
		prefs.edit().putStringSet(KEY_SEEN, seen).commit();
		if (newest != null) {
			notify(context, newest, count == 1 ? newest.getTitle() : count + " new messages");
		}
	}

	private void notify(Context context, RichPushMessage message, String text) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
		Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(context.getPackageName());
		opened.putExtra(EXTRA_MESSAGE_ID, message.getMessageId()).putExtra(EXTRA_ALERT, message.getTitle());
		PendingIntent tap = PendingIntent.getBroadcast(context, INBOX_NOTIFICATION_ID, opened,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
		Notification notification = new Notification.Builder(context, CHANNEL_ID).setSmallIcon(icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text).setWhen(message.getSentDate().getTime()).setContentIntent(tap)
				.setAutoCancel(true).build();
		nm.notify(INBOX_NOTIFICATION_ID, notification);
	}

	private static List<RichPushMessage> parseMessages(String json) throws JSONException, ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray array = new JSONArray(json);
		List<RichPushMessage> list = new ArrayList<RichPushMessage>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			list.add(new RichPushMessage(o.getString("message_id"), o.optString("title"), o.optString("body"),
					format.parse(o.getString("sent_date")), o.optBoolean("unread", true)));
		}
		return list;
	}

	private static String request(String method, String url, String jsonBody) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");
			if (jsonBody != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(jsonBody.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " for " + method + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
