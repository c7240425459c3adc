package com.syrovik.androidsdk.recorder;

import android.os.Environment;

import java.io.File;

/**
 * Folder the recorders write into, and how many bytes of recordings it may hold before the oldest
 * are deleted.
 */
public class RecorderCacheConfig {

    private static final long DEFAULT_MAX_CACHE_SIZE = 1024L * 1024 * 1024;

    private File cacheRoot;
    private long maxCacheSize = DEFAULT_MAX_CACHE_SIZE;

    public File getCacheRoot() {
        return cacheRoot;
    }

    public long getMaxCacheSize() {
        return maxCacheSize;
    }

    public static class Builder {
        private final RecorderCacheConfig config = new RecorderCacheConfig();

        public Builder cacheRoot(File cacheRoot) {
            config.cacheRoot = cacheRoot;
            return this;
        }

        public Builder maxCacheSize(long maxCacheSize) {
            config.maxCacheSize = maxCacheSize;
            return this;
        }

        /**
         * Without a folder, recordings go to "Syrovik" on the external storage (hence the
         * recorders' WRITE_EXTERNAL_STORAGE permission).
         */
        public RecorderCacheConfig build() {
            if (config.cacheRoot == null) {
                config.cacheRoot = new File(Environment.getExternalStorageDirectory(), "Syrovik");
            }
            return config;
        }
    }
}
