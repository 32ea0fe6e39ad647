/*
 * Pages through a list of gallery images, one zoomable PhotoView per page. instantiateItem
 * inflates a page and shows a cached preview at once if ImageManager returns one. It then loads
 * the full image asynchronously, asking to hide the image during loading only when no preview was
 * found. Each image view is tagged with its full image path, and setPrimaryItem uses that tag to
 * find the page left behind and reset its zoom. The adapter shares the caller's list, so its count
 * follows that list.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.ImageGalleryEntry;
import com.fenvobex.meet.ui.common.image.ImageManager;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImageGalleryPagerAdapter extends PagerAdapter {

    private Context mApplicationContext;

    private LayoutInflater mInflater;
    private List<ImageGalleryEntry> mImageGalleryEntries;

    private String mPreviousPageTag;

    public ImageGalleryPagerAdapter(final Context applicationContext,
                                    final List<ImageGalleryEntry> imageEntriesList) {
        mApplicationContext = applicationContext.getApplicationContext();
        mImageGalleryEntries = imageEntriesList;
        mInflater = LayoutInflater.from(mApplicationContext);
    }

    @Override
    public int getCount() {
        return mImageGalleryEntries.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object obj) {
        // Each page object is the inflated layout that instantiateItem returns, so the test is
        // equality with the view.
        return view.equals(obj);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        ImageGalleryEntry currentEntry = mImageGalleryEntries.get(position);

        View imageGalleryLayout = mInflater.inflate(R.layout.image_gallery_page, container, false);
        PhotoView imageView = (PhotoView) imageGalleryLayout.findViewById(R.id.ImageGalleryPage_Image);
        // The tag lets setPrimaryItem find this view later with findViewWithTag. Two entries with
        // the same image path would share a tag.
        imageView.setTag(currentEntry.getImagePath());
        ProgressBar progressBar = (ProgressBar) imageGalleryLayout.findViewById(R.id.ImageGalleryPage_ImageProgress);
        Bitmap imagePreview =
                ImageManager.getInstance(mApplicationContext).loadImage(currentEntry.getPreviewPath());
        boolean previewLoaded = imagePreview != null;
        // When a preview is found, hideImageWhileLoading is passed as false; when none is found,
        // it is passed as true.
        if (previewLoaded) imageView.setImageBitmap(imagePreview);
        displayImage(imageView, progressBar, currentEntry.getImagePath(), R.drawable.ic_photo_placeholder, !previewLoaded);

        container.addView(imageGalleryLayout);
        return imageGalleryLayout;
    }

    private void displayImage(final ImageView imageContainer, final ProgressBar progressBar,
                              final String imagePath, final int placeholderResId,
                              final boolean hideImageWhileLoading) {
        // Always passes false in the fifth position, unlike AbstractListAdapter, which ties that
        // argument to its image-loading flag.
        ImageManager.getInstance(mApplicationContext).displayImageAsync(imageContainer, progressBar,
                imagePath, placeholderResId, false, hideImageWhileLoading);
    }

    /**
     * Casts the container to ViewPager, so this adapter works only inside one.
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        super.setPrimaryItem(container, position, object);
        // mPreviousPageTag holds the image path of the last primary page. It is null on the first
        // call, so nothing is reset then. Example: moving from page A to page B finds A's view by
        // its tag and resets it to scale 1 and FIT_CENTER.
        boolean previousPageChanged = mPreviousPageTag != null &&
                !mPreviousPageTag.equals(mImageGalleryEntries.get(position).getImagePath());
        if (previousPageChanged) {
            PhotoView previousPage = (PhotoView) container.findViewWithTag(mPreviousPageTag);
            // The previous page may already have been destroyed and removed from the container, so
            // the lookup can return null.
            if (previousPage != null) {
                previousPage.setScale(1f);
                previousPage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
        mPreviousPageTag = mImageGalleryEntries.get(position).getImagePath();
    }
}
