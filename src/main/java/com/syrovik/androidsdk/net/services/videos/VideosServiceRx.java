/*
 * Wraps the video calls in Rx types. create, get and createReadyForStreaming return a Single that
 * SingleRequestCallback fills with the named model using the shared Gson. upload returns an
 * Observable driven by ObservableProgressRequestCallback. A request is enqueued only when its
 * stream is subscribed, and each subscription makes a new one.
 */
package com.syrovik.androidsdk.net.services.videos;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.ObservableProgressRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.VideoReadyForStreamingModel;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

/**
 * VideosService as Rx streams. Disposing a stream cancels its request.
 */
public class VideosServiceRx {

    private final IVideosService service;
    private final Gson gson;

    public VideosServiceRx(IVideosService service, Gson gson) {
        this.service = service;
        this.gson = gson;
    }

    public Single<VideoModel> create(Map<String, String> extraArgs) {
        return Single.create(emitter -> emitter.setCancellable(
                service.create(extraArgs, new SingleRequestCallback<>(emitter, gson, VideoModel.class))::cancel));
    }

    public Single<VideoModel> get(String videoToken) {
        // Every resubscription sends a fresh GET, which is what lets a caller poll the video's
        // state with repeat operators.
        return Single.create(emitter -> emitter.setCancellable(
                service.get(videoToken, new SingleRequestCallback<>(emitter, gson, VideoModel.class))::cancel));
    }

    /**
     * Emits the bytes written so far, and completes once the server took the file.
     */
    public Observable<Long> upload(String videoToken, File file) {
        // A single callback object receives both the byte counts and the HTTP response, so the
        // progress, completion and failure of this Observable all come from it.
        return Observable.create(emitter -> emitter.setCancellable(
                service.upload(videoToken, file, new ObservableProgressRequestCallback(emitter))::cancel));
    }

    public Single<VideoReadyForStreamingModel> createReadyForStreaming(Map<String, String> extraArgs) {
        // The answer is parsed as a VideoReadyForStreamingModel, the new video together with its
        // stream.
        return Single.create(emitter -> emitter.setCancellable(
                service.createReadyForStreaming(extraArgs, new SingleRequestCallback<>(emitter, gson, VideoReadyForStreamingModel.class))::cancel));
    }
}
