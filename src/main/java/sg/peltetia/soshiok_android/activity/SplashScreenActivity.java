/*
 * The entry splash screen records a tracking event and a custom tag, shows a title-less splash
 * layout, then moves on to ContentActivity after SLEEP_TIME milliseconds. The AutoNextActivity
 * task sleeps in the background and calls goToContentActivity when it completes. When
 * loadInterstitialAd is used, the ad's close callback can trigger the same transition. Both paths
 * check isContentActivityStarted so ContentActivity is launched once. onStart and onStop report
 * visibility to Urban Airship analytics, and onDestroy cancels the pending task.
 */
package sg.peltetia.soshiok_android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.urbanairship.UAirship;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.UserUtility;

@SuppressLint("NewApi")
public class SplashScreenActivity extends Activity {

	/**
	 * Set by goToContentActivity and read by both the timer and the ad close callback, so
	 * whichever finishes second does nothing.
	 */
	private boolean isContentActivityStarted = false;
	private boolean isAdDismissed = false;
	public static final long SLEEP_TIME = 3000;
	Intent launchContent;

	/**
	 * Thread to start the ContentActivity
	 */
	private AutoNextActivity sleepThread;
	private InterstitialAd interstitial;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise the framework throws
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		NetRating.trackingEvent("Enter Splash_View", this);
		ATTagging.tagCustomVariable(this, "HomePage", "1",
				" ", " ", "1", !UserUtility.isLogin(this), true);
		setContentView(R.layout.splash_screen_activity);

		sleepThread = new AutoNextActivity();
		// From API 11, the task goes on the shared thread pool so the sleep is not queued behind
		// other AsyncTasks on the serial executor. Older versions use execute(), which already
		// runs tasks in parallel there.
		if (Build.VERSION.SDK_INT >= 11)
			sleepThread.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		else
			sleepThread.execute();
	}

	@Override
    protected void onStart() {
        super.onStart();

        // Paired with activityStopped in onStop so the analytics receive matching start and stop
        // events.
        UAirship.shared().getAnalytics().activityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        UAirship.shared().getAnalytics().activityStopped(this);
    }

    @Override
    protected void onDestroy() {
        // cancel(false) does not interrupt the sleep, but a cancelled AsyncTask delivers
        // onCancelled instead of onPostExecute, so a destroyed splash does not start
        // ContentActivity.
        sleepThread.cancel(false);
        super.onDestroy();
    }

	/**
	 * Thread will running in 3s before goto ContentActivity
	 */
	public class AutoNextActivity extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the sleep, and the flag skips the launch when the ad
			// close callback has already moved on.
			if (!isContentActivityStarted)
				goToContentActivity();
		}

	}

	public void goToContentActivity() {
		launchContent = new Intent(SplashScreenActivity.this,
				ContentActivity.class);
		startActivity(launchContent);
		// finish() only schedules the activity's end and does not leave this method, so the flag
		// below is still set after the launch.
		finish();
		isContentActivityStarted = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming every key, Back included, keeps the user on the splash until the timer or the
		// ad moves on.
		return true;

	}

	public void loadInterstitialAd() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		
		// Set Ad Listener to use the callbacks below
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (interstitial.isLoaded()) {
					interstitial.show();
					Log.v("interstitial", "loaded in spash screen activity");
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.e("interstitial", "interstitial failed, error: "
						+ getErrorReason(errorCode));
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				isAdDismissed = true;
				if (!isContentActivityStarted) {
					goToContentActivity();
				}
			}
		});
	}

	/**
	 * Known AdRequest codes become log text, and any other code gives an empty string.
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

}
