/*
 * Displays challenge photos in a paged popup that opens at a chosen position and shows each photo
 * in a zoomable PhotoView. The constructor shows the popup and stores the list, loader and
 * options; findView then binds the title font, pager adapter and close button. The inner adapter
 * reads the outer imageLoader and options fields, so those must be set before pages are created.
 */
package sg.peltetia.soshiok_android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.model.MGMChallengePhoto;
import sg.peltetia.soshiok_android.utility.FontUtility;

import uk.co.senab.photoview.PhotoView;

public class ChallengePopupGallery extends PopupWindow
{
    private Context ctx;
    /**
     * Holds this popup so the anonymous close listener can dismiss it.
     */
    private ChallengePopupGallery instance;
    private HackyViewPager pagerGallery;
    private ImageButton ibClose;
    private GalleryPagerAdapter adapter;
    private List<MGMChallengePhoto> lstChallengePhoto;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private TextView ivTitle;
    
    private int currPosition;

    public ChallengePopupGallery(View contentView, View parentView, Context mContext, List<MGMChallengePhoto> list, int width,
            int height, int currPosition, ImageLoader imageLoader, DisplayImageOptions options)
    {
        // The three-argument constructor leaves the popup not focusable.
        super(contentView, width, height);

        this.setAnimationStyle(R.style.AnimationPopupSlideVerticalUp);
        setOutsideTouchable(true);

        showAtLocation(parentView, Gravity.CENTER, 0, 0);

        this.ctx = mContext;
        lstChallengePhoto = list;
        instance = this;
        this.currPosition = currPosition;
        this.imageLoader = imageLoader;
        this.options = options;

        findView(contentView);
    }

    private void findView(View view)
    {
        ibClose = (ImageButton) view.findViewById(R.id.ibClose);
        pagerGallery = (HackyViewPager) view.findViewById(R.id.pagerGallery);
        ivTitle = (TextView) view.findViewById(R.id.text_banner);
        
        Typeface btnFont = FontUtility.get(ctx, "Lobster.otf");
        
        ivTitle.setTypeface(btnFont);
        
        adapter = new GalleryPagerAdapter(lstChallengePhoto, ctx);
        pagerGallery.setAdapter(adapter);

        // setCurrentItem comes after setAdapter because the pager ignores a position while it has
        // no adapter. An out-of-range position is clamped to the available pages.
        pagerGallery.setCurrentItem(currPosition);

        ibClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                instance.dismiss();
            }
        });
    }

    /**
     * Each page is a new PhotoView built on demand. The view itself is the page key, which
     * isViewFromObject compares and destroyItem removes.
     */
    public class GalleryPagerAdapter extends PagerAdapter
    {
        private List<MGMChallengePhoto> lstPhotos;
        private Context ctx;

        public GalleryPagerAdapter(List<MGMChallengePhoto> list, Context mContext)
        {
            lstPhotos = list;
            this.ctx = mContext;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            MGMChallengePhoto mPhoto = lstPhotos.get(position);
            PhotoView photoView = new PhotoView(ctx);

            // Loads the large claim photo URL into the page asynchronously with the outer options;
            // the page is added at once and fills the container.
            imageLoader.displayImage(mPhoto.getClaimPhotoLarge(), photoView, options);
            
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return photoView;
        }

        @Override
        public int getCount()
        {
            // The page count is the size of the list given to the constructor, so an empty list
            // shows no pages.
            return lstPhotos.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object imageView)
        {
            container.removeView((View) imageView);
        }
    }

}
