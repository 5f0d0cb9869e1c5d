package sg.peltetia.soshiok_android.fragment.termsAndCondittion;

import android.annotation.SuppressLint;

import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;

/**
 * A terms, conditions or privacy page: the web page at url under the given title.
 */
@SuppressLint("ValidFragment")
public class TermsAndCondittionFragment extends WebviewFragment {

	public TermsAndCondittionFragment() {
	}

	public TermsAndCondittionFragment(String title, String url) {
		super(url, title);
	}
}
