package com.fenvobex.meet.persistance.binary;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;

/**
 * Disk cache that can also report how many files sit in its directory and how much space they
 * take.
 */
public final class ManagedDiskCache extends UnlimitedDiskCache {
    private File mCacheDirectory;

    public ManagedDiskCache(File cacheDir, FileNameGenerator fileNameGenerator) {
        // The null argument means no reserve directory is passed to the base cache, so files go
        // only to cacheDir.
        super(cacheDir, null,  fileNameGenerator);
        mCacheDirectory = cacheDir;
    }

    /**
     * Counts every entry directly in the cache directory.
     */
    public int getCount() {
        return mCacheDirectory.listFiles().length;
    }

    /**
     * Total length of the cached files in kilobytes, e.g. 2048 + 1024 bytes gives 3.0.
     */
    public float size() {
        final File files[] = mCacheDirectory.listFiles();
        float size = 0;
        for (File file : files) {
            size += file.length();
        }
        return size / 1024.f;
    }
}
