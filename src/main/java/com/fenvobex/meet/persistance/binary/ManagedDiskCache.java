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
     * Counts every entry directly in the cache directory, 0 while the directory does not exist.
     */
    public int getCount() {
        final File files[] = mCacheDirectory.listFiles();
        return files != null ? files.length : 0;
    }

    /**
     * Total length of the cached files in kilobytes, e.g. 2048 + 1024 bytes gives 3.0, and 0 while
     * the directory does not exist.
     */
    public float size() {
        final File files[] = mCacheDirectory.listFiles();
        float size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size / 1024.f;
    }
}
