package sg.peltetia.soshiok_android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.urbanairship.UAirship;

import sg.peltetia.soshiok_android.networking.SoshiokVolley;

/**
 * App-wide set-up before any screen runs: the Volley request queue, the image loader, and Urban
 * Airship (push and the inbox). It also notes when the app comes back from the background, for
 * ContentActivity's re-entry splash.
 */
public class SoshiokApplication extends Application {

	private static int startedActivities;
	private static boolean hasStarted;
	private static boolean returnedFromBackground;
	private static boolean changingConfigurations;

	@Override
	public void onCreate() {
		super.onCreate();
		startedActivities = 0;
		hasStarted = false;
		returnedFromBackground = false;

		SoshiokVolley.init(this);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);

		UAirship.takeOff(this);

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				if (startedActivities == 0 && hasStarted && !changingConfigurations) {
					returnedFromBackground = true;
				}
				changingConfigurations = false;
				startedActivities++;
				hasStarted = true;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
				changingConfigurations = activity.isChangingConfigurations();
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * True once after the app came back to the front with none of its screens shown in between
	 * (e.g. after Home, or from a browser it opened).
	 */
	public static boolean takeReturnFromBackground() {
		boolean returned = returnedFromBackground;
		returnedFromBackground = false;
		return returned;
	}
}
