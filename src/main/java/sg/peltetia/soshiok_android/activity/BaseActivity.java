package sg.peltetia.soshiok_android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import sg.peltetia.soshiok_android.R;

/**
 * Base screen that requests the window progress feature, records the display height, styles the
 * Sherlock action bar with the navigation background and prepares shared image-loading options for
 * subclasses. Subclasses reuse the imageLoader and options fields. The nested listener fades each
 * image in the first time its URI finishes loading, keeping seen URIs in a static list that
 * onDestroy empties.
 */
public class BaseActivity extends SherlockFragmentActivity {
	public int heightScreen = 0;

	protected ActionBar actionBar;
	protected DisplayImageOptions options;
	protected ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content view is set, so this stays at the
		// top of onCreate, ahead of any setContentView in a subclass.
		this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

		heightScreen = getWindowManager().getDefaultDisplay().getHeight();

		// init actionbar
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_navigation_bar));
		// init ImageLoader
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.stub_image).cacheInMemory(true)
				.cacheOnDisc(true).build();

	}
	

	@Override
	public void onDestroy() {
		// The list is static and shared by every activity, so destroying any one of them makes all
		// already-seen images fade in again on their next load.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onDestroy();
	}

	// ==================IMAGE LOADER SETUP
	// AnimateFirstDisplayListener=======================
	public static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * One list is shared by all listener instances, and the synchronized wrapper guards the
		 * contains and add calls against concurrent access. Entries are only removed by
		 * BaseActivity.onDestroy.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// For example, if the same URI loads twice, the first call finds it absent, fades
				// it in over 500 ms and records it, and the second shows it without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
