package sg.peltetia.soshiok_android.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Loads the app's fonts from assets/fonts once and hands out the same Typeface afterwards.
 */
public class FontUtility {
	private static final String TAG = "FontUtility";
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	/**
	 * name is the file name under assets/fonts, e.g. "Roboto-Bold.ttf". A font that cannot be
	 * loaded gives Typeface.DEFAULT.
	 */
	public static Typeface get(Context context, String name) {
		synchronized (cache) {
			Typeface typeface = cache.get(name);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
				} catch (RuntimeException e) {
					Log.e(TAG, "Could not load font " + name + ": " + e.getMessage());
					typeface = Typeface.DEFAULT;
				}
				cache.put(name, typeface);
			}
			return typeface;
		}
	}
}
