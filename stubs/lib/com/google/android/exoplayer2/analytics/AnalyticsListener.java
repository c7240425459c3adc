// Stand-in for ExoPlayer 2.9 (not served by any registry here): only what the SDK's player calls.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.ExoPlaybackException;

public interface AnalyticsListener {

    final class EventTime {
        public final long realtimeMs;
        public final long eventPlaybackPositionMs;

        public EventTime(long realtimeMs, long eventPlaybackPositionMs) {
            this.realtimeMs = realtimeMs;
            this.eventPlaybackPositionMs = eventPlaybackPositionMs;
        }
    }

    default void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
    }

    default void onSeekStarted(EventTime eventTime) {
    }

    default void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
    }
}
