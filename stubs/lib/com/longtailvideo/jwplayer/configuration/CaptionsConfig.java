/* Stand-in for the JW Player's caption style settings (no registry here serves the player). */
package com.longtailvideo.jwplayer.configuration;

/**
 * None of these values has a getter or is read, so captions are never styled here, unlike in the
 * real player.
 */
public class CaptionsConfig {
    private final String fontFamily, color, edgeStyle, windowColor, backgroundColor;
    private final int fontSize, fontOpacity, windowOpacity, backgroundOpacity;

    private CaptionsConfig(Builder b) {
        fontFamily = b.fontFamily; color = b.color; edgeStyle = b.edgeStyle;
        windowColor = b.windowColor; backgroundColor = b.backgroundColor;
        fontSize = b.fontSize; fontOpacity = b.fontOpacity;
        windowOpacity = b.windowOpacity; backgroundOpacity = b.backgroundOpacity;
    }

    public static class Builder {
        private String fontFamily, color, edgeStyle, windowColor, backgroundColor;
        private int fontSize, fontOpacity, windowOpacity, backgroundOpacity;

        public Builder fontFamily(String v) { fontFamily = v; return this; }
        public Builder fontSize(int v) { fontSize = v; return this; }
        public Builder fontOpacity(int v) { fontOpacity = v; return this; }
        public Builder color(String v) { color = v; return this; }
        public Builder edgeStyle(String v) { edgeStyle = v; return this; }
        public Builder windowColor(String v) { windowColor = v; return this; }
        public Builder windowOpacity(int v) { windowOpacity = v; return this; }
        public Builder backgroundColor(String v) { backgroundColor = v; return this; }
        public Builder backgroundOpacity(int v) { backgroundOpacity = v; return this; }
        public CaptionsConfig build() { return new CaptionsConfig(this); }
    }
}
