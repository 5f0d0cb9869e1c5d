/*
 * Stand-in for AQuery's LocationAjaxCallback (com.androidquery.callback), which the served
 * android-query jar lacks. async(Context) asks the LocationManager for the newest last known fix of
 * the enabled providers, else for a fresh fix until the timeout, and calls the handler method
 * (url, Location or null, AjaxStatus) on the main thread.
 */
package com.androidquery.callback;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.List;

public class LocationAjaxCallback extends AbstractAjaxCallback<Location, LocationAjaxCallback> {

	private long timeout = 30000;
	private LocationManager manager;
	private Handler handler;
	private boolean delivered;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			deliver(null);
		}
	};

	public LocationAjaxCallback() {
		type(Location.class).url("location");
	}

	@Override
	public LocationAjaxCallback timeout(int timeout) {
		return timeout((long) timeout);
	}

	public LocationAjaxCallback timeout(long timeout) {
		this.timeout = timeout;
		return this;
	}

	@Override
	public void async(Context context) {
		status = new AjaxStatus().source(AjaxStatus.DEVICE);
		delivered = false;
		handler = new Handler(Looper.getMainLooper());
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			List<String> providers = manager.getProviders(true);
			Location best = null;
			for (String provider : providers) {
				Location loc = manager.getLastKnownLocation(provider);
				if (loc != null && (best == null || loc.getTime() > best.getTime())) {
					best = loc;
				}
			}
			if (best != null || providers.isEmpty()) {
				final Location found = best;
				handler.post(new Runnable() {
					@Override
					public void run() {
						deliver(found);
					}
				});
				return;
			}
			for (String provider : providers) {
				manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			}
			handler.postDelayed(timeoutTask, timeout);
		} catch (SecurityException e) {
			// Without the location permission there is no fix to give.
			handler.post(timeoutTask);
		}
	}

	private void deliver(Location location) {
		if (delivered) {
			return;
		}
		delivered = true;
		handler.removeCallbacks(timeoutTask);
		manager.removeUpdates(listener);
		result = location;
		if (location != null) {
			status.code(200).message("OK");
		} else {
			status.code(AjaxStatus.NETWORK_ERROR).message("no location");
		}
		status.time(new Date()).done();
		callback();
	}
}
