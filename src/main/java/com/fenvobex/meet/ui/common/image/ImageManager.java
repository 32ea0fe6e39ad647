/*
 * Sets up the shared Universal Image Loader once and then fronts it for screens. The setup gives
 * the loader a memory cache, a disk cache whose files are named by MD5, and decode options that
 * depend on whether the device is memory constrained. Views get images through displayImageAsync,
 * which shows a placeholder for null, failed or undownloadable URIs. Otherwise it starts a load
 * with a pooled ReusableImageLoadingListener, which writes failures into a shared unavailable
 * list. The other load methods only decode images already on disk. Gallery imports and saved user
 * photos pass through an EXIF rotation step, and cleanUp tears down both the singleton and the
 * loader.
 */
package com.fenvobex.meet.ui.common.image;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.fenvobex.meet.persistance.binary.ManagedDiskCache;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.AsyncTask;
import com.fenvobex.meet.util.DeviceInfo;
import com.fenvobex.meet.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ImageManager {

    /**
     * Called after a cache clear has emptied the memory cache, the disk cache and the unavailable
     * list.
     */
    public interface ImageCacheListener {

        void onCacheCleared();

    }

    /**
     * One twentieth of the heap limit, in bytes. For example, a 268435456-byte limit gives
     * 13421772. It bounds the LRU memory cache on devices that are not memory constrained.
     */
    public static final int IMAGE_MEMORY_CACHE_MAX_SIZE = Math.round(Runtime.getRuntime().maxMemory() / 20);
    private static final int DEFAULT_USER_PHOTO_COMPRESS_QUALITY = 85;
    private static final String IMAGE_DISK_CACHE_DIR_NAME = ".img";
    /**
     * Subfolder, under the public Pictures directory or the internal cache fallback, that receives
     * copies made by saveUserPhoto.
     */
    private static final String USER_PHOTO_DIR_NAME = "FenvoBex";

    /**
     * Built lazily by getInstance and reset to null by cleanUp, so the next getInstance builds a
     * new manager and initialises the loader again.
     */
    private static ImageManager mInstance;

    private ImageCacheListener mListener;

    private Context mApplicationContext;

    private MemoryCache mMemoryCache;
    private ManagedDiskCache mDiskCache;

    /**
     * URIs whose load failed, as added by the listeners' onLoadingFailed. displayImageAsync checks
     * this list so that such URIs get the placeholder and are not retried. It is emptied by a
     * cache clear or by cleanUp, and the same URI can appear more than once.
     */
    private List<String> mUnavailable;

    /**
     * Listeners whose load has ended and which are waiting to be reused. Each listener adds itself
     * back here in its finish step.
     */
    private List<ReusableImageLoadingListener> mListenerPool;

    private DisplayImageOptions mDefaultDisplayOptions;
    private DisplayImageOptions mStretchDisplayOptions;
    private BitmapFactory.Options mDecodeOptions;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Decode bounds for saveWithCorrectedRotation: mMaxHorizontal is the screen turned sideways
     * and mMaxVertical is the screen as reported.
     */
    private ImageSize mMaxHorizontal;
    private ImageSize mMaxVertical;

    /**
     * Connection for the most recent saved photo. The scanner client sets it back to null once the
     * scan completes.
     */
    private MediaScannerConnection mImageScanner;
    private ImageScannerClient mImageScannerClient;
    private File mDiskCacheDir;
    private HashedFileNameGenerator mCacheFileNameGenerator;

    private ImageManager(Context context) {
        L.disableLogging();

        // Read once, so every choice below, from bitmap config and decode options to cache type,
        // follows the same device class.
        final boolean isMemoryConstrained = DeviceInfo.IS_MEMORY_CONSTRAINED;

        mApplicationContext = context.getApplicationContext();
        mDisplayMetrics = mApplicationContext.getResources().getDisplayMetrics();
        mDecodeOptions = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, which halves decoded bitmap
        // memory at the cost of alpha and colour depth.
        mDecodeOptions.inPreferredConfig = isMemoryConstrained ? Config.RGB_565 : Config.ARGB_8888;
        mDecodeOptions.inDither = true;
        // Wrapped in synchronized lists because the listeners add to and read these lists as well
        // as this class. Each single call is serialized, but a check followed by an action, such
        // as isEmpty then get, is not.
        mUnavailable = Collections.synchronizedList(new ArrayList<String>());
        mListenerPool = Collections.synchronizedList(new ArrayList<ReusableImageLoadingListener>());
        mDiskCacheDir = new File(getCacheDir(context), IMAGE_DISK_CACHE_DIR_NAME);
        // The same generator instance is kept so that prepareCacheFile can build a file name
        // without going through the disk cache.
        mCacheFileNameGenerator = new HashedFileNameGenerator();
        mDiskCache = new ManagedDiskCache(mDiskCacheDir, mCacheFileNameGenerator);
        mMemoryCache = isMemoryConstrained ? new WeakMemoryCache() : new LruMemoryCache(IMAGE_MEMORY_CACHE_MAX_SIZE);
        mImageScannerClient = new ImageScannerClient();

        // IN_SAMPLE_INT decodes with a whole-number subsampling factor, which is cheap, while the
        // stretch options scale exactly to the target size and may enlarge small images.
        Builder displayOptionBuilder = new Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(isMemoryConstrained ? Config.RGB_565 : Config.ARGB_8888)
                .decodingOptions(mDecodeOptions)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        mDefaultDisplayOptions = displayOptionBuilder.build();
        mStretchDisplayOptions = new Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(isMemoryConstrained ? Config.RGB_565 : Config.ARGB_8888)
                .decodingOptions(mDecodeOptions)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        // ImageSize takes width first. On a 1080x1920 portrait screen this gives 1920x1080 for
        // horizontal and 1080x1920 for vertical.
        mMaxHorizontal = new ImageSize(mDisplayMetrics.heightPixels, mDisplayMetrics.widthPixels);
        mMaxVertical = new ImageSize(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);

        // The longer screen side bounds both cached forms in a square. A 1080x1920 screen limits
        // disk and memory bitmaps to 1920x1920.
        int maxDimension = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCache(mDiskCache)
                .diskCacheExtraOptions(maxDimension, maxDimension, null)
                .memoryCacheExtraOptions(maxDimension, maxDimension)
                .memoryCache(mMemoryCache)
                .taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .threadPoolSize(5)
                .threadPriority(5)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(mDefaultDisplayOptions)
                .imageDownloader(new BaseImageDownloader(context))
                .build();
        // The loader is configured only here, so any loader use elsewhere depends on an instance
        // having been built first.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Only the first call's context matters. Later calls return the existing instance until
     * cleanUp clears it.
     */
    public static ImageManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImageManager(context);
        }
        return mInstance;
    }

    /**
     * Turns a dp value into pixels, rounded. For example, 48 at density 2.0 gives 96, and at
     * density 1.5 gives 72.
     */
    private static int adjustForDensity(int dimension, DisplayMetrics displayMetrics) {
        return Math.round(dimension * displayMetrics.density);
    }

    /**
     * Uses the external cache directory when external storage is mounted or is built in, and
     * otherwise the internal cache directory.
     */
    private static File getCacheDir(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir() : context.getCacheDir();
    }

    /**
     * Uses the public Pictures directory only when write permission is granted and storage is
     * mounted or built in. In every other case it falls back to the internal cache directory.
     */
    private static File getPublicDir(Context context) {
        final boolean isMediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        final boolean isMediaRemovable = Environment.isExternalStorageRemovable();
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED &&
                (isMediaMounted || !isMediaRemovable)) ?
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : context.getCacheDir();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * True if the memory cache holds an entry under the raw URI or the disk cache file for it
     * exists.
     */
    public boolean isCached(String imageUri) {
        return (mMemoryCache.get(imageUri) != null) || mDiskCache.get(imageUri).exists();
    }

    /**
     * Puts imageUri into target, keeping the view's tag equal to the URI last requested for it.
     * pageScrollDelay holds back network loads during scrolling, and hideWhileLoading hides the
     * view while the progress bar shows.
     */
    public void displayImageAsync(ImageView target, ProgressBar progress, String imageUri,
                                  int placeholder, boolean pageScrollDelay, boolean hideWhileLoading) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Null or previously failed URIs go straight to the placeholder. The tag is cleared so a
        // later call for a real URI is not treated as a match.
        if ((imageUri == null) || isUnavailable(imageUri)) {
            target.setTag(null);
            progress.setVisibility(View.INVISIBLE);
            target.setImageResource(placeholder);
            target.setVisibility(View.VISIBLE);
            return;
        }

        boolean inMem = mMemoryCache.get(imageUri) != null;
        boolean inDisk = mDiskCache.get(imageUri).exists();

        // When the image is cached nowhere and the preference forbids downloads, the placeholder
        // is shown instead of starting a network load.
        if ((!inMem && !inDisk) && !Preferences.getInstance(mApplicationContext).shouldDownloadImages()) {
            target.setTag(null);
            progress.setVisibility(View.INVISIBLE);
            target.setImageResource(placeholder);
            target.setVisibility(View.VISIBLE);
            return;
        }

        // A matching tag means this view already requested this URI, as in a repeated bind of the
        // same row.
        boolean tagMatched = false;
        String tag = (String) target.getTag();
        if ((tag != null) && tag.equals(imageUri)) {
            tagMatched = true;
        }
        // Progress is shown only for a new URI that must still be decoded. A memory hit displays
        // fast enough to skip it.
        if (!tagMatched && !inMem) {
            progress.setVisibility(View.VISIBLE);
            target.setVisibility(hideWhileLoading ? View.INVISIBLE : View.VISIBLE);
        }

        // A delayed request is only issued now for cached images that are not already shown
        if (!pageScrollDelay || ((inMem || inDisk) && !tagMatched)) {
            // The tag is set before the request starts, so a second call for the same URI sees a
            // match and does not show progress again.
            target.setTag(imageUri);
            ReusableImageLoadingListener listener = null;
            // A pooled listener is taken from the front and pointed at the new view. A new
            // listener is made only when the pool is empty.
            if (!mListenerPool.isEmpty()) {
                listener = mListenerPool.get(0);
                mListenerPool.remove(0);
                listener.reUse(target, progress, placeholder);
            } else {
                listener = new ReusableImageLoadingListener(target, progress, mUnavailable, placeholder, mListenerPool);
            }
            imageLoader.displayImage(imageUri, target, mDefaultDisplayOptions, listener);
        }
    }

    /**
     * Starts a sized decode only for images already on disk. It returns false, with no callback,
     * for a null URI, a missing file or downloads turned off, and true once the request has
     * started.
     */
    public boolean loadImageAsync(String imageUri, int targetWidth, int targetHeight, ImageLoadingListener listener,
                                  boolean correctForDensity, boolean stretchToEdges) {
        if ((imageUri == null) || !mDiskCache.get(imageUri).exists()
                || !Preferences.getInstance(mApplicationContext).shouldDownloadImages()) {
            return false;
        }

        // Sizes given in dp become pixels, so 100x50 at density 3.0 requests 300x150.
        if (correctForDensity) {
            targetWidth = adjustForDensity(targetWidth, mDisplayMetrics);
            targetHeight = adjustForDensity(targetHeight, mDisplayMetrics);
        }
        DisplayImageOptions options = stretchToEdges ? mStretchDisplayOptions : mDefaultDisplayOptions;
        ImageLoader.getInstance().loadImage(imageUri, new ImageSize(targetWidth, targetHeight), options, listener);
        return true;
    }

    /**
     * Blocks the calling thread while it decodes. It returns null under the same conditions that
     * make loadImageAsync return false.
     */
    public Bitmap loadImage(String imageUri) {
        if ((imageUri == null) || !mDiskCache.get(imageUri).exists()
                || !Preferences.getInstance(mApplicationContext).shouldDownloadImages()) {
            return null;
        }

        return ImageLoader.getInstance().loadImageSync(imageUri, mDefaultDisplayOptions);
    }

    /**
     * Gives the cache file for the URI whether or not it exists yet.
     */
    public File getImageFileFromDisk(String imageUri) {
        return mDiskCache.get(imageUri);
    }


    /**
     * Imports a gallery image into the disk cache under the key uri.toString(). It throws
     * IOException when the URI does not resolve to a file path.
     */
    public void addToCacheFromGallery(Uri uri) throws IOException {
        File cacheFile = mDiskCache.get(uri.toString());
        String filePathFromUri = IOUtils.getPathFromUri(mApplicationContext, uri);
        if (filePathFromUri == null) {
            throw new IOException();
        }
        File source = new File(IOUtils.getPathFromUri(mApplicationContext, uri));
        // The temporary copy is made in the cache directory and named by the current time in
        // milliseconds. The finally block deletes it whether or not the rotation step succeeds.
        File tmp = new File(cacheFile.getParent(), String.valueOf(System.currentTimeMillis()));
        try {
            IOUtils.copyFile(source, tmp);
            saveWithCorrectedRotation(tmp, cacheFile, Bitmap.CompressFormat.JPEG);
        } finally {
            tmp.delete();
        }
    }

    /**
     * Builds a cache-directory path named by the MD5 generator, without reading or writing the
     * disk cache.
     */
    public File prepareCacheFile(String imageUri) {
        return new File(mDiskCacheDir, mCacheFileNameGenerator.generate(imageUri));
    }

    /**
     * Copies the cached image to the public photo folder, asks the media scanner to index the
     * copy, and then rewrites the cached file with its rotation fixed.
     */
    public void saveUserPhoto(String imageUri, Bitmap.CompressFormat format) throws IOException {
        File userPhotoDirectory = new File(getPublicDir(mApplicationContext), USER_PHOTO_DIR_NAME);
        // The file name is the URI followed by the lower-case format name. For example, JPEG gives
        // "<uri>.jpeg" and PNG gives "<uri>.png".
        File userPhotoFile = new File(userPhotoDirectory, imageUri + "."
                + format.name().toLowerCase(Locale.ENGLISH));

        File cacheFile = mDiskCache.get(imageUri);
        IOUtils.copyFile(cacheFile, userPhotoFile);
        // One scanner client is shared, so each save sets the client's path before opening a new
        // connection. The scan starts once the connection reports that it is connected.
        mImageScannerClient.setPath(userPhotoFile.getAbsolutePath());
        mImageScanner = new MediaScannerConnection(mApplicationContext, mImageScannerClient);
        mImageScanner.connect();

        // The public copy was taken before this step, so it holds the cached bytes as they were
        // before the rotation fix.
        saveWithCorrectedRotation(cacheFile, cacheFile, format);
    }

    /**
     * The source is fully decoded before the output stream is opened, which is what lets from and
     * to be the same file, as saveUserPhoto does. The image is also downscaled to the screen
     * bounds and re-encoded at quality 85. A source that does not decode, e.g. a file that is no
     * image, gives an IOException and leaves the target as it was.
     */
    private void saveWithCorrectedRotation(File from, File to, Bitmap.CompressFormat format) throws IOException {
        int rotation = 0;
        boolean horizontal = true;
        ExifInterface exif = new ExifInterface(from.getPath());
        // Only the three rotation tags change the result. Flipped or transposed orientations, a
        // missing tag and unknown values all count as 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rotation = 0;
                break;
        }
        // A quarter or three-quarter turn swaps the sides. ROTATE_90 gives 90 / 90 % 2 = 1, so the
        // vertical bounds are used, while 180 gives 2 % 2 = 0, so the horizontal bounds are used.
        if (((rotation / 90) % 2) != 0) {
            horizontal = false;
        }
        ImageSize maxSize = horizontal ? mMaxHorizontal : mMaxVertical;

        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(Uri.fromFile(from).toString(), maxSize,
                mDefaultDisplayOptions);
        if (bitmap == null) {
            throw new IOException("Could not decode " + from);
        }
        if (rotation != 0) {
            bitmap = BitmapUtils.rotate(bitmap, rotation);
        }
        FileOutputStream out = new FileOutputStream(to);
        try {
            bitmap.compress(format, DEFAULT_USER_PHOTO_COMPRESS_QUALITY, out);
        } finally {
            out.close();
        }
        // The bitmap is recycled after the stream closes, because the encoded file no longer needs
        // it.
        bitmap.recycle();
    }

    /**
     * A linear search of the shared failure list.
     */
    public boolean isUnavailable(String imageUri) {
        return mUnavailable.contains(imageUri);
    }

    public int getCount() {
        return mDiskCache.getCount();
    }

    public float size() {
        return mDiskCache.size();
    }

    /**
     * Each call starts its own clear task.
     */
    public void clearCacheAsync() {
        new CacheClearTask().execute();
    }

    /**
     * The manager must not be used after this call, since its lists and caches are set to null.
     * The loader is stopped and destroyed so that a new instance's init can configure it again.
     */
    public void cleanUp() {
        mInstance = null;
        mUnavailable.clear();
        mUnavailable = null;
        mListenerPool.clear();
        mListenerPool = null;
        mMemoryCache.clear();
        mDiskCache = null;
        mMemoryCache = null;
        mDecodeOptions = null;
        mDefaultDisplayOptions = null;
        mImageScanner = null;
        mImageScannerClient = null;

        ImageLoader loader = ImageLoader.getInstance();
        loader.stop();
        loader.destroy();
    }

    /**
     * Retires only the idle listeners in the pool and empties it. Listeners that are still loading
     * are not in the pool and keep their views until their load ends.
     */
    public void onPause() {
        for (ReusableImageLoadingListener listener : mListenerPool) {
            listener.cleanUp();
        }
        mListenerPool.clear();
    }

    public void setListener(ImageCacheListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing while no listener is set, e.g. once the screen that set it has paused.
     * CacheClearTask calls this from doInBackground.
     */
    public void notifyListener() {
        if (mListener != null) {
            mListener.onCacheCleared();
        }
    }

    private class CacheClearTask extends AsyncTask<Object, Void, Void> {

        /**
         * Clears memory, disk and the failure list, in that order, before telling the listener.
         */
        @Override
        protected Void doInBackground(Object... params) {
            mMemoryCache.clear();
            mDiskCache.clear();
            mUnavailable.clear();
            notifyListener();
            return null;
        }

    }

    /**
     * Bridges the scanner's connection callbacks to a single file path. The scan starts on connect
     * and disconnects on completion.
     */
    private class ImageScannerClient implements MediaScannerConnectionClient {

        private String mPath;

        public void setPath(String path) {
            mPath = path;
        }

        @Override
        public void onMediaScannerConnected() {
            // Skips the scan if the connection was already dropped.
            if (mImageScanner != null) {
                mImageScanner.scanFile(mPath, "image/*");
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnects and drops the connection, so a later completion callback does nothing.
            if (mImageScanner != null) {
                mImageScanner.disconnect();
                mImageScanner = null;
            }
        }

    }

}
