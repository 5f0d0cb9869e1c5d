/*
 * Holds a splash layout for three seconds and then finishes the activity. onCreate starts
 * TimeSplash, which sleeps on a background thread; its onPostExecute then runs on the UI thread
 * and calls finish(). loadInterstitialAd can also show a full-screen ad whose close callback
 * finishes the activity. Both paths check and set the shared isFinish flag so that finish() is
 * called once.
 */
package sg.peltetia.soshiok_android.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import sg.peltetia.soshiok_android.R;

public class ShowSplashActivity extends Activity {

	private boolean isFinish = false;
	private InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_activity);

		TimeSplash timeSleep = new TimeSplash();
		timeSleep.execute();
	}

	public void loadInterstitialAd() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		
		// Set Ad Listener to use the callbacks below
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.e("interstitial", "interstitla ad failed, error code: "
						+ getErrorReason(errorCode));
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// show() is called only after the ad reports loaded and isLoaded confirms it, so
				// the ad never appears half-ready.
				if (interstitial.isLoaded()) {
					interstitial.show();
					Log.v("interstitial", "loaded in show splash activity");
				}
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				if (!isFinish) {
					finish();
				}
				isFinish = true;
			}
		});
	}

	/**
	 * Maps the four known AdRequest error codes to readable text for the log, and any other code
	 * yields an empty string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}

	public class TimeSplash extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sleeping in doInBackground keeps the three-second wait off the UI thread, and an
				// interruption just ends the wait early.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isFinish) {
				finish();
			}
			isFinish = true;
		}

	}

}
