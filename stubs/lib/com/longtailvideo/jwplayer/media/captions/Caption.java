/* Stand-in for the JW Player's caption track (no registry here serves the player). */
package com.longtailvideo.jwplayer.media.captions;

public class Caption {
    private final String file, label;
    /**
     * Nothing reads this flag; the real player starts on this track.
     */
    private final boolean isDefault;

    private Caption(Builder b) { file = b.file; label = b.label; isDefault = b.isDefault; }

    public String getFile() { return file; }
    public String getLabel() { return label; }

    public static class Builder {
        private String file, label;
        private boolean isDefault;

        public Builder file(String file) { this.file = file; return this; }
        public Builder label(String label) { this.label = label; return this; }
        public Builder isdefault(boolean isDefault) { this.isDefault = isDefault; return this; }
        public Caption build() { return new Caption(this); }
    }
}
