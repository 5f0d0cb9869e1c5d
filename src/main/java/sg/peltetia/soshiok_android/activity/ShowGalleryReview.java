/*
 * Shows a swipeable gallery of review images whose URLs arrive as a string array in the launching
 * intent's extras under the key GalleryReview. onCreate builds one image-loading configuration,
 * reads the array into gallery, wires the close button to finish the activity and attaches the
 * inner adapter to the pager. The adapter uses gallery both for its page count and for each page's
 * URL. For each page it inflates a layout and hands the image to the loader, whose completion
 * callback resizes the image view and hides that page's spinner.
 */
package sg.peltetia.soshiok_android.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import sg.peltetia.soshiok_android.R;

public class ShowGalleryReview extends Activity{
	private String[] gallery;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_showgallery_review);
		
		imageLoader = ImageLoader.getInstance();
		// The transparent stub keeps a page blank until its bitmap arrives, and caching in memory
		// and on disc lets a revisited page be served from cache.
		options = new DisplayImageOptions.Builder()
				.showStubImage(android.R.color.transparent)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheOnDisc(true).build();	
		Bundle b = getIntent().getExtras();
		
		// Without extras, gallery stays null, while getCount and instantiateItem read it directly,
		// so the launching intent is expected to carry the array.
		if(b != null)
			gallery = b.getStringArray("GalleryReview");
		
		ImageButton ibtClose = (ImageButton) findViewById(R.id.ibt_close);
		ibtClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ViewPager page = (ViewPager) findViewById(R.id.vpg_show_gallery_review);
		ViewPagerAdapter adapter = new ViewPagerAdapter();
		page.setAdapter(adapter);
		
	}
	public class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return gallery.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated layout itself as the page key, so an identity
			// comparison is enough here.
			return view == ((View) object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View collection, final int position) {
			LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
			// Inflating with a null parent drops the root's XML layout params, and the view is
			// attached to the pager by the addView call below.
			RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.layout_item_gallery_review, null);
			ImageView iv = (ImageView) rl.findViewById(R.id.iv_item_gallery);
			final ProgressBar p = (ProgressBar) rl.findViewById(R.id.pgb_loading);
			imageLoader.displayImage(gallery[position], iv,
					new ImageLoadingListener() {

						public void onLoadingCancelled(String imageUri, View view) {
						}

						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Scale the image to the screen width, keeping its aspect ratio
							int w = getWindowManager().getDefaultDisplay().getWidth();
							if(loadedImage.getWidth() != 0) {
								// The height keeps the bitmap's aspect ratio at full screen width.
								// For example, a 1000x500 bitmap on a 720-pixel-wide screen gives
								// 500*720/1000 = 360. Multiplying before dividing keeps integer
								// precision, and the zero-width check avoids dividing by zero.
								int h = loadedImage.getHeight() * w / loadedImage.getWidth();
								RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
								view.setLayoutParams(p);
							}
							// This p is the final ProgressBar captured for the page, not the
							// layout params declared inside the if block. The spinner is hidden
							// here only, since the failure and cancel callbacks are empty.
							p.setVisibility(View.GONE);
						}

						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						public void onLoadingStarted(String imageUri, View view) {
						}
					});
			((ViewPager) collection).addView(rl);
			return rl;
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state to restore.
			return null;
		}
	};
}
