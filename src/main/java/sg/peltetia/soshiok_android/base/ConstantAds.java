package sg.peltetia.soshiok_android.base;

import com.google.android.gms.ads.AdSize;

/**
 * Banner sizes passed to BaseFragment.createAdView.
 */
public class ConstantAds {
	public static final AdSize ADSIZE_320X50 = new AdSize(320, 50);
	public static final AdSize ADSIZE_320X206 = new AdSize(320, 206);
	public static final AdSize ADSIZE_141X141 = new AdSize(141, 141);
}
