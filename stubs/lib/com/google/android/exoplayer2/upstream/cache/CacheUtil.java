// Stand-in for ExoPlayer 2.9 (not served by any registry here): only what the SDK's player calls.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Preloading into the cache: the stand-in player reads straight from the URI, so nothing is kept.
 */
public final class CacheUtil {
    public static final class CachingCounters {
    }

    private CacheUtil() {
    }

    public static void cache(DataSpec dataSpec, Cache cache, DataSource upstream, CachingCounters counters,
                             AtomicBoolean isCanceled) {
    }
}
