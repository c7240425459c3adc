// Stand-in for the pedro RTMP library's encoder input format (not served by any registry here).
package com.pedro.encoder.video;

/**
 * Where the video encoder takes its frames from.
 */
public enum FormatVideoEncoder {
    SURFACE
}
