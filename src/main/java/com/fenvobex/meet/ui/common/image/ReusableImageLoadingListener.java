/*
 * Updates an ImageView and its progress bar when a load ends, then puts itself back into a shared
 * pool so ImageManager can hand it the next view through reUse. On failure it records the URI in
 * the shared unavailable list and shows the placeholder. On failure or success it makes the image
 * visible and hides the progress bar, while on cancel it only releases its references. cleanUp
 * retires the listener for good by dropping both shared lists.
 */
package com.fenvobex.meet.ui.common.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.SoftReference;
import java.util.List;

public final class ReusableImageLoadingListener implements ImageLoadingListener {

    private ImageView mTargetImageView;
    private ProgressBar mLoadingProgress;

    /**
     * Volatile so that cleanUp on one thread stops callbacks arriving on another. The callbacks and
     * cleanUp hold the listener's lock, so cleanUp cannot null the fields after a callback's check.
     */
    private volatile boolean mIsActive = true;

    private List<String> mUnavailable;
    private List<ReusableImageLoadingListener> mListenerPool;
    /**
     * Held softly, so under memory pressure get() can return null. In that case a failed load
     * leaves the view with no drawable at all.
     */
    private SoftReference<Drawable> mPlaceholderDrawableReference;

    /**
     * unavailableRef and poolRef are ImageManager's shared lists, and the placeholder is resolved
     * from the view's resources right away.
     */
    public ReusableImageLoadingListener(ImageView image, ProgressBar progress, List<String> unavailableRef,
                                        int placeholderId, List<ReusableImageLoadingListener> poolRef) {
        mTargetImageView = image;
        mLoadingProgress = progress;
        mUnavailable = unavailableRef;
        mListenerPool = poolRef;
        mPlaceholderDrawableReference = new SoftReference<>(mTargetImageView.getContext().getResources()
                .getDrawable(placeholderId));
    }

    @SuppressWarnings("deprecation")
    public void reUse(ImageView image, ProgressBar progress, int placeholderId) {
        mTargetImageView = image;
        mLoadingProgress = progress;
        mPlaceholderDrawableReference = new SoftReference<>(
                mTargetImageView.getContext().getResources().getDrawable(placeholderId));
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public synchronized void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (mIsActive) {
            mUnavailable.add(imageUri);
            if (mPlaceholderDrawableReference != null) {
                mTargetImageView.setImageDrawable(mPlaceholderDrawableReference.get());
            }
            mTargetImageView.setVisibility(View.VISIBLE);
            mLoadingProgress.setVisibility(View.INVISIBLE);
            finish();
        }

    }

    @Override
    public synchronized void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (mIsActive) {
            mTargetImageView.setVisibility(View.VISIBLE);
            mLoadingProgress.setVisibility(View.INVISIBLE);
            finish();
        }
    }

    @Override
    public synchronized void onLoadingCancelled(String imageUri, View view) {
        if (mIsActive) {
            finish();
        }
    }

    /**
     * Drops the view references so the pooled listener does not keep views alive, then returns
     * itself to the pool. A listener gets one callback per load, so each load adds it to the pool
     * once.
     */
    private void finish() {
        mTargetImageView = null;
        mLoadingProgress = null;
        if (mPlaceholderDrawableReference != null) {
            mPlaceholderDrawableReference.clear();
            mPlaceholderDrawableReference = null;
        }
        mListenerPool.add(this);
    }

    /**
     * Also drops the shared lists, so a retired listener must never be reused. The mIsActive check
     * in each callback keeps later callbacks away from the nulled fields.
     */
    public synchronized void cleanUp() {
        mIsActive = false;
        mTargetImageView = null;
        mLoadingProgress = null;
        if (mPlaceholderDrawableReference != null) {
            mPlaceholderDrawableReference.clear();
            mPlaceholderDrawableReference = null;
        }
        mListenerPool = null;
        mUnavailable = null;
    }

}
