package com.syrovik.androidsdk.callbacks;

/**
 * Callback interface used to notify about the live stream state.
 */
public interface ILiveStreamingCallback {

    void streamingStarted();

    void streamingStopped();
}
