/*
 * Shows the page at url in a WebView with a progress overlay, and puts title in the action bar.
 * url and title come from the two-argument constructor, or from the saved-state Bundle when the
 * system re-creates the fragment through the empty constructor. onCreate therefore has to restore
 * them before onCreateView loads the page. Progress callbacks update tvLoading and hide
 * viewLoading, the home item pops the back stack, and onDestroyView stops any load still running.
 */
package sg.peltetia.soshiok_android.fragment.webcontrol;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;

/**
 * Shows one web page in a WebView, with the given title in the action bar. Links stay inside the
 * WebView.
 */
@SuppressLint("ValidFragment")
public class WebviewFragment extends BaseFragment {

	private WebView wvContent;
	private TextView tvLoading;
	private LinearLayout viewLoading;
	/**
	 * Null after re-creation through the empty constructor until onCreate reads the saved value
	 * back.
	 */
	private String url;
	private String title;

	/**
	 * The system re-creates fragments through this constructor, so url and title then depend on
	 * saved state.
	 */
	public WebviewFragment() {
	}

	public WebviewFragment(String url, String title) {
		this.url = url;
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when the constructor gave no url. The keys must match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null && url == null) {
			url = savedInstanceState.getString("url");
			title = savedInstanceState.getString("title");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
		outState.putString("title", title);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null title is concatenated as text, giving the event "Enter WebView null".
		NetRating.trackingEvent("Enter WebView " + title, mContext);
		View v = inflater.inflate(R.layout.webview_fragment, container, false);
		wvContent = (WebView) v.findViewById(R.id.wvContent);
		tvLoading = (TextView) v.findViewById(R.id.tvLoading);
		viewLoading = (LinearLayout) v.findViewById(R.id.viewLoading);
		tvLoading.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));

		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.getSettings().setSupportZoom(true);
		wvContent.getSettings().setBuiltInZoomControls(true);
		// Loading the link here and returning true keeps every navigation inside this WebView.
		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				view.loadUrl(link);
				return true;
			}
		});
		wvContent.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// A progress of 42 shows "Loading...42%". The overlay is hidden only at exactly
				// 100.
				tvLoading.setText("Loading..." + newProgress + "%");
				if (newProgress == 100) {
					viewLoading.setVisibility(View.GONE);
				}
			}
		});
		// Shown before loadUrl so the overlay covers the page from the first progress callback.
		viewLoading.setVisibility(View.VISIBLE);
		wvContent.loadUrl(url);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// The same title goes in the second argument when a back button is shown, and in the third
		// otherwise.
		if (isShowBackButton) {
			showCustomActionBar(false, title, null, false);
		} else {
			showCustomActionBar(false, null, title, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		// Returns true for every item, including ones other than home.
		return true;
	}

	@Override
	public void onDestroyView() {
		// Halts a page still loading when the view is torn down, before the base class finishes
		// its teardown.
		wvContent.stopLoading();
		super.onDestroyView();
	}
}
