/*
 * Stand-in for Urban Airship's RichPushMessageView (com.urbanairship.widget): a WebView that shows a
 * rich push message's HTML body.
 */
package com.urbanairship.widget;

import android.content.Context;
import android.webkit.WebView;

import com.urbanairship.richpush.RichPushMessage;

public class RichPushMessageView extends WebView {

	private static final String BASE_URL = "http://backend-app.example/api/push/messages/";

	public RichPushMessageView(Context context) {
		super(context);
	}

	public void loadRichPushMessage(RichPushMessage message) {
		loadDataWithBaseURL(BASE_URL + message.getMessageId(), message.getMessageBody(), "text/html", "UTF-8", null);
	}
}
