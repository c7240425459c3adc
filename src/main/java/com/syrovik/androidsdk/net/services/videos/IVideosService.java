package com.syrovik.androidsdk.net.services.videos;

import com.syrovik.androidsdk.net.callbacks.IProgressCallback;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public interface IVideosService {

    /**
     * Creates an empty video, answered with its VideoModel (token and default stream).
     */
    Call create(Map<String, String> extraArgs, Callback callback);

    /**
     * Answered with the VideoModel, whose state_string tells how far its processing got.
     */
    Call get(String videoToken, Callback callback);

    /**
     * Sends the recording's file to the video, reporting the bytes written.
     */
    Call upload(String videoToken, File file, IProgressCallback callback);

    /**
     * Creates a video and a stream to receive it live, answered with a
     * VideoReadyForStreamingModel.
     */
    Call createReadyForStreaming(Map<String, String> extraArgs, Callback callback);
}
