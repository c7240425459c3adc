/*
 * Holds the player's cache folder and its byte limit. getDefault gives a folder under the app's
 * cache directory with a limit of 512 MiB.
 */
package com.syrovik.androidsdk;

import android.content.Context;

import java.io.File;

/**
 * Where the player caches videos and how many bytes it may keep.
 */
public class CacheConfig {

    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes; the L keeps the product in long arithmetic.
     */
    private static final long DEFAULT_MAX_CACHE_SIZE = 512L * 1024 * 1024;

    private final File cacheRoot;
    private final long maxCacheSize;

    public CacheConfig(File cacheRoot, long maxCacheSize) {
        this.cacheRoot = cacheRoot;
        this.maxCacheSize = maxCacheSize;
    }

    public static CacheConfig getDefault(Context context) {
        return new CacheConfig(new File(context.getCacheDir(), "syrovik_player"), DEFAULT_MAX_CACHE_SIZE);
    }

    public File getCacheRoot() {
        return cacheRoot;
    }

    public long getMaxCacheSize() {
        return maxCacheSize;
    }
}
