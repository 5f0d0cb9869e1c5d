/*
 * Opens the app's one private preferences file, so every caller that goes through this method
 * reads and writes the same named store.
 */
package sg.peltetia.soshiok_android.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSharedPreferences {

    private static final String SHARED_PREFS_FILE = "soshiok-share-preferences";

    public static SharedPreferences getAppSharedPrerences(Context mContext) {
        return mContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    }
}
