package com.syrovik.androidsdk.livestreaming;

import android.view.Surface;

/**
 * Encodes what is drawn on its input surface and streams it to an RTMP URL.
 */
public interface ILiveStreamer {

    void configure(LiveStreamer.Config config);

    /**
     * Sets up the encoder; getInputSurface is ready after this.
     */
    void prepare();

    Surface getInputSurface();

    void startStream(String url);

    void stopStream();
}
