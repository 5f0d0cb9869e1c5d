/*
 * Stand-in for Google+ sharing (com.google.android.gms.plus.PlusShare), which no registry serves.
 * The Builder makes a plain ACTION_SEND intent with the text and the link.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

	private PlusShare() {
	}

	public static class Builder {

		private final Intent intent = new Intent(Intent.ACTION_SEND);
		private String text;
		private Uri contentUrl;

		public Builder(Activity launchingActivity) {
			intent.putExtra("com.google.android.apps.plus.CALLING_PACKAGE", launchingActivity.getPackageName());
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			this.text = text == null ? null : text.toString();
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			contentUrl = uri;
			return this;
		}

		public Intent getIntent() {
			String body = text;
			if (contentUrl != null) {
				body = body == null || body.length() == 0 ? contentUrl.toString() : body + " " + contentUrl;
			}
			intent.putExtra(Intent.EXTRA_TEXT, body);
			return intent;
		}
	}
}
