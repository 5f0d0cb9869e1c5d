/*
 * Stand-in for the Facebook SDK 3.x internal Utility (com.facebook.internal): clearing the Facebook
 * cookies that a web login leaves in the app's cookie store.
 */
package com.facebook.internal;

import android.content.Context;
import android.webkit.CookieManager;

public final class Utility {

	private static final String[] FACEBOOK_URLS = { "https://facebook.com", "https://.facebook.com", "https://m.facebook.com",
			"https://graph.facebook.com" };

	private Utility() {
	}

	public static void clearFacebookCookies(Context context) {
		CookieManager cookieManager = CookieManager.getInstance();
		for (String url : FACEBOOK_URLS) {
			String cookies = cookieManager.getCookie(url);
			if (cookies == null) {
				continue;
			}
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.split("=", 2);
				if (pair.length > 0 && pair[0].trim().length() > 0) {
					cookieManager.setCookie(url, pair[0].trim() + "=;expires=Thu, 01 Jan 1970 00:00:00 GMT");
				}
			}
		}
		cookieManager.flush();
	}
}
