/* Stand-in for the JW Player's event listener interfaces (no registry here serves the player). */
package com.longtailvideo.jwplayer.events.listeners;

public interface VideoPlayerEvents {
    interface OnPlayListener { void onPlay(); }
    interface OnPauseListener { void onPause(); }
}
