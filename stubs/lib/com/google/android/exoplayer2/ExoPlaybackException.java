// Stand-in for ExoPlayer 2.9 (not served by any registry here): only what the SDK's player calls.
package com.google.android.exoplayer2;

/**
 * A playback failure.
 */
public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
