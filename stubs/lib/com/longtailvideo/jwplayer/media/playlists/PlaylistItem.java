/* Stand-in for the JW Player's playlist entry (no registry here serves the player). */
package com.longtailvideo.jwplayer.media.playlists;

import com.longtailvideo.jwplayer.media.captions.Caption;

import java.util.List;

public class PlaylistItem {
    private final String file;
    /**
     * Tracks are stored but never shown, unlike the real player's captions.
     */
    private final List<Caption> tracks;

    private PlaylistItem(Builder b) { file = b.file; tracks = b.tracks; }

    public String getFile() { return file; }
    public List<Caption> getTracks() { return tracks; }

    public static class Builder {
        private String file;
        private List<Caption> tracks;

        public Builder file(String file) { this.file = file; return this; }
        public Builder tracks(List<Caption> tracks) { this.tracks = tracks; return this; }
        public PlaylistItem build() { return new PlaylistItem(this); }
    }
}
