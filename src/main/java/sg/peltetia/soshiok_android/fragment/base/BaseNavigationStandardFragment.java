package sg.peltetia.soshiok_android.fragment.base;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;

/**
 * A screen whose action bar uses the standard navigation mode (no tabs, no list).
 */
public class BaseNavigationStandardFragment extends BaseFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
}
