// Stand-in for ExoPlayer 2.9 (not served by any registry here): only what the SDK's player calls.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
