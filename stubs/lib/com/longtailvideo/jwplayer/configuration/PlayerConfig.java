/* Stand-in for the JW Player's setup configuration (no registry here serves the player). */
package com.longtailvideo.jwplayer.configuration;

import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.List;

public class PlayerConfig {
    private final List<PlaylistItem> playlist;
    private final CaptionsConfig captionsConfig;
    private final boolean autostart;

    private PlayerConfig(Builder b) {
        playlist = b.playlist;
        captionsConfig = b.captionsConfig;
        autostart = b.autostart;
    }

    public boolean getAutostart() { return autostart; }
    public List<PlaylistItem> getPlaylist() { return playlist; }

    public static class Builder {
        private List<PlaylistItem> playlist;
        private CaptionsConfig captionsConfig;
        private boolean autostart;

        public Builder playlist(List<PlaylistItem> playlist) { this.playlist = playlist; return this; }
        public Builder captionsConfig(CaptionsConfig c) { this.captionsConfig = c; return this; }
        public Builder autostart(boolean autostart) { this.autostart = autostart; return this; }
        public PlayerConfig build() { return new PlayerConfig(this); }
    }
}
